package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.finance.Account;

import org.minimalj.transaction.Transaction;

/**
 * The saldo (soll minus haben) of an account or group at the end of a date, over all its bookings
 * when the date is null. With ccy the saldo in the account's currency.
 */
public class AccountSaldoTransaction implements Transaction<BigDecimal> {
	private static final long serialVersionUID = 1L;

	private final Account account;
	private final LocalDate date;
	private final boolean ccy;

	public AccountSaldoTransaction(Account account, LocalDate date, boolean ccy) {
		this.account = account;
		this.date = date;
		this.ccy = ccy;
	}

	@Override
	public BigDecimal execute() {
		return AccountSaldoSumTransaction.sum(sqlRepository(), account, null, date, ccy);
	}
}
