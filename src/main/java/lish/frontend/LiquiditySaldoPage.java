/*
 * load asks the backend for the active accounts whose number lies in the liquid group's range,
 * sorted by number, and getColumns shows number, name, currency and saldo for each.
 */
package lish.frontend;

import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;

/**
 * Start page dash: the saldo of each liquid account (cash, post, bank).
 */
public class LiquiditySaldoPage extends TablePage<Account> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.saldo };
	}

	@Override
	protected List<Account> load() {
		Account.AccountRange range = Account.getRange(AccountConfiguration.LIQUID_GROUP);
		// The range is half-open, with start included and endExclusive not, the same bounds
		// LiquidityInOutPage uses in its query.
		return Backend.find(Account.class, Account.$.active().and(By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()))
				.and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())).order(Account.$.number));
	}
}
