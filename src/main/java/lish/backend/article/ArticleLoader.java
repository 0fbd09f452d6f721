/*
 * Loads ArticleView rows through one of three modes set by the constructors: a text search
 * (optionally an exact article number), a single article id, or an ArticleFilter. On a
 * SqlRepository it builds a single SQL statement with joins and subselects; on any other
 * repository it reads Article objects and copies their values into views by property name. Both
 * paths fill the open purchase and reserved sale quantities.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.article.ArticleTablePage.ArticleFilter;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.SalePosition;
import lish.model.stock.Charge;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;

import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class ArticleLoader implements Transaction<List<ArticleView>> {
	private static final long serialVersionUID = 1L;
	
	private final Integer id;
	private final String query;
	private final boolean numberOnly;
	private final ArticleFilter filter;
	
	/**
	 * Each constructor leaves the fields of the other modes null, so execute can tell the modes
	 * apart by which field is set.
	 */
	public ArticleLoader(String query) {
		this(query, false);
	}

	public ArticleLoader(String query, boolean numberOnly) {
		this.query = query;
		this.id = null;
		this.filter = null;
		this.numberOnly = numberOnly;
	}

	public ArticleLoader(int id) {
		this.query = null;
		this.id = id;
		this.filter = null;
		this.numberOnly = false;
	}

	public ArticleLoader(ArticleFilter filter) {
		this.id = null;
		this.query = null;
		this.filter = filter;
		this.numberOnly = false;
	}

	@Override
	public List<ArticleView> execute() {
		
		// A SqlRepository takes the single-query path; any other repository falls back to reading
		// objects one by one.
		if (repository() instanceof SqlRepository sqlRepository) {
			return execute(sqlRepository);
		} else {
			List<Article> articles;
			if (id != null) {
				articles = List.of(repository().read(Article.class, id));
			} else {
				// In this path only an exact number search with a non-empty query narrows the
				// result, and it is also limited to active articles; otherwise all articles are
				// read.
				if (!numberOnly || StringUtils.isEmpty(query)) {
					articles = repository().find(Article.class, By.ALL);
				} else {
					articles = repository().find(Article.class, Article.$.active().and(By.field(Article.$.number, query)));
				}
	        }

	        return articles.stream().map(a -> {
				ArticleView view = new ArticleView();
	
				view.articleBaseId = a.articleBase.id;
				view.articleId = a.id;
	
	        	// Copies every flat Article property into the ArticleView property of the same
	        	// name, skipping names the view lacks.
	        	for (Property property : FlatProperties.getProperties(Article.class).values()) {
	        		Property viewProperty = Properties.getProperty(ArticleView.class, property.getName());
	        		if (viewProperty != null) {
	        			viewProperty.setValue(view, property.getValue(a));
	        		}
	        	}
	        	
	        	// Runs after the article pass, so a name present in both types ends up with the
	        	// ArticleBase value.
	        	for (Property property : FlatProperties.getProperties(ArticleBase.class).values()) {
	        		Property viewProperty = Properties.getProperty(ArticleView.class, property.getName());
	        		if (viewProperty != null) {
	        			viewProperty.setValue(view, property.getValue(a.articleBase));
	        		}
	        	}
	        	
	        	List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, a));
	        	// Sums the quantity of positions in open sales, skipping null quantities; e.g.
	        	// open positions 2 and 3 plus a closed one of 5 give 5, and no positions give
	        	// zero.
	        	view.qtyReserved = salePositions.stream().filter(sp -> sp.sale.status == SaleStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);

	        	List<PurchasePosition> purchasePositions = repository().find(PurchasePosition.class, By.field(PurchasePosition.$.article, a));
	        	view.qtyPurchaseOpen = purchasePositions.stream().filter(p -> p.purchase.status == PurchaseStatus.open).map(p -> p.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
	        	
				return view;
	        }).toList();
		}
	}

	private List<ArticleView> execute(SqlRepository sqlRepository) {
		List<Object> parameters = new ArrayList<>();
		
		// Stock mode joins the stock quantity, stock item and charge, so an article can yield one
		// row per stock quantity.
		boolean byStock = filter != null && filter.byStock;
		
		// Holds the SQL expression for the row's own quantity, taken from the stock quantity join
		// in stock mode and from the article otherwise.
		String qty = byStock ? "sq." + $(Article.$.qty) : "a." + $(StockQty.$.qty);
		
		// The qtySum column adds to the own quantity the quantity of each package article
		// containing this one times the contained count; e.g. own 4 plus a package of quantity 2
		// holding 6 gives 4 + 12 = 16, and COALESCE gives 4 when no package exists. In stock mode
		// only package stock in the same stock counts. The open purchase and reserved sale
		// subselects use SUM, which yields NULL rather than zero when no open position matches.
		String select = "b.id as articleBaseId, a.id as articleId, " 
				+ "a." + $(Article.$.barcode) 
				+ ", a." + $(Article.$.number) 
				+ ", a." + $(Article.$.name) 
				+ ", a." + $(Article.$.active) 
				+ ", b." + $(ArticleBase.$.type)
				+ ", b." + $(ArticleBase.$.articleUnit)
				+ ", b." + $(ArticleBase.$.articleGroup)
				+ ", b." + $(ArticleBase.$.salesCategory)
				+ ", b." + $(ArticleBase.$.stockHandling)
				+ ", b." + $(ArticleBase.$.serialNumberHandling)
				+ ", a." + $(Article.$.articleDimensions.length)
				+ ", a." + $(Article.$.articleDimensions.width)
				+ ", a." + $(Article.$.articleDimensions.height)
				+ ", a." + $(Article.$.volume)
				+ ", a." + $(Article.$.weight)
				+ ", a." + $(Article.$.variant)
				
				+ ", a." + $(Article.$.costPrice)
				+ ", a." + $(Article.$.uvp)
				+ ", a." + $(Article.$.price)
				+ ", a." + $(Article.$.purchasePrice)

				+ (byStock ? 
					", sq." + $(StockQty.$.stock) + " as " + $(Article.$.stockIdOrStockCount) : 
					", a." + $(Article.$.stockIdOrStockCount))
				+ ", a." + $(Article.$.minimalQty)
				+ ", a." + $(Article.$.lastUpdate)
				
				+ ", p." + $(ArticlePart.$.qty) + " as " + $(ArticleView.$.partQty)

				+ ", " +
					(byStock ? 
						"(" + qty + " + COALESCE((SELECT SUM(sqve." + $(StockQty.$.qty) + " * vep." + $(ArticlePart.$.qty) + ") "
								+ "FROM " + $(Article.class) + " ve LEFT JOIN " + $(StockQty.class) + " sqve ON " + $(StockQty.$.article) + " = ve.id"
								+ ", " + $(ArticlePart.class) + " vep  "
								+ "WHERE vep." + $(ArticlePart.$.isPackage) + " = ? AND vep." + $(ArticlePart.$.part)
								+ " = a.id AND vep.id = ve.id AND sqve." + $(StockQty.$.stock) + " = sq." + $(StockQty.$.stock) + "), 0))" :
						"(" + qty + " + COALESCE((SELECT SUM(ve." + $(Article.$.qty) + " * vep." + $(ArticlePart.$.qty) + ") "
								+ "FROM " + $(Article.class) + " ve, " + $(ArticlePart.class) + " vep "
								+ "WHERE vep." + $(ArticlePart.$.isPackage) + " = ? AND vep." + $(ArticlePart.$.part)
								+ " = a.id AND vep.id = ve.id), 0))"
					)	
					+ " AS " + $(ArticleView.$.qtySum)
						
				+ ", " + qty + " as " + $(ArticleView.$.qty)
				
				+ ", " + (byStock ? "c." + $(Charge.$.number) + " AS " + $(ArticleView.$.charge) + ", si." + $(StockItem.$.serialNumber) + ", " : "")
				+ (byStock ? "si." + $(StockItem.$.expiryDate) + " AS " + $(ArticleView.$.expiryDate) + ", " : "")
					
				+ "(SELECT SUM(pp." + $(PurchasePosition.$.qty) + ")"
					+ " FROM " + $(PurchasePosition.class) + " pp, " + $(Purchase.class) + " p"
					+ " WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND pp." + $(PurchasePosition.$.article) + " = a.id AND p." + $(Purchase.$.status) + " = " + $(PurchaseStatus.open)
				+ ") AS " + $(ArticleView.$.qtyPurchaseOpen)
				
				+ ", (SELECT SUM(sp." + $(SalePosition.$.qty) + ")"
					+ " FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s "
					+ "WHERE sp." + $(SalePosition.$.sale) + " = s.id AND sp." + $(SalePosition.$.article) + " = a.id AND s." + $(Sale.$.status) + " = " + $(SaleStatus.open)
				+ ") AS " + $(ArticleView.$.qtyReserved)
				
				;
	
		
		// The join on ArticlePart with isPackage supplies partQty for articles that are packages;
		// "WHERE 1 = 1" lets every later condition start with AND.
		String query = "SELECT " + select + " FROM " + $(Article.class) + " a LEFT JOIN " + $(ArticleBase.class)+ " b ON a." + $(Article.$.articleBase) + " = b.id "
				+ "LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ? "
				+ (byStock ? 
					"LEFT JOIN " + $(StockQty.class) + " sq ON " + $(StockQty.$.article) + " = a.id "
					+ "LEFT JOIN " + $(StockItem.class) + " si ON sq." + $(StockQty.$.stockItem) + " = si.id "
					+ "LEFT JOIN " + $(Charge.class) + " c ON si." + $(StockItem.$.charge) + " = c.id " : "")
				+ "WHERE 1 = 1";
		// These two values fill the isPackage placeholders in text order: first the one in the
		// qtySum subselect, then the one in the ArticlePart join; every later parameter must be
		// appended in the same order as its clause.
		parameters.add(true);
		parameters.add(true);

		if (id != null) {
			query += " AND a.id = ?";
			parameters.add(id);
		}

		if (!StringUtils.isBlank(this.query)) { 
			if (!numberOnly) {
				// Wraps the text in wildcards unless it already contains one; e.g. "abc" becomes
				// "%abc%", while "ab%" is used as given. ilike matches without regard to case.
				String queryString = this.query.contains("%") ? this.query : "%" + this.query + "%";
				// Number, name, barcode and base description are each checked, so the same value
				// is added four times, once per placeholder.
				query += " AND (a." + $(Article.$.number) + " ilike ? OR a." + $(Article.$.name) + " ilike ? OR a." + $(Article.$.barcode) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
			} else {
				// An exact match on the article number, with no wildcards.
				query += " AND (a." + $(Article.$.number) + " = ?)";
				parameters.add(this.query);
			}
		}
		
		if (filter != null) {
			if (filter.articleBrand != null) {
				query += " AND b." + $(ArticleBase.$.articleBrand) + " = ?";
				parameters.add(filter.articleBrand.id);
			}
			if (filter.articleGroup != null) {
				query += " AND b." + $(ArticleBase.$.articleGroup) + " = ?";
				parameters.add(filter.articleGroup.id);
			}
			// Inactive articles are left out unless the filter asks for them.
			if (!filter.showInactive) {
				query += " AND a." + $(Article.$.active) + " = ?";
				parameters.add(true);
			}
		}
		
		
		query = query + " ORDER BY " + $(Article.$.number);

		// Passes 20 000 as the maximum number of rows to return.
		return sqlRepository.find(ArticleView.class, query, 20_000, parameters.toArray());
	}
	
}
