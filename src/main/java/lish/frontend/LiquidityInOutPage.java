/*
 * Builds the start page table of money in, money out and their difference for the liquid accounts.
 * load runs a LiquidityInOutTransaction for today on the backend, and its execute makes one row
 * per period through create. create calls sum twice: once with the liquid account on the
 * sollAccount side of the booking, and once with it on the habenAccount side. Each sum is a single
 * SQL query over the bookings, joined to both of their accounts.
 */
package lish.frontend;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

/**
 * Start page dash: money that came in to and went out of the liquid accounts (transfers between
 * them and opening bookings not counted) this month, last month and in the current business year.
 */
public class LiquidityInOutPage extends TablePage<LiquidityInOutPage.LiquidityInOut> {

	public static class LiquidityInOut {
		public static final LiquidityInOut $ = Keys.of(LiquidityInOut.class);

		@Size(30)
		public String period;
		@Decimal(2)
		public BigDecimal in;
		@Decimal(2)
		public BigDecimal out;

		@Decimal(2)
		public BigDecimal getSaldo() {
			// On the key object this returns a method key built from in and out, so getColumns can
			// name saldo as a column. On a real row, create has already set both fields to a
			// non-null value before the subtraction.
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldo", $.in, $.out);
			return in.subtract(out);
		}
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { LiquidityInOut.$.period, LiquidityInOut.$.in, LiquidityInOut.$.out, LiquidityInOut.$.getSaldo() };
	}

	@Override
	protected List<LiquidityInOut> load() {
		return Backend.execute(new LiquidityInOutTransaction(LocalDate.now()));
	}

	public static class LiquidityInOutTransaction implements Transaction<List<LiquidityInOut>> {
		private static final long serialVersionUID = 1L;

		private final LocalDate date;

		public LiquidityInOutTransaction(LocalDate date) {
			this.date = date;
		}

		@Override
		public List<LiquidityInOut> execute() {
			List<LiquidityInOut> result = new ArrayList<>();
			// On the 15th of a month, this month covers the 1st to the 15th. Last month runs from
			// the 1st of the month before to monthStart.minusDays(1), which is that month's last
			// day.
			LocalDate monthStart = date.withDayOfMonth(1);
			result.add(create(Resources.getString("LiquidityInOutPage.thisMonth"), monthStart, date));
			result.add(create(Resources.getString("LiquidityInOutPage.lastMonth"), monthStart.minusMonths(1), monthStart.minusDays(1)));
			BusinessYear businessYear = BusinessYear.getAt(date);
			// A business year row is added only when a year contains the date, so the list has two
			// or three rows.
			if (businessYear != null) {
				result.add(create(businessYear.name, businessYear.start, date));
			}
			return result;
		}

		private LiquidityInOut create(String period, LocalDate from, LocalDate to) {
			LiquidityInOut inOut = new LiquidityInOut();
			inOut.period = period;
			inOut.in = sum(AccountTrx.$.sollAccount, AccountTrx.$.habenAccount, from, to);
			inOut.out = sum(AccountTrx.$.habenAccount, AccountTrx.$.sollAccount, from, to);
			return inOut;
		}

		/**
		 * A booking counts when the account on liquidSide is in the liquid number range [start,
		 * endExclusive) and the account on otherSide is not, so transfers between two liquid
		 * accounts drop out. Opening bookings are excluded by type, and both dates are inclusive.
		 */
		private BigDecimal sum(Account liquidSide, Account otherSide, LocalDate from, LocalDate to) {
			SqlRepository repository = sqlRepository();
			Account.AccountRange range = Account.getRange(AccountConfiguration.LIQUID_GROUP);
			String number = repository.name(Account.$.number), date = repository.name(AccountTrx.$.date);
			String query = "SELECT SUM(t." + repository.name(AccountTrx.$.amount) + ") FROM " + repository.name(AccountTrx.class) + " t JOIN "
					+ repository.name(Account.class) + " l ON t." + repository.name(liquidSide) + " = l.id JOIN " + repository.name(Account.class) + " o ON t."
					+ repository.name(otherSide) + " = o.id WHERE l." + number + " >= ? AND l." + number + " < ? AND NOT (o." + number + " >= ? AND o." + number
					+ " < ?) AND t." + date + " >= ? AND t." + date + " <= ? AND t." + repository.name(AccountTrx.$.type) + " <> ?";
			// Placeholders are bound in query order: the range twice, then from, to and the
			// opening type.
			BigDecimal sum = repository.execute(BigDecimal.class, query, range.start(), range.endExclusive(), range.start(), range.endExclusive(), from, to, AccountTrx.AccountTrxType.opening);
			// SUM gives null when no booking matches; that becomes zero so getSaldo always has a
			// value to subtract.
			return sum != null ? sum : BigDecimal.ZERO;
		}
	}
}
