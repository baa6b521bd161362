package convertor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Writes the project generators' debug information.
 */
public class Convertor {

	/** system property naming the debug info file; by default it lies in the system temp folder */
	public static final String DEBUG_FILE_PROPERTY = "projectgenerator.debugfile";

	/**
	 * Appends the text to the debug info file.
	 */
	public static void generateDebugInfoFile(String text) throws IOException {
		File debugFile = new File(System.getProperty(DEBUG_FILE_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "projectgenerator_debug.txt").getPath()));
		Files.write(debugFile.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}
}
