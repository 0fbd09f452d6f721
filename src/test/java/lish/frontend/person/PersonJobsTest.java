/*
 * Checks the person jobs through their editors and table pages: customers and suppliers are saved
 * and listed apart, a missing name is refused, start-page customers get consecutive numbers, and
 * contacts are attached to a person. Every test runs under the admin, sale and purchase roles.
 */
package lish.frontend.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

import lish.LisheaneStartPage;
import lish.LisheaneTestSupport;
import lish.frontend.person.ContactTablePage.ContactEditor;
import lish.frontend.person.PersonForm.PersonFormType;
import lish.frontend.person.PersonTablePage.PagePersonType;
import lish.model.document.DocumentView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.junit.Test;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.ViewUtils;

public class PersonJobsTest {

	/**
	 * Runs the callable as a user with these three roles and returns its result; tests return
	 * null.
	 */
	private static <T> T run(Callable<T> callable) {
		return LisheaneTestSupport.callAs(callable, "admin", "sale", "purchase");
	}

	/**
	 * The editor supplies a new person preset for its type; only the names are set before save
	 * returns the stored person.
	 */
	private static Person save(PersonEditor editor, String firstName, String name) {
		Person person = editor.createObject();
		person.firstName = firstName;
		person.name = name;
		return editor.save(person);
	}

	/**
	 * A person counts as listed only if a row has both the same id and the same name.
	 */
	private static boolean listed(PagePersonType type, Person person) {
		return new PersonTablePage(type).load().stream().anyMatch(p -> p.id.equals(person.id) && p.name.equals(person.name));
	}

	@Test
	public void customerAndSupplierAreStoredAndListed() {
		run(() -> {
			Person customer = save(new PersonEditor(PersonFormType.NEW_CUSTOMER), "Hans", "Kundenmann");
			Person supplier = save(new PersonEditor(PersonFormType.NEW_SUPPLIER), null, "Liefer AG");
			// The address names are built from first name and name joined by a space.
			assertEquals("Hans Kundenmann", customer.address.names);
			assertTrue(listed(PagePersonType.customers, customer));
			assertFalse(listed(PagePersonType.customers, supplier));
			assertTrue(listed(PagePersonType.suppliers, supplier));
			assertFalse(listed(PagePersonType.suppliers, customer));
			return null;
		});
	}

	@Test
	public void personWithoutNameIsRefused() {
		run(() -> {
			Person person = new PersonEditor(PersonFormType.NEW_CUSTOMER).createObject();
			person.firstName = "Ohne";
			// A first name alone is not enough; the message is on the name property.
			assertTrue(Validator.validate(person).stream().anyMatch(m -> m.getProperty().getPath().equals("name")));
			person.name = "Namen";
			assertTrue(Validator.validate(person).isEmpty());
			return null;
		});
	}

	@Test
	public void newCustomerFromStartPageGetsNextNumber() {
		run(() -> {
			Person first = save(new LisheaneStartPage.NewCustomerStartAction(), "Erika", "Erste");
			Person second = save(new LisheaneStartPage.NewCustomerStartAction(), "Zora", "Zweite");
			// Numbers are parsed as integers, so this relies on them being plain digits; the
			// second save gets the first number plus one.
			assertEquals(Integer.parseInt(first.number) + 1, Integer.parseInt(second.number));
			assertTrue(listed(PagePersonType.customers, second));
			return null;
		});
	}

	@Test
	public void contactIsAddedTodayForThePerson() {
		run(() -> {
			Person person = save(new PersonEditor(PersonFormType.NEW_CUSTOMER), "Karl", "Kontakt");
			PersonPage page = new PersonPage(ViewUtils.view(person, new PersonView()));
			// The page's createContact ties the new contact to the shown person.
			ContactEditor editor = new ContactEditor(page.createContact());
			Contact contact = editor.createObject();
			contact.text = "Offerte besprochen";
			contact = editor.save(contact);
			assertEquals(LocalDate.now(), contact.date);
			assertEquals(person.id, contact.person.id);

			List<DocumentView> rows = page.load();
			// Exactly one row, because the person was just created and has only this contact.
			assertEquals(1, rows.size());
			assertEquals(DocumentView.DocumentType.Contact, rows.get(0).documentType);
			assertEquals("Offerte besprochen", rows.get(0).subject);
			Integer contactId = contact.id;
			assertTrue(new ContactTablePage().load().stream().anyMatch(c -> c.id.equals(contactId)));
			return null;
		});
	}
}
