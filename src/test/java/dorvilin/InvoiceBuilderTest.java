package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class InvoiceBuilderTest {
	static final String BASE = """
			InvoiceNumber=R-1
			InvoiceDate=2026-12-01
			InvoiceDeliveryDate=2026-11-30
			SenderName=Muster GmbH
			SenderCountry=DE
			RecipientName=Beispiel AG
			RecipientZip=80331
			RecipientLocation=München
			RecipientCountry=Deutschland
			ItemName0=Beratung
			ItemUnit0=Stunde (HUR)
			ItemBasePrice0=100
			""";

	@TempDir
	Path dir;

	/** Reads BASE plus the given lines as the program does and returns the XRechnung XML. */
	private String xml(String data) throws Exception {
		Path input = dir.resolve("data.txt");
		Path output = dir.resolve("invoice.xml");
		Files.writeString(input, BASE + data);
		Map<String, String> m = ConfigReader.readKeyValueFile(input.toString(), "UTF-8");
		XRechnungWriter.writeXRechnung(output.toString(), InvoiceBuilder.createInvoice(m));
		// Pretty-printing puts whitespace between tags; collapsing it lets a contains check span
		// several elements.
		return Files.readString(output).replaceAll(">\\s+<", "><");
	}

	private static Set<String> categoryCodes(String xml) {
		// Collected as a set, so one expected code shows that items, charges and the document
		// discount all got the same category.
		return Pattern.compile("<ram:CategoryCode>(\\w+)</ram:CategoryCode>").matcher(xml).results()
				.map(r -> r.group(1)).collect(Collectors.toSet());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"                              | S  |",
			"InvoiceReverseCharge=true     | AE | Reverse charge",
			"InvoiceType=IntraCommunity    | K  | Intra-community supply",
			"InvoiceKleinunternehmer=true  | E  | Steuerfrei",
			"InvoiceType=TaxExempt         | E  | Steuerfrei",
			"InvoiceType=FreeExport        | G  | Steuerfrei" })
	void taxCaseSetsCategoryOnItemsChargesAndDiscount(String line, String category, String reason) throws Exception {
		// A blank first CSV column arrives as null, not as an empty string.
		String xml = xml((line == null ? "" : line) + """

				ChargeReason0=Versand
				ChargePercent0=0,1
				DiscountPercent=0,05
				InvoiceTaxNote=Steuerfrei
				""");

		assertEquals(Set.of(category), categoryCodes(xml));
		assertTrue(xml.contains("<ram:Content>Steuerfrei</ram:Content><ram:SubjectCode>TXD</ram:SubjectCode>"));
		// A blank third column makes reason null, so the expectation becomes false.
		assertEquals(reason != null, xml.contains("<ram:ExemptionReason>" + reason + "</ram:ExemptionReason>"));
	}

	@Test
	void correctionReferencesTheOriginalAndWinsOverOtherTypes() throws Exception {
		// With both flags set the correction decides: type 384 and category S, not AE.
		String xml = xml("""
				InvoiceCorrection=true
				InvoiceReverseCharge=true
				OriginalInvoiceNumber=R-0
				OriginalInvoiceDate=2026-11-02
				""");

		assertTrue(xml.contains("<ram:TypeCode>384</ram:TypeCode>"));
		// Format 102 is CCYYMMDD, so 2026-11-02 is written as 20261102.
		assertTrue(xml.contains("<ram:InvoiceReferencedDocument><ram:IssuerAssignedID>R-0</ram:IssuerAssignedID>"
				+ "<ram:FormattedIssueDateTime><qdt:DateTimeString format=\"102\">20261102</qdt:DateTimeString>"));
		assertEquals(Set.of("S"), categoryCodes(xml));
	}

	@Test
	void amountsWithItemsChargesDiscountAndPrepaid() throws Exception {
		String xml = xml("""
				ItemQuantity0=2
				ItemDiscount0=0,1
				ItemDiscountReason0=Stammkunde
				ItemName1=Buch
				ItemUnit1=Stück (H87)
				ItemBasePrice1=50
				ItemTaxRate1=0,07
				ChargeReason0=Versand
				ChargePercent0=0,1
				DiscountActualAmount=5,5
				DiscountTaxRate=0,07
				PrepaidAmount=20
				""");

		// The unit code comes from the parentheses in ItemUnit0; quantities get four decimals,
		// amounts two.
		assertTrue(xml.contains("<ram:BilledQuantity unitCode=\"HUR\">2.0000</ram:BilledQuantity>"));
		assertTrue(xml.contains("<ram:ActualAmount>20.00</ram:ActualAmount><ram:Reason>Stammkunde</ram:Reason>"));
		assertTrue(xml.contains("<ram:BasisAmount>203.00</ram:BasisAmount><ram:CategoryCode>S</ram:CategoryCode>"
				+ "<ram:RateApplicablePercent>19.00</ram:RateApplicablePercent>"));
		assertTrue(xml.contains("<ram:BasisAmount>44.50</ram:BasisAmount><ram:CategoryCode>S</ram:CategoryCode>"
				+ "<ram:RateApplicablePercent>7.00</ram:RateApplicablePercent>"));
		assertTrue(xml.contains("<ram:LineTotalAmount>230.00</ram:LineTotalAmount><ram:ChargeTotalAmount>23.00"
				+ "</ram:ChargeTotalAmount><ram:AllowanceTotalAmount>5.50</ram:AllowanceTotalAmount>"));
		assertTrue(xml.contains("<ram:GrandTotalAmount>289.19</ram:GrandTotalAmount><ram:TotalPrepaidAmount>20.00"
				+ "</ram:TotalPrepaidAmount><ram:DuePayableAmount>269.19</ram:DuePayableAmount>"));
	}

	@Test
	void paymentTermsWithSkontoPlusDueDateTerm() throws Exception {
		// The discount basis 119.00 is the 100 net plus 19% tax, and 0,02 is written as percent 2.
		String xml = xml("""
				InvoicePaymentTerms0.Description=2 % Skonto bis 10.12.2026
				InvoicePaymentTerms0.DueDate=2026-12-10
				InvoicePaymentTerms0.DiscountPercent=0,02
				InvoiceDueDate=2026-12-31
				""");

		assertTrue(xml.contains("<ram:Description>2 % Skonto bis 10.12.2026</ram:Description><ram:DueDateDateTime>"
				+ "<udt:DateTimeString format=\"102\">20261210</udt:DateTimeString></ram:DueDateDateTime>"
				+ "<ram:ApplicableTradePaymentDiscountTerms><ram:BasisAmount currencyID=\"EUR\">119.00</ram:BasisAmount>"
				+ "<ram:CalculationPercent>2</ram:CalculationPercent>"));
		// InvoiceDueDate next to a skonto term adds its own term with a German wording.
		assertTrue(xml.contains("<ram:Description>Bitte bis zum 31.12.2026 überweisen.</ram:Description><ram:DueDateDateTime>"
				+ "<udt:DateTimeString format=\"102\">20261231</udt:DateTimeString>"));
	}

	@Test
	void dueDateAloneIsTheDueDate() throws Exception {
		String xml = xml("InvoiceDueDate=2026-12-31\n");

		// With no other terms, the due date gets the English wording.
		assertTrue(xml.contains("<ram:SpecifiedTradePaymentTerms><ram:Description>Please remit until 31.12.2026"
				+ "</ram:Description><ram:DueDateDateTime><udt:DateTimeString format=\"102\">20261231"));
		assertFalse(xml.contains("Bitte bis zum"));
	}

	@Test
	void partiesAndReferences() throws Exception {
		// The attachment is embedded as Base64 under its file name: "8 Stunden" gives
		// OCBTdHVuZGVu.
		Path attachment = Files.writeString(dir.resolve("stunden.txt"), "8 Stunden");
		// The later InvoiceDeliveryDate replaces the one in BASE, so a duplicate key keeps its
		// last value. The last line has no trailing newline.
		String xml = xml("""
				SenderBusinessName=Muster Holding
				SenderVatId=DE123456789
				SenderIBAN=DE02120300000000202051
				SenderBIC=BYLADEM1001
				SenderContactName=Erika Mustermann
				SenderContactEmail=rechnung@muster.example
				SenderOrderId=V-1
				DirectDebitIBAN=DE02500105170137075030
				DirectDebitMandate=M-42
				DirectDebitCreditorReferenceID=DE98ZZZ09999999999
				RecipientLeitwegId=04011000-12345-67
				RecipientOrderId=B-4711
				ProjectId=P-9
				ProjectName=Umbau
				InvoiceDeliveryDate=2026-11-01
				InvoiceDeliveryDate2=2026-11-30
				InvoiceNote0=Danke
				ReferencedDocument0.Description=Stundenzettel
				ReferencedDocument0.File=""" + attachment);

		// The account name is SenderName, not SenderBusinessName.
		for (String part : new String[] { "<ram:BuyerReference>04011000-12345-67</ram:BuyerReference>",
				"<ram:TradingBusinessName>Muster Holding</ram:TradingBusinessName>",
				"<ram:PersonName>Erika Mustermann</ram:PersonName>",
				"<ram:URIID schemeID=\"EM\">rechnung@muster.example</ram:URIID>",
				"<ram:SellerOrderReferencedDocument><ram:IssuerAssignedID>V-1</ram:IssuerAssignedID>",
				"<ram:BuyerOrderReferencedDocument><ram:IssuerAssignedID>B-4711</ram:IssuerAssignedID>",
				"<ram:Name>Stundenzettel</ram:Name><ram:AttachmentBinaryObject",
				"filename=\"stunden.txt\">OCBTdHVuZGVu</ram:AttachmentBinaryObject>",
				"<ram:SpecifiedProcuringProject><ram:ID>P-9</ram:ID><ram:Name>Umbau</ram:Name>",
				"<ram:CreditorReferenceID>DE98ZZZ09999999999</ram:CreditorReferenceID>",
				"<ram:IBANID>DE02120300000000202051</ram:IBANID><ram:AccountName>Muster GmbH</ram:AccountName>",
				"<ram:BICID>BYLADEM1001</ram:BICID>",
				"<ram:PayerPartyDebtorFinancialAccount><ram:IBANID>DE02500105170137075030</ram:IBANID>",
				"<ram:DirectDebitMandateID>M-42</ram:DirectDebitMandateID>",
				"<ram:StartDateTime><udt:DateTimeString format=\"102\">20261101</udt:DateTimeString></ram:StartDateTime>"
						+ "<ram:EndDateTime><udt:DateTimeString format=\"102\">20261130</udt:DateTimeString>",
				"<ram:IncludedNote><ram:Content>Danke</ram:Content>" }) {
			assertTrue(xml.contains(part), part);
		}
	}

	@Test
	void countryNamesTaxIdsAndDeliveryFallback() throws Exception {
		// German or English country names map to ISO codes. A prefixed VAT ID gets scheme VA, a
		// slash-separated tax number gets FC. DeliveryName alone borrows the recipient's address,
		// including the overriding FR.
		String xml = xml("""
				SenderCountry=Österreich
				SenderVatId=ATU12345678
				RecipientCountry=France
				RecipientVatId=12/345/67890
				DeliveryName=Lager
				""");

		assertTrue(xml.contains("<ram:CountryID>AT</ram:CountryID></ram:PostalTradeAddress>"
				+ "<ram:SpecifiedTaxRegistration><ram:ID schemeID=\"VA\">ATU12345678</ram:ID>"));
		assertTrue(xml.contains("<ram:CountryID>FR</ram:CountryID></ram:PostalTradeAddress>"
				+ "<ram:SpecifiedTaxRegistration><ram:ID schemeID=\"FC\">12/345/67890</ram:ID>"));
		assertTrue(xml.contains("<ram:ShipToTradeParty><ram:Name>Lager</ram:Name><ram:PostalTradeAddress>"
				+ "<ram:PostcodeCode>80331</ram:PostcodeCode><ram:CityName>München</ram:CityName>"
				+ "<ram:CountryID>FR</ram:CountryID>"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "InvoiceDate=01.12.2026 | InvoiceDate", "ItemBasePrice0=zehn | ItemBasePrice0" })
	void unreadableValueNamesItsField(String line, String field) {
		// Both the dotted date and the non-numeric price are rejected, and the message ends with
		// the key that held the value.
		Exception e = assertThrows(RuntimeException.class, () -> xml(line));

		assertTrue(e.getMessage().endsWith(" in field " + field), e.getMessage());
	}
}
