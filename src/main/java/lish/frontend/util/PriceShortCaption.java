package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * A price field with the short caption of the property (resource key &lt;Class&gt;.&lt;property&gt;.short),
 * for narrow columns.
 */
public class PriceShortCaption extends BigDecimalFormElement {

	private PriceShortCaption(BigDecimal key) {
		super(Keys.getProperty(key), true);
	}

	public static FormElement<BigDecimal> shrt(BigDecimal key) {
		return new PriceShortCaption(key);
	}

	@Override
	public String getCaption() {
		String caption = Resources.getPropertyName(getProperty(), "short");
		return caption != null ? caption : super.getCaption();
	}
}
