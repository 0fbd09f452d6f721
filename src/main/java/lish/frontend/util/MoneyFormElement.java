/*
 * Edits a BigDecimal property as a money amount. The constructor resolves the key to its property,
 * and createFormat gives the inherited element a fixed two-decimal format.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;

/**
 * An amount of money, always shown with two decimals.
 */
public class MoneyFormElement extends BigDecimalFormElement {

	public MoneyFormElement(BigDecimal key, boolean editable) {
		super(Keys.getProperty(key), editable);
	}

	@Override
	protected NumberFormat createFormat(Property property) {
		// Minimum and maximum fraction digits are both 2, so 5 shows as 5.00; grouping is off, so
		// 1234.5 shows as 1234.50.
		NumberFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		return format;
	}
}
