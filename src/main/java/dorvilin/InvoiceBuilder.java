/*
 * Turns a flat string map into a Mustang Invoice. createInvoice first classifies the tax case,
 * then runs fixed-order helpers that read keys from the map and write onto the same Invoice
 * instance. Numbered groups such as ItemName0 to ItemName99 are scanned by index, and gaps in the
 * numbering are skipped. Rates and percentages are given as fractions in German decimal notation
 * and are multiplied by 100. Malformed or missing required dates and numbers end the build with a
 * RuntimeException naming the field, while unreadable attachment files are only logged.
 */
package dorvilin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mustangproject.Allowance;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.DirectDebit;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.LegalOrganisation;
import org.mustangproject.Product;
import org.mustangproject.ReferencedDocument;
import org.mustangproject.SchemedID;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.model.DocumentCodeTypeConstants;

/**
 * Creates a ZUGFeRD invoice from a key-value map.
 */
public abstract class InvoiceBuilder {

	/**
	 * Used when a tax-rate key is missing or empty; this value is already in percent, while
	 * supplied rates are fractions such as 0,19 that get multiplied by 100.
	 */
	private static final double DEFAULT_TAX_RATE = 19.0;

	/**
	 * Build a Mustang ZUGFeRD invoice from a map of key-value pairs.
	 *
	 * @param invoiceData the map of invoice data
	 * @return a filled Invoice object
	 */
	public static Invoice createInvoice(Map<String, String> invoiceData) {
		// The tax case is decided once and passed to the header, item, charge and discount
		// helpers, so all lines get matching tax categories.
		InvoiceType invoiceType = determineInvoiceType(invoiceData);
		// The same note can end up in three places: as the invoice tax note, as the sender
		// description and as the exemption reason on exempt or export items.
		String specialTaxNote = invoiceData.get("InvoiceTaxNote");

		Invoice invoice = new Invoice();

		setHeaderFields(invoice, invoiceData, invoiceType, specialTaxNote);
		// Besides the seller party, this step also writes invoice-level data: the direct-debit
		// creditor reference and the seller order reference.
		addSender(invoice, invoiceData, specialTaxNote);
		addRecipient(invoice, invoiceData);
		addDeliveryAddress(invoice, invoiceData);
		addItems(invoice, invoiceData, invoiceType, specialTaxNote);
		addCharges(invoice, invoiceData, invoiceType);
		addDiscount(invoice, invoiceData, invoiceType);
		addPaymentTerms(invoice, invoiceData);
		setPrepaidAmount(invoice, invoiceData);
		embedFiles(invoice, invoiceData);
		addNotes(invoice, invoiceData);

		return invoice;
	}

	/**
	 * Checks flags in priority order and the first match wins: InvoiceCorrection=true together
	 * with InvoiceReverseCharge=true yields CORRECTION, which later gets the standard per-line tax
	 * handling. Boolean.parseBoolean accepts only "true" in any letter case, so a missing key or
	 * any other value counts as false.
	 */
	static InvoiceType determineInvoiceType(Map<String, String> m) {
		String invoiceTypeString = m.get("InvoiceType");

		if (Boolean.parseBoolean(m.get("InvoiceCorrection"))) {
			// Korrekturrechnung
			return InvoiceType.CORRECTION;
		} else if (Boolean.parseBoolean(m.get("InvoiceReverseCharge"))) {
			// Reverse Charge
			return InvoiceType.REVERSE_CHARGE;
		} else if ("IntraCommunity".equals(invoiceTypeString)) {
			// IntraCommunity
			return InvoiceType.INTRA_COMMUNITY;
		} else if (Boolean.parseBoolean(m.get("InvoiceKleinunternehmer"))) {
			// Kleinunternehmer
			return InvoiceType.KLEINUNTERNEHMER;
		} else if ("TaxExempt".equals(invoiceTypeString)) {
			// Ohne Umsatzsteuer oder freie MwSt.
			return InvoiceType.TAX_EXEMPT;
		} else if ("FreeExport".equals(invoiceTypeString)) {
			// FreeExport
			return InvoiceType.FREE_EXPORT;
		} else {
			// Standard MwSt.
			return InvoiceType.STANDARD;
		}
	}

