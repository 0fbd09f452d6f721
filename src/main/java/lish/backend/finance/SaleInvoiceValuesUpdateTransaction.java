/*
 * Recomputes the two totals of a sale by scanning the invoices that may hold it. It looks at each
 * line that points to the sale and adds up the invoiced amounts, plus a share of the paid amounts
 * in proportion to each line's part of its invoice. It writes the sale only when a total differs.
 */
package lish.backend.finance;

import java.math.BigDecimal;

import lish.frontend.document.Calculation;
import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Sets the invoiced and the paid value of a sale from its invoices: each invoice counts with the
 * part it invoices of the sale, and pays the same share of what was paid on it.
 */
public class SaleInvoiceValuesUpdateTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	private final Integer saleId;

	public SaleInvoiceValuesUpdateTransaction(Integer saleId) {
		this.saleId = saleId;
	}

	@Override
	public Void execute() {
		Sale sale = read(Sale.class, saleId);
		// A sale id that reads as nothing leaves everything unchanged.
		if (sale == null) return null;
		BigDecimal invoiced = BigDecimal.ZERO, paid = BigDecimal.ZERO;
		// Only invoices dated on or after the sale are scanned. A sale without a date scans all
		// invoices.
		for (Invoice invoice : find(Invoice.class, sale.date != null ? By.field(Invoice.$.date, FieldOperator.greaterOrEqual, sale.date) : By.ALL)) {
			if (invoice.status == Invoice.InvoiceStatus.cancelled || invoice.status == Invoice.InvoiceStatus.replaced) continue;
			for (InvoiceSale invoiceSale : invoice.sales) {
				if (invoiceSale.sale == null || !EqualsHelper.equals(invoiceSale.sale.id, saleId) || invoiceSale.value == null) continue;
				invoiced = invoiced.add(invoiceSale.value);
				// A paid invoice counts as paid in full. Otherwise the recorded valuePaid is used.
				BigDecimal invoicePaid = invoice.status == Invoice.InvoiceStatus.paid ? invoice.value : invoice.valuePaid;
				if (invoice.value != null && invoice.value.signum() != 0 && invoicePaid != null) {
					// Example: a line of 300 on an invoice of 1000 with 500 paid adds 300 × 500 /
					// 1000 = 150. The check above skips invoices with a zero or missing value, so
					// this never divides by zero.
					paid = paid.add(Calculation.divide(Calculation.multiply(invoiceSale.value, invoicePaid), invoice.value));
				}
			}
		}
		// compareTo ignores scale, so 150 and 150.00 count as equal and cause no update.
		if (invoiced.compareTo(Calculation.add(sale.valueInvoiced, null)) != 0 || paid.compareTo(Calculation.add(sale.valuePaid, null)) != 0) {
			sale.valueInvoiced = invoiced;
			sale.valuePaid = paid;
			update(sale);
		}
		return null;
	}
}
