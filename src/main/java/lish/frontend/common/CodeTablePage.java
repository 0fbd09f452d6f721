/*
 * Generic editor page for any Code subclass. It lists the entries sorted by name with an active
 * column, builds its form by reflection from the properties of the class, and checks id and name
 * before saving. The two nested actions switch entries between active and inactive. Both share
 * setActive, which writes each changed object and then notifies the finished listener. The key
 * object built in the constructor supplies every property reference in columns, ordering and
 * validation.
 */
package lish.frontend.common;

import java.util.List;
import java.util.Objects;

import lish.model.common.Code;
import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * The entries of one code table. Entries are not deleted but deactivated, so the ones in use stay
 * readable.
 */
public class CodeTablePage<T extends Code> extends SimpleTableEditorPage<T> {

	private final Class<T> clazz;
	/**
	 * Key object from Keys.of, used to name the properties of T in columns, queries and validation
	 * messages.
	 */
	private final T $;

	public CodeTablePage(Class<T> clazz) {
		this.clazz = clazz;
		this.$ = Keys.of(clazz);
	}

	@Override
	protected Class<T> getClazz() {
		return clazz;
	}

	@Override
	public String getTitle() {
		return Resources.getString(clazz);
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { $.name, new Dbo.ActiveColumn($.active) };
	}

	@Override
	protected List<T> load() {
		return Backend.find(clazz, By.all().order($.name));
	}

	@Override
	protected boolean allowMultiselect() {
		// Several rows can be selected, so the activate and deactivate actions can work on many
		// entries at once.
		return true;
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new TableNewObjectEditor(), new TableEditor(), new ActivateTableAction<T>(), new DeactivateTableAction<T>());
	}

	@Override
	protected Form<T> createForm(boolean editable, boolean newObject) {
		Form<T> form = new Form<>(editable);
		// codes with a text id (e.g. units) get it from the user
		Property idProperty = Properties.getProperty(clazz, "id");
		if (idProperty.getClazz() == String.class) {
			// A new object's string id can be typed in, while an existing one is shown read-only.
			form.line(newObject ? idProperty : Form.readonly(idProperty));
		}
		form.line($.name);
		// the further fields of a code class (e.g. the texts of a template) follow the name
		for (Property property : Properties.getProperties(clazz).values()) {
			// Skips the fields already placed or handled by this page, fields marked
			// TechnicalField and list-typed fields; each remaining property gets one line of its
			// own.
			if (!List.of("id", "name", "active").contains(property.getName()) && property.getAnnotation(TechnicalField.class) == null && property.getClazz() != List.class) {
				form.line(property);
			}
		}
		return form;
	}

	@Override
	protected void validate(T code, boolean newObject, List<ValidationMessage> validationMessages) {
		Property idProperty = Properties.getProperty(clazz, "id");
		// Only new objects with a string id are checked: a blank id is reported as empty, and an
		// id that Backend.read already finds is reported as existing.
		if (newObject && idProperty.getClazz() == String.class) {
			if (StringUtils.isBlank((String) IdUtils.getId(code))) {
				validationMessages.add(Validation.createEmptyValidationMessage(idProperty));
			} else if (Backend.read(clazz, IdUtils.getId(code)) != null) {
				validationMessages.add(new ValidationMessage(idProperty, Resources.getString("Code.invalid.existingValue")));
			}
		}
		if (StringUtils.isBlank(code.name)) {
			validationMessages.add(Validation.createEmptyValidationMessage($.name));
		} else if (Backend.find(clazz, By.field($.name, code.name).and($.visible())).stream().anyMatch(c -> !Objects.equals(IdUtils.getId(c), IdUtils.getId(code)))) {
			validationMessages.add(new ValidationMessage($.name, Resources.getString("Code.invalid.existingValue")));
		}
	}

	public static class ActivateTableAction<T extends Dbo> extends TablePage.AbstractObjectsAction<T> {

		@Override
		protected boolean accept(List<T> selectedObjects) {
			// Enabled when at least one selected entry is inactive; a mixed selection enables both
			// actions.
			return selectedObjects.stream().anyMatch(o -> !o.isActive());
		}

		@Override
		public void run() {
			setActive(this, true);
		}
	}

	public static class DeactivateTableAction<T extends Dbo> extends TablePage.AbstractObjectsAction<T> {

		@Override
		protected boolean accept(List<T> selectedObjects) {
			return selectedObjects.stream().anyMatch(Dbo::isActive);
		}

		@Override
		public void run() {
			setActive(this, false);
		}
	}

	private static <T extends Dbo> void setActive(TablePage.AbstractObjectsAction<T> action, boolean active) {
		for (T object : action.getSelectedObjects()) {
			// Only objects whose flag differs are written, so entries that already match cause no
			// update.
			if (object.isActive() != active) {
				object.active = active;
				Backend.update(object);
			}
		}
		// The listener receives the whole selection, including entries that were left unchanged.
		if (action.getFinishedListener() != null) {
			action.getFinishedListener().accept(action.getSelectedObjects());
		}
	}
}
