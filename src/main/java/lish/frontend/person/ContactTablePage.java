/*
 * Shows all contacts in a table with links to the contact's person and, for long texts, to a
 * detail page with the full text. The table's new and edit editors use a form with a person search
 * field, while ContactEditor edits a copy of a given contact with a plain person field. New
 * contacts start dated today and every save goes straight to the backend.
 */
package lish.frontend.person;

import static lish.model.person.Contact.$;

import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.PersonFormElement;
import lish.frontend.util.YesNoBooleanColumn;
import lish.model.person.Contact;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class ContactTablePage extends SimpleTableEditorPage<Contact> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				$.date,
				new PersonViewColumn($.person),
				$.type,
				$.priority,
				new YesNoBooleanColumn($.todo),
				$.reminder,
				$.tag,
				new TextColumn($.text),
		};
	}

	/**
	 * Every cell is a link that opens the page of the row's person.
	 */
	public static class PersonViewColumn extends Column<Contact, PersonView> {
		public PersonViewColumn(Object key) {
			super(key);
		}

		@Override
		public boolean isLink(Contact rowObject, PersonView value) {
			return true;
		}
		
		@Override
		public void run(Contact rowObject) {
			Frontend.show(new PersonPage(rowObject.person));
		}
	}
	
	/**
	 * Not static, because run needs the enclosing page as the owner of the detail page it opens.
	 */
	public class TextColumn extends Column<Contact, String> {
		public TextColumn(Object key) {
			super(key);
		}

		@Override
		public CharSequence render(Contact rowObject, String text) {
			// A text of 40 or more characters shows its first 40 followed by three dots; shorter
			// texts render normally.
			if (text != null && text.length() >= 40) {
				return text.substring(0, 40) + "...";
			} else {
				return super.render(rowObject, text);
			}
		}
		
		@Override
		public boolean isLink(Contact rowObject, String value) {
			// The link threshold is lower than the cut at 40, so a 35-character text is shown in
			// full and still links to the detail page.
			return value != null && value.length() > 30;
		}
		
		@Override
		public void run(Contact rowObject) {
			Frontend.showDetail(ContactTablePage.this, new ContactDetailPage(rowObject));
		}
	}

	@Override
	protected List<Contact> load() {
		// No order is given, so rows come in whatever order the backend returns.
		return Backend.find(Contact.class, By.ALL);
	}

	@Override
	protected Contact save(Contact future) {
		return Backend.save(future);
	}

	@Override
	protected Contact createObject() {
		Contact contact = super.createObject();
		contact.date = LocalDate.now();
		return contact;
	}

	public static class ContactForm extends Form<Contact> {
		/**
		 * With personSelected true the person is a plain field; otherwise a PersonFormElement lets
		 * the user search among all persons.
		 */
		public ContactForm(boolean personSelected) {
			super(2);
			
			if (personSelected) {
				line($.person);
			} else {
				PersonFormElement personForm = new PersonFormElement($.person, By.ALL);
				line(personForm);
			}
			line($.type, $.date);
			line($.text);
			line($.tag);
			line($.todo, $.reminder);
		}
	}
	
	@Override
	protected Form<Contact> createForm(boolean editable, boolean newObject) {
		// Both new and edited contacts get the searchable person field.
		return new ContactForm(false);
	}

	public static class ContactDetailPage implements Page {
		private final Contact contact;
		
		public ContactDetailPage(Contact contact) {
			this.contact = contact;
		}

		@Override
		public Frontend.IContent getContent() {
			// A read-only form with only the text field, so the full text can be read.
			Form<Contact> form = new Form<Contact>(false, 200);
			form.line($.text);
			form.setObject(contact);
			return form.getContent();
		}
	}


	public static class ContactEditor extends Editor.SimpleEditor<Contact> {
		private final Contact contact;
		
		public ContactEditor(Contact contact) {
			this.contact = contact;
		}

		@Override
		protected Contact createObject() {
			// The editor works on a clone, so the contact handed in stays unchanged until save
			// stores the edited copy.
			return CloneHelper.clone(contact);
		}

		@Override
		protected Form<Contact> createForm() {
			return new ContactForm(true);
		}

		@Override
		protected Contact save(Contact contact) {
			return Backend.save(contact);
		}
	}
	
}
