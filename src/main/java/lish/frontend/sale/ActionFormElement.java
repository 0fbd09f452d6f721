package lish.frontend.sale;

import org.minimalj.frontend.action.Action;

/**
 * Shows an action as a link in a form, e.g. the creators on the start page.
 */
public class ActionFormElement extends org.minimalj.frontend.form.element.ActionFormElement {

	public ActionFormElement(Action action) {
		super(action);
	}
}
