/*
 * Builds XRechnung-profile XML from a Mustang Invoice using a pull provider and writes the bytes
 * to the given path, replacing any existing file.
 */
package dorvilin;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

public abstract class XRechnungWriter {

  private static final String PROFILE_NAME = "XRECHNUNG";

  @SneakyThrows
  public static void writeXRechnung(String fileName, Invoice invoice) {
    var path = Path.of(fileName);
    // The old file is deleted before generation, so a failure while building the XML leaves no
    // file at all.
    Files.deleteIfExists(path);

    var provider = new ZUGFeRD2PullProvider();
    provider.setProfile(Profiles.getByName(PROFILE_NAME));
    // generateXML must run before getXML, which returns the bytes it produced.
    provider.generateXML(invoice);
    var xml = provider.getXML();

    System.out.println("Writing XML file " + path);
    Files.write(path, xml);
  }
}
