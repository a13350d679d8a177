/*
 * Writes "OK" or "Error" to the given file in the named charset, creating the file or replacing
 * its content; an unknown charset name throws from Charset.forName.
 */
package dorvilin;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public abstract class StatusFileWriter {

	public static void writeStatus(String outputFile, boolean success, String charset) throws IOException {
		String status = success ? "OK" : "Error";
		Files.writeString(Paths.get(outputFile), status, Charset.forName(charset), StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}
}
