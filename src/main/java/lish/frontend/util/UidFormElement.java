package lish.frontend.util;

import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;

/**
 * Input of a Swiss enterprise identification number (see UidUtils).
 */
public class UidFormElement extends StringFormElement {

	public UidFormElement(String key) {
		super(Keys.getProperty(key));
		LisheaneFrontend.setPlaceHolder(getComponent(), "CHE-123.456.789");
	}
}
