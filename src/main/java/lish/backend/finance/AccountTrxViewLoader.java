/*
 * Loads the ledger rows for one account, or for all accounts when none is given, with one SQL
 * query over stored transactions joined to both accounts, their foreign-currency amounts, texts
 * and storno markers. execute builds the parameter list in the same order as the placeholders that
 * query appends. It then expands each loaded row: when a currency involved differs from the
 * settings currency, extra rows with the same id follow it, carrying the foreign-currency amounts
 * and balances. Each row finally gets the file names found in the directory for its transaction
 * id.
 */
package lish.backend.finance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * A null account lists every account, a null businessYear applies no date bounds, and withStorno
 * false hides reversal entries.
 */
public record AccountTrxViewLoader(Account account, BusinessYear businessYear, boolean withStorno) implements Transaction<List<AccountTrxView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<AccountTrxView> execute() {
		// Sorts by date, then puts opening entries ahead of others on the same date, then by id.
		// This last placeholder is bound to the opening type, which is why that parameter is added
		// last.
		String query = "SELECT u.* FROM (" + query(businessYear, withStorno) + ") u ORDER BY " + $(AccountTrxView.$.date) 
				+ ", CASE WHEN " + $(AccountTrxView.$.type) + " = ? THEN 0 ELSE 1 END, id";
		List<Object> parameters = new ArrayList<>();
		
		// Parameters must follow the placeholder order in query: four for the account range, then
		// the year start, the optional close date, and last the opening type.
		if (account != null) {
			Account readAccount = Codes.get(Account.class, account.id);
			if (readAccount == null) {
				return List.of();
			}
			// Copies the stored account into the given object, so the number, currency and isGroup
			// used below come from stored data.
			CloneHelper.deepCopy(readAccount, account);
			Account.AccountRange accountRange = Account.getRange(account.number);
			parameters.add(accountRange.start());
			// BETWEEN is inclusive, so the exclusive end is lowered by one: a range starting at
			// 1000 and ending before 2000 matches 1000 to 1999. The pair is added twice, once for
			// the soll account test and once for the haben account test.
			parameters.add(accountRange.endExclusive() - 1);
			parameters.add(accountRange.start());
			parameters.add(accountRange.endExclusive() - 1);
		}
		if (businessYear != null) {
			parameters.add(businessYear.start);
			// Added only when a close transaction exists, matching the optional upper date bound
			// in query.
			if (businessYear.closeTrx != null) parameters.add(businessYear.closeTrx.date);
		}
		parameters.add(AccountTrx.AccountTrxType.opening);
		List<AccountTrxView> loadedAccountTrxViews = sqlRepository()
				.find(AccountTrxView.class, query, 20000, parameters.toArray());

