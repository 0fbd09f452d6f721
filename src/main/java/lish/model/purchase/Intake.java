/*
 * Models an intake, which takes the still outstanding goods of a purchase into a stock.
 * from(Purchase) fills a new intake from the purchase and adds one position for each stockable
 * article position with a quantity still to come. The status accessors translate the intake's own
 * status to the shared DocumentStatus through MAP_INTAKE_STATUS. The supplier serves as the
 * document's person, and person lookups are limited to suppliers.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentPage;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock.StockRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

/**
 * Goods of a purchase taken into stock.
 */
public class Intake extends Document<Intake, IntakePosition> {
	public static final Intake $ = Keys.of(Intake.class);

	/**
	 * These are the intake's own states, and setDocumentStatus picks one of them from a shared
	 * DocumentStatus through MAP_INTAKE_STATUS.
	 */
	public static enum IntakeStatus { open, avi, closed, cancelled }

	@NotEmpty
	public IntakeStatus status;

	@NotEmpty
	public Purchase purchase;

	public PersonView supplier;

	@NotEmpty
	public StockRef toStock;

	/**
	 * An open intake of what is still to come of the purchase: per stockable article position
	 * the ordered quantity less the quantity already taken in.
	 */
	public void from(Purchase purchase) {
		super.from(purchase);
		this.purchase = purchase;
		status = IntakeStatus.open;
		for (PurchasePosition purchasePosition : purchase.positions) {
			// A purchase position gets no intake line if it has no article, its article is not
			// stockable, or it has no ordered quantity.
			if (purchasePosition.article != null && purchasePosition.article.articleBase.stockable() && purchasePosition.qty != null) {
				// Example: 10 ordered and 4 already taken in leave 6 open.
				BigDecimal qtyOpen = Calculation.subtract(purchasePosition.qty, purchasePosition.qtyIntake);
				// Positions already fully taken in, or taken in beyond their order, give zero or
				// less and are skipped, so the intake can end up with no positions.
				if (qtyOpen.signum() > 0) {
					IntakePosition position = new IntakePosition();
					position.intake = this;
					position.purchasePosition = purchasePosition;
					position.qty = qtyOpen;
					positions.add(position);
				}
			}
		}
	}

	@Override
	public Intake getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPositionKeys() {
		return IntakePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object $ this returns a key for a derived "documentStatus" property that
		// depends on $.status. On a real intake it maps the stored status instead.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus", $.status);
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_INTAKE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// On the key object this yields a "person" key that depends on $.supplier. Otherwise it
		// returns the supplier itself.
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

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Intake, IntakePosition> createPage(List<DocumentView> relatedDocuments) {
		return new DocumentPage<>(this, relatedDocuments);
	}
}
