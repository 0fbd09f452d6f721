package lish.frontend.finance;

import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Sets the running saldi of all bookings and the saldi of all accounts and groups anew from the
 * bookings.
 */
public class RecalculateSaldosTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@Override
	public Void execute() {
		for (Account account : find(Account.class, By.field(Account.$.isGroup, false))) {
			AccountTransaction.updateSaldos(repository(), account, null);
		}
		return null;
	}
}
