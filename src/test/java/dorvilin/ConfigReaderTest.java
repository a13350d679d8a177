/*
 * Tests ConfigReader.readKeyValueFile by writing files into a JUnit temporary directory and
 * checking the parsed key/value map or the thrown exception.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigReaderTest {
	@TempDir
	Path dir;

	@Test
	void readsKeyValueLinesUntilDot() throws Exception {
		Path file = dir.resolve("data.txt");
		// The byte order mark must be dropped, and the blank line skipped. The source text "\\\\"
		// puts two backslashes in the file, which are read back as one. A literal backslash-n
		// becomes a space. Only the first '=' splits a line, so "Formel=a=b" keeps "a=b". The "."
		// line ends reading, so "Danach" is never in the map.
		Files.writeString(file, "\uFEFFPfad=C:\\\\neu\n\nNotiz=Zeile 1\\nZeile 2\nFormel=a=b\n.\nDanach=x\n");

		Map<String, String> data = ConfigReader.readKeyValueFile(file.toString(), "UTF-8");

		assertEquals(Map.of("Pfad", "C:\\neu", "Notiz", "Zeile 1 Zeile 2", "Formel", "a=b"), data);
	}

	@Test
	void usesTheEncodingArgumentAndDropsItsByteOrderMark() throws Exception {
		Path file = dir.resolve("data.txt");
		// The file is written in UTF-16LE with a leading byte order mark, so the map comes out
		// right only if the encoding argument is used and the mark is removed.
		Files.writeString(file, "\uFEFFOrt=München\n", StandardCharsets.UTF_16LE);

		Map<String, String> data = ConfigReader.readKeyValueFile(file.toString(), "UTF-16LE");

		assertEquals(Map.of("Ort", "München"), data);
	}

	@Test
	void lineWithoutDelimiterFailsNamingTheLine() throws Exception {
		Path file = dir.resolve("data.txt");
		Files.writeString(file, "InvoiceNumber=1\nkein Trenner\n");

		Exception e = assertThrows(Exception.class, () -> ConfigReader.readKeyValueFile(file.toString(), "UTF-8"));

		// The message must quote the offending line in single quotes.
		assertTrue(e.getMessage().contains("'kein Trenner'"), e.getMessage());
	}
}
