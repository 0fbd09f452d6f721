package lish.frontend.util;

import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonTextField;

/**
 * Hints for the web frontend (css class, placeholder). Other frontends ignore them.
 */
public class LisheaneFrontend {

	public static void setCssClass(Object component, String cssClass) {
		if (component instanceof JsonComponent) {
			((JsonComponent) component).setCssClass(cssClass);
		}
	}

	public static void setPlaceHolder(Object component, String placeHolder) {
		if (component instanceof JsonTextField) {
			((JsonTextField) component).setPlaceholder(placeHolder);
		}
	}
}