	/**
	 * InvoiceDate and InvoiceDeliveryDate are parsed unconditionally and must be ISO yyyy-MM-dd
	 * strings, so if either is missing or malformed the whole build fails.
	 */
	static void setHeaderFields(Invoice invoice, Map<String, String> m, InvoiceType invoiceType,
			String specialTaxNote) {
		String invoiceNumber = m.get("InvoiceNumber");
		invoice.setNumber(invoiceNumber);

		Date issueDate = getDateField(m, "InvoiceDate");
		invoice.setIssueDate(issueDate);

		// A non-empty second delivery date switches to a period running from InvoiceDeliveryDate
		// to InvoiceDeliveryDate2; the first date is required in both branches.
		if (!InputUtils.isBlank(m.get("InvoiceDeliveryDate2"))) {
			// detailed delivery period
			Date deliveryDate = getDateField(m, "InvoiceDeliveryDate");
			Date deliveryDate2 = getDateField(m, "InvoiceDeliveryDate2");
			invoice.setDetailedDeliveryPeriod(deliveryDate, deliveryDate2);
		} else {
			// simple delivery date
			Date deliveryDate = getDateField(m, "InvoiceDeliveryDate");
			invoice.setDeliveryDate(deliveryDate);
		}

		if (!InputUtils.isBlank(specialTaxNote)) {
			invoice.addTaxNote(specialTaxNote);
		}

		// For corrections, the document code and a reference to the earlier invoice are added.
		// OriginalInvoiceDate must then be a valid ISO date or the build fails, while a missing
		// OriginalInvoiceNumber is passed on as null.
		if (invoiceType == InvoiceType.CORRECTION) {
			// set Correction data

			String originalInvoiceNumber = m.get("OriginalInvoiceNumber");
			Date originalInvoiceDate = getDateField(m, "OriginalInvoiceDate");

			invoice.setDocumentCode(DocumentCodeTypeConstants.CORRECTEDINVOICE); // Correction document type
			ReferencedDocument originalInvoiceReference = new ReferencedDocument();
			originalInvoiceReference.setIssuerAssignedID(originalInvoiceNumber);
			originalInvoiceReference.setFormattedIssueDateTime(originalInvoiceDate);
			invoice.addInvoiceReferencedDocument(originalInvoiceReference);
		}

		// project information
		String projectId = m.get("ProjectId");
		// ProjectName is ignored unless a ProjectId is present.
		if (!InputUtils.isBlank(projectId)) {
			invoice.setSpecifiedProcuringProjectID(projectId);
			String projectName = m.get("ProjectName");
			if (!InputUtils.isBlank(projectName)) {
				invoice.setSpecifiedProcuringProjectName(projectName);
			}
		}
	}

