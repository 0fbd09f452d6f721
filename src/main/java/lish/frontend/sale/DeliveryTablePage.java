/*
 * Table of deliveries that replaces the base class's additional columns with none, leaving only
 * the common document columns.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

public class DeliveryTablePage extends DocumentTablePage<Delivery, DeliveryPosition> {

	public DeliveryTablePage() {
		super(Delivery.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of();
	}
}
