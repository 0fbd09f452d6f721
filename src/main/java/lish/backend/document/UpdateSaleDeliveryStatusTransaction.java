/*
 * Recomputes a sale's delivery progress from scratch. It sums the quantities of closed deliveries
 * per sale position, writes them as qtyDone, derives the status and stores the sale.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lish.model.document.BusinessPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Sets the delivered quantity of each sale position from the closed deliveries and the sale's
 * status: closed when everything is delivered, partly when something is.
 */
public class UpdateSaleDeliveryStatusTransaction implements Transaction<Sale> {
	private static final long serialVersionUID = 1L;

	private final Integer saleId;

	public UpdateSaleDeliveryStatusTransaction(Sale sale) {
		// Only the id is kept, and execute reads the sale fresh, so outdated values in the object
		// passed in do not matter.
		this.saleId = sale.id;
	}

	@Override
	public Sale execute() {
		Sale sale = repository().read(Sale.class, saleId);
		Map<Object, BigDecimal> delivered = new HashMap<>();
		for (Delivery delivery : repository().find(Delivery.class, By.field(Delivery.$.sale, sale))) {
			if (delivery.status == Delivery.DeliveryStatus.closed) {
				for (DeliveryPosition position : delivery.positions) {
					// Bundle lines are not counted. Two closed deliveries of 2 and 3 for one
					// position give 5.
					if (position.salePosition != null && !Boolean.TRUE.equals(position.isBundle) && position.qty != null) {
						delivered.merge(position.salePosition.id, position.qty, BigDecimal::add);
					}
				}
			}
		}
		boolean any = false, all = true;
		for (SalePosition position : sale.positions) {
			// Only article positions with a quantity count. If a sale has none, any stays false
			// and the status is unchanged.
			if (position.type != BusinessPosition.PositionType.article || position.article == null || position.qty == null) continue;
			position.qtyDone = delivered.getOrDefault(position.id, BigDecimal.ZERO);
			any |= position.qtyDone.signum() != 0;
			all &= position.qtyDone.compareTo(position.qty) >= 0;
		}
		// Only open, processing or partly sales change status. With qty 5, a delivered 5 gives
		// closed, 3 gives partly and 0 keeps the status.
		if (sale.status == Sale.SaleStatus.open || sale.status == Sale.SaleStatus.processing || sale.status == Sale.SaleStatus.partly) {
			sale.status = all && any ? Sale.SaleStatus.closed : any ? Sale.SaleStatus.partly : sale.status;
		}
		repository().update(sale);
		return sale;
	}
}
