package lish.model.purchase;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * A bill keeps its lines as total rows and purchases; this position type only completes the
 * document type.
 */
public class BillPosition extends BusinessPosition<BillPosition, Bill> {
	public static final BillPosition $ = Keys.of(BillPosition.class);

	@NotEmpty
	public Bill bill;

	@Override
	public BillPosition getKeys() {
		return $;
	}

	@Override
	public BillPosition getPosition() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Bill getDocument() {
		return bill;
	}

	@Override
	public void setDocument(Bill bill) {
		this.bill = bill;
	}

	@Override
	public Account getAccount() {
		return Account.get().expenseArticle;
	}
}
