/*
 * Balance report that puts accounts with first digit 1 in the left table and all others in the
 * right one, loaded by BilanzLoader for the filter's date and an optional reference date.
 * extendedFilter adds change type and reference date to the overview form.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;

public class BalanceReportPage extends AccountReportPage {
	
	/**
	 * false gives a two-column form with date and saldo display; true gives a four-column form
	 * with change type and reference date added.
	 */
	private final boolean extendedFilter;
	
	public BalanceReportPage() {
		this(false);
	}
	
	public BalanceReportPage(boolean extendedFilter) {
		this.extendedFilter = extendedFilter;
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form;
		if (!extendedFilter) {
			form = new Form<>(true, 2, 100);
			form.line(AccountReportFilter.$.date, AccountReportFilter.createSaldoDisplayFormElement());
		} else {
			form = new Form<>(true, 4, 50);
			form.line(AccountReportFilter.$.date, AccountReportFilter.$.changeType, AccountReportFilter.$.referenceDate, AccountReportFilter.createSaldoDisplayFormElement());
		}

		// The listener does nothing, so editing the filter does not reload the table; the double
		// table's refresh action does.
		form.setChangeListener(changed -> {
		});
		
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// Reset every time the overview is built: to the start of the current business year, or to
		// the first day of the year if no business year covers today.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);

		form.setObject(filter);
		return form.getContent();
	}
	
	@Override
	protected List<AccountReportItem> load() {
		// The reference date is passed only under the same conditions that add the reference
		// columns in getColumns; otherwise it is null.
		LocalDate referenceDate = this.filter.changeType != null && !InvalidValues.isInvalid(this.filter.referenceDate) ? this.filter.referenceDate : null;
		return Backend.execute(new BilanzLoader(this.filter.date, referenceDate));
	}
	
	@Override
	protected boolean isAccountLeft(Account account) {
		return account.getFirstDigit() == 1;
	}

}
