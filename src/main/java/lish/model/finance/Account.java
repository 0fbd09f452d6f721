package lish.model.finance;

import java.math.BigDecimal;

import lish.model.admin.Settings;
import lish.model.common.Dbo;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Signed;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * An account of the chart of accounts, or a group of accounts (number with less than 4 digits).
 * Saldo = soll - haben.
 */
public class Account extends Dbo implements Code, Rendering {
	public static final Account $ = Keys.of(Account.class);

	public static final int NON_GROUP_ACCOUNT_NUMBER_START = 1000;

	public Integer id;

	@NotEmpty
	public Integer number;

	@NotEmpty
	@Size(60)
	public String name;

	@NotEmpty
	@Size(3)
	public String currency;

	@NotEmpty
	public Boolean isGroup = false;

	@NotEmpty
	public Boolean essential = false;

	@Decimal(2)
	@Signed
	public BigDecimal saldo = BigDecimal.ZERO;

	@Decimal(2)
	@Signed
	public BigDecimal saldoCcy;

	/**
	 * Accounts numbered from start (inclusive) to endExclusive belong to a group or an account.
	 */
	public record AccountRange(int start, int endExclusive) {
	}

	/**
	 * Group 1 gives 1000-1999, group 10 gives 1000-1099, group 100 gives 1000-1009 and account
	 * 1020 only 1020.
	 */
	public static AccountRange getRange(Integer number) {
		int factor = 1;
		for (int n = number; n < NON_GROUP_ACCOUNT_NUMBER_START; n *= 10) {
			factor *= 10;
		}
		return new AccountRange(number * factor, (number + 1) * factor);
	}

	public static AccountConfiguration get() {
		return Codes.get(AccountConfiguration.class).stream().findFirst().orElseGet(AccountConfiguration::new);
	}

	public String getNumberString() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "numberString", $.number);
		return number != null ? number.toString() : null;
	}

	public int getFirstDigit() {
		return Integer.parseInt(getNumberString().substring(0, 1));
	}

	/**
	 * Assets (1) and liabilities (2) are balance accounts, all others profit and loss.
	 */
	public boolean isBalance() {
		int firstDigit = getFirstDigit();
		return firstDigit == 1 || firstDigit == 2;
	}

	public boolean isTenantCurrency() {
		return currency == null || StringUtils.equals(currency, Settings.get().currency);
	}

	@Decimal(2)
	public BigDecimal getSoll() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "soll", $.saldo);
		return saldo != null && saldo.signum() > 0 ? saldo : null;
	}

	@Decimal(2)
	public BigDecimal getHaben() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "haben", $.saldo);
		return saldo != null && saldo.signum() < 0 ? saldo.negate() : null;
	}

	/**
	 * The saldo as the account's side shows it: liabilities (2) and revenue (3) are on the haben
	 * side, so their saldo is negated.
	 */
	@Decimal(2)
	public BigDecimal getAmount() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "amount", $.saldo, $.number);
		if (saldo == null || number == null) return saldo;
		int firstDigit = getFirstDigit();
		return firstDigit == 2 || firstDigit == 3 ? saldo.negate() : saldo;
	}

	@Override
	public CharSequence render() {
		return number + " " + name;
	}
}
