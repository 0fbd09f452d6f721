/*
 * getContent checks three conditions in turn and adds text for each one that holds, with a link to
 * the settings editor when the uid is missing. When none holds, the form's only line is the none
 * text.
 */
package lish.frontend;

import java.text.MessageFormat;
import java.time.LocalDate;

import lish.frontend.admin.SettingsEditor;
import lish.frontend.sale.ActionFormElement;
import lish.model.admin.Settings;
import lish.model.finance.BusinessYear;
import lish.model.person.Contact;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Hints from the data: what is still missing or due.
 */
public class LisheaneHintPage implements Page {

	@Override
	public IContent getContent() {
		Form<Object> form = new Form<>();
		boolean hint = false;
		if (StringUtils.isEmpty(Settings.get().uid)) {
			form.line(Resources.getString("LisheaneHintPage.settings"));
			form.line(new ActionFormElement(new SettingsEditor()));
			hint = true;
		}
		// Shown only to users with the accounting role, and only while no business year code
		// exists.
		if (Subject.currentHasRole("accounting") && Codes.get(BusinessYear.class).isEmpty()) {
			form.line(Resources.getString("LisheaneHintPage.businessYear"));
			hint = true;
		}
		long dueContacts = Backend.count(Contact.class, By.field(Contact.$.todo, Boolean.TRUE).and(By.field(Contact.$.reminder, FieldOperator.lessOrEqual, LocalDate.now())));
		if (dueContacts > 0) {
			form.line(MessageFormat.format(Resources.getString("LisheaneHintPage.contacts"), dueContacts));
			hint = true;
		}
		if (!hint) {
			form.line(Resources.getString("LisheaneHintPage.none"));
		}
		return form.getContent();
	}
}
