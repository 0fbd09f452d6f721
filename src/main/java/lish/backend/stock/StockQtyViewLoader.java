/*
 * Loads stock quantity rows for a table, either filtered by article text and stock or limited to
 * one article and the packages that contain it. The query joins each stock quantity to its
 * article, article base, package part, stock place and parent stock. With charges on, each row is
 * a single stock quantity with its charge and stock item; otherwise quantities are summed per
 * article, stock, place, unit and package quantity. HasStockQtyWithVariantTransaction separately
 * reports whether any stock quantity belongs to an article with a variant.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.article.StockQtyTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class StockQtyViewLoader implements Transaction<List<StockQtyView>> {
	private static final long serialVersionUID = 1L;
	
	private final StockQtyTablePage.StockQtyFilter filter;
	/**
	 * Set only by the int constructor. The filter is then null, so rows show charges and are
	 * limited to this article and its packages.
	 */
	private final Integer id;

	public StockQtyViewLoader(StockQtyTablePage.StockQtyFilter filter) {
		this.id = null;
		this.filter = filter;
	}

	public StockQtyViewLoader(int id) {
		this.id = id;
		this.filter = null;
	}
	
	@Override
	public List<StockQtyView> execute() {
		// A missing filter, as with the id constructor, gives individual rows with charges.
		boolean charges = filter == null || filter.charges;
		
		List<Object> parameters = new ArrayList<>();
		// When rows are grouped, the smallest StockQty id stands in as the row id, and the earliest
		// entry date as the entry date.
		String select = (charges ? "q.id" : "MIN(q.id)") + " AS id, " + (charges ? "q." + $(StockQty.$.entryDate) : "MIN(q." + $(StockQty.$.entryDate) + ") AS " + $(StockQtyView.$.entryDate)) + ", a.id AS " + $(StockQtyView.$.articleId) + ", s.id AS " + $(StockQtyView.$.stockId) + ", sp.id AS " + $(StockQtyView.$.stockPlaceId) + ", sp." + $(Stock.$.name) + " AS " + $(StockQtyView.$.stockPlaceName) + ", COALESCE(s." + $(Stock.$.name) + ", sp." + $(Stock.$.name) + ") AS " + $(StockQtyView.$.stockName) + ", a." + 
				$(Article.$.barcode) + ", a." + $(Article.$.number) + ", a." + $(Article.$.name) + ", a." + $(Article.$.variant) + ", b." + $(ArticleBase.$.articleUnit) + ", p." + $(ArticlePart.$.qty) + " AS " + $(StockQtyView.$.partQty) + ", ";
		String qtySelect = "q." + $(StockQty.$.qty);
		if (charges) {
			select += qtySelect + ", c.id AS " + $(StockQtyView.$.chargeId) + ", c." + $(Charge.$.number) + " AS " + $(StockQtyView.$.chargeNumber) + ", si." + $(StockItem.$.expiryDate) + ", si." + $(StockItem.$.serialNumber);
		} else {
			select += "SUM(" + qtySelect + ") AS " + $(StockQtyView.$.qty);
		}

		// The package join's placeholder comes first in the statement, so its parameter is added
		// before any WHERE parameter. A stock quantity's stock is read as a place (sp) whose
		// parent stock is s; without a parent, stockName falls back to the place name.
		String query = "SELECT " + select + " FROM " + $(StockQty.class) + " q LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id" + " LEFT JOIN " + $(ArticleBase.class) + " b ON a." + $(Article.$.articleBase) + " = b.id" + " LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ?" 
				+ " LEFT JOIN " + $(Stock.class) + " sp ON q." + $(StockQty.$.stock) + " = sp.id" + " LEFT JOIN " + $(Stock.class) + " s ON sp." + $(Stock.$.stock) + " = s.id ";
		if (charges) {
			query += "LEFT JOIN " + $(StockItem.class) + " si ON q." + $(StockQty.$.stockItem) + " = si.id ";
			query += "LEFT JOIN " + $(Charge.class) + " c ON si." + $(StockItem.$.charge) + " = c.id ";
		}
		query += "WHERE 1 = 1";
		parameters.add(true);
		if (filter != null) {
			String article = filter.article;
			if (!StringUtils.isEmpty(article)) {
				// Search text without % is wrapped for a substring match, so abc becomes %abc%;
				// text containing % is used as the pattern as given.
				String queryString = article.contains("%") ? article : "%" + article + "%";
				// ilike matches case-insensitively, and a hit in any one of number, name, barcode
				// or base description is enough.
				query += " AND (a." + $(Article.$.number) + " ilike ? OR a." + $(Article.$.name) + " ilike ? OR a." + $(Article.$.barcode) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
			}
			if (filter.stock != null) {
				// Matches the stock itself or the parent stock of a place.
				query += " AND (s.id = ? OR sp.id = ?)";
				parameters.add(filter.stock.id);
				parameters.add(filter.stock.id);
			}
		}
		if (id != null) {
			// Also includes packages: articles whose package part row names this id as the part,
			// so their stock is listed with the article's own.
			query += " AND (a.id = ? OR a.id IN (SELECT pa.id FROM " + $(ArticlePart.class) + " pa WHERE pa." + $(ArticlePart.$.isPackage) + " = ? AND pa." + $(ArticlePart.$.part) + " = ?))";
			parameters.add(id);
			parameters.add(true);
			parameters.add(id);
		}
		if (!charges) {
			// The SUM gives one total per article, parent stock, place, unit and package quantity.
			query += " GROUP BY " + $(StockQtyView.$.articleId) + ", " + $(StockQtyView.$.stockId) + ", " + $(StockQtyView.$.stockPlaceId)
					+ ", b." + $(ArticleBase.$.articleUnit) + ", p." + $(ArticlePart.$.qty);
		}
		query += " ORDER BY " + $(StockQtyView.$.stockName) + ", " + $(StockQtyView.$.stockPlaceName) + ", " + $(StockQtyView.$.number);
		// Returns at most 10000 rows.
		return sqlRepository().find(StockQtyView.class, query, 10000, parameters.toArray());
	}
	
	public static class HasStockQtyWithVariantTransaction implements Transaction<Boolean> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Boolean execute() {
			String query = "SELECT a.id AS " + $(StockQtyView.$.articleId) + " FROM " + $(StockQty.class) + " q"
					+ " LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id"
					+ " WHERE a." + $(Article.$.variant) + " IS NOT NULL";
			// Only existence matters, so a single row is fetched.
			List<StockQtyView> stockQtyWithVariants = sqlRepository().find(StockQtyView.class, query, 1);
			return !stockQtyWithVariants.isEmpty();
		}
		
	}

}