	/**
	 * Builds the seller party. Each field is set only when its value is non-empty, so absent keys
	 * leave the library defaults in place.
	 */
	static void addSender(Invoice invoice, Map<String, String> m, String specialTaxNote) {
		TradeParty sender = new TradeParty();

		// name, address and VAT ID
		String senderName = m.get("SenderName");
		if (!InputUtils.isBlank(senderName)) {
			sender.setName(senderName);
		}
		String senderBusinessName = m.get("SenderBusinessName");
		if (!InputUtils.isBlank(senderBusinessName)) {
			sender.setLegalOrganisation(new LegalOrganisation((SchemedID) null, senderBusinessName));
		}
		String senderStreet = m.get("SenderStreet");
		if (!InputUtils.isBlank(senderStreet)) {
			sender.setStreet(senderStreet);
		}
		String senderStreet2 = m.get("SenderStreet2");
		if (!InputUtils.isBlank(senderStreet2)) {
			sender.setAdditionalAddress(senderStreet2);
		}
		String senderStreet3 = m.get("SenderAdditional");
		if (!InputUtils.isBlank(senderStreet3)) {
			sender.setAdditionalAddressExtension(senderStreet3);
		}
		String senderZip = m.get("SenderZip");
		if (!InputUtils.isBlank(senderZip)) {
			sender.setZIP(senderZip);
		}
		String senderLocation = m.get("SenderLocation");
		if (!InputUtils.isBlank(senderLocation)) {
			sender.setLocation(senderLocation);
		}
		String senderCountry = m.get("SenderCountry");
		// The country may be given as a code or as a German or English name; names that cannot be
		// resolved become null and the country is left unset.
		senderCountry = toCountryCode(senderCountry);
		if (!InputUtils.isBlank(senderCountry)) {
			sender.setCountry(senderCountry);
		}
		String senderVatId = m.get("SenderVatId");
		String senderTaxId = m.get("SenderTaxId");
		// A value shaped like a VAT ID, such as DE123456789, is registered as the VAT ID.
		// Otherwise it serves as the tax ID, but only when SenderTaxId is empty. So an explicit
		// tax ID plus a VAT-shaped value yields both, while a non-matching value is dropped when
		// SenderTaxId is set.
		if (isVatId(senderVatId)) {
			sender.addVATID(senderVatId);
		}
		if (!InputUtils.isBlank(senderTaxId)) {
			sender.addTaxID(senderTaxId);
		} else if (!InputUtils.isBlank(senderVatId) && !isVatId(senderVatId)) {
			sender.addTaxID(senderVatId);
		}

		// The special tax note doubles as the seller description.
		if (!InputUtils.isBlank(specialTaxNote)) {
			sender.setDescription(specialTaxNote);
		}

		// bank details
		String IBAN = m.get("SenderIBAN");
		String BIC = m.get("SenderBIC");
		// Bank details exist only when an IBAN is given. The BIC is optional, and the account name
		// falls back to SenderName, which may itself be null.
		if (!InputUtils.isBlank(IBAN)) {
			BankDetails bankDetails = new BankDetails();
			bankDetails.setIBAN(IBAN);
			if (!InputUtils.isBlank(BIC)) {
				bankDetails.setBIC(BIC);
			}
			// use the bank account name if provided, otherwise use the sender name
			String bankAccountName = m.get("SenderBankAccountName");
			if (InputUtils.isBlank(bankAccountName)) {
				bankAccountName = m.get("SenderName");
			}
			bankDetails.setAccountName(bankAccountName);
			sender.addBankDetails(bankDetails);
		}

		// direct debit information
		String directDebitIBAN = m.get("DirectDebitIBAN");
		String directDebitMandate = m.get("DirectDebitMandate");
		String directDebitCreditorReferenceID = m.get("DirectDebitCreditorReferenceID");
		if (!InputUtils.isBlank(directDebitIBAN) // IBAN, Mandat und Creditor Reference ID müssen gesetzt sein
				&& !InputUtils.isBlank(directDebitMandate) //
				&& !InputUtils.isBlank(directDebitCreditorReferenceID)) {
			// IBAN and mandate belong to the sender party, while the creditor reference is stored
			// on the invoice.
			sender.addDebitDetails(new DirectDebit(directDebitIBAN, directDebitMandate));
			invoice.setCreditorReferenceID(directDebitCreditorReferenceID);
		}

		// contact information
		String contactName = m.get("SenderContactName");
		String contactPhone = m.get("SenderContactPhone");
		String contactEmail = m.get("SenderContactEmail");
		// A contact is created when any one of name, phone or email is present; the absent parts
		// are passed as null.
		if (!InputUtils.isBlank(contactName) || !InputUtils.isBlank(contactPhone)
				|| !InputUtils.isBlank(contactEmail)) {
			sender.setContact(new Contact(contactName, contactPhone, contactEmail));
		}
		// The email is also registered as an electronic address with scheme EM, independently of
		// the contact object.
		if (!InputUtils.isBlank(contactEmail)) {
			sender.addUriUniversalCommunicationID(new SchemedID("EM", contactEmail));
		}

		// unique sender ID
		String senderId = m.get("SenderId");
		if (!InputUtils.isBlank(senderId)) {
			sender.setID(senderId);
		}

		// sender's order ID
		String senderOrderId = m.get("SenderOrderId");
		// The seller's order number is attached to the invoice as a referenced document, not to
		// the party.
		if (!InputUtils.isBlank(senderOrderId)) {
			ReferencedDocument orderRef = new ReferencedDocument();
			orderRef.setIssuerAssignedID(senderOrderId);
			invoice.setSellerOrderReferencedDocument(orderRef);
		}

		invoice.setSender(sender);
	}

