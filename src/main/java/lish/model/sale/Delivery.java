/*
 * Models a delivery of a sale's goods out of a stock. deliveryFromSale builds one from a sale,
 * takes over the sale's status and adds a position for each article position that still has a
 * quantity to deliver. updateBundleAndParts flags bundle positions by reading each article from
 * the backend. findStockTrxs loads the delivery-type stock transactions of the saved positions.
 * The customer is not stored on the delivery; it is read and written through its sale.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.sale.InvoiceCreator;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

public class Delivery extends Document<Delivery, DeliveryPosition> {
	public static final Delivery $ = Keys.of(Delivery.class);

	public static enum DeliveryStatus { draft, open, processing, closed, cancelled }

	@NotEmpty
	public Sale sale;

	@NotEmpty
	public DeliveryStatus status;

	/**
	 * DeliveryPosition.createStockTrxTransaction books from this stock when no stock is passed to
	 * it. When this is also null, it falls back to the root stock from the settings.
	 */
	public Stock.StockRef fromStock;

	/**
	 * This is transient, so it is not stored. It is filled only by findStockTrxs.
	 */
	public transient List<StockTrx> stockTrxs;

	/**
	 * A delivery of the positions of the sale not yet delivered, with the status of the sale.
	 */
	public static Delivery deliveryFromSale(Sale sale) {
		Delivery delivery = new Delivery();
		delivery.init();
		delivery.from(sale);
		delivery.date = sale.date;
		delivery.sale = sale;
		DocumentStatus saleStatus = sale.getDocumentStatus();
		// A draft sale gives a draft delivery and a closed sale a closed one. Every other sale
		// status gives an open delivery.
		delivery.status = saleStatus == DocumentStatus.draft ? DeliveryStatus.draft : saleStatus == DocumentStatus.closed ? DeliveryStatus.closed : DeliveryStatus.open;
		for (SalePosition salePosition : sale.positions) {
			// Only article positions that have both an article and a quantity can be delivered.
			// Other position types are skipped.
			if (salePosition.type != BusinessPosition.PositionType.article || salePosition.article == null || salePosition.qty == null) continue;
			// Example: qty 5 with qtyDone 2 leaves 3 to deliver. A null qtyDone counts as nothing
			// delivered yet.
			BigDecimal qty = salePosition.qtyDone != null ? salePosition.qty.subtract(salePosition.qtyDone) : salePosition.qty;
			// Sale positions already fully delivered, or delivered beyond their quantity, get no
			// delivery position.
			if (qty.signum() > 0) {
				DeliveryPosition position = new DeliveryPosition();
				position.delivery = delivery;
				position.salePosition = salePosition;
				position.qty = qty;
				position.name = salePosition.text;
				position.stockItem = salePosition.stockItem;
				position.serialNumbers = salePosition.serialNumbers;
				delivery.positions.add(position);
			}
		}
		return delivery;
	}

	@Override
	public Delivery getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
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
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_DELIVERY_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// On the key object this returns a "person" key that depends on $.sale.customer. Otherwise
		// it returns the sale's customer, or null when there is no sale.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.sale.customer);
		return sale != null ? sale.customer : null;
	}

	@Override
	public void setPerson(PersonView person) {
		// Setting the person writes the customer of the referenced sale object. Without a sale the
		// value is dropped.
		if (sale != null) {
			sale.customer = person;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	/**
	 * Marks the positions whose article is a bundle: a bundle books no stock itself.
	 */
	public void updateBundleAndParts() {
		for (DeliveryPosition position : positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			// This reads the full Article from the backend once for each position. A position
			// without an article counts as no bundle.
			position.isBundle = article != null && Backend.read(Article.class, article.id).isBundle();
		}
	}

	/**
	 * Loads the stock transactions booked for the positions of this delivery.
	 */
	public void findStockTrxs() {
		// Positions without an id are not saved yet and are left out. When no position is saved,
		// the list is set empty and no query runs.
		Set<Long> ids = positions.stream().map(p -> p.id).filter(id -> id != null).collect(Collectors.toSet());
		// This reads all stock transactions of type delivery and keeps those whose
		// documentPosition is the id of one of these positions.
		stockTrxs = ids.isEmpty() ? new ArrayList<>() : Backend.find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.delivery)).stream().filter(t -> ids.contains(t.documentPosition)).collect(Collectors.toList());
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Related sale and invoice documents are loaded only when the sale has been saved and has
		// an id.
		if (sale != null && sale.id != null) {
			relatedDocuments.addAll(Backend.execute(new DocumentLoader<>(Sale.class, this)));
			relatedDocuments.addAll(Backend.execute(new DocumentLoader<>(Invoice.class, this)));
		}
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		actions.add(new DeliveryPage.ProcessDeliveryAction());
		actions.add(new InvoiceCreator());
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Delivery, DeliveryPosition> createPage(List<DocumentView> relatedDocuments) {
		return new DeliveryPage(this, relatedDocuments);
	}
}
