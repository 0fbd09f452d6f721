/*
 * Shows one person as a read-only form above a table that mixes the person's documents with its
 * contacts, sorted by date with the newest first and undated rows last. The person entity is read
 * from the backend on first use and cached in a field. refresh clears that cache, reloads the form
 * and then the table, and every editor started from the page calls refresh when it is done. A row
 * click opens either the contact editor or the document's own page, and the sale and bill actions
 * appear only for matching person flags and user roles.
 */
package lish.frontend.person;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lish.backend.document.DocumentLoader;
import lish.frontend.finance.BillCreator;
import lish.frontend.person.ContactTablePage.ContactEditor;
import lish.frontend.person.PersonForm.PersonFormType;
import lish.frontend.sale.NewSaleMenu;
import lish.model.document.DocumentView;
import lish.model.document.DocumentView.DocumentType;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

/**
 * A person with its documents and contacts, newest first.
 */
public class PersonPage extends TablePage<DocumentView> {
	private final PersonView personView;
	/**
	 * Cached full entity, read on first use from personView.id; null means it must be read again.
	 */
	private Person person;
	/**
	 * Kept so refresh can put the re-read person into the overview form; stays null until
	 * getOverview has run.
	 */
	private Form<Person> form;

	public PersonPage(PersonView personView) {
		this.personView = personView;
	}

	@Override
	public String getTitle() {
		return personView.getName();
	}

	@Override
	protected FormContent getOverview() {
		form = new PersonForm(Form.READ_ONLY);
		form.setObject(getPerson());
		return form.getContent();
	}

	private Person getPerson() {
		if (person == null) {
			person = Backend.read(Person.class, personView.id);
		}
		return person;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { DocumentView.$.getDocumentTypeName(), DocumentView.$.number, DocumentView.$.date, DocumentView.$.status, DocumentView.$.subject, DocumentView.$.value };
	}

	@Override
	protected List<DocumentView> load() {
		List<DocumentView> documents = new ArrayList<>();
		for (DocumentType documentType : DocumentType.values()) {
			if (documentType.getClazz() != null) {
				// Every document class is loaded completely and filtered here, so a document
				// counts when the person is either its customer or its supplier.
				for (DocumentView document : Backend.execute(new DocumentLoader<>(documentType.getClazz()))) {
					if (Objects.equals(document.customer, personView.id) || Objects.equals(document.supplier, personView.id)) {
						documents.add(document);
					}
				}
			}
		}
		// Contacts become synthetic rows of type Contact that carry only id, date and text; action
		// recognizes them by that type.
		for (Contact contact : Backend.find(Contact.class, By.field(Contact.$.person, personView))) {
			DocumentView row = new DocumentView();
			row.documentType = DocumentType.Contact;
			row.id = contact.id;
			row.date = contact.date;
			row.subject = contact.text;
			documents.add(row);
		}
		// Descending by date with nulls last: a contact from today comes before an offer from last
		// year, and a row without a date goes to the end.
		documents.sort(Comparator.comparing((DocumentView d) -> d.date, Comparator.nullsLast(Comparator.reverseOrder())));
		return documents;
	}

	@Override
	public void refresh() {
		// Dropping the cache before setObject makes getPerson read the stored state, so changes
		// saved by an editor show up.
		person = null;
		if (form != null) {
			form.setObject(getPerson());
		}
		super.refresh();
	}

	@Override
	public void action(DocumentView documentView) {
		if (documentView.documentType == DocumentType.Contact) {
			new ContactEditor(Backend.read(Contact.class, documentView.id)).run(result -> refresh());
		} else if (documentView.documentType.getClazz() != null) {
			Frontend.show(Backend.read(documentView.documentType.getClazz(), documentView.id).createPage(null));
		}
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new PersonEditAction());
		actions.add(new NewContactAction());
		actions.add(new PageAction(new ContactTablePage()));
		// Boolean.TRUE.equals treats a null flag like false.
		if (Boolean.TRUE.equals(getPerson().isCustomer) && Subject.currentHasRole("sale")) {
			actions.add(new NewSaleMenu(personView));
		}
		if (Boolean.TRUE.equals(getPerson().isSupplier) && Subject.currentHasRole("purchase")) {
			actions.add(new BillCreator(personView));
		}
		return actions;
	}

	private class PersonEditAction extends Action {
		@Override
		protected String getResourceName() {
			return PersonEditor.class.getSimpleName() + "." + PersonFormType.PERSON.name();
		}

		@Override
		public void run() {
			new PersonEditor(getPerson(), PersonFormType.PERSON).run(result -> refresh());
		}
	}

	/**
	 * A contact for this person, dated today.
	 */
	Contact createContact() {
		Contact contact = new Contact();
		contact.date = LocalDate.now();
		// The contact refers to the person through a PersonView copied from the full entity.
		contact.person = ViewUtils.view(getPerson(), new PersonView());
		return contact;
	}

	private class NewContactAction extends Action {
		@Override
		public void run() {
			new ContactEditor(createContact()).run(result -> refresh());
		}
	}
}
