package lish.frontend.util;

import java.util.List;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.model.Selection;

/**
 * Choice of a currency (code of three letters).
 */
public class CurrencyFormElement extends ComboBoxFormElement<String> {

	public static final List<String> CURRENCIES = List.of("CHF", "EUR", "USD", "GBP");

	public CurrencyFormElement(String key) {
		super(key, CURRENCIES, NO_NULL_STRING);
	}

	/**
	 * Choice among the currencies the selection offers; with only one there is nothing to choose.
	 */
	public static class CurrencySelectionFormElement extends SelectionFormElement<String> {
		private boolean choice;

		public CurrencySelectionFormElement(Selection<String> key) {
			super(key);
		}

		@Override
		public void setValue(Selection<String> selection) {
			choice = selection != null && selection.values != null && selection.values.size() > 1;
			super.setValue(selection);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled && choice);
		}
	}
}
