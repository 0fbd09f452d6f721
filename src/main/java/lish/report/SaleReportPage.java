/*
 * Builds a table of stored sales per month, with the number of sales and their summed value. load
 * runs SaleReportTransaction through the Backend, which reads every sale, skips undated, draft and
 * cancelled ones, and adds each remaining sale to the entry for its year and month. Entries are
 * kept in a TreeMap sorted by that key and then reversed, so the newest month comes first.
 */
package lish.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lish.frontend.document.Calculation;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Number and value of the stored sales (without drafts and cancelled ones) per month, newest
 * first.
 */
public class SaleReportPage extends TablePage<SaleReportPage.SalePeriod> {

	public static class SalePeriod {
		public static final SalePeriod $ = Keys.of(SalePeriod.class);

		/**
		 * Seven characters hold the key built in execute: a four-digit year, a hyphen and a
		 * two-digit month.
		 */
		@Size(7)
		public String period;

		public Integer count;

		@Decimal(2)
		public BigDecimal value;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { SalePeriod.$.period, SalePeriod.$.count, SalePeriod.$.value };
	}

	@Override
	protected List<SalePeriod> load() {
		return Backend.execute(new SaleReportTransaction());
	}

	public static class SaleReportTransaction implements Transaction<List<SalePeriod>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<SalePeriod> execute() {
			// The keys have a fixed width and zero padding, so their string order in the TreeMap
			// is also their order in time.
			Map<String, SalePeriod> periods = new TreeMap<>();
			for (Sale sale : repository().find(Sale.class, By.ALL)) {
				if (sale.date == null || sale.status == Sale.SaleStatus.draft || sale.status == Sale.SaleStatus.cancelled) continue;
				// The %<tm reuses the same date argument for the zero-padded month. The entry is
				// created only for a month's first sale and starts with count zero and value zero,
				// so the two lines after it can add to it.
				SalePeriod period = periods.computeIfAbsent(String.format("%tY-%<tm", sale.date), p -> {
					SalePeriod salePeriod = new SalePeriod();
					salePeriod.period = p;
					salePeriod.count = 0;
					salePeriod.value = BigDecimal.ZERO;
					return salePeriod;
				});
				period.count++;
				period.value = Calculation.add(period.value, sale.value);
			}
			List<SalePeriod> result = new ArrayList<>(periods.values());
			// The map is ascending, so reversing the copied list gives the newest month first.
			java.util.Collections.reverse(result);
			return result;
		}
	}
}
