package dorvilin;

import java.math.BigDecimal;
import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;

import lombok.Getter;

/**
 * Represents payment discount terms according to ZUGFeRD specification.
 * This class holds the percentage of payment discount, the base date of discount calculation,
 * the base measure period of discount calculation, and the base unit code period of discount calculation.
 */
@Getter
public class PaymentDiscountTerms implements IZUGFeRDPaymentDiscountTerms {

	/**
	 * The percentage of payment discount.
	 */
	private final BigDecimal calculationPercentage;

	/**
	 * The base date from which the discount calculation starts.
	 */
	private final Date baseDate;

	/**
	 * The base measure period (number of base unit periods).
	 */
	private final int basePeriodMeasure;

	/**
	 * The unit code for the base period.
	 */
	private final String basePeriodUnitCode;

	/**
	 * Constructs a PaymentDiscountTerms object with only the discount percentage,
	 * setting all other parameters to default values.
	 *
	 * @param calculationPercentage The percentage of payment discount.
	 */
	public PaymentDiscountTerms(BigDecimal calculationPercentage) {
		// Only the percentage is carried. The base date and unit code stay null and the period is
		// 0. Callers pass a value already scaled to percent, e.g. 2 for a fraction of 0,02.
		this(calculationPercentage, null, 0, null);
	}

	/**
	 * Constructs a PaymentDiscountTerms object with detailed payment discount information.
	 *
	 * @param calculationPercentage The percentage of payment discount.
	 * @param baseDate              The base date from which the discount calculation starts.
	 * @param basePeriodMeasure     The base measure period (number of base unit periods).
	 * @param basePeriodUnitCode    The unit code for the base period.
	 */
	public PaymentDiscountTerms(BigDecimal calculationPercentage, Date baseDate, int basePeriodMeasure,
			String basePeriodUnitCode) {
		// Fields are final and Lombok generates the getters, so an instance cannot change after
		// construction.
		this.calculationPercentage = calculationPercentage;
		this.baseDate = baseDate;
		this.basePeriodMeasure = basePeriodMeasure;
		this.basePeriodUnitCode = basePeriodUnitCode;
	}
}
