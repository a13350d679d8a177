/*
 * Combines an input PDF and an invoice into a ZUGFeRD PDF. Any existing output file is deleted
 * first, then the exporter loads the input, sets metadata and the EN16931 or EXTENDED profile,
 * attaches the invoice and writes the result. Checked exceptions propagate unchecked through
 * @SneakyThrows.
 */
package dorvilin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;

import lombok.SneakyThrows;

public abstract class PdfExporter {
	private static final String STANDARD_PROFILE = "EN16931";
	private static final String EXTENDED_PROFILE = "EXTENDED";

	@SneakyThrows
	public static void exportPdf(String inputFile, String outputFile, Invoice invoice, boolean isExtendedProfile) {
		Files.deleteIfExists(Path.of(outputFile));
		try (ZUGFeRDExporterFromA3 ze = new ZUGFeRDExporterFromA3()) {
			System.out.println("Reading PDF file " + inputFile);
			ze.load(inputFile);
			ze.setProducer("Acme Rechnungsgenerator");
			ze.setCreator("Jane Doe");
			if (isExtendedProfile) {
				ze.setProfile(EXTENDED_PROFILE);
			} else {
				ze.setProfile(STANDARD_PROFILE);
			}
			ze.setTransaction(invoice);
			System.out.println("Writing PDF file " + outputFile);
			ze.export(outputFile);
		}
	}
}
