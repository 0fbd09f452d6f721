/*
 * Lists persons as customers or suppliers according to the page type, ordered by name. The number
 * column links to the full PersonPage, while a row action or the table's edit action opens the
 * PersonEditor directly and refreshes the table after saving. The page type also picks the title
 * resource and whether the new-person action creates a customer or a supplier.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.person.PersonForm.PersonFormType;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.resources.Resources;

/**
 * The customers (navigation sale) or the suppliers (navigation purchase).
 */
public class PersonTablePage extends TablePage<PersonView> {

	public enum PagePersonType {
		customers, suppliers;
	}

	private final PagePersonType pagePersonType;

	public PersonTablePage(PagePersonType pagePersonType) {
		this.pagePersonType = pagePersonType;
	}

	@Override
	public String getTitle() {
		// The resource key is the class name plus the enum name, e.g. PersonTablePage.customers.
		return Resources.getString(PersonTablePage.class.getSimpleName() + "." + pagePersonType.name());
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { new NumberColumn(), PersonView.$.name, PersonView.$.firstName, PersonView.$.address.street, PersonView.$.address.getZipCity(), PersonView.$.email };
	}

	/**
	 * The person number is rendered as a link on every row; clicking it shows the person's page
	 * instead of the editor.
	 */
	private static class NumberColumn extends Column<PersonView, String> {
		public NumberColumn() {
			super(PersonView.$.number);
		}

		@Override
		public boolean isLink(PersonView person, String value) {
			return true;
		}

		@Override
		public void run(PersonView person) {
			Frontend.show(new PersonPage(person));
		}
	}

	@Override
	protected List<PersonView> load() {
		return Backend.find(PersonView.class, (pagePersonType == PagePersonType.customers ? Person.CUSTOMER : Person.SUPPLIER).order(Person.$.name));
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new PersonEditor(pagePersonType == PagePersonType.customers ? PersonFormType.NEW_CUSTOMER : PersonFormType.NEW_SUPPLIER));
		actions.add(new PersonTableEditor());
		return actions;
	}

	@Override
	public void action(PersonView person) {
		// The editor works on the entity behind the view, obtained through ViewUtils.viewed.
		new PersonEditor(ViewUtils.viewed(person), PersonFormType.PERSON).run(result -> refresh());
	}

	private class PersonTableEditor extends AbstractObjectAction<PersonView> {
		@Override
		protected String getResourceName() {
			return PersonEditor.class.getSimpleName() + "." + PersonFormType.PERSON.name();
		}

		@Override
		public void run() {
			// Uses the row currently selected in the table, the same way a row click does.
			action(getSelectedObject());
		}
	}
}
