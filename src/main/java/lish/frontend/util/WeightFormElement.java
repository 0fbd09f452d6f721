/*
 * Edits a weight stored as whole grams: text with an optional t, kg or g unit is scaled to grams,
 * and values are rendered as grams, kilograms or tonnes depending on size. The parse routine is
 * shared with VolumnFormElement, which supplies its own suffixes and scales.
 */
package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class WeightFormElement extends FormatFormElement<Integer> {

	public WeightFormElement(Integer key) {
		this(key, true);
    }

    public WeightFormElement(Integer key, boolean editable) {
    	super(Keys.getProperty(key), editable);
    	LisheaneFrontend.setPlaceHolder(getComponent(), "t/kg/g");
    }

    public void mock() {
    }

    @Override
    protected String getAllowedCharacters(Property property) {
    	return "01234567890 .,kgt";
	}
    
    @Override
    protected int getAllowedSize(Property property) {
    	return AnnotationUtil.getSize(getProperty()); 
    }

	@Override
	protected Integer parse(String text) {
		return parseWeight(text);
	}

	static Integer parseWeight(String text) {
		if (!StringUtils.isEmpty(text)) {
			text = text.trim();
			int scale = 3;
			// kg is tested before g because it also ends in g; no unit means kilograms. Example:
			// "2.5t" gives 2.5 scaled by 10^6, which is 2500000 grams.
			if (text.endsWith("kg")) {
				text = text.substring(0, text.length() - 2);
			} else if (text.endsWith("g")) {
				text = text.substring(0, text.length() - 1);
				scale = 0;
			} else if (text.endsWith("t")) {
				text = text.substring(0, text.length() - 1);
				scale = 6;
			}
			return parse(text, scale);
		}
		return null;
	}

	/**
	 * Negative, unparsable or too large input becomes an invalid value that keeps the text.
	 * Decimals left after scaling are cut off, so "1.5g" gives 1.
	 */
	static Integer parse(String text, int scale) {
		try {
			BigDecimal value = new BigDecimal(text.trim());
			if (value.signum() < 0) {
				return InvalidValues.createInvalidInteger(text);
			}
			return value.scaleByPowerOfTen(scale).toBigInteger().intValueExact();
		} catch (Exception nfe) {
			return InvalidValues.createInvalidInteger(text);
		}
	}

	@Override
	protected String render(Integer value) {
		return renderWeight(value);
	}

	public static String renderWeight(Integer value) {
		if (InvalidValues.isInvalid(value)) {
			return InvalidValues.getInvalidValue(value);
		} else if (value != null) {
			if (value.intValue() == 0) {
				return "0kg";
			} else if (value.intValue() < 2500) {
				return value + "g";
			} else if (value.intValue() < 2500000) {
				int g = value.intValue() % 1000;
				return (value.intValue() / 1000) + (g != 0 ? "." + StringUtils.padLeft("" + g, 3, '0') : "") + "kg";
			} else {
				// From 2500 kg on the weight is shown in tonnes: the kilogram part is padded to
				// three digits and the gram part is appended only when non-zero, so 2500000 gives
				// "2.500t" and 2500001 gives "2.500001t".
				int ag = value.intValue() % 1000000;
				int kg = ag / 1000;
				int g = ag % 1000;
				StringBuilder s = new StringBuilder();
				s.append(value.intValue()/1000000);
				if (ag > 0) {
					s.append(".").append(StringUtils.padLeft("" + kg, 3, '0'));
					if (g > 0) {
						s.append(StringUtils.padLeft("" + g, 3, '0'));
					}
				}
				return s.append("t").toString();
			}
		} else {
			return null;
		}
	}

}
