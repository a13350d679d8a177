/*
 * Runs Main.main end to end on a data file built from InvoiceBuilderTest.BASE plus extra lines,
 * then checks the generated PDF or XML and the status file. The status file's URI is passed as the
 * second argument. The tests expect "OK" there on success, "Error" for an unknown command, and no
 * status file when the output key is missing.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;

class MainTest {
	@TempDir
	Path dir;

	private Path status() {
		return dir.resolve("status.txt");
	}

	/**
	 * Each call overwrites data.txt, so only the lines of the current test follow BASE.
	 */
	private void run(String data) throws Exception {
		Path input = dir.resolve("data.txt");
		Files.writeString(input, InvoiceBuilderTest.BASE + data);
		Main.main(new String[] { input.toString(), status().toUri().toString() });
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "| en16931:2017</ram:ID>", "ProfileExtended=ja | extended</ram:ID>" })
	void generatesPdfWithEmbeddedInvoice(String profileLine, String guideline) throws Exception {
		Path pdf = dir.resolve("vorlage.pdf");
		// Builds a minimal one-page PDF showing "Rechnung R-1" to serve as the input template.
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.showText("Rechnung R-1");
				content.endText();
			}
			document.save(pdf.toFile());
		}
		Path output = dir.resolve("rechnung.pdf");

		// The input is given as a file URI, but the output as a plain path.
		run("InputPdfFileUrl=" + pdf.toUri() + "\nOutputPdfFileUrl=" + output + "\n"
				+ (profileLine == null ? "" : profileLine));

		// Reading the invoice ID back from the output PDF shows that invoice XML was embedded in
		// it.
		ZUGFeRDImporter importer = new ZUGFeRDImporter(output.toString());
		assertEquals("R-1", importer.getInvoiceID());
		assertTrue(importer.getUTF8().contains(guideline));
		assertEquals("OK", Files.readString(status()));
	}

	@Test
	void missingOutputKeyOnlyPrints() throws Exception {
		// Without OutputPdfFileUrl the run neither throws nor writes a status file.
		run("InputPdfFileUrl=vorlage.pdf\n");

		assertFalse(Files.exists(status()));
	}

	@Test
	void generatesXRechnung() throws Exception {
		Path output = dir.resolve("rechnung.xml");

		// No input PDF is given. generateXML writes the XRechnung 3.0 XML straight to the output
		// URI.
		run("Command=generateXML\nOutputInvoiceFileUrl=" + output.toUri() + "\n");

		String xml = Files.readString(output);
		assertTrue(xml.contains("urn:xeinkauf.de:kosit:xrechnung_3.0"));
		assertTrue(xml.contains("<ram:ID>R-1</ram:ID>"));
		assertEquals("OK", Files.readString(status()));
	}

	@Test
	void unknownCommandWritesErrorAndThrows() throws Exception {
		// Main.main both rethrows with "Unknown command" and writes "Error" to the status file
		// before failing.
		Exception e = assertThrows(Exception.class, () -> run("Command=generateDOC\n"));

		assertEquals("Unknown command", e.getMessage());
		assertEquals("Error", Files.readString(status()));
	}
}
