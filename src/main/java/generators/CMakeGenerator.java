/*
 * Fills in a CMake template that already sits at the given path and writes the result back over
 * it. All the path, define and library lists are inherited from MakefileGenerator and must be
 * filled before generateCMake runs. Each list is turned into a text block, and each block replaces
 * one placeholder. A toolchain file named gcc-arm-none-eabi.cmake, one directory above, gets the
 * CPU flags, C symbols and linker script the same way. setLanguage only logs and asks Tool whether
 * the language is supported for CMAKE.
 */
package generators;

import Util.Functions;

import convertor.Convertor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;

import result.Result;

import tool.Tool;

/**
 * Reuses the parent's collected project fields, such as sources_dir, c_includes, c_defs and
 * libFiles, as the input to every substitution.
 */
public class CMakeGenerator extends MakefileGenerator {

	public CMakeGenerator(Result res) {
		super(res);
	}

	/**
	 * Inserted only when the project's language map contains the value Cpp; otherwise the
	 * placeholder is replaced by an empty string.
	 */
	public static final String CHECK_CPP_STD = 
			"# Validate that STM32CubeMX code is compatible with C++ standard\n"
			+ "if(CMAKE_CXX_STANDARD LESS 11)\n"
			+ "    message(FATAL_ERROR \"Generated code requires C++11 or higher\")\n"
			+ "endif()";
	
	public static final String ENABLE_LANGUAGE_C_CXX_ASM = 
			"# Enable CMake support for ASM, C and C++ languages\n"
			+ "enable_language(C CXX ASM)";
			
	public static final String ENABLE_LANGUAGE_C_ASM = 
			"# Enable CMake support for ASM and C languages\n"
			+ "enable_language(C ASM)";

	/**
	 * Braces are escaped because these patterns go to replaceAll, where braces are regex
	 * metacharacters; the text must match the template's placeholder spelling exactly.
	 */
	public static final String SR_ENABLE_CMAKE_LANGUAGES = "\\{\\{sr:Enable_CMake_lanuages\\}\\}";


