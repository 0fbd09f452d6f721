/*
 * createObject loads the stored settings or starts new ones, and createForm shows them in two
 * columns with a uid element. validate checks the uid, and save stores the result.
 */
package lish.frontend.admin;

import java.util.List;

import lish.frontend.util.UidFormElement;
import lish.model.admin.Settings;
import lish.model.admin.UidUtils;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

/**
 * Edits the settings of the firm.
 */
public class SettingsEditor extends SimpleEditor<Settings> {

	@Override
	protected Settings createObject() {
		List<Settings> settings = Backend.find(Settings.class, By.ALL);
		// Only the first stored Settings is edited; when none exists a new one is made, and the
		// first save creates it.
		return !settings.isEmpty() ? settings.get(0) : new Settings();
	}

	@Override
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(2);
		form.line(Settings.$.name, new UidFormElement(Settings.$.uid));
		form.line(Settings.$.currency, Settings.$.country);
		form.line(Settings.$.language, Settings.$.saleCreateStatus);
		form.line(Settings.$.defaultVatType, Settings.$.defaultVat);
		form.line(Settings.$.barcodeNotEmpty, Settings.$.saleCustomerAddressNotEmpty);
		// The empty string fills the second column of the last line.
		form.line(Settings.$.salePositionArticleNotEmpty, "");
		return form;
	}

	@Override
	protected void validate(Settings settings, List<ValidationMessage> validationMessages) {
		// An empty uid passes without a check, and LisheaneHintPage then asks for it on the start
		// page.
		if (!StringUtils.isEmpty(settings.uid)) {
			UidUtils.validate(Settings.$.uid, settings.uid, true, validationMessages);
		}
	}

	@Override
	protected Settings save(Settings settings) {
		return Backend.save(settings);
	}
}
