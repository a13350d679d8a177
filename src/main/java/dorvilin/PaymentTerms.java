package dorvilin;

import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

import lombok.Getter;

/**
 * Represents simple payment terms according to ZUGFeRD specification.
 * This class is used to represent terms of payment such as description, due date, and discount terms.
 */
@Getter
public class PaymentTerms implements IZUGFeRDPaymentTerms {

	/**
	 * The description of the payment terms.
	 */
	private final String description;

	/**
	 * The date when the payment is due.
	 */
	private final Date dueDate;

	/**
	 * The discount terms for the payment.
	 */
	private final PaymentDiscountTerms discountTerms;

	/**
	 * Constructs a PaymentTerms object with the specified description, due date, and discount terms.
	 *
	 * @param description   The description of the payment terms.
	 * @param dueDate       The date when the payment is due.
	 * @param discountTerms The discount terms for the payment.
	 */
	public PaymentTerms(String description, Date dueDate, PaymentDiscountTerms discountTerms) {
		// Fields are final. discountTerms is null when a term has no discount.
		this.description = description;
		this.dueDate = dueDate;
		this.discountTerms = discountTerms;
	}

	/**
	 * This getter widens the return type to the interface type. Lombok does not generate a getter
	 * that is already written.
	 */
	@Override
	public IZUGFeRDPaymentDiscountTerms getDiscountTerms() {
		return discountTerms;
	}
}
