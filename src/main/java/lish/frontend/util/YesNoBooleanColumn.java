package lish.frontend.util;

import org.minimalj.model.Column;
import org.minimalj.util.resources.Resources;

/**
 * Table column of a flag shown as yes or no (nothing for no value).
 */
public class YesNoBooleanColumn extends Column<Object, Boolean> {

	public YesNoBooleanColumn(Boolean key) {
		super(key);
	}

	@Override
	public CharSequence render(Object row, Boolean value) {
		if (value == null) {
			return null;
		}
		return Resources.getString(value ? "YesNoBooleanColumn.yes" : "YesNoBooleanColumn.no");
	}
}
