/*
 * Closes a sale delivery through the shared document-save flow and then books its stock movements.
 * Before saving, preProcess replaces the positions with a list in which every stockable article
 * has a stock item, and marks the delivery closed. After saving, postProcess creates a stock
 * transaction for each stockable position that is not a bundle, refreshes the delivery status of
 * the linked sale, optionally creates an invoice, and returns the delivery as read back from the
 * repository.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.SalePosition;
import lish.model.stock.StockItem;

import org.minimalj.repository.Repository;
import org.minimalj.util.CloneHelper;

public class ProcessDeliveryTransaction extends SaveDocumentTransaction<Delivery, DeliveryPosition> {
	private static final long serialVersionUID = 1L;

	protected final boolean createInvoice;
	
	public ProcessDeliveryTransaction(Delivery delivery, boolean createInvoice) {
		super(CloneHelper.clone(delivery));
		this.createInvoice = createInvoice;
	}

	@Override
	protected Collection<Delivery.DeliveryStatus> getPreconditionStatus() {
		// Only open or processing deliveries may be processed; closed, which preProcess sets, is
		// the only status allowed afterwards.
		return List.of(Delivery.DeliveryStatus.open, Delivery.DeliveryStatus.processing);
	}

	@Override
	protected Collection<Delivery.DeliveryStatus> getPostconditionStatus() {
		return List.of(Delivery.DeliveryStatus.closed);
	}
	
	/**
	 * Positions without a stockable article pass through unchanged. The charge number of an
	 * existing stock item is kept, and StockItem.getOrCreate resolves an item for the unpacked
	 * article, that charge and the serial number.
	 */
	public static <POS extends DocumentPosition<POS, DOC>, DOC extends Document<DOC, POS>> List<POS> preProcessStockItem(Repository repository, List<POS> positions) {
		List<POS> result = new ArrayList<>();
		for (POS position : positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			if (article != null && article.articleBase.stockable()) {
				StockItem stockItem = getStockItem(position);
				String chargeNumber = stockItem != null && stockItem.charge != null ? stockItem.charge.number : null;
				if (position.serialNumbers != null && !position.serialNumbers.isEmpty()) {
					if (position.serialNumbers.size() == 1) {
						String serialNumber = position.serialNumbers.get(0);
						setStockItem(position, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, serialNumber, null));
						result.add(position);
					} else {
						for (String serialNumber : position.serialNumbers) {
							POS newPos = CloneHelper.clone(position);
							newPos.qty = BigDecimal.ONE;
							setStockItem(newPos, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, serialNumber, null));
							result.add(newPos);							
						}
					}
				} else {
					// Without serial numbers, the item is resolved by article and charge alone.
					setStockItem(position, StockItem.getOrCreate(repository, article.getUnpackedArticle(), chargeNumber, null, null));
					result.add(position);					
				}
			} else {
				result.add(position);
			}
		}
		return result;
	}

	/**
	 * Only these four position types carry a stock item; any other type throws
	 * IllegalArgumentException, as it does in setStockItem below.
	 */
	public static StockItem getStockItem(DocumentPosition<?, ?> position) {
		if (position instanceof DeliveryPosition deliveryPosition) {
			return deliveryPosition.stockItem;
		} else if (position instanceof IntakePosition intakePosition) {
			return intakePosition.stockItem;
		} else if (position instanceof SalePosition salePosition) {
			return salePosition.stockItem;
		} else if (position instanceof PurchasePosition purchasePosition) {
			return purchasePosition.stockItem;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	private static void setStockItem(DocumentPosition<?, ?> position, StockItem stockItem) {
		if (position instanceof DeliveryPosition deliveryPosition) {
			deliveryPosition.stockItem = stockItem;
		} else if (position instanceof IntakePosition intakePosition) {
			intakePosition.stockItem = stockItem;
		} else if (position instanceof SalePosition salePosition) {
			salePosition.stockItem = stockItem;
		} else if (position instanceof PurchasePosition purchasePosition) {
			purchasePosition.stockItem = stockItem;
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected void preProcess(Delivery delivery) {
		// Positions are split before the superclass preprocessing runs, so that step sees the
		// final position list.
		delivery.positions = preProcessStockItem(repository(), delivery.positions);
		super.preProcess(delivery);
		delivery.status = Delivery.DeliveryStatus.closed;
	}

	@Override
	protected Delivery postProcess(Delivery delivery, Object id) {
		// Runs after the save, so each stock transaction is built from the positions held in dbo.
		createStockTrxs();
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
		if (createInvoice) {
			new SaleInvoiceCreatorTransaction(delivery).execute();
		}
		// Reads the delivery again, so the caller gets the stored state after the stock, status
		// and invoice steps.
		return repository().read(Delivery.class, delivery.id);
	}

	protected void createStockTrxs() {
		for (DeliveryPosition position : dbo.positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			// Bundle positions are skipped; each remaining stockable position books against the
			// stock chosen in its stockQtySelection.
			if (article != null && article.articleBase.stockable() && !position.isBundle) {
				position.createStockTrxTransaction(position.stockQtySelection.getStock()).execute();
			}
		}
	}
	
}
