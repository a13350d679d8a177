/*
 * Static helpers for raw input text: a null-or-empty test (whitespace-only text counts as not
 * blank), comma-decimal and ISO date parsing, and conversion of a date to midnight in the system
 * time zone.
 */
package dorvilin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public abstract class InputUtils {

	public static boolean isBlank(String str) {
		return str == null || str.isEmpty();
	}

	public static double parseGermanDecimal(String value) {
		return Double.parseDouble(value.replace(",", "."));
	}

	public static LocalDate parseIsoDate(String value) {
		return LocalDate.parse(value);
	}

	public static Date toDate(LocalDate localDate) {
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
