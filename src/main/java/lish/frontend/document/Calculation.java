/*
 * Static BigDecimal helpers for document amounts: sums, products, quotients and VAT in both
 * directions.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money arithmetic of the documents: null counts as zero, results have two decimals.
 */
public class Calculation {

	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private static BigDecimal orZero(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}

	private static BigDecimal round(BigDecimal value) {
		// HALF_UP rounding to two decimals, e.g. 2.345 becomes 2.35.
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		// add and subtract do no rounding, so the result keeps the scale of its inputs.
		return orZero(a).add(orZero(b));
	}

	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return orZero(a).subtract(orZero(b));
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return round(orZero(a).multiply(orZero(b)));
	}

	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		// A zero or null divisor returns the dividend unchanged, e.g. dividing 5 by 0 gives 5.
		if (b == null || b.signum() == 0) {
			return orZero(a);
		}
		return orZero(a).divide(b, 2, RoundingMode.HALF_UP);
	}

	/**
	 * The VAT contained in a value including VAT, e.g. 108.10 at 8.1% gives 8.10.
	 */
	public static BigDecimal calcIncludedVat(BigDecimal valueInclVat, BigDecimal vatPercent) {
		return subtract(valueInclVat, calcPriceExcl(valueInclVat, vatPercent));
	}

	public static BigDecimal calcPriceExcl(BigDecimal valueInclVat, BigDecimal vatPercent) {
		// Example: 108.10 × 100 = 10810.00, divided by 108.1 gives 100.00.
		return orZero(valueInclVat).multiply(HUNDRED).divide(HUNDRED.add(orZero(vatPercent)), 2, RoundingMode.HALF_UP);
	}

	public static BigDecimal calcPriceIncl(BigDecimal valueExclVat, BigDecimal vatPercent) {
		// Divides to four decimals and then rounds to two: 100 at 8.1% gives 10810 / 100 =
		// 108.1000, rounded to 108.10.
		return round(orZero(valueExclVat).multiply(HUNDRED.add(orZero(vatPercent))).divide(HUNDRED, 4, RoundingMode.HALF_UP));
	}

	public static BigDecimal calcVat(BigDecimal valueExclVat, BigDecimal vatPercent) {
		// Example: 100 at 8.1% gives 810 / 100 = 8.1000, rounded to 8.10.
		return round(orZero(valueExclVat).multiply(orZero(vatPercent)).divide(HUNDRED, 4, RoundingMode.HALF_UP));
	}
}
