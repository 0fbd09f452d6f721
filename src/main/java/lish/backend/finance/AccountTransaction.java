package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BusinessYear;

import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Stores a booking with its text and foreign currency amounts, and brings the saldi of both
 * accounts (on the bookings from its date on and on the accounts and their groups) up to date.
 * Returns the id of the booking.
 */
public class AccountTransaction implements Transaction<Long> {
	private static final long serialVersionUID = 1L;

	// the order of the journal: by date, opening bookings first, then by id
	public static final Comparator<AccountTrx> ORDER = Comparator.comparing((AccountTrx t) -> t.date)
			.thenComparing(t -> t.type == AccountTrx.AccountTrxType.opening ? 0 : 1).thenComparing(t -> t.id);

	private final AccountTrx accountTrx;

	public AccountTransaction(AccountTrx accountTrx) {
		this(accountTrx, accountTrx.accountTrxCcy);
	}

	public AccountTransaction(AccountTrx accountTrx, AccountTrxCcy accountTrxCcy) {
		this.accountTrx = accountTrx;
		accountTrx.accountTrxCcy = accountTrxCcy;
	}

	@Override
	public Long execute() {
		Objects.requireNonNull(accountTrx.date);
		Objects.requireNonNull(accountTrx.amount);
		if (EqualsHelper.equalsById(accountTrx.sollAccount, accountTrx.habenAccount)) {
			throw new IllegalArgumentException("Soll- und Habenkonto dürfen nicht dasselbe Konto sein: " + accountTrx.sollAccount.number);
		}
		if (!BusinessYear.openAt(accountTrx.date)) {
			throw new IllegalArgumentException("Das Geschäftsjahr zum Datum " + DateUtils.format(accountTrx.date) + " ist abgeschlossen");
		}
		Account sollAccount = read(Account.class, accountTrx.sollAccount.id);
		Account habenAccount = read(Account.class, accountTrx.habenAccount.id);
		if (Boolean.TRUE.equals(sollAccount.isGroup) || Boolean.TRUE.equals(habenAccount.isGroup)) {
			throw new IllegalArgumentException("Auf Gruppenkonten kann nicht gebucht werden");
		}
		accountTrx.sollAccount = sollAccount;
		accountTrx.habenAccount = habenAccount;
		accountTrx.id = (Long) insert(accountTrx);
		if (!StringUtils.isEmpty(accountTrx.description)) {
			AccountTrxText text = new AccountTrxText();
			text.id = accountTrx.id;
			text.description = accountTrx.description;
			insert(text);
		}
		updateSaldos(repository(), sollAccount, accountTrx.date);
		updateSaldos(repository(), habenAccount, accountTrx.date);
		return accountTrx.id;
	}

	/**
	 * Sets the running saldi on the account's bookings from the date on (all when null), then the
	 * saldo of the account and its groups. The saldo of a profit and loss account counts from the
	 * start of the open business year.
	 */
	public static void updateSaldos(Repository repository, Account account, LocalDate from) {
		SqlRepository sqlRepository = (SqlRepository) repository;
		boolean ccy = !account.isTenantCurrency();
		LocalDate before = from != null ? from.minusDays(1) : null;
		BigDecimal saldo = from != null ? AccountSaldoSumTransaction.sum(sqlRepository, account, null, before, false) : BigDecimal.ZERO;
		BigDecimal saldoCcy = from != null && ccy ? AccountSaldoSumTransaction.sum(sqlRepository, account, null, before, true) : BigDecimal.ZERO;

		Criteria criteria = By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account));
		if (from != null) {
			criteria = By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from).and(criteria);
		}
		List<AccountTrx> trxs = repository.find(AccountTrx.class, criteria);
		trxs.sort(ORDER);
		for (AccountTrx trx : trxs) {
			boolean soll = EqualsHelper.equalsById(trx.sollAccount, account);
			saldo = soll ? saldo.add(trx.amount) : saldo.subtract(trx.amount);
			boolean changed = !equal(saldo, soll ? trx.sollAccountSaldo : trx.habenAccountSaldo);
			if (soll) trx.sollAccountSaldo = saldo; else trx.habenAccountSaldo = saldo;
			if (ccy && trx.accountTrxCcy != null) {
				BigDecimal amountCcy = soll ? trx.accountTrxCcy.amountSollAccountCcy : trx.accountTrxCcy.amountHabenAccountCcy;
				if (amountCcy != null) {
					saldoCcy = soll ? saldoCcy.add(amountCcy) : saldoCcy.subtract(amountCcy);
				}
				changed |= !equal(saldoCcy, soll ? trx.accountTrxCcy.sollAccountSaldoCcy : trx.accountTrxCcy.habenAccountSaldoCcy);
				if (soll) trx.accountTrxCcy.sollAccountSaldoCcy = saldoCcy; else trx.accountTrxCcy.habenAccountSaldoCcy = saldoCcy;
			}
			if (changed) {
				repository.update(trx);
			}
		}

		Account stored = repository.read(Account.class, account.id);
		LocalDate profitLossStart = stored.isBalance() ? null : profitLossStart(repository);
		BigDecimal newSaldo = profitLossStart == null ? saldo : AccountSaldoSumTransaction.sum(sqlRepository, stored, profitLossStart, null, false);
		BigDecimal newSaldoCcy = !ccy ? null : profitLossStart == null ? saldoCcy : AccountSaldoSumTransaction.sum(sqlRepository, stored, profitLossStart, null, true);
		if (!equal(newSaldo, stored.saldo) || !equal(newSaldoCcy, stored.saldoCcy)) {
			stored.saldo = newSaldo;
			stored.saldoCcy = newSaldoCcy;
			repository.update(stored);
		}
		updateGroupSaldo(repository, stored.number / 10);
	}

	/**
	 * The start of the open business year with the latest end, or null without open year.
	 */
	static LocalDate profitLossStart(Repository repository) {
		List<BusinessYear> openYears = repository.find(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null).order(BusinessYear.$.end, false).limit(1));
		return openYears.isEmpty() ? null : openYears.get(0).start;
	}

	/**
	 * Sets the saldo of the group with the number, and of its parent groups, to the sum of their
	 * accounts. Group 340 holds 3400-3409, group 34 holds 3400-3499.
	 */
	public static void updateGroupSaldo(Repository repository, int groupNumber) {
		for (; groupNumber > 0; groupNumber /= 10) {
			List<Account> groups = repository.find(Account.class, By.field(Account.$.number, groupNumber).and(By.field(Account.$.isGroup, true)));
			if (groups.isEmpty()) continue;
			Account group = groups.get(0);
			Account.AccountRange range = Account.getRange(groupNumber);
			List<Account> accounts = repository.find(Account.class, By.field(Account.$.isGroup, false)
					.and(By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start())).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
			BigDecimal sum = BigDecimal.ZERO;
			for (Account account : accounts) {
				if (account.saldo != null) sum = sum.add(account.saldo);
			}
			if (!equal(sum, group.saldo)) {
				group.saldo = sum;
				repository.update(group);
			}
		}
	}

	private static boolean equal(BigDecimal a, BigDecimal b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}
}