		List<AccountTrxView> accountTrxViews = new ArrayList<>();
		// Looked up once; each row's own directory is then resolved under it by transaction id.
		Optional<File> classDirectory = FileUtil.getDirectory(AccountTrx.class.getSimpleName(), false);
		for (AccountTrxView view : loadedAccountTrxViews) {
			view.currency = Settings.get().currency;
			view.account = account;
			// The side is decided by id. With no account, isSoll is false and the haben balance
			// becomes accountSaldo.
			boolean isSoll = account != null && EqualsHelper.equalsById(account, view.sollAccount);
			view.accountSaldo = isSoll ? view.sollAccountSaldo : view.habenAccountSaldo;
			accountTrxViews.add(view);
			// Without a single non-group account, each foreign-currency side gets its own extra
			// row. With soll in USD, haben in EUR and CHF as the settings currency, the result is
			// the base row, a USD row for the soll side and an EUR row for the haben side.
			if (account == null || account.isGroup) {
				if (!StringUtils.equals(view.sollAccount.currency, Settings.get().currency)) {
					AccountTrxView sollView = new AccountTrxView();
					sollView.id = view.id;
					accountTrxViews.add(sollView);
					sollView.currency = view.sollAccount.currency;
					sollView.amount = view.amountSollAccountCcy;
					sollView.sollAccountSaldo = view.sollAccountSaldoCcy;
					// When both sides share the same foreign currency, the haben figures go on
					// this same extra row, and the check below then skips a separate haben row.
					if (StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
						sollView.amountHabenAccountCcy = view.amountHabenAccountCcy;
						sollView.habenAccountSaldo = view.habenAccountSaldoCcy;
					}
				}
				if (!StringUtils.equals(view.habenAccount.currency, Settings.get().currency) && !StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
					AccountTrxView habenView = new AccountTrxView();
					habenView.id = view.id;
					accountTrxViews.add(habenView);
					habenView.currency = view.habenAccount.currency;
					habenView.amount = view.amountHabenAccountCcy.negate();
					habenView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
				view.currency = Settings.get().currency;
			} else {
				// For a single account, signedAmount is positive when the account is on the soll
				// side and negative when it is on the haben side.
				view.signedAmount = isSoll ? view.amount : view.amount.negate();
				// An account kept in a foreign currency gets one extra row after its base row,
				// with amounts and balances in that currency, signed the same way.
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					AccountTrxView ccyView = new AccountTrxView();
					ccyView.id = view.id;
					accountTrxViews.add(ccyView);
					ccyView.currency = account.currency;
					ccyView.amount = isSoll ? view.amountSollAccountCcy : view.amountHabenAccountCcy;
					ccyView.signedAmount = isSoll ? ccyView.amount : ccyView.amount.negate();
					ccyView.sollAccountSaldo = view.sollAccountSaldoCcy;
					ccyView.habenAccountSaldo = view.habenAccountSaldoCcy;
					ccyView.accountSaldo = isSoll ? view.sollAccountSaldoCcy : view.habenAccountSaldoCcy;
				}
			}
			// files stays unset when the transaction has no directory.
			Optional<File> directory = FileUtil.getDirectory(classDirectory, Long.toString(view.id), false);
			directory.ifPresent(dir -> view.files = dir.list());
		}
		return accountTrxViews;
	}

	/**
	 * Builds the inner select. WHERE 1=1 lets each optional condition be appended with AND.
	 */
	protected String query(BusinessYear businessYear, boolean withStorno) {
		String query = "SELECT t.id, te." + $(AccountTrxView.$.description) + ", t." + $(AccountTrxView.$.amount) + ", t." + $(AccountTrxView.$.sollAccount) + ", t." + $(AccountTrxView.$.habenAccount) + ", t." + $(AccountTrxView.$.sollAccountSaldo)
				+ ", t." + $(AccountTrxView.$.habenAccountSaldo) + ", t." + $(AccountTrxView.$.type) + ", t." + $(AccountTrxView.$.date) + ", t." + $(AccountTrxView.$.document) + ", t." + $(AccountTrxView.$.vatMult10000) + ", t." + $(AccountTrxView.$.createDate) + ", t." + $(AccountTrxView.$.createUser) + ", tccy." + $(AccountTrxCcy.$.amountSollAccountCcy)
				+ ", tccy." + $(AccountTrxCcy.$.amountHabenAccountCcy) + ", tccy." + $(AccountTrxCcy.$.sollAccountSaldoCcy) + ", tccy." + $(AccountTrxCcy.$.habenAccountSaldoCcy) + ", st." + $(AccountStornoTrx.$.storno) + " FROM " + $(AccountTrx.class)
				+ " t JOIN " + $(Account.class) + " s ON t." + $(AccountTrx.$.sollAccount) + " = s.id" + " JOIN " + $(Account.class) + " h ON t." + $(AccountTrx.$.habenAccount) + " = h.id" + " LEFT JOIN " + $(AccountTrxCcy.class) + " tccy ON tccy.id = t.id" + " LEFT JOIN "
				+ $(AccountStornoTrx.class) + " st ON st.id = t.id" + " LEFT JOIN " + $(AccountTrxText.class) + " te ON te.id = t.id" + " WHERE 1=1";
		if (account != null) {
			// Matches a transaction when the account number on either side lies in the range.
			query += " AND (s." + $(Account.$.number) + " BETWEEN ? AND ? OR h." + $(Account.$.number) + " BETWEEN ? AND ?)";
		}
		if (businessYear != null) {
			query += " AND t." + $(AccountTrxView.$.date) + " >= ?";
			if (businessYear.closeTrx != null) query += " AND t." + $(AccountTrxView.$.date) + " <= ?";
		}
		if (!withStorno) {
			// Drops transactions with a negative amount and any transaction that has a storno
			// entry; the LEFT JOIN leaves storno null when none exists.
			query += " AND t." + $(AccountTrx.$.amount) + " >= 0 AND st." + $(AccountStornoTrx.$.storno) + " IS NULL";
		}
		return query;
	}

}