	/**
	 * Mirrors addSender for the buyer with the same VAT/tax ID split, but without bank, debit or
	 * description data; the buyer contact carries only an email.
	 */
	static void addRecipient(Invoice invoice, Map<String, String> m) {
		TradeParty recipient = new TradeParty();

		// name, address and VAT ID
		String recipientName = m.get("RecipientName");
		if (!InputUtils.isBlank(recipientName)) {
			recipient.setName(recipientName);
		}
		String recipientBusinessName = m.get("RecipientBusinessName");
		if (!InputUtils.isBlank(recipientBusinessName)) {
			recipient.setLegalOrganisation(new LegalOrganisation((SchemedID) null, recipientBusinessName));
		}
		String recipientStreet = m.get("RecipientStreet");
		if (!InputUtils.isBlank(recipientStreet)) {
			recipient.setStreet(recipientStreet);
		}
		String recipientStreet2 = m.get("RecipientStreet2");
		if (!InputUtils.isBlank(recipientStreet2)) {
			recipient.setAdditionalAddress(recipientStreet2);
		}
		String recipientStreet3 = m.get("RecipientAdditional");
		if (!InputUtils.isBlank(recipientStreet3)) {
			recipient.setAdditionalAddressExtension(recipientStreet3);
		}
		String recipientZip = m.get("RecipientZip");
		if (!InputUtils.isBlank(recipientZip)) {
			recipient.setZIP(recipientZip);
		}
		String recipientLocation = m.get("RecipientLocation");
		if (!InputUtils.isBlank(recipientLocation)) {
			recipient.setLocation(recipientLocation);
		}
		String recipientCountry = m.get("RecipientCountry");
		recipientCountry = toCountryCode(recipientCountry);
		if (!InputUtils.isBlank(recipientCountry)) {
			recipient.setCountry(recipientCountry);
		}
		String recipientVatId = m.get("RecipientVatId");
		String recipientTaxId = m.get("RecipientTaxId");
		if (isVatId(recipientVatId)) {
			recipient.addVATID(recipientVatId);
		}
		if (!InputUtils.isBlank(recipientTaxId)) {
			recipient.addTaxID(recipientTaxId);
		} else if (!InputUtils.isBlank(recipientVatId) && !isVatId(recipientVatId)) {
			recipient.addTaxID(recipientVatId);
		}

		// unique recipient ID
		String recipientId = m.get("RecipientId");
		if (!InputUtils.isBlank(recipientId)) {
			recipient.setID(recipientId);
		}

		// recipient's contact email
		String recipientContactEmail = m.get("RecipientContactEmail");
		if (!InputUtils.isBlank(recipientContactEmail)) {
			recipient.setContact(new Contact(null, null, recipientContactEmail));
			// The same email also becomes the buyer's electronic address with scheme EM.
			recipient.addUriUniversalCommunicationID(new SchemedID("EM", recipientContactEmail));
		}

		invoice.setRecipient(recipient);

		// Leitweg ID (if any)
		String leitwegId = m.get("RecipientLeitwegId");
		// The Leitweg ID is stored as the invoice reference number rather than on the recipient
		// party.
		if (!InputUtils.isBlank(leitwegId)) {
			invoice.setReferenceNumber(leitwegId);
		}

		// recipient's order ID
		String recipientOrderId = m.get("RecipientOrderId");
		// The buyer's order number becomes a referenced document on the invoice.
		if (!InputUtils.isBlank(recipientOrderId)) {
			ReferencedDocument orderRef = new ReferencedDocument();
			orderRef.setIssuerAssignedID(recipientOrderId);
			invoice.setBuyerOrderReferencedDocument(orderRef);
		}
	}

