package lish.frontend.person;

import static lish.model.person.Person.$;

import lish.model.person.Person;

import org.minimalj.frontend.form.Form;
import org.minimalj.util.StringUtils;

public class PersonForm extends Form<Person> {

	/**
	 * What the editor is opened for: a new customer or supplier, or an existing person.
	 */
	public enum PersonFormType {
		NEW_CUSTOMER, NEW_SUPPLIER, PERSON;
	}

	public PersonForm(boolean editable) {
		super(editable, 2);
		line($.number, $.isCompany);
		line($.firstName, $.name);
		line($.address.names);
		line($.address.street);
		line($.address.zip, $.address.city);
		line($.email, $.phone);
		line($.isCustomer, $.isSupplier);
		line($.paymentType, $.paymentInDays);
		line($.note);

		// The address names follow the name as long as they were not written differently.
		addDependency($.firstName, (firstName, person) -> followName(person, person.isCompany, firstName, person.name), $.address.names);
		addDependency($.name, (name, person) -> followName(person, person.isCompany, person.firstName, name), $.address.names);
		addDependency($.isCompany, (isCompany, person) -> followName(person, isCompany, person.firstName, person.name), $.address.names);
	}

	private static String followName(Person person, Boolean isCompany, String firstName, String name) {
		String names = person.address.names;
		if (StringUtils.isBlank(names) || names.equals(Person.getName(person.isCompany, person.firstName, person.name))) {
			return Person.getName(isCompany, firstName, name);
		}
		return names;
	}
}
