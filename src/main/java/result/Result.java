package result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what a caller hands the project generators: the project's name, target, sources, includes,
 * defines, libraries, CPU lines, linker script, optimisation level and language settings, and the
 * entries to leave out of the generated files.
 */
public class Result {

	public String projectName = "";
	public String target = "";
	public List<String> sources_dir = new ArrayList<String>();
	public List<String> c_sources = new ArrayList<String>();
	public List<String> c_sources_to_remove = new ArrayList<String>();
	public List<String> c_includes = new ArrayList<String>();
	public List<String> c_includes_to_remove = new ArrayList<String>();
	public List<String> c_defs = new ArrayList<String>();
	public List<String> c_defs_to_remove = new ArrayList<String>();
	public List<String> as_includes = new ArrayList<String>();
	public List<String> as_includes_to_remove = new ArrayList<String>();
	public List<String> as_defs = new ArrayList<String>();
	public List<String> as_defs_to_remove = new ArrayList<String>();
	public List<String> asm_sources = new ArrayList<String>();
	public List<String> asmm_sources = new ArrayList<String>();
	public List<String> libFiles = new ArrayList<String>();
	public List<String> libFiles_to_remove = new ArrayList<String>();
	public List<String> libs_to_remove = new ArrayList<String>();
	/** CPU, FPU and float-ABI lines, as "CPU = -mcpu=cortex-m7" */
	public String cpu = "";
	public String fpu = "";
	public String float_abi = "";
	public String linker_file = "";
	public String opt_level = "";
	public String periflib_path = "";
	public String periflib_sources = "";
	/** language entries (LanguageName, LanguageVersion) by project name */
	public Map<String, Map<String, String>> language = new HashMap<String, Map<String, String>>();

	public Map<String, Map<String, String>> getLanguage() {
		return language;
	}
}
