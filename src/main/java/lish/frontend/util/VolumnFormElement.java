/*
 * Edits a volume stored as whole millilitres: typed text with an optional l, dl or ml unit is
 * scaled to millilitres by WeightFormElement.parse, and values are shown in ml below 700 and
 * otherwise in litres.
 */
package lish.frontend.util;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class VolumnFormElement extends FormatFormElement<Integer> {

	public VolumnFormElement(Integer key) {
		this(key, true);
    }

    public VolumnFormElement(Integer key, boolean editable) {
    	super(Keys.getProperty(key), editable);
    	LisheaneFrontend.setPlaceHolder(getComponent(), "l/dl/ml");
    }

    public void mock() {
    }

    @Override
    protected String getAllowedCharacters(Property property) {
    	return "01234567890 .,mdl";
	}
    
    @Override
    protected int getAllowedSize(Property property) {
    	return AnnotationUtil.getSize(getProperty()); 
    }
    
	@Override
	protected Integer parse(String text) {
		return parseVolumn(text);
	}

	static Integer parseVolumn(String text) {
		if (!StringUtils.isEmpty(text)) {
			text = text.trim();
			int scale = 3;
			// dl and ml are tested before l because both also end in l; no unit means litres.
			// Example: "3dl" is 3 scaled by 10^2, giving 300, and "1.5" gives 1500.
			if (text.endsWith("dl")) {
				text = text.substring(0, text.length() - 2);
				scale = 2;
			} else if (text.endsWith("ml")) {
				text = text.substring(0, text.length() - 2);
				scale = 0;
			} else if (text.endsWith("l")) {
				text = text.substring(0, text.length() - 1);
			}
			return WeightFormElement.parse(text, scale);
		}
		return null;
	}

	@Override
	protected String render(Integer value) {
		return renderVolumn(value);
	}

	public static String renderVolumn(Integer value) {
		if (InvalidValues.isInvalid(value)) {
			return InvalidValues.getInvalidValue(value);
		} else if (value != null) {
			int ml = value.intValue() % 1000;
			int l = value.intValue() / 1000;
			if (value.intValue() == 0) {
				return "0";
			} else if (value.intValue() < 700) {
				return value + "ml";
			} else if (value.intValue() > 900 && ml == 0) {
				return l + ".0l";
			} else if (ml % 100 == 0) {
				return l + "." + ml / 100 + "l";
			} else {
				return l + "." + StringUtils.padLeft("" + ml, 3, '0') + "l";
			}
		} else {
			return null;
		}
	}

}
