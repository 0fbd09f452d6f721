package lish.backend.finance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.finance.AccountReportPage.AccountReportItem;
import lish.frontend.finance.AccountReportPage.AccountReportPeriod;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

/**
 * Profit and loss: the profit and loss accounts and groups with the saldo of their bookings from
 * the reference date to the date. The reference columns hold the same span one period earlier.
 */
public class ProfitLossLoader implements Transaction<List<AccountReportItem>> {
	private static final long serialVersionUID = 1L;

	private final LocalDate date, referenceDate;
	private final AccountReportPeriod period;

	public ProfitLossLoader(LocalDate date, LocalDate referenceDate, AccountReportPeriod period) {
		this.date = date;
		this.referenceDate = referenceDate;
		this.period = period;
	}

	@Override
	public List<AccountReportItem> execute() {
		List<Account> accounts = find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, 3).order(Account.$.number));
		// each group before its accounts, as in the chart of accounts
		accounts.sort(Comparator.comparing(Account::getNumberString));
		List<AccountReportItem> items = new ArrayList<>();
		for (Account account : accounts) {
			if (account.isBalance() || !account.isActive() && !Boolean.TRUE.equals(account.isGroup)) continue;
			AccountReportItem item = new AccountReportItem();
			CloneHelper.deepCopy(account, item.account);
			item.account.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, referenceDate, date, false);
			if (referenceDate != null && period != null) {
				CloneHelper.deepCopy(account, item.reference);
				item.reference.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, period.startDate(referenceDate), period.startDate(date), false);
			}
			items.add(item);
		}
		return items;
	}
}
