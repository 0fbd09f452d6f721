/*
 * Offers every code of a viewed code class as a combo box of view objects: getCodes finds the
 * viewed class for the given view class, loads all its codes and copies each into a fresh view
 * instance, and both constructors pass that list as the choices.
 */
package lish.frontend.util;

import java.util.List;
import java.util.stream.Collectors;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Code;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class CodeViewFormElement<T extends View<? extends Code>> extends ComboBoxFormElement<T> {
	
	public CodeViewFormElement(Property property) {
		super(property, getCodes(property.getClazz()));
	}

	/**
	 * The view class is taken from the key's runtime class.
	 */
	public CodeViewFormElement(T key, String nullText) {
		super(key, getCodes(key.getClass()), nullText);
	}

	private static <T extends View> List<T> getCodes(Class<?> viewClazz) {
		Class<Code> clazz = (Class<Code>) ViewUtils.getViewedClass(viewClazz);
		List<Code> codes = Codes.get(clazz);
		return codes.stream().map(c -> (T) ViewUtils.view(c, CloneHelper.newInstance(viewClazz))).collect(Collectors.toList());
	}
}
