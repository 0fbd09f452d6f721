package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * The amounts and saldi in the accounts' own currencies, for a booking on a foreign currency
 * account. Stored with the id of its AccountTrx.
 */
public class AccountTrxCcy {
	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);

	@Decimal(2)
	public BigDecimal amountSollAccountCcy;

	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;

	@Decimal(2)
	public BigDecimal sollAccountSaldoCcy;

	@Decimal(2)
	public BigDecimal habenAccountSaldoCcy;
}
