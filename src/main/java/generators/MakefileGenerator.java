/*
 * Copies a Result's build data into protected fields for generator subclasses, turning null
 * strings into "" and null lists into empty lists, so subclasses can use every field without null
 * checks. The lists are copied, so changes made through a generator don't reach the Result, while
 * settings keeps the Result itself for its language map. setLanguage does nothing in this class; a
 * generator that checks the language overrides it.
 */
package generators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import result.Result;

/**
 * Base of the project generators: holds the project's build data, taken from the Result it is given.
 */
public class MakefileGenerator {

	/**
	 * Returned by getProjectgeneratorVersion, and separate from the program version held in
	 * AppliInfo.
	 */
	private static final String PROJECTGENERATOR_VERSION = "1.0.0";

	protected String opt_level;
	protected List<String> sources_dir;
	protected List<String> c_includes;
	protected List<String> c_includes_to_remove;
	protected List<String> c_defs;
	protected List<String> c_defs_to_remove;
	protected List<String> c_sources;
	protected List<String> c_sources_to_remove;
	protected List<String> as_includes;
	protected List<String> as_includes_to_remove;
	protected List<String> as_defs;
	protected List<String> as_defs_to_remove;
	protected List<String> asm_sources;
	protected List<String> asmm_sources;
	protected List<String> libFiles;
	protected List<String> libFiles_to_remove;
	protected List<String> libs_to_remove;
	protected String cpu;
	protected String fpu;
	protected String float_abi;
	protected String linker_file;
	protected String target;
	protected String periflib_path;
	protected String periflib_sources;
	/** project settings: language entries by project name */
	protected Result settings;
	protected String projectName;

	public MakefileGenerator(Result res) {
		opt_level = text(res.opt_level);
		sources_dir = list(res.sources_dir);
		c_includes = list(res.c_includes);
		c_includes_to_remove = list(res.c_includes_to_remove);
		c_defs = list(res.c_defs);
		c_defs_to_remove = list(res.c_defs_to_remove);
		c_sources = list(res.c_sources);
		c_sources_to_remove = list(res.c_sources_to_remove);
		as_includes = list(res.as_includes);
		as_includes_to_remove = list(res.as_includes_to_remove);
		as_defs = list(res.as_defs);
		as_defs_to_remove = list(res.as_defs_to_remove);
		asm_sources = list(res.asm_sources);
		asmm_sources = list(res.asmm_sources);
		libFiles = list(res.libFiles);
		libFiles_to_remove = list(res.libFiles_to_remove);
		libs_to_remove = list(res.libs_to_remove);
		cpu = text(res.cpu);
		fpu = text(res.fpu);
		float_abi = text(res.float_abi);
		linker_file = text(res.linker_file);
		target = text(res.target);
		periflib_path = text(res.periflib_path);
		periflib_sources = text(res.periflib_sources);
		// Unlike the other fields this is the Result itself, not a copy, so its language map is
		// read as the caller left it.
		settings = res;
		projectName = text(res.projectName);
	}

	public String getProjectgeneratorVersion() {
		return PROJECTGENERATOR_VERSION;
	}

	/**
	 * Sets the language of the project; each generator checks it against its own toolchain.
	 */
	public void setLanguage(Map<String, String> language, String projectFile) throws IOException {
	}

	/**
	 * Null becomes the empty string; any other value, "" included, is kept as it is.
	 */
	private static String text(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * Always a fresh ArrayList: empty for null, otherwise a copy of the given list.
	 */
	private static List<String> list(List<String> values) {
		return (values == null) ? new ArrayList<String>() : new ArrayList<String>(values);
	}
}
