/*
 * Lookup field for a PersonView that offers the persons matching the criteria fixed at
 * construction, showing number, names, zip and city. Whenever a value is set, the optional
 * listener receives the chosen person.
 */
package lish.frontend.document;

import java.util.List;
import java.util.function.Consumer;

import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.repository.query.Criteria;

/**
 * Picks a customer, supplier or any person (by the criteria); the listener hears the choice.
 */
public class PersonFormElement extends LookupFormElement<PersonView> {

	private final Criteria criteria;
	private final Consumer<PersonView> listener;

	public PersonFormElement(PersonView key, Criteria criteria) {
		this(key, criteria, null);
	}

	public PersonFormElement(PersonView key, Criteria criteria, Consumer<PersonView> listener) {
		super(key, PersonView.$.number, PersonView.$.name, PersonView.$.firstName, PersonView.$.address.zip, PersonView.$.address.city);
		this.criteria = criteria;
		this.listener = listener;
	}

	@Override
	protected List<PersonView> load() {
		// The query runs again on every load, always with the criteria given at construction.
		return Backend.find(PersonView.class, criteria);
	}

	@Override
	protected void setValueInternal(PersonView person) {
		// The listener runs after the superclass has taken the value; with the two-argument
		// constructor there is no listener, and only the value is set.
		super.setValueInternal(person);
		if (listener != null) {
			listener.accept(person);
		}
	}
}
