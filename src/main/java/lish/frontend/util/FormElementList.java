package lish.frontend.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the elements of a form line with their width in columns, for Form.line(toArray()).
 */
public class FormElementList {

	private final List<Object> elements = new ArrayList<>();

	/**
	 * Each element one column wide.
	 */
	public FormElementList add(Object... elements) {
		for (Object element : elements) {
			add(element, 1);
		}
		return this;
	}

	/**
	 * The element is put in width times, which makes the form span it over width columns.
	 */
	public FormElementList add(Object element, int width) {
		for (int i = 0; i < width; i++) {
			elements.add(element);
		}
		return this;
	}

	public Object[] toArray() {
		return elements.toArray();
	}
}
