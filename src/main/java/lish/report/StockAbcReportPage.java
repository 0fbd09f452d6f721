/*
 * Lists the articles in stock with their stock value. load runs StockAbcTransaction through the
 * Backend, which builds one AbcRow per article and hands the list to SaleAbcReportPage.classify.
 * That shared step produces the list the table shows.
 */
package lish.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.report.SaleAbcReportPage.AbcRow;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Articles in stock ranked by stock value (quantity times purchase price) into A, B and C.
 */
public class StockAbcReportPage extends TablePage<AbcRow> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { AbcRow.$.abc, AbcRow.$.number, AbcRow.$.name, AbcRow.$.qty, AbcRow.$.value, AbcRow.$.share };
	}

	@Override
	protected List<AbcRow> load() {
		return Backend.execute(new StockAbcTransaction());
	}

	public static class StockAbcTransaction implements Transaction<List<AbcRow>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<AbcRow> execute() {
			List<AbcRow> rows = new ArrayList<>();
			for (Article article : repository().find(Article.class, By.ALL)) {
				// A missing, zero or negative quantity skips the article, so only stock actually
				// on hand is ranked.
				if (article.qty == null || article.qty.signum() <= 0) continue;
				AbcRow row = new AbcRow();
				row.number = article.number;
				row.name = article.name;
				row.qty = article.qty;
				// A missing purchase price counts as zero, so the article still gets a row with
				// value zero. For example, 4 pieces at 2.50 give 10.00.
				row.value = Calculation.multiply(article.qty, article.purchasePrice != null ? article.purchasePrice : BigDecimal.ZERO);
				rows.add(row);
			}
			// This loop fills only number, name, qty and value; the abc and share columns are left
			// to classify.
			return SaleAbcReportPage.classify(rows);
		}
	}
}
