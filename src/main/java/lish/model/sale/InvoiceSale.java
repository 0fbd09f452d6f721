package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.DocumentRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * The part of an invoice's value that invoices one sale.
 */
public class InvoiceSale {
	public static final InvoiceSale $ = Keys.of(InvoiceSale.class);

	public DocumentRef.SaleRef sale;

	@Decimal(2)
	public BigDecimal value;
}