	/**
	 * A delivery party is always attached, even when all delivery keys are absent. Zip, location
	 * and country each fall back to the recipient's value independently, so one address can mix
	 * fields from both sources.
	 */
	static void addDeliveryAddress(Invoice invoice, Map<String, String> m) {
		TradeParty deliveryAddress = new TradeParty();

		String deliveryName = m.get("DeliveryName");
		if (!InputUtils.isBlank(deliveryName)) {
			deliveryAddress.setName(deliveryName);
		}
		String deliveryStreet = m.get("DeliveryStreet");
		if (!InputUtils.isBlank(deliveryStreet)) {
			deliveryAddress.setStreet(deliveryStreet);
		}
		String deliveryStreet2 = m.get("DeliveryStreet2");
		if (!InputUtils.isBlank(deliveryStreet2)) {
			deliveryAddress.setAdditionalAddress(deliveryStreet2);
		}
		String deliveryStreet3 = m.get("DeliveryStreet3");
		if (!InputUtils.isBlank(deliveryStreet3)) {
			deliveryAddress.setAdditionalAddressExtension(deliveryStreet3);
		}
		String deliveryZip = m.get("DeliveryZip");
		if (InputUtils.isBlank(deliveryZip)) {
			deliveryZip = m.get("RecipientZip"); // fallback to recipient zip
		}
		if (!InputUtils.isBlank(deliveryZip)) {
			deliveryAddress.setZIP(deliveryZip);
		}
		String deliveryLocation = m.get("DeliveryLocation");
		if (InputUtils.isBlank(deliveryLocation)) {
			deliveryLocation = m.get("RecipientLocation"); // fallback to recipient location
		}
		if (!InputUtils.isBlank(deliveryLocation)) {
			deliveryAddress.setLocation(deliveryLocation);
		}
		String deliveryCountry = m.get("DeliveryCountry");
		// The fallback is checked after conversion, so an unrecognised DeliveryCountry name also
		// falls back to RecipientCountry.
		deliveryCountry = toCountryCode(deliveryCountry);
		if (InputUtils.isBlank(deliveryCountry)) {
			deliveryCountry = toCountryCode(m.get("RecipientCountry")); // fallback to recipient country
		}
		if (!InputUtils.isBlank(deliveryCountry)) {
			deliveryAddress.setCountry(deliveryCountry);
		}

		invoice.setDeliveryAddress(deliveryAddress);
	}

	/**
	 * Scans indices 0 to 99 and builds an item only when its name, unit and base-price keys exist,
	 * so gaps in the numbering are allowed and higher indices are ignored. A key that is present
	 * with an empty value still passes this test; an empty base price then throws during parsing.
	 */
	static void addItems(Invoice invoice, Map<String, String> m, InvoiceType invoiceType, String specialTaxNote) {
		for (int i = 0; i < 100; i++) {
			String nameKey = "ItemName" + i;
			String descriptionKey = "ItemDescription" + i;
			String quantityKey = "ItemQuantity" + i;
			String unitKey = "ItemUnit" + i;
			String basePriceKey = "ItemBasePrice" + i;
			String discountKey = "ItemDiscount" + i;
			String discountReasonKey = "ItemDiscountReason" + i;
			String taxRateKey = "ItemTaxRate" + i;

			if (m.containsKey(nameKey) && m.containsKey(unitKey) && m.containsKey(basePriceKey)) {
				String itemName = m.get(nameKey);
				String itemDescription = m.get(descriptionKey);
				// A unit such as "Stunde (HUR)" is reduced to the code in brackets; any result
				// that is not 2 or 3 characters long becomes empty.
				String unit = extractUnitCode(m.get(unitKey));
				double basePrice = parseNumber(m, basePriceKey);
				Double discount = parseOptionalNumber(m, discountKey);
				String discountReason = m.get(discountReasonKey);
				// Tax rate: if not set, default to DEFAULT_TAX_RATE
				double taxRate = DEFAULT_TAX_RATE; // default tax rate
				if (!InputUtils.isBlank(m.get(taxRateKey))) {
					// Rates are fractions: "0,07" parses to 0.07 and becomes a rate of 7 percent.
					taxRate = parseNumber(m, taxRateKey) * 100;
				}

				Product product = new Product(itemName, itemDescription, unit, new BigDecimal(taxRate));
				// The exempt cases override the rate with 0 and category E. Reverse charge and
				// intra-community use library presets plus an exemption reason code. Export sets
				// category G with both the note and a code. STANDARD and CORRECTION keep the
				// parsed or default rate.
				switch (invoiceType) {
					case KLEINUNTERNEHMER:
					case TAX_EXEMPT:
						product.setVATPercent(BigDecimal.ZERO);
						product.setTaxCategoryCode("E");
						product.setTaxExemptionReason(specialTaxNote);
						break;
					case REVERSE_CHARGE:
						product.setReverseCharge();
						product.setTaxExemptionReasonCode("VATEX-EU-AE");
						break;
					case INTRA_COMMUNITY:
						product.setIntraCommunitySupply();
						product.setTaxExemptionReasonCode("VATEX-EU-IC");
						break;
					case FREE_EXPORT:
						product.setVATPercent(BigDecimal.ZERO);
						product.setTaxCategoryCode("G");
						product.setTaxExemptionReason(specialTaxNote);
						product.setTaxExemptionReasonCode("VATEX-EU-G");
						break;
					default:
						// no specific handling for other types
						break;
				}

				// The quantity defaults to 1 only when the key is absent; a key that is present
				// but empty fails to parse.
				double quantity = 1;
				if (m.containsKey(quantityKey)) {
					quantity = parseNumber(m, quantityKey);
				}
				Item item = new Item(product, new BigDecimal(basePrice), new BigDecimal(quantity));
				// Allowance on item level
				if (discount != null) {
					Allowance allowance = new Allowance();
					allowance.setPercent(new BigDecimal(discount * 100));
					allowance.setReason(discountReason);
					item.addAllowance(allowance);
				}
				invoice.addItem(item);
			}
		}
	}

