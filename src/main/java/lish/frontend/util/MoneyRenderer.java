/*
 * Renders BigDecimal table cells as money text and aligns them right.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.minimalj.model.Column;

/**
 * Table column of an amount of money: two decimals, thousands apart (1'234.50), aligned right.
 */
public class MoneyRenderer extends Column<Object, BigDecimal> {

	public MoneyRenderer(BigDecimal key) {
		super(key);
	}

	@Override
	public CharSequence render(Object row, BigDecimal value) {
		if (value == null) {
			return null;
		}
		// The grouping and decimal separators are fixed, so 1234.5 renders as 1'234.50 in any
		// default locale; 0.5 gives 0.50 through the 0 before the point. A null value gives null,
		// an empty cell.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('\'');
		symbols.setDecimalSeparator('.');
		return new DecimalFormat("#,##0.00", symbols).format(value);
	}

	@Override
	public ColumnAlignment getAlignment() {
		return ColumnAlignment.end;
	}
}
