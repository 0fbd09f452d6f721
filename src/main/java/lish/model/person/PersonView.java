/*
 * Reads the subset of a Person's fields that other records refer to, and renders it by the same
 * naming rule as Person.
 */
package lish.model.person;

import lish.model.address.Address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;

public class PersonView implements View<Person>, Rendering {
	public static final PersonView $ = Keys.of(PersonView.class);

	public Integer id;

	@Size(32)
	public String number;

	public Boolean isCompany;

	@Size(100)
	public String firstName;

	@Size(100)
	public String name;

	public final Address address = new Address();

	@Size(255)
	public String email;

	@Size(3)
	public Integer paymentInDays;

	public String getName() {
		// Firm name, or first name plus name, falling back to whichever part is not blank.
		return Person.getName(isCompany, firstName, name);
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String render() {
		return getName();
	}
}
