/*
 * List row and edit model for articles. Its fields describe the article base, one article and one
 * stock quantity, and articles holds the variants being edited. The unit and stock text getters
 * return Keys.methodOf on the key object, so they can be used like properties.
 * copyValuesFromPrototypes spreads prototype values among the edited variants.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleBase.SerialNumberHandling;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.resources.Resources;

/**
 * One row of the article list (one article, or one stock quantity of it) and the edit model of an
 * article base with all its variants.
 */
public class ArticleView implements Rendering {

	public static final ArticleView $ = Keys.of(ArticleView.class);

	public Integer articleBaseId;

	public Integer articleId;

	public ArticleBase articleBase;

	public final List<Article> articles = new ArrayList<>();

	public List<ArticleImage> images = new ArrayList<>();

	@Size(255)
	public String barcode;

	@Size(255)
	public String number;

	@Size(255)
	public String name;

	@Size(255)
	public String variant;

	public Boolean active;

	public ArticleType type;

	public ArticleUnit articleUnit;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	public StockHandling stockHandling;

	public SerialNumberHandling serialNumberHandling;

	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	public Integer volume;

	public Integer weight;

	@Decimal(2)
	public BigDecimal costPrice;

	@Decimal(2)
	public BigDecimal uvp;

	@Decimal(2)
	public BigDecimal price;

	@Decimal(2)
	public BigDecimal purchasePrice;

	/**
	 * Positive means the id of the single stock, negative means minus the number of stocks, and
	 * zero or null means none.
	 */
	public Integer stockIdOrStockCount;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minimalQty;

	public LocalDateTime lastUpdate;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal partQty;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtySum;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@Size(255)
	public String charge;

	@Size(255)
	public String serialNumber;

	public LocalDate expiryDate;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyPurchaseOpen;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyReserved;

	public boolean isActive() {
		// Null counts as active; only an explicit FALSE makes the row inactive.
		return !Boolean.FALSE.equals(active);
	}

	public boolean isStockable() {
		// Only qty and qtyAndCharge are stockable; any other handling, and null, give false.
		return stockHandling == StockHandling.qty || stockHandling == StockHandling.qtyAndCharge;
	}

	@Size(255)
	public String getUnit() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "unit", $.articleUnit);

		return Rendering.toString(articleUnit);
	}

	/**
	 * The name of the one stock, or the number of stocks where the article lies.
	 */
	@Size(255)
	public String getStockText() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "stockText", $.stockIdOrStockCount);

		if (stockIdOrStockCount == null || stockIdOrStockCount == 0) {
			return null;
		} else if (stockIdOrStockCount > 0) {
			// For example, 7 reads stock 7 and renders it, while -3 formats the stockCount
			// resource with 3.
			return Rendering.toString(Backend.read(Stock.StockRef.class, stockIdOrStockCount));
		} else {
			return MessageFormat.format(Resources.getString("ArticleView.stockCount"), -stockIdOrStockCount);
		}
	}

	/**
	 * Copies prices and sizes into every article that has a prototype among the edited articles.
	 */
	public void copyValuesFromPrototypes() {
		for (Article article : articles) {
			if (article.prototype != null) {
				// Takes the first other edited article whose id equals the prototype id and hands
				// it to setPrototype. If the prototype is not among the edited articles, the
				// article stays unchanged.
				articles.stream().filter(a -> a != article && a.id.equals(article.prototype.id)).findFirst().ifPresent(article::setPrototype);
			}
		}
	}

	@Override
	public CharSequence render() {
		return Article.render(name, number);
	}
}
