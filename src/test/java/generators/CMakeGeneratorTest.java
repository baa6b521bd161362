/*
 * Tests CMakeGenerator filling a CMakeLists.txt and a toolchain file from a Result. result builds
 * one Result with sources, includes and defines, plus the lists to remove and a language keyed by
 * target. layout copies both template resources into a temporary project, with the toolchain file
 * one folder above the CMakeLists.txt folder. The generator is given the CMakeLists.txt path and
 * rewrites the files in place, which the tests read back as text. The project folder name matters:
 * a Secure folder adds the secure build flags, and a NonSecure one links the secure import
 * library.
 */
package generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import result.Result;
import tool.Tool;

class CMakeGeneratorTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	private Result result(String language) {
		Result res = new Result();
		res.projectName = "Demo";
		res.target = "Demo";
		// Mixes a relative path, an absolute path and an IAR port file, each handled differently.
		res.c_sources = new ArrayList<>(List.of("Src/main.c", "/abs/util.c", "Src/portable/IAR/port.c"));
		res.c_sources_to_remove = new ArrayList<>(List.of("Src/portable/GCC/port.c"));
		res.c_includes = new ArrayList<>(List.of("Inc", "Mid/portable/IAR/CM7", "Mid/portable/IAR/CM4"));
		// IAR/CM7 here never matches, since includes are converted to GCC first. So
		// Mid/portable/IAR/CM7 becomes GCC/CM7 and is kept. IAR/CM4 becomes GCC/CM4 and is
		// removed.
		res.c_includes_to_remove = new ArrayList<>(List.of("Mid/portable/GCC/CM4", "Mid/portable/IAR/CM7"));
		res.c_defs = new ArrayList<>(List.of("-DUSE_HAL", "-DDEBUG"));
		// Null remove lists must be accepted as having nothing to remove.
		res.c_defs_to_remove = null;
		res.libFiles = new ArrayList<>(List.of("Lib/libm1.a"));
		res.libFiles_to_remove = null;
		// Only the flag after "CPU = " reaches the output, as "-mcpu=cortex-m7".
		res.cpu = "CPU = -mcpu=cortex-m7";
		res.linker_file = "Proj/FLASH.ld";
		// The language is looked up under the target name, "Demo".
		res.language.put("Demo", Map.of("LanguageName", language));
		return res;
	}

	/** lays the templates out as project/cmake/Demo/CMakeLists.txt and project/cmake/gcc-arm-none-eabi.cmake */
	private File layout(String project) throws Exception {
		File cmakeDir = dir.resolve(project).resolve("cmake").toFile();
		File cmakeLists = new File(new File(cmakeDir, "Demo"), "CMakeLists.txt");
		// This creates project/cmake/Demo, so cmakeDir also exists for the toolchain copy.
		cmakeLists.getParentFile().mkdirs();
		copy("/templates/cmake/CMakeLists.txt", cmakeLists);
		copy("/templates/cmake/gcc-arm-none-eabi.cmake", new File(cmakeDir, "gcc-arm-none-eabi.cmake"));
		return cmakeLists;
	}

	private static void copy(String resource, File dest) throws Exception {
		try (InputStream in = CMakeGenerator.class.getResourceAsStream(resource)) {
			// Files.copy without options fails if the file exists, so each layout call needs its
			// own project folder.
			Files.copy(in, dest.toPath());
		}
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	void generateCMakeFillsBothTemplates() throws Exception {
		File cmakeLists = layout("proj");
		new CMakeGenerator(result("C")).generateCMake(cmakeLists.getPath(), false);

		String content = read(cmakeLists);
		// No template placeholder may be left unfilled.
		assertFalse(content.contains("{{sr:"), content);
		assertFalse(content.contains("TARGET_VALUE") || content.contains("OPT_LEVEL"), content);
		assertTrue(content.contains("project(Demo)"), content);
		assertTrue(content.contains("-mcpu=cortex-m7\n\t-Og"), content);
		// Only the linker file's name is kept, placed in the CMakeLists.txt folder.
		assertTrue(content.contains("-T${CMAKE_CURRENT_SOURCE_DIR}/FLASH.ld"), content);
		// Libraries are written as ":name" by file name, with their folder dropped.
		assertTrue(content.contains("\n\t:libm1.a"), content);
		// the toolchain file lies one folder above the CMakeLists.txt folder
		String toolchain = read(cmakeLists.getParentFile().getParentFile().toPath().resolve("gcc-arm-none-eabi.cmake").toFile());
		assertTrue(toolchain.contains("set(TARGET_FLAGS \"-mcpu=cortex-m7 \")"), toolchain);
		assertTrue(toolchain.contains("${CMAKE_SOURCE_DIR}/FLASH.ld"), toolchain);
		// In the toolchain file the defines are joined by a literal backslash-t, then a newline.
		assertTrue(toolchain.contains("-DUSE_HAL \\t\n-DDEBUG"), toolchain);
	}

	@Test
	void setLanguageWritesInAndOutLines() throws Exception {
		Path debugFile = dir.resolve("debug.txt");
		// Sends the generator's debug lines to a file; the finally block clears the property so
		// later tests are unaffected.
		System.setProperty("projectgenerator.debugfile", debugFile.toString());
		try {
			new CMakeGenerator(result("Cpp")).setLanguage(Map.of("LanguageName", "Cpp", "LanguageVersion", "17"), "x");
		} finally {
			System.clearProperty("projectgenerator.debugfile");
		}
		// The exact text is checked, including each line's spelling and the CRLF line endings.
		assertEquals("CmakeGenerator::setLanguage: In\r\nCMakeGenerator::setLanguage: Out\r\n", Files.readString(debugFile));
	}

	@Test
	void toolchainLanguages() throws Exception {
		// CMAKE accepts C++17 and C with no version, and rejects C++98 and Rust; the MAKEFILE
		// toolchain rejects C.
		assertTrue(Tool.isLanguageSupported("CMAKE", "Cpp", "17"));
		assertTrue(Tool.isLanguageSupported("CMAKE", "C", null));
		assertFalse(Tool.isLanguageSupported("CMAKE", "Cpp", "98"));
		assertFalse(Tool.isLanguageSupported("CMAKE", "Rust", null));
		assertFalse(Tool.isLanguageSupported("MAKEFILE", "C", null));
	}

	@Test
	void pathsRemovalsAndDefaults() throws Exception {
		File cmakeLists = layout("proj");
		Result res = result("C");
		res.opt_level = null;
		new CMakeGenerator(res).generateCMake(cmakeLists.getPath(), false);
		String content = read(cmakeLists);

		// relative paths are taken from the project folder, absolute ones kept
		assertTrue(content.contains("\n    ../../Src/main.c\n    /abs/util.c\n"), content);
		// IAR ports become GCC ones before the remove lists are checked
		assertFalse(content.contains("port.c"), content);
		assertTrue(content.contains("../../Mid/portable/GCC/CM7"), content);
		assertFalse(content.contains("CM4") || content.contains("IAR"), content);
		assertTrue(content.contains("\n\t-DDEBUG"), content);
		// A null optimisation level falls back to -Og.
		assertTrue(content.contains("\t-Og\n"), content);
		// A C project enables no CXX, sets no C++ standard and adds no secure flag.
		assertTrue(content.contains("enable_language(C ASM)"), content);
		assertFalse(content.contains("CMAKE_CXX_STANDARD"), content);
		assertFalse(content.contains("-mcmse"), content);
	}

	@Test
	void cppAndSecureProject() throws Exception {
		// The folder name Secure is what triggers the -mcmse and import library flags checked
		// below.
		File cmakeLists = layout("Secure");
		Result res = result("Cpp");
		res.opt_level = "-O2";
		new CMakeGenerator(res).generateCMake(cmakeLists.getPath(), false);
		String content = read(cmakeLists);

		assertTrue(content.contains("enable_language(C CXX ASM)"), content);
		// A Cpp project enables CXX and adds a guard on the C++ standard.
		assertTrue(content.contains("if(CMAKE_CXX_STANDARD LESS 11)"), content);
		assertTrue(content.contains("\t-O2\n"), content);
		assertTrue(content.contains("\"-mcmse -MMD -MP -MF <DEP_FILE>\""), content);
		assertTrue(content.contains("-Wl,--gc-sections -Wl,--cmse-implib -Wl,--out-implib=./build/secure_nsclib.o"), content);

		// the non-secure side links the secure side's import library under its own name
		File nonSecure = layout("NonSecure");
		// Prepends a Makefile-style OBJECTS line; the generator appends the secure import library
		// to it, relative to the NonSecure project.
		Files.writeString(nonSecure.toPath(), "OBJECTS = $(addprefix $(BUILD_DIR)/,$(notdir $(C_SOURCES:.c=.o)))\n"
				+ read(nonSecure));
		new CMakeGenerator(result("C")).generateCMake(nonSecure.getPath(), false);
		assertTrue(read(nonSecure).contains(".o))) ../Secure/build/secure_nsclib.o\n"), read(nonSecure));
	}
}
