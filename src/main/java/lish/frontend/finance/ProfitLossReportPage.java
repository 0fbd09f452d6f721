/*
 * Shows a profit and loss report, with a filter form that offers only the date or, in extended
 * mode, also the reference date and change type. The reference date defaults to the start of the
 * current business year, or to the first of January when no business year exists. Items come from
 * ProfitLossLoader.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.ProfitLossLoader;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;

public class ProfitLossReportPage extends AccountReportPage {
		
	private final boolean extendedFilter;
	
	public ProfitLossReportPage() {
		this(false);
	}
	
	public ProfitLossReportPage(boolean extendedFilter) {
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
			form.line(AccountReportFilter.$.date, AccountReportFilter.$.referenceDate, AccountReportFilter.$.changeType, AccountReportFilter.createSaldoDisplayFormElement());
		}
		form.setChangeListener(f -> {
		});
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// The default is overwritten every time the overview is built.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		filter.isProfitLoss = true;
		form.setObject(filter);
		return form.getContent();
	}
	
	@Override
	protected List<AccountReportItem> load() {
		return Backend.execute(new ProfitLossLoader(filter.date, filter.referenceDate, filter.period));
	}
		
	@Override
	protected boolean isAccountLeft(Account account) {
		// Accounts whose number starts with 3 are placed on the left side.
		return account.getFirstDigit() == 3;
	}
}