	public static final String SR_VERIFY_CPP_STD = "\\{\\{sr:Verify_CPP_STD\\}\\}";

	
	/**
	 * makefilePath is both the template that is read and the file that is written. The template is
	 * read only after every list string has been built, and a missing template ends the call with
	 * an IOException before anything is written.
	 */
	public void generateCMake(String makefilePath, boolean update) throws IOException {
        // The path must contain Functions.separator; lastIndexOf returns -1 otherwise and
        // substring(0, -1) throws.
        String makefileDir = makefilePath.substring(0, makefilePath.lastIndexOf(Functions.separator));
        String projegen_vrs = getProjectgeneratorVersion();
        String gen_date = (new Date()).toString();

        // An empty optimisation level falls back to -Og before OPT_LEVEL is substituted.
        if (opt_level.equals(""))
            opt_level = "-Og";

            // Each entry is prefixed by a space, a backslash and a newline, so dirs A and B give "
            // \<newline>A \<newline>B".
            String sources_dir_str = "";
            for (String srcDir : sources_dir
                    ) {
				srcDir = Functions.changeFileStructure(srcDir, '\\', Functions.getSeparator().charAt(0));
				sources_dir_str += " \\\n" + srcDir;
            }
        String c_includes_str = "";
            for (String c_include : c_includes) {
                // The check ignores case, but the replace matches only the upper-case IAR segment,
                // so include paths under the IAR port are pointed at the GCC port.
                if (c_include.toUpperCase().contains(Functions.getSeparator() + "PORTABLE" + Functions.getSeparator() + "IAR" + Functions.getSeparator())) {
                    c_include = c_include.replace(Functions.getSeparator() + "IAR" + Functions.getSeparator(), Functions.getSeparator() + "GCC" + Functions.getSeparator());
                }
                // The removal check runs after the IAR-to-GCC rewrite, so removal entries must use
                // the GCC form.
                if (c_includes_to_remove != null && c_includes_to_remove.contains(c_include))
                    continue;
                // Relative paths are prefixed with ../../ and spaces are escaped, so "Core/Inc"
                // becomes a new line holding "    ../../Core/Inc".
                if (new File(c_include).isAbsolute()) {
                    c_includes_str += "\n    " + c_include.replace(" ", "\\ ");
                } else
                    c_includes_str += "\n    ../../" + c_include.replace(" ", "\\ ");
            }
        String c_defs_str = "";
            for (String cdef : c_defs
                    ) {
                // A null removal list keeps every define.
                if (c_defs_to_remove != null) {
                    if (!c_defs_to_remove.contains(cdef))
                        c_defs_str += " \\\n" + cdef;
                } else
                    c_defs_str += " \\\n" + cdef;
            }
        String c_sources_str = "";
        for (String source : c_sources) {
			// Separators are normalised first, so the removal list is compared against the
			// rewritten path.
			source = Functions.changeFileStructure(source, '\\', Functions.separator.charAt(0));
        	if (source.toUpperCase().contains(Functions.getSeparator() + "PORTABLE" + Functions.getSeparator() + "IAR" + Functions.getSeparator())) {
                source = source.replace(Functions.getSeparator() + "IAR" + Functions.getSeparator(), Functions.getSeparator() + "GCC" + Functions.getSeparator());
            }
            if (c_sources_to_remove != null && c_sources_to_remove.contains(source))
                continue;
            if (new File(source).isAbsolute()) {
                c_sources_str += "\n    " + source.replace(" ", "\\ ");
            } else
				c_sources_str += "\n    ../../" + source.replace(" ", "\\ ");
        }
        String as_includes_str = "";
            for (String as_include : as_includes) {
                if (as_includes_to_remove != null && as_includes_to_remove.contains(as_include))
                    continue;
                if (new File(as_include).isAbsolute()) {
                    as_includes_str += "\n    " + as_include;
                } else
                    as_includes_str += "\n    ../../" + as_include;
            }
        String as_defs_str = "";
            for (String asdef : as_defs
                    ) {
                if (as_defs_to_remove != null) {
                    if (!as_defs_to_remove.contains(asdef))
                        as_defs_str += " \\\n" + asdef;
                } else
                    as_defs_str += " \\\n" + asdef;
            }
        String asm_sources_str = "";
        for (String source : asm_sources
                ) {
            // Startup assembly files are cut to their bare file name, which is then relative and
            // gets the ../../ prefix.
            if(source.contains("startup_stm32")) {
                source = Functions.getFileName(source);
            }
            if (new File(source).isAbsolute()) {
				asm_sources_str += "\n    " + source.replace(" ", "\\ ");
			} else
				asm_sources_str += "\n    ../../" + source.replace(" ", "\\ ");
        }

        // Built like the list above; both assembly lists are appended after the C sources in
        // sources_SRCS.
        String asmm_sources_str = "";
        for (String source : asmm_sources
                ) {
            if(source.contains("startup_stm32")) {
                source = Functions.getFileName(source);
            }
            if (new File(source).isAbsolute()) {
				asmm_sources_str += "\n    " + source.replace(" ", "\\ ");
			} else
				asmm_sources_str += "\n    ../../" + source.replace(" ", "\\ ");
        }

        // libFiles is changed in place, and Collection.removeAll throws if libFiles_to_remove is
        // null.
        libFiles.removeAll(libFiles_to_remove);
        String libs_str = "";
            // Each library is emitted as a colon plus its file name, e.g. ".../libfoo.a" becomes "
            // \<newline>:libfoo.a".
            for (String lib : libFiles
                    ) {
                if (libs_to_remove != null) {
                    if (!libs_to_remove.contains(lib))
                        libs_str += " \\\n:" + Functions.getFileName(lib).replace(" ", "\\ ");
                } else
                    libs_str += " \\\n:" + Functions.getFileName(lib).replace(" ", "\\ ");
            }

        String libs_dir_str = "";
			// One directory entry is produced per library from its parent path, so libraries that
			// share a folder repeat it.
			for (String libDir : libFiles
			) {
				libDir = Functions.changeFileStructure(Functions.getParent(libDir), '\\', Functions.getSeparator().charAt(0));
				if (libs_to_remove != null && libs_to_remove.contains(libDir))
					continue;
				if (new File(libDir).isAbsolute()) {
					libs_dir_str += "\n    " + libDir.replace(" ", "\\ ");
				} else
					libs_dir_str += "\n    ../../" + libDir.replace(" ", "\\ ");
			}

        Path outPath = Paths.get(makefilePath);
        Charset charset = StandardCharsets.UTF_8;
        String content;
        // The whole template is read as UTF-8 before any substitution.
        try (InputStream template_inputStream = new FileInputStream(makefilePath)) {
            content = new String(IOUtils.toByteArray(template_inputStream), charset);
        }

        content = content.replace("PROJECTGEN_VERSION", projegen_vrs);

        // Forward slashes are matched literally here. Secure builds get -mcmse and an
        // import-library output, and NonSecure builds link the secure_nsclib.o that this produces.
        if(makefilePath.contains("/Secure")) {
        	content = content.replace("-MMD -MP -MF","-mcmse -MMD -MP -MF");
        	content = content.replace("-Wl,--gc-sections","-Wl,--gc-sections -Wl,--cmse-implib -Wl,--out-implib=./build/secure_nsclib.o");
		}
		content = content.replace("GEN_DATE",gen_date);

		if(makefilePath.contains("NonSecure")) {
			content = content.replace("OBJECTS = $(addprefix $(BUILD_DIR)/,$(notdir $(C_SOURCES:.c=.o)))","OBJECTS = $(addprefix $(BUILD_DIR)/,$(notdir $(C_SOURCES:.c=.o))) ../Secure/build/secure_nsclib.o");
		}

        // The flag value starts two characters after the first '=', so "CPU = -mcpu=cortex-m4"
        // yields "-mcpu=cortex-m4". A value without '=' contributes nothing.
        content = content.replace("{{sr:cpu_params}}", ((cpu.contains("=")) ? cpu.substring(cpu.indexOf("=")+2)+"\n\t" : "")
                                       +  ((fpu.contains("=")) ? fpu.substring(fpu.indexOf("=")+2)+"\n\t" : "")
        							+ ((float_abi.contains("=")) ? float_abi.substring(float_abi.indexOf("=") + 2) + "\n\t" : ""));
        // linker_file must contain '/'. The kept suffix starts with that slash, so "x/app.ld"
        // becomes "${CMAKE_CURRENT_SOURCE_DIR}/app.ld".
        content = content.replace("{{sr:linker_script_SRC}}", "${CMAKE_CURRENT_SOURCE_DIR}"+ linker_file.substring(linker_file.lastIndexOf("/")));
        content = content.replace("{{sr:sources_SRCS}}", c_sources_str + asm_sources_str + asmm_sources_str);
        content = content.replace("{{sr:include_c_DIRS}}", c_includes_str);
		content = content.replace("{{sr:include_cxx_DIRS}}", "");
		content = content.replace("{{sr:include_asm_DIRS}}", as_includes_str);
        // Continuation markers are turned into newline-tab so the symbols form a CMake list
        // instead of make line continuations.
        content = content.replace("{{sr:symbols_c_SYMB}}", c_defs_str.replace("\\\n", "\n\t"));
		content = content.replace("{{sr:symbols_cxx_SYMB}}", "");
		content = content.replace("{{sr:symbols_asm_SYMB}}", as_defs_str);
        content = content.replace("{{sr:link_DIRS}}", libs_dir_str);
        content = content.replace("{{sr:link_LIBS}}", libs_str.replace("\\\n", "\n\t"));
		// settings must hold an entry for projectName, otherwise get returns null and
		// containsValue throws.
		if ( settings.getLanguage().get(projectName).containsValue("Cpp") )
			content = content.replaceAll(SR_ENABLE_CMAKE_LANGUAGES, ENABLE_LANGUAGE_C_CXX_ASM);
		else
			content = content.replaceAll(SR_ENABLE_CMAKE_LANGUAGES, ENABLE_LANGUAGE_C_ASM);
		if ( settings.getLanguage().get(projectName).containsValue("Cpp") )
			content = content.replaceAll(SR_VERIFY_CPP_STD, CHECK_CPP_STD);
		else
			content = content.replaceAll(SR_VERIFY_CPP_STD, "");
        // The plain Makefile-style placeholders are filled after the sr placeholders.
        content = content.replace("TARGET_VALUE", target);
        content = content.replace("OPT_LEVEL", opt_level);
        content = content.replace("SOURCES_DIR_VALUE", sources_dir_str);
        content = content.replace("PERIFLIB_PATH_VALUE", periflib_path);
        content = content.replace("PERIFLIB_SOURCES_VALUE", periflib_sources);
        content = content.replace("LIBS_VALUE", libs_str);
        content = content.replace("LIBDIR_VALUE", libs_dir_str);

        try {
            // The toolchain file is found by cutting makefileDir at its last '/'. Any IOException
            // while reading or writing it is caught, so the main file is still written.
            File pathGccArm = new File(makefileDir.substring(0, makefileDir.lastIndexOf("/")) + Functions.getSeparator() + "gcc-arm-none-eabi.cmake");
            Path outPathGccArm = Paths.get(pathGccArm.toURI());
            String contentGccArm;
            try (InputStream template_inputStream_GccArm = new FileInputStream(pathGccArm.toString())) {
                contentGccArm = new String(IOUtils.toByteArray(template_inputStream_GccArm), charset);
            }
            // Flags are joined with spaces here, because they sit on a single line in the
            // toolchain file.
            contentGccArm = contentGccArm.replace("{{sr:cpu_params}}", (cpu.contains("=") ? cpu.substring(cpu.indexOf("=") + 2) + " " : "")
                    + (fpu.contains("=") ? fpu.substring(fpu.indexOf("=") + 2) + " " : "")
                    + ((float_abi.contains("=")) ? float_abi.substring(float_abi.indexOf("=") + 2) + " " : ""));
            // Each backslash gains a following 't', so " \<newline>DEF" becomes a space, a literal
            // backslash-t, a newline and DEF.
            contentGccArm = contentGccArm.replace("{{sr:symbols_c_SYMB}}", (c_defs_str.replace("\\", "\\t")));
            contentGccArm = contentGccArm.replace("{{sr:linker_script_SRC}}", linker_file.substring(linker_file.lastIndexOf("/")));
            Files.write(outPathGccArm, contentGccArm.getBytes(charset));
        } catch (IOException e) {
        }

        // The main file is written last, overwriting the template in place.
        Files.write(outPath, content.getBytes(charset));
    }

	/**
	 * Writes entry and exit lines through Convertor's debug file and queries Tool for CMAKE
	 * support of the given name and version; an XPathExpressionException ends the call without
	 * output.
	 */
	@Override
	public void setLanguage(Map<String,String> language,String projectFile) throws IOException
	{
		try
		{
			Convertor.generateDebugInfoFile("CmakeGenerator::setLanguage: In\r\n");
			boolean languageSupported = false;
			if (language != null)
			{
				// Looked up only when the map is non-null; a null map skips the query and just
				// logs the exit line.
				languageSupported = Tool.isLanguageSupported("CMAKE", language.get("LanguageName"), language.get("LanguageVersion"));
				if (languageSupported && language.get("LanguageName").equals("Cpp"))
				{
					// nothing to do here
				}
			}

			Convertor.generateDebugInfoFile("CMakeGenerator::setLanguage: Out\r\n");
		}
		catch (XPathExpressionException e)
		{
		}
	}
}
