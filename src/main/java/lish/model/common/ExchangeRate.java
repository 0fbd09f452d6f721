package lish.model.common;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;

import lish.model.admin.Settings;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * How much of a foreign currency one unit of the firm's currency is worth, from a date on.
 */
public class ExchangeRate implements Code {
	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);

	public Integer id;

	@NotEmpty
	@Size(3)
	public String currency;

	@NotEmpty
	@Size(12)
	@Decimal(6)
	public BigDecimal rate;

	public LocalDate date;

	/**
	 * The latest rate of the currency. The firm's own currency, no currency and a currency without
	 * a rate give 1.
	 */
	public static BigDecimal get(String currency) {
		if (StringUtils.isEmpty(currency) || StringUtils.equals(currency, Settings.get().currency)) {
			return BigDecimal.ONE;
		}
		return Codes.get(ExchangeRate.class).stream().filter(r -> StringUtils.equals(r.currency, currency) && r.rate != null)
				.max(Comparator.comparing(r -> r.date != null ? r.date : LocalDate.MIN)).map(r -> r.rate).orElse(BigDecimal.ONE);
	}
}
