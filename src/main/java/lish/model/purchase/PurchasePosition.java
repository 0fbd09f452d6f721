/*
 * Holds one line of a purchase: the supplier's number, the stock item, the quantity taken in so
 * far and the value of the line. It also chooses the expense account the line is booked to.
 */
package lish.model.purchase;

import java.math.BigDecimal;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.stock.StockItem;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class PurchasePosition extends BusinessPosition<PurchasePosition, Purchase> {
	public static final PurchasePosition $ = Keys.of(PurchasePosition.class);

	@NotEmpty
	public Purchase purchase;

	@Size(255)
	public String number;

	public StockItem stockItem;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyIntake;

	@Decimal(2)
	public BigDecimal value;

	@Override
	public PurchasePosition getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPosition() {
		// On the key object this returns a key for the "position" method, otherwise the instance.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Purchase getDocument() {
		return purchase;
	}

	@Override
	public void setDocument(Purchase purchase) {
		this.purchase = purchase;
	}

	@Override
	public Account getAccount() {
		// The article's expense account is used when it is set. A line without an article, or with
		// an article that has no expense account, falls back to the default expense account.
		return article != null && article.articleBase.accountExpense != null ? article.articleBase.accountExpense : Account.get().expenseArticle;
	}
}
