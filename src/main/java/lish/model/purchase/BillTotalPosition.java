package lish.model.purchase;

import java.math.BigDecimal;
import java.time.Year;

import lish.model.admin.Settings;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.finance.Account;

import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.EqualsHelper;

/**
 * One row of a bill's totals: the amount booked on one expense account at one VAT rate.
 */
public class BillTotalPosition implements Dependable<Bill> {
	public static final BillTotalPosition $ = Keys.of(BillTotalPosition.class);

	public Long id;

	@NotEmpty
	public Bill bill;

	@NotEmpty
	public Account account;

	@Decimal(2)
	public BigDecimal vatPercent;

	@Decimal(2)
	public BigDecimal valueExclVat;

	@Decimal(2)
	public BigDecimal valueInclVat;

	@Override
	public Bill getParent() {
		return bill;
	}

	/**
	 * A row suits an article when account and VAT rate are those the article (or, without one,
	 * the default expense account and rate) would get.
	 */
	public boolean suitableFor(Bill bill, PositionArticle article) {
		int year = InvalidValues.isValid(bill.date) && bill.date != null ? bill.date.getYear() : Year.now().getValue();
		Account expectedAccount = article != null ? article.articleBase.accountExpense : Account.get().expenseArticle;
		BigDecimal expectedVatPercent = article != null ? article.articleBase.vat.getVatPercent(year) : Settings.get().getDefaultVatPercent(year);
		return account != null && EqualsHelper.equalsById(account, expectedAccount)
				&& vatPercent != null && expectedVatPercent != null && vatPercent.compareTo(expectedVatPercent) == 0;
	}
}