	/**
	 * Reads up to ten percentage surcharges at indices 0 to 9; each one needs both its reason key
	 * and its percent key. The percent is a fraction, so "0,05" gives 5.
	 */
	static void addCharges(Invoice invoice, Map<String, String> m, InvoiceType invoiceType) {
		for (int i = 0; i < 10; i++) {
			String reasonKey = "ChargeReason" + i;
			String percentKey = "ChargePercent" + i;
			String taxRateKey = "ChargeTaxRate" + i;

			if (m.containsKey(reasonKey) && m.containsKey(percentKey)) {
				String reason = m.get(reasonKey);
				double percent = parseNumber(m, percentKey) * 100;
				// Tax rate: if not set, default to DEFAULT_TAX_RATE
				double taxRate = DEFAULT_TAX_RATE;
				if (!InputUtils.isBlank(m.get(taxRateKey))) {
					taxRate = parseNumber(m, taxRateKey) * 100;
				}

				Charge charge = new Charge();
				charge.setPercent(new BigDecimal(percent));
				charge.setReason(reason);
				// determine and set tax category/rate
				switch (invoiceType) {
					case KLEINUNTERNEHMER:
					case TAX_EXEMPT:
						charge.setTaxCategoryCode("E");
						break;
					case REVERSE_CHARGE:
						charge.setTaxCategoryCode("AE");
						break;
					case INTRA_COMMUNITY:
						charge.setTaxCategoryCode("K");
						break;
					case FREE_EXPORT:
						charge.setTaxCategoryCode("G");
						break;
					default:
						charge.setTaxRateApplicablePercent(new BigDecimal(taxRate));
						break;
				}
				invoice.addCharge(charge);
			}
		}
	}

	/**
	 * Adds at most one invoice-level allowance. When both keys exist, DiscountPercent wins and
	 * DiscountActualAmount is ignored. The percent is a fraction, while the amount is an absolute
	 * value used as given.
	 */
	static void addDiscount(Invoice invoice, Map<String, String> m, InvoiceType invoiceType) {
		String discountPercentKey = "DiscountPercent";
		String discountActualAmountKey = "DiscountActualAmount";
		if (!m.containsKey(discountPercentKey) && !m.containsKey(discountActualAmountKey)) {
			return; // no discount defined
		}

		Allowance allowance = new Allowance();
		if (m.containsKey(discountPercentKey)) {
			double discountPercent = parseNumber(m, discountPercentKey) * 100;
			allowance.setPercent(new BigDecimal(discountPercent));
		} else if (m.containsKey(discountActualAmountKey)) {
			double discountActualAmount = parseNumber(m, discountActualAmountKey);
			allowance.setTotalAmount(new BigDecimal(discountActualAmount));
		}
		String discountReason = m.get("DiscountReason");
		// Unlike most fields here, an empty reason is still set; only a missing key is skipped.
		if (discountReason != null) {
			allowance.setReason(discountReason);
		}
		double taxRate = DEFAULT_TAX_RATE; // default tax rate
		String discountTaxRateKey = "DiscountTaxRate";
		if (!InputUtils.isBlank(m.get(discountTaxRateKey))) {
			taxRate = parseNumber(m, discountTaxRateKey) * 100;
		}

		// determine and set tax category/rate
		switch (invoiceType) {
			case KLEINUNTERNEHMER:
			case TAX_EXEMPT:
				allowance.setTaxCategoryCode("E");
				break;
			case REVERSE_CHARGE:
				allowance.setTaxCategoryCode("AE");
				break;
			case INTRA_COMMUNITY:
				allowance.setTaxCategoryCode("K");
				break;
			case FREE_EXPORT:
				allowance.setTaxCategoryCode("G");
				break;
			default:
				allowance.setTaxRateApplicablePercent(new BigDecimal(taxRate));
				break;
		}

		invoice.addAllowance(allowance);
	}

