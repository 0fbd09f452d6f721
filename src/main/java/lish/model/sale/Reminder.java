/*
 * Models a dunning document for one customer at a given dunning level, with one position per
 * reminded invoice and a stored total value. Generic document code reads and writes its status and
 * person through the overridden accessors, which map onto the status and customer fields. Key
 * lookups go through the static key object $. Its page is the plain DocumentPage, not the business
 * page with prices.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.DunningLevel;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

/**
 * Reminder of overdue invoices; each position names one invoice.
 */
public class Reminder extends Document<Reminder, ReminderPosition> {
	public static final Reminder $ = Keys.of(Reminder.class);

	public static enum ReminderStatus { draft, open, replaced, paid, cancelled }

	@NotEmpty
	public ReminderStatus status;

	public PersonView customer;

	@NotEmpty
	public DunningLevel dunningLevel;

	@Decimal(2)
	public BigDecimal value;

	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// Called on the key object $, this returns a property key for "documentStatus" that
		// depends on status; on a real reminder it maps the stored ReminderStatus to the generic
		// DocumentStatus.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus", $.status);
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// Translates the generic status back through the reminder-specific map before storing it
		// in status.
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_REMINDER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// Same key-object pattern as getDocumentStatus: the derived "person" key depends on
		// customer.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.customer);
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		// Limits person selection to customers.
		return Person.CUSTOMER;
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Reminder, ReminderPosition> createPage(List<DocumentView> relatedDocuments) {
		return new DocumentPage<>(this, relatedDocuments);
	}
}
