/*
 * Computes an account's saldo between two dates with two SQL SUM queries. sum runs sumSide once
 * for the soll side and once for the haben side, then subtracts the haben total from the soll
 * total. Each query matches bookings by the account number range that Account.getRange gives, not
 * by one account id. The other transactions call the static sum directly with their own
 * repository.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

/**
 * Soll minus haben of the bookings of an account, or of all accounts of a group, from a date to
 * a date (both inclusive, each open if null). With ccy the amounts in the account's currency.
 */
public class AccountSaldoSumTransaction implements Transaction<BigDecimal> {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept so that execute can pass them unchanged to the static sum.
	 */
	private final Account account;
	private final LocalDate from, to;
	private final boolean ccy;

	public AccountSaldoSumTransaction(Account account, LocalDate from, LocalDate to, boolean ccy) {
		this.account = account;
		this.from = from;
		this.to = to;
		this.ccy = ccy;
	}

	@Override
	public BigDecimal execute() {
		return sum(sqlRepository(), account, from, to, ccy);
	}

	public static BigDecimal sum(SqlRepository repository, Account account, LocalDate from, LocalDate to, boolean ccy) {
		// Example: soll bookings of 500 and haben bookings of 200 give 300. ccyKey stays null
		// without ccy, and sumSide reads that null as "use the plain amount".
		return sumSide(repository, AccountTrx.$.sollAccount, ccy ? AccountTrxCcy.$.amountSollAccountCcy : null, account, from, to)
				.subtract(sumSide(repository, AccountTrx.$.habenAccount, ccy ? AccountTrxCcy.$.amountHabenAccountCcy : null, account, from, to));
	}

	/**
	 * accountKey picks the side to join on, and ccyKey, when not null, picks the currency column
	 * to sum instead of the amount.
	 */
	private static BigDecimal sumSide(SqlRepository repository, Account accountKey, BigDecimal ccyKey, Account account, LocalDate from, LocalDate to) {
		Account.AccountRange range = Account.getRange(account.number);
		List<Object> parameters = new ArrayList<>();
		String amount = ccyKey != null ? "c." + repository.name(ccyKey) : "t." + repository.name(AccountTrx.$.amount);
		String query = "SELECT SUM(" + amount + ") FROM " + repository.name(AccountTrx.class) + " t";
		if (ccyKey != null) {
			// This is an inner join, so with ccy only bookings that have a currency row are
			// counted.
			query += " JOIN " + repository.name(AccountTrxCcy.class) + " c ON c.id = t.id";
		}
		query += " JOIN " + repository.name(Account.class) + " a ON t." + repository.name(accountKey) + " = a.id WHERE a." + repository.name(Account.$.number) + " >= ? AND a." + repository.name(Account.$.number) + " < ?";
		// The parameters are added in the same order as their placeholders appear in the query, so
		// the date parameters must keep coming after the range parameters.
		parameters.add(range.start());
		parameters.add(range.endExclusive());
		if (from != null) {
			query += " AND t." + repository.name(AccountTrx.$.date) + " >= ?";
			parameters.add(from);
		}
		if (to != null) {
			query += " AND t." + repository.name(AccountTrx.$.date) + " <= ?";
			parameters.add(to);
		}
		BigDecimal sum = repository.execute(BigDecimal.class, query, parameters.toArray(new java.io.Serializable[0]));
		// SUM gives null when no booking matches, so an empty range yields zero rather than null.
		return sum != null ? sum : BigDecimal.ZERO;
	}
}
