/*
 * Lists and edits VAT percentages per VAT code and date range, sorted by code and then start date.
 * A new value is entered by picking a country, which fills a selection of that country's VAT
 * codes, and the picked code is copied into the vat field. Once saved, country and code are only
 * shown read-only, so a value cannot be moved to another code. Validation rejects an end before
 * the start and a negative percent.
 */
package lish.frontend.finance;

import static lish.model.finance.VatValue.$;
import static org.minimalj.frontend.form.Form.readonly;
import static org.minimalj.model.validation.Validation.createInvalidValidationMessage;

import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Vat;
import lish.model.finance.VatValue;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class VatValueTablePage extends SimpleTableEditorPage<VatValue> {

	@Override
	protected void validate(VatValue vatValue, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(vatValue, newObject, validationMessages);
		// An end equal to the start passes, giving a one-day range; either date may be left empty.
		if (vatValue.from != null && vatValue.to != null && vatValue.to.isBefore(vatValue.from)) {
			validationMessages.add(createInvalidValidationMessage($.to));
		}
		// Zero passes, only values below zero are marked.
		if (vatValue.percent != null && vatValue.percent.signum() < 0) {
			validationMessages.add(createInvalidValidationMessage($.percent));
		}
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { $.vat.country, $.vat, $.from, $.to, $.percent };
	}

	@Override
	protected List<VatValue> load() {
		return Backend.find(VatValue.class, By.all().order($.vat).order($.from));
	}

	@Override
	protected VatValue createObject() {
		VatValue vatValue = new VatValue();
		// Gives the selection field an empty list to show until a country has been chosen.
		vatValue.vatSelection = new Selection(null, List.of());
		return vatValue;
	}

	@Override
	protected Form<VatValue> createForm(boolean editable, boolean newObject) {
		Form<VatValue> form = new Form<>(editable, 2, 100);
		if (newObject) {
			List<String> countries = new ArrayList<>();
			// distinct countries in the order of the vat ids
			for (Vat vat : Backend.find(Vat.class, By.all().order(Vat.$.id))) {
				if (!countries.contains(vat.country)) {
					countries.add(vat.country);
				}
			}
			ComboBoxFormElement<String> country = new ComboBoxFormElement<>($.country, countries);
			form.line(country, $.vatSelection);
			// Each country change replaces the whole selection with a fresh one holding only codes
			// of that country, so a code picked for the previous country is dropped.
			form.addDependency($.country, (c, v) -> {
				return new Selection(null, Codes.get(Vat.class).stream().filter(vc -> StringUtils.equals(c, vc.country)).toList());
			}, $.vatSelection);
			// The picked code becomes the value's vat; with nothing picked, vat is set to null.
			form.addDependency($.vatSelection, (selection, v) -> {
				return selection.selectedValue;
			}, $.vat);
		} else {
			form.line(readonly($.vat.country), readonly($.vat));
		}
		form.line($.from, $.to);
		form.line($.percent);
		return form;
	}
}
