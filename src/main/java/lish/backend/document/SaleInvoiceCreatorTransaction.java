/*
 * Invoices through InvoiceCreator.InvoiceCreatorTransaction, run inside this transaction. A set
 * delivery is passed on; otherwise the sale is.
 */
package lish.backend.document;

import lish.frontend.sale.InvoiceCreator;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.transaction.Transaction;

/**
 * Invoices what a sale (or a delivery of it) has not invoiced yet.
 */
public class SaleInvoiceCreatorTransaction implements Transaction<Invoice> {
	private static final long serialVersionUID = 1L;

	private final Sale sale;
	private final Delivery delivery;

	/**
	 * Each constructor sets exactly one of sale and delivery, and that one decides the source in
	 * execute.
	 */
	public SaleInvoiceCreatorTransaction(Sale sale) {
		this.sale = sale;
		this.delivery = null;
	}

	public SaleInvoiceCreatorTransaction(Delivery delivery) {
		this.sale = null;
		this.delivery = delivery;
	}

	@Override
	public Invoice execute() {
		if (delivery != null) {
			return new InvoiceCreator.InvoiceCreatorTransaction(delivery).execute();
		} else {
			return new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
		}
	}
}
