/*
 * Builds the ABC table of articles. The page loads its rows through SaleAbcTransaction, which adds
 * up quantity and value per article over all sales that are neither draft nor cancelled. classify
 * then ranks the rows and assigns their classes. The columns show the class first.
 */
package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.document.Calculation;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Articles ranked by their revenue in the stored sales: the articles making the first 80% of the
 * revenue are A, up to 95% B, the rest C.
 */
public class SaleAbcReportPage extends TablePage<SaleAbcReportPage.AbcRow> {

	public static enum AbcClass { A, B, C }

	public static class AbcRow {
		public static final AbcRow $ = Keys.of(AbcRow.class);

		@Size(255)
		public String number;

		@Size(255)
		public String name;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;

		@Decimal(1)
		public BigDecimal share;

		public AbcClass abc;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { AbcRow.$.abc, AbcRow.$.number, AbcRow.$.name, AbcRow.$.qty, AbcRow.$.value, AbcRow.$.share };
	}

	@Override
	protected List<AbcRow> load() {
		return Backend.execute(new SaleAbcTransaction());
	}

	/**
	 * Sorts the rows by value, descending, and sets share (in percent) and class by the
	 * cumulated share before the row.
	 */
	public static List<AbcRow> classify(List<AbcRow> rows) {
		// List.sort is stable, so articles with equal value keep the order in which they were
		// first met.
		rows.sort(Comparator.comparing((AbcRow r) -> r.value).reversed());
		BigDecimal total = rows.stream().map(r -> r.value).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal cumulated = BigDecimal.ZERO;
		for (AbcRow row : rows) {
			// A row's class depends on the share before it, so the row that crosses 80% is still
			// A. For example, values 50, 30, 15 and 5 give before-shares of 0, 50, 80 and 95,
			// which become A, A, B and C.
			BigDecimal before = total.signum() != 0 ? cumulated.multiply(Calculation.HUNDRED).divide(total, 4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
			// With a zero total, every share and before-share is zero, so all rows become A.
			row.share = total.signum() != 0 ? row.value.multiply(Calculation.HUNDRED).divide(total, 1, RoundingMode.HALF_UP) : BigDecimal.ZERO;
			row.abc = before.compareTo(BigDecimal.valueOf(80)) < 0 ? AbcClass.A : before.compareTo(BigDecimal.valueOf(95)) < 0 ? AbcClass.B : AbcClass.C;
			cumulated = cumulated.add(row.value);
		}
		return rows;
	}

	public static class SaleAbcTransaction implements Transaction<List<AbcRow>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<AbcRow> execute() {
			Map<Integer, AbcRow> rows = new LinkedHashMap<>();
			for (Sale sale : repository().find(Sale.class, By.ALL)) {
				// Drafts and cancelled sales do not count as revenue.
				if (sale.status == Sale.SaleStatus.draft || sale.status == Sale.SaleStatus.cancelled) continue;
				for (SalePosition position : sale.positions) {
					// Positions without an article are not ranked.
					if (position.article == null) continue;
					// Rows are keyed by article id; the first position seen for an article
					// supplies its number and name.
					AbcRow row = rows.computeIfAbsent(position.article.id, id -> {
						AbcRow abcRow = new AbcRow();
						abcRow.number = position.article.number;
						abcRow.name = position.article.name;
						abcRow.qty = BigDecimal.ZERO;
						abcRow.value = BigDecimal.ZERO;
						return abcRow;
					});
					row.qty = Calculation.add(row.qty, position.qty);
					row.value = Calculation.add(row.value, position.value);
				}
			}
			return classify(new ArrayList<>(rows.values()));
		}
	}
}
