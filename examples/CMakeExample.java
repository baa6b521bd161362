/*
 * Loads the properties file named by the first argument, copies each matching key into the public
 * String and List fields of a Result by reflection, and registers a language map under the project
 * name. It then writes both templates from the classpath under dir/cmake, so they are in place
 * before the generator is handed the CMakeLists path. Finally it prints where the two files and
 * the debug file are.
 */
import generators.CMakeGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import result.Result;

/**
 * CMake generation example: fills a Result from a properties file, lays the two templates out as
 * dir/cmake/projectName/CMakeLists.txt and dir/cmake/gcc-arm-none-eabi.cmake, then runs
 * setLanguage and generateCMake.
 *
 * Keys: dir (the project folder), language and language_version, and each public field of Result
 * by its name (lists comma-separated), e.g. c_sources=Src/main.c,/opt/lib/util.c
 */
public class CMakeExample {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		Result res = new Result();
		// getFields yields only public fields, inherited ones included; a field without a key, or
		// of another type, keeps Result's default.
		for (Field field : Result.class.getFields()) {
			String value = props.getProperty(field.getName());
			// The type must be exactly List, so a field declared as ArrayList or Set is not
			// filled.
			if (value != null && field.getType() == List.class) {
				// The regex also trims blanks around commas, e.g. "a.c , b.c" gives [a.c, b.c];
				// the copy into an ArrayList makes the list growable, which Arrays.asList alone is
				// not.
				field.set(res, new ArrayList<String>(Arrays.asList(value.split("\\s*,\\s*"))));
			} else if (value != null && field.getType() == String.class) {
				field.set(res, value);
			}
		}
		Map<String, String> language = new HashMap<String, String>();
		language.put("LanguageName", props.getProperty("language", "C"));
		// Null when language_version is absent.
		language.put("LanguageVersion", props.getProperty("language_version"));
		res.language.put(res.projectName, language);

		// Without a dir key the parent is null, and File then resolves cmake against the working
		// directory.
		File cmakeDir = new File(props.getProperty("dir"), "cmake");
		File cmakeLists = new File(new File(cmakeDir, res.projectName), "CMakeLists.txt");
		// mkdirs creates both dir/cmake and its project folder, so the toolchain file copied next
		// has its directory too.
		cmakeLists.getParentFile().mkdirs();
		copyResource("/templates/cmake/CMakeLists.txt", cmakeLists);
		copyResource("/templates/cmake/gcc-arm-none-eabi.cmake", new File(cmakeDir, "gcc-arm-none-eabi.cmake"));

		CMakeGenerator generator = new CMakeGenerator(res);
		generator.setLanguage(language, cmakeLists.getPath());
		generator.generateCMake(cmakeLists.getAbsolutePath(), false);

		System.out.println("Generated " + cmakeLists.getAbsolutePath());
		System.out.println("Generated " + new File(cmakeDir, "gcc-arm-none-eabi.cmake").getAbsolutePath());
		System.out.println("Debug info in " + System.getProperty("projectgenerator.debugfile",
				new File(System.getProperty("java.io.tmpdir"), "projectgenerator_debug.txt").getPath()));
	}

	/**
	 * Resources are looked up through CMakeGenerator's class, and REPLACE_EXISTING overwrites
	 * files from an earlier run.
	 */
	private static void copyResource(String name, File dest) throws Exception {
		try (InputStream in = CMakeGenerator.class.getResourceAsStream(name)) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
