/*
 * Command-line entry point that reads an invoice description file, builds an invoice from it and,
 * depending on the Command entry, writes either a PDF from an input PDF or an XRechnung XML file.
 * The first argument is the data file, the second the status file and the optional third the
 * charset for both. Any exception inside the main block writes a failure status and is rethrown,
 * while a normal finish writes a success status.
 */
package dorvilin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.mustangproject.Invoice;

public class Main {
    private static final String COMMAND_KEY = "Command";
    private static final String INPUT_PDF_URL_KEY = "InputPdfFileUrl";
    private static final String OUTPUT_INVOICE_URL_KEY = "OutputInvoiceFileUrl";
    private static final String OUTPUT_PDF_URL_KEY = "OutputPdfFileUrl";
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static void main(String[] args) throws Exception {
        // This is null when the manifest has no implementation version, and "null" is then
        // printed.
        String version = Main.class.getPackage().getImplementationVersion();
        System.out.println("MakroHelper " + version);
        // Errors here occur before the try block, so no status file is written for them.
        if (args.length < 2) {
            throw new Exception("Missing parameters for input and output file paths");
        }
        String inputFilePath = toLocalPath(args[0]);
        String outputFilePath = toLocalPath(args[1]);
        String encoding = args.length >= 3 ? args[2] : DEFAULT_ENCODING;
        try {
            System.out.println("Reading invoice data from " + inputFilePath + " (" + encoding + ")");
            Map<String, String> inputFileData = ConfigReader.readKeyValueFile(inputFilePath, encoding);
            System.out.println("Generating invoice");
            Invoice invoice = InvoiceBuilder.createInvoice(inputFileData);
            String command = inputFileData.get(COMMAND_KEY);
            // A missing Command entry falls back to PDF generation.
            if ("generatePDF".equals(command) || command == null) {
                String inputPdfURL = inputFileData.get(INPUT_PDF_URL_KEY);
                if (inputPdfURL == null) {
                    System.out.println("Missing parameter InputPdfFileUrl");
                    // These early returns skip both status writes, so no status file is produced.
                    return;
                }
                String inputPdfFilePath = toLocalPath(inputPdfURL);
                // OutputInvoiceFileUrl takes precedence, and OutputPdfFileUrl is only consulted
                // when it is absent.
                String outputPdfURL = inputFileData.get(OUTPUT_INVOICE_URL_KEY);
                if (outputPdfURL == null) {
                    outputPdfURL = inputFileData.get(OUTPUT_PDF_URL_KEY);
                }
                if (outputPdfURL == null) {
                    System.out.println("Missing parameter OutputInvoiceFileUrl");
                    return;
                }
                String outputPdfFilePath = toLocalPath(outputPdfURL);
                // Any value that InputUtils.isBlank does not treat as blank turns on the extended
                // profile, so the mere presence of the key with text decides it.
                boolean exportExtendedProfile = !InputUtils.isBlank(inputFileData.get("ProfileExtended"));
                PdfExporter.exportPdf(inputPdfFilePath, outputPdfFilePath, invoice, exportExtendedProfile);
            } else if ("generateXML".equals(command)) {
                String outputXMLURL = inputFileData.get(OUTPUT_INVOICE_URL_KEY);
                if (outputXMLURL == null) {
                    System.out.println("Missing parameter OutputInvoiceFileUrl");
                    return;
                }
                String outputXMLFilePath = toLocalPath(outputXMLURL);
                XRechnungWriter.writeXRechnung(outputXMLFilePath, invoice);
            } else {
                System.out.println("Unknown command " + command);
                throw new Exception("Unknown command");
            }
        } catch (Exception e) {
            // The stack trace goes to standard output, matching the other progress messages.
            e.printStackTrace(System.out);
            StatusFileWriter.writeStatus(outputFilePath, false, encoding);
            throw e;
        }
        System.out.println("Writing result to " + outputFilePath + " (" + encoding + ")");
        StatusFileWriter.writeStatus(outputFilePath, true, encoding);
        System.out.println("Successfully finished");
    }

    static String toLocalPath(String url) throws MalformedURLException, URISyntaxException {
        if (!url.startsWith("file://")) {
            return url;
        }
        URL fileUrl = new URI(url).toURL();
        return new File(fileUrl.toURI()).getAbsolutePath();
    }
}
