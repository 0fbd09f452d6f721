/*
 * Editor of a Person through PersonForm. Given a person, it edits a clone of that person; without
 * one, it creates a new person, takes the next person number and sets the customer and supplier
 * flags from the form type. Saving fills the address names first and then saves through Backend.
 */
package lish.frontend.person;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.person.PersonForm.PersonFormType;
import lish.model.common.Numbering.NumberType;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.util.CloneHelper;

/**
 * Creates a customer or supplier, numbered before the editor opens, or edits a person.
 */
public class PersonEditor extends Editor<Person, Person> {
	private final Person person;
	private final PersonFormType personFormType;

	public PersonEditor(PersonFormType personFormType) {
		this(null, personFormType);
	}

	public PersonEditor(Person person, PersonFormType personFormType) {
		this.person = person;
		this.personFormType = personFormType;
	}

	@Override
	protected String getResourceName() {
		// The resource name includes the type, for example PersonEditor.NEW_CUSTOMER.
		return PersonEditor.class.getSimpleName() + "." + personFormType.name();
	}

	@Override
	protected Person createObject() {
		if (person != null) {
			// A clone is edited, not the given object.
			return CloneHelper.clone(person);
		}
		Person newPerson = new Person();
		// The number is drawn when the object is created, before the form is shown.
		newPerson.number = Backend.execute(new NextNumberTransaction(NumberType.person));
		// The PERSON type without a given person sets neither flag.
		newPerson.isCustomer = personFormType == PersonFormType.NEW_CUSTOMER;
		newPerson.isSupplier = personFormType == PersonFormType.NEW_SUPPLIER;
		return newPerson;
	}

	@Override
	protected Form<Person> createForm() {
		return new PersonForm(Form.EDITABLE);
	}

	@Override
	protected Person save(Person person) {
		// Address names are filled before the person is saved.
		person.fillAddressNames();
		return Backend.save(person);
	}
}
