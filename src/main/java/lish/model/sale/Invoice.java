/*
 * Models a customer invoice with a due date, discount, account, total value, amount paid and the
 * share of its value for each sale. from fills it from a sale, or from the sale behind a delivery.
 * The status accessors map to the shared DocumentStatus through MAP_INVOICE_STATUS. Related
 * documents are loaded only for a saved invoice.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentPage;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

public class Invoice extends BusinessDocument<Invoice, InvoicePosition> {
	public static final Invoice $ = Keys.of(Invoice.class);

	public static enum InvoiceStatus { open, partly, paid, cancelled, replaced }

	@NotEmpty
	public InvoiceStatus status;

	public PersonView customer;

	public LocalDate dueDate;

	public Discount discount;

	public Account account;

	@Decimal(2)
	public BigDecimal value;

	/**
	 * The amount paid starts at zero rather than null.
	 */
	@Decimal(2)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	/**
	 * Each entry is the part of the invoice value that bills one sale.
	 */
	public List<InvoiceSale> sales = new ArrayList<>();

	@Override
	public void init() {
		super.init();
		// The status is set after super.init, so every new invoice starts open.
		status = InvoiceStatus.open;
	}

	/**
	 * Takes customer, address and discount from a sale (its invoice address if it has one) or
	 * from the sale of a delivery; the due date follows the payment days of the sale.
	 */
	@Override
	public void from(Document<?, ?> document) {
		// A delivery that has a sale is redirected to that sale, so the invoice takes the sale's
		// data. A delivery without a sale falls through to the general copy.
		if (document instanceof Delivery delivery && delivery.sale != null) {
			from(delivery.sale);
			return;
		}
		super.from(document);
		if (document instanceof Sale sale) {
			// The sale's invoice address replaces the copied address only when it is not blank.
			if (!StringUtils.isBlank(sale.invAddress)) {
				address = sale.invAddress;
			}
			discount = sale.discount;
			vatSpeciality = sale.vatSpeciality;
			// Without a date no due date is set. When paymentInDays is null, the due date is the
			// date plus 30 days.
			if (date != null) {
				dueDate = date.plusDays(sale.paymentInDays != null ? sale.paymentInDays : 30);
			}
		}
	}

	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus", $.status);
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_INVOICE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.customer);
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Only a saved invoice, one with an id, can have related sales.
		if (id != null) {
			relatedDocuments.addAll(Backend.execute(new DocumentLoader<>(Sale.class, this)));
		}
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Invoice, InvoicePosition> createPage(List<DocumentView> relatedDocuments) {
		return new BusinessDocumentPage<>(this, relatedDocuments);
	}
}
