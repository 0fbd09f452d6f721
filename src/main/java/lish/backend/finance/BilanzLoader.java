package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.finance.AccountReportPage.AccountReportItem;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

/**
 * The balance sheet at a date: the balance accounts and groups with their saldo at the date and,
 * if given, at the reference date. The profit or loss not yet closed is added to the profit/loss
 * balance account and its groups, so that assets and liabilities add up.
 */
public class BilanzLoader implements Transaction<List<AccountReportItem>> {
	private static final long serialVersionUID = 1L;

	private final LocalDate date, referenceDate;

	public BilanzLoader(LocalDate date, LocalDate referenceDate) {
		this.date = date;
		this.referenceDate = referenceDate;
	}

	@Override
	public List<AccountReportItem> execute() {
		int start = Account.NON_GROUP_ACCOUNT_NUMBER_START;
		List<Account> accounts = find(Account.class, By.field(Account.$.number, FieldOperator.less, start * 3).order(Account.$.number));
		// each group before its accounts, as in the chart of accounts
		accounts.sort(Comparator.comparing(Account::getNumberString));
		Account profitLossAccount = Account.get().profitLossBalance;
		BigDecimal profitLoss = profitLoss(sqlRepository(), date);
		BigDecimal referenceProfitLoss = referenceDate != null ? profitLoss(sqlRepository(), referenceDate) : null;

		List<AccountReportItem> items = new ArrayList<>();
		for (Account account : accounts) {
			if (!account.isBalance() || !account.isActive() && !Boolean.TRUE.equals(account.isGroup)) continue;
			boolean containsProfitLoss = profitLossAccount != null && (EqualsHelper.equalsById(account, profitLossAccount)
					|| Boolean.TRUE.equals(account.isGroup) && contains(account, profitLossAccount));
			AccountReportItem item = new AccountReportItem();
			CloneHelper.deepCopy(account, item.account);
			item.account.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, null, date, false);
			if (containsProfitLoss) item.account.saldo = item.account.saldo.add(profitLoss);
			if (referenceDate != null) {
				CloneHelper.deepCopy(account, item.reference);
				item.reference.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, null, referenceDate, false);
				if (containsProfitLoss) item.reference.saldo = item.reference.saldo.add(referenceProfitLoss);
			}
			items.add(item);
			if (!Boolean.TRUE.equals(account.isGroup) && !account.isTenantCurrency()) {
				AccountReportItem ccyItem = new AccountReportItem();
				CloneHelper.deepCopy(account, ccyItem.account);
				ccyItem.ccy = true;
				ccyItem.account.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, null, date, true);
				if (referenceDate != null) {
					CloneHelper.deepCopy(account, ccyItem.reference);
					ccyItem.reference.saldo = AccountSaldoSumTransaction.sum(sqlRepository(), account, null, referenceDate, true);
				}
				items.add(ccyItem);
			}
		}
		return items;
	}

	private static boolean contains(Account group, Account account) {
		Account.AccountRange range = Account.getRange(group.number);
		return account.number >= range.start() && account.number < range.endExclusive();
	}

	/**
	 * Saldo of all profit and loss bookings up to the date. Closing bookings move it to the
	 * balance, so what is left is the result not yet closed.
	 */
	static BigDecimal profitLoss(SqlRepository repository, LocalDate date) {
		BigDecimal sum = BigDecimal.ZERO;
		for (int digit = 3; digit <= 9; digit++) {
			Account group = new Account();
			group.number = digit;
			sum = sum.add(AccountSaldoSumTransaction.sum(repository, group, null, date, false));
		}
		return sum;
	}
}
