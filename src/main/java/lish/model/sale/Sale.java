/*
 * Models a sale to a customer: type, status, payment terms, discount, texts and positions, plus
 * stored totals for the value and the invoiced and paid amounts. Helpers prepare it for use:
 * removeEmptyPositions drops blank article lines, loadProgress fills each position's delivered
 * quantity from closed deliveries, and updateValues stores the total and the position values.
 * Related deliveries and invoices are loaded for its page, which is the business page, and the
 * detail actions offer invoice creation. Transient fields hold values that are not persisted, such
 * as the payment account selection and deliveries.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentPage;
import lish.frontend.sale.InvoiceCreator;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

public class Sale extends BusinessDocument<Sale, SalePosition> implements lish.model.document.Document.DocumentWithTexts {
	public static final Sale $ = Keys.of(Sale.class);

	public static enum SaleStatus { draft, open, processing, partly, closed, cancelled }

	public static enum SaleType { delivery, direct, project, service }

	public static enum SaleEditPaymentType { checkout, invoice, prepayment }

	@NotEmpty
	public SaleType saleType;

	@NotEmpty
	public SaleStatus status;

	public PersonView customer;

	public Person.PaymentType paymentType;

	public Integer paymentInDays;

	@Size(1023)
	public String invAddress;

	public Discount discount;

	public Boolean accountByPosition = Boolean.FALSE;

	public final DocumentTexts documentTexts = new DocumentTexts();

	@Decimal(2)
	public BigDecimal value;

	/**
	 * The invoiced and paid amounts start at zero rather than null for a new sale.
	 */
	@Decimal(2)
	public BigDecimal valueInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	public transient Selection<Account> account;

	public transient List<SaleEditPaymentType> paymentTypes;

	public transient Delivery delivery;

	public transient List<Delivery> deliveries;

	@Override
	public Sale getKeys() {
		return $;
	}

	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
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
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_SALE_STATUS);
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
	public DocumentTexts getDocumentTexts() {
		return documentTexts;
	}

	public boolean isDraft() {
		return status == SaleStatus.draft;
	}

	/**
	 * Paid at once: a checkout sale is paid into its account when it is stored.
	 */
	public boolean doCreatePayment() {
		return paymentType == Person.PaymentType.checkout;
	}

	public String getDeliveryAddress() {
		// On the key object this returns a "deliveryAddress" key depending on address; on a real
		// sale it is the document address.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "deliveryAddress", $.address);
		return address;
	}

	public void removeEmptyPositions() {
		// Only article-type positions are checked: one with no article, no text and a null or zero
		// quantity is dropped, while other position types stay even when blank.
		positions.removeIf(p -> p.type == BusinessPosition.PositionType.article && p.article == null && StringUtils.isEmpty(p.text) && (p.qty == null || p.qty.signum() == 0));
	}

	/**
	 * Liquid accounts a payment can go to; checkout preselects the cash account.
	 */
	public static Selection<Account> getAccountSelection(Person.PaymentType paymentType) {
		// Cash comes before bank and unset accounts are filtered out, so with no cash account a
		// checkout preselects the bank account, and with neither account the list is empty and
		// nothing is preselected.
		List<Account> accounts = Stream.of(Account.get().cash, Account.get().bank).filter(a -> a != null).toList();
		Account selected = paymentType == Person.PaymentType.checkout && !accounts.isEmpty() ? accounts.get(0) : null;
		return new Selection<>(selected, accounts);
	}

	/**
	 * Sets the delivered quantity of each position from the closed deliveries of this sale.
	 */
	public void loadProgress() {
		// Sums are keyed by sale position id; for example, closed deliveries shipping 3 and 2 of
		// position 7 give 5.
		Map<Object, BigDecimal> delivered = new HashMap<>();
		// An unstored sale has no deliveries to query, so every position takes the fallback below.
		if (id != null) {
			for (Delivery delivery : Backend.find(Delivery.class, By.field(Delivery.$.sale, this))) {
				if (delivery.status == Delivery.DeliveryStatus.closed) {
					// Deliveries that are not closed, and bundle lines, are not counted; lines
					// with no sale position cannot be matched.
					delivery.positions.stream().filter(p -> p.salePosition != null && !Boolean.TRUE.equals(p.isBundle)).forEach(p -> delivered.merge(p.salePosition.id, p.qty, BigDecimal::add));
				}
			}
		}
		// A position with no counted delivery keeps qtyDone as its delivered quantity, or zero if
		// that is null; a counted sum replaces qtyDone entirely.
		positions.forEach(p -> p.qtyDelivered = delivered.getOrDefault(p.id, p.qtyDone != null ? p.qtyDone : BigDecimal.ZERO));
	}

	/**
	 * Stores the value including VAT and the value of each position in base currency.
	 */
	public void updateValues() {
		value = getTotal();
		// Each position recomputes its value with a factor of one.
		positions.forEach(p -> p.updateValue(BigDecimal.ONE));
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		if (id != null) {
			// Only stored sales can have related documents; deliveries are appended before
			// invoices.
			relatedDocuments.addAll(Backend.execute(new DocumentLoader<>(Delivery.class, this)));
			relatedDocuments.addAll(Backend.execute(new DocumentLoader<>(Invoice.class, this)));
		}
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		actions.add(new InvoiceCreator());
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Sale, SalePosition> createPage(List<DocumentView> relatedDocuments) {
		return new BusinessDocumentPage<>(this, relatedDocuments);
	}
}
