package Util;

import java.io.File;

/**
 * Path helpers of the project generators.
 */
public class Functions {

	/** the platform's file separator */
	public static String separator = File.separator;

	public static String getSeparator() {
		return separator;
	}

	public static String changeFileStructure(String path, char from, char to) {
		return path.replace(from, to);
	}

	/**
	 * @return the last element of the path, after its last '/' or '\'
	 */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/**
	 * @return the path without its last element, or "" when it has a single one
	 */
	public static String getParent(String path) {
		int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return (idx < 0) ? "" : path.substring(0, idx);
	}
}