	/**
	 * When numbered terms exist, InvoiceDueDate is appended as one extra term with German transfer
	 * text and no discount. Otherwise the due date, if present, is set directly on the invoice.
	 */
	static void addPaymentTerms(Invoice invoice, Map<String, String> m) {
		// parsePaymentTerms returns a new mutable list, which is what allows the due-date term to
		// be appended here.
		List<PaymentTerms> paymentTermsList = parsePaymentTerms(m);
		if (!paymentTermsList.isEmpty()) {
			// maybe add additional payment term based on InvoiceDueDate
			if (!InputUtils.isBlank(m.get("InvoiceDueDate"))) {
				// parseDate is used here instead of getDateField because the LocalDate is needed
				// both for the formatted text and for the Date.
				LocalDate dueDate = parseDate(m, "InvoiceDueDate");
				String description = "Bitte bis zum " + dueDate.format(
						DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
							.withLocale(Locale.GERMANY)) + " überweisen.";
				paymentTermsList.add(new PaymentTerms(description, InputUtils.toDate(dueDate), null));
			}
			// The order is kept: numbered terms by index first, then the due-date term.
			invoice.setExtendedPaymentTerms(paymentTermsList.toArray(new PaymentTerms[0]));
		} else if (!InputUtils.isBlank(m.get("InvoiceDueDate"))) {
			// single due date case
			Date dueDate = getDateField(m, "InvoiceDueDate");
			invoice.setDueDate(dueDate);
		}
	}

