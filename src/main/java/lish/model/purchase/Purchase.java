package lish.model.purchase;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentPage;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.IntakeEditor;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.Criteria;

/**
 * Order to a supplier. Intakes book its positions into stock, and the status follows them.
 */
public class Purchase extends BusinessDocument<Purchase, PurchasePosition> {
	public static final Purchase $ = Keys.of(Purchase.class);

	public static enum PurchaseStatus { draft, open, partly, closed, rejected, cancelled }

	@NotEmpty
	public PurchaseStatus status;

	// checked by the editor; a purchase entered with a bill gets the bill's supplier on save
	public PersonView supplier;

	@Decimal(2)
	public BigDecimal value;

	public transient List<Intake> intakes;

	@Override
	public void init() {
		super.init();
		status = PurchaseStatus.open;
	}

	@Override
	public Purchase getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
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
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_PURCHASE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.supplier);
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		supplier = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}

	public BigDecimal getDefaultVatPercent() {
		int year = InvalidValues.isValid(date) && date != null ? date.getYear() : Year.now().getValue();
		return Settings.get().getDefaultVatPercent(year);
	}

	/**
	 * Positions with price and quantity get their value from them; the purchase's value is the
	 * sum of the position values.
	 */
	public void updateValue() {
		positions.forEach(p -> p.value = p.getDisplayValue() != null ? p.getDisplayValue() : p.value);
		value = positions.stream().map(p -> p.value).reduce(BigDecimal.ZERO, Calculation::add);
	}

	/**
	 * Derives the status from the quantities taken in: none taken in keeps it open, all taken in
	 * closes it, anything between makes it partly. Drafts, rejected and cancelled ones stay.
	 */
	public void updateStatus() {
		if (status != PurchaseStatus.open && status != PurchaseStatus.partly && status != PurchaseStatus.closed) return;
		boolean any = false, all = true;
		for (PurchasePosition position : positions) {
			if (position.article == null || position.qty == null) continue;
			BigDecimal qtyIntake = position.qtyIntake != null ? position.qtyIntake : BigDecimal.ZERO;
			any |= qtyIntake.signum() != 0;
			all &= qtyIntake.compareTo(position.qty) >= 0;
		}
		status = all && any ? PurchaseStatus.closed : (any ? PurchaseStatus.partly : PurchaseStatus.open);
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		actions.add(new IntakeEditor());
		actions.add(new BillCreator(BillCreator.BillCreatorType.basedOnPurchase));
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Purchase, PurchasePosition> createPage(List<DocumentView> relatedDocuments) {
		return new BusinessDocumentPage<>(this, relatedDocuments);
	}
}
