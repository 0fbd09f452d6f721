package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.frontend.finance.AccountReportPage.AccountReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

/**
 * Start page dash: the balance sheet of today in short, assets and liabilities and their groups
 * that hold an amount.
 */
public class BalanceDash extends TablePage<AccountReportItem> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { AccountReportItem.$.account.name, AccountReportItem.$.account.getAmount() };
	}

	@Override
	protected List<AccountReportItem> load() {
		List<AccountReportItem> items = Backend.execute(new BilanzLoader(LocalDate.now(), null));
		return items.stream().filter(item -> Boolean.TRUE.equals(item.account.isGroup) && (item.account.number < 10 || item.account.number < 100 && item.account.saldo.signum() != 0)).toList();
	}
}
