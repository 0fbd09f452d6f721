package lish.backend.document;

import lish.backend.stock.ProcessDeliveryTransaction;
import lish.model.finance.Account;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.model.Selection;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

/**
 * A sale at the counter: stored closed, its articles delivered out of stock and invoiced; a
 * checkout is paid into the given account.
 */
public class DirectSaleTransaction implements Transaction<Sale> {
	private static final long serialVersionUID = 1L;

	private final Sale sale;
	private final Account account;

	public DirectSaleTransaction(Sale sale, Account account) {
		this.sale = CloneHelper.clone(sale);
		this.account = account;
	}

	@Override
	public Sale execute() {
		sale.status = Sale.SaleStatus.open;
		sale.removeEmptyPositions();
		Sale saved = new SaveDocumentTransaction<Sale, SalePosition>(sale).execute();

		Delivery delivery = Delivery.deliveryFromSale(saved);
		if (!delivery.positions.isEmpty()) {
			delivery.status = Delivery.DeliveryStatus.open;
			deliver(new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery).execute());
		}

		saved = repository().read(Sale.class, saved.id);
		saved.status = Sale.SaleStatus.closed;
		saved.paymentType = sale.paymentType;
		saved.account = new Selection<>(account);
		update(saved);
		new SaleInvoiceCreatorTransaction(saved).execute();
		return repository().read(Sale.class, saved.id);
	}

	/**
	 * Delivers a stored open delivery: books its stock out of the stock places found per position.
	 */
	public static void deliver(Delivery delivery) {
		for (DeliveryPosition position : delivery.positions) {
			if (position.getArticle() != null && position.getArticle().articleBase.stockable()) {
				position.stockQtySelection = StockQtySelection.of(position.getArticle(), delivery.fromStock, position.qty);
			}
		}
		new ProcessDeliveryTransaction(delivery, false).execute();
	}
}
