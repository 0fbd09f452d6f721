/*
 * Holds one line of an invoice, usually copied from a sale position it keeps a reference to. The
 * account is taken from the line itself, else from the article's revenue account, else from the
 * unspecified revenue account.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class InvoicePosition extends BusinessPosition<InvoicePosition, Invoice> {
	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	@NotEmpty
	public Invoice invoice;

	public SalePosition salePosition;

	/**
	 * This is transient, so it is not stored with the line.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyInvoiced;

	public Account account;

	/**
	 * Takes article, text, price, discount, VAT and account of the sale position and refers to it.
	 */
	public void copy(SalePosition salePosition) {
		type = salePosition.type;
		article = salePosition.article;
		text = salePosition.text;
		price = salePosition.price;
		discount = salePosition.discount;
		vatPercent = salePosition.vatPercent;
		account = salePosition.account;
		// The full quantity of the sale position is taken over, and no earlier invoiced quantity
		// is subtracted here.
		qty = salePosition.qty;
		this.salePosition = salePosition;
	}

	@Override
	public InvoicePosition getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPosition() {
		// On the key object this returns a key for the "position" method, otherwise the instance.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Invoice getDocument() {
		return invoice;
	}

	@Override
	public void setDocument(Invoice invoice) {
		this.invoice = invoice;
	}

	@Override
	public Account getAccount() {
		// An explicit account, for example one copied from the sale position, wins over the
		// article's revenue account.
		if (account != null) return account;
		return article != null && article.articleBase != null && article.articleBase.accountRevenue != null ? article.articleBase.accountRevenue : Account.get().revenueUnspecified;
	}
}