	/**
	 * Covers indices 0 to 9. A term needs both its description key and its due-date key. The
	 * optional discount is a fraction times 100, so "0,02" gives 2, with no base date or period.
	 */
	static List<PaymentTerms> parsePaymentTerms(Map<String, String> m) {
		List<PaymentTerms> paymentTermsList = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			String descriptionKey = "InvoicePaymentTerms" + i + ".Description";
			String dueDateKey = "InvoicePaymentTerms" + i + ".DueDate";
			String discountPercentKey = "InvoicePaymentTerms" + i + ".DiscountPercent";

			if (m.containsKey(descriptionKey) && m.containsKey(dueDateKey)) {
				PaymentDiscountTerms paymentDiscountTerms = null;
				if (m.containsKey(discountPercentKey)) {
					double discountPercent = parseNumber(m, discountPercentKey) * 100;
					paymentDiscountTerms = new PaymentDiscountTerms(new BigDecimal(discountPercent));
				}
				String description = m.get(descriptionKey);
				Date dueDate = getDateField(m, dueDateKey);
				PaymentTerms paymentTerm = new PaymentTerms(description, dueDate, paymentDiscountTerms);
				paymentTermsList.add(paymentTerm);
			}
		}
		return paymentTermsList;
	}

	/**
	 * This is an absolute amount with no scaling; a key that is present but empty throws.
	 */
	static void setPrepaidAmount(Invoice invoice, Map<String, String> m) {
		if (m.containsKey("PrepaidAmount")) {
			double prepaidAmount = parseNumber(m, "PrepaidAmount");
			invoice.setTotalPrepaidAmount(new BigDecimal(prepaidAmount));
		}
	}

	/**
	 * Attaches up to 100 files whose paths are given under ReferencedDocumentN.File, and the
	 * display name defaults to the path's last segment. An unreadable file is logged and skipped,
	 * so the invoice is still produced without it.
	 */
	private static void embedFiles(Invoice invoice, Map<String, String> m) {
		for (int i = 0; i < 100; i++) {
			String filePathKey = "ReferencedDocument" + i + ".File";
			String nameKey = "ReferencedDocument" + i + ".Filename";
			String descriptionKey = "ReferencedDocument" + i + ".Description";

			String filePath = m.get(filePathKey);
			if (!InputUtils.isBlank(filePath)) {
				Path filepath = Path.of(filePath);
				String filename = m.get(nameKey);
				if (InputUtils.isBlank(filename)) {
					filename = filepath.getFileName().toString();
				}
				String description = m.get(descriptionKey);
				try {
					// Files.probeContentType may return null when the platform cannot determine
					// the type, and that null is passed on as the MIME type.
					String mimeType = Files.probeContentType(filepath);
					byte[] bytes;
					// The stream is closed by try-with-resources before the attachment is built.
					try (InputStream in = Files.newInputStream(filepath)) {
						bytes = IOUtils.toByteArray(in);
					}
					FileAttachment attachment = new FileAttachment(filename, mimeType, bytes);
					if (!InputUtils.isBlank(description)) {
						attachment.setDescription(description);
					}
					invoice.embedFileInXML(attachment);
					System.out.println("Embedding file " + filePath);
				} catch (IOException e) {
					System.out.println("Error reading file: " + filePath);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Notes 0 to 9 are added in index order, and empty ones are skipped.
	 */
	private static void addNotes(Invoice invoice, Map<String, String> m) {
		for (int i = 0; i < 10; i++) {
			String noteKey = "InvoiceNote" + i;
			if (!InputUtils.isBlank(m.get(noteKey))) {
				invoice.addNote(m.get(noteKey));
			}
		}
	}

	/**
	 * Expects ISO yyyy-MM-dd. Throwable is caught, so a missing key (a null value) also becomes a
	 * RuntimeException naming the field.
	 */
	static LocalDate parseDate(Map<String, String> m, String key) {
		String dateString = m.get(key);
		try {
			return InputUtils.parseIsoDate(dateString);
		} catch (Throwable e) {
			throw new RuntimeException("Error parsing date " + dateString + " in field " + key, e);
		}
	}

	/**
	 * Converts the date to midnight in the JVM's default time zone through InputUtils.toDate.
	 */
	static Date getDateField(Map<String, String> m, String key) {
		LocalDate date = parseDate(m, key);
		return InputUtils.toDate(date);
	}

	/**
	 * Any two-character input is accepted as a code and only upper-cased, so " de " gives "DE",
	 * without checking that the code exists. Longer input is matched case-insensitively against
	 * German and English country names from the JDK locale data, so "Deutschland" or "Germany"
	 * gives "DE". Returns null for null input or when nothing matches.
	 */
	static String toCountryCode(String countryName) {
		if (countryName == null) {
			return null;
		}
		countryName = countryName.trim();
		if (countryName.length() == 2) {
			return countryName.toUpperCase();
		}

		for (String code : Locale.getISOCountries()) {
			Locale locale = new Locale.Builder().setRegion(code).build();
			String germanName = locale.getDisplayCountry(Locale.GERMAN);
			String englishName = locale.getDisplayCountry(Locale.ENGLISH);
			if (countryName.equalsIgnoreCase(germanName)
					|| countryName.equalsIgnoreCase(englishName)) {
				return code;
			}
		}
		return null;
	}

	static boolean isVatId(String value) {
		if (value == null) {
			return false;
		}
		// Two upper-case letters followed by 2 to 12 letters or digits. matches() must cover the
		// whole string, so inner spaces or a lowercase prefix fail.
		String pattern = "\\p{Upper}\\p{Upper}\\p{Alnum}{2,12}";
		return value.matches(pattern);
	}

	/**
	 * Accepts a comma as the decimal mark. Null, empty or malformed values become a
	 * RuntimeException naming both the key and the value.
	 */
	static double parseNumber(Map<String, String> m, String key) {
		String value = m.get(key);
		try {
			return InputUtils.parseGermanDecimal(value);
		} catch (Throwable e) {
			throw new RuntimeException("Error parsing number " + value + " in field " + key, e);
		}
	}

	/**
	 * Returns null for a missing or empty value, so callers can tell an absent value apart from
	 * zero.
	 */
	static Double parseOptionalNumber(Map<String, String> m, String key) {
		if (InputUtils.isBlank(m.get(key))) {
			return null;
		}
		return parseNumber(m, key);
	}

	/**
	 * Takes the text between the first '(' and the next ')' when both exist, then accepts only
	 * results of length 2 or 3. For example, "Stunde (HUR)" yields "HUR" and "Stk" stays "Stk",
	 * while "Stück" and null yield the empty string.
	 */
	static String extractUnitCode(String value) {
		if (value == null) {
			return "";
		}
		int openBracketPos = value.indexOf('(');
		int closeBracketPos = value.indexOf(')', openBracketPos + 1);
		if (openBracketPos >= 0 && closeBracketPos >= 0) {
			value = value.substring(openBracketPos + 1, closeBracketPos);
		}

		// simple check
		if (value.length() >= 2 && value.length() <= 3) {
			return value;
		}

		return "";
	}
}
