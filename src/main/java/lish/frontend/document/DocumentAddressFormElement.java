package lish.frontend.document;

import org.minimalj.frontend.form.element.StringFormElement;

/**
 * The address block of a document, several lines.
 */
public class DocumentAddressFormElement extends StringFormElement {

	public DocumentAddressFormElement(String key) {
		super(key, 5);
	}

	public void setValueAndFireChange(String address) {
		setValue(address);
		fireChange();
	}
}
