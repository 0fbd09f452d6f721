/*
 * Holds the properties several articles can share: type, description, grouping, VAT handling,
 * stock and serial number handling, unit and the revenue and expense accounts. The type picks
 * default accounts, and the stock handling decides whether stock and charges apply.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.common.Code;
import lish.model.common.DboBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/*
 * Eigenschaften eines Article
 */

@Comment("Mehrere Article können die gleiche ArticleBase teilen")
public class ArticleBase extends DboBase {

	public static final ArticleBase $ = Keys.of(ArticleBase.class);

	public Integer id;

	public static enum ArticleType {
		article, uniqueArticle, service;

		public boolean isArticle() {
			// Unique articles count as articles here, so they share the article revenue and
			// expense accounts, while services use the service accounts.
			return this == article || this == uniqueArticle;
		}

		public Account getRevenueAccount() {
			return isArticle() ? Account.get().revenueArticle : Account.get().revenueService;
		}

		public Account getExpenseAccount() {
			return isArticle() ? Account.get().expenseArticle : Account.get().expenseService;
		}
	}

	@NotEmpty
	public ArticleType type = ArticleType.article;

	@Size(64000)
	@Searched
	@Comment("In bmecat: Format: The following HTML tags are supported: <b> for bold, <i> for italic, <p> for paragraphs, <br> for line break and <ul>/<li> for lists. In document to transfer these, the characters '>\u2018 and '<\u2018 must be enclosed in quotation marks, or the BMEcat DTD will not be accepted by the XML parser")
	public String description;

	public VariantSchema variantSchema;

	public ArticleBrand articleBrand;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	@Size(1000)
	public String tags;

	@NotEmpty
	public VatType vatType = VatType.included;

	@NotEmpty
	public Vat vat;

	public boolean priceInclVat() {
		// Any value other than excluded, null included, counts as prices including VAT.
		return vatType != VatType.excluded;
	}

	public static enum StockHandling {
		none, qty, qtyAndCharge, availability
	};

	@NotEmpty
	@Enabled("!isUniqueArticle")
	public StockHandling stockHandling = StockHandling.none;

	public static enum SerialNumberHandling {
		none, inStock, onDelivery
	}

	@Enabled("stockable")
	@NotEmpty
	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;

	@NotEmpty
	public ArticleUnit articleUnit;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty = BigDecimal.ONE;

	@Size(2)
	public String countryOfOrigin;

	@Comment("Veröffentlichungsdatum aus Sicht des Herstellers")
	public LocalDate releaseDate;

	@Comment("Konto Erlöse")
	@NotEmpty
	public Account accountRevenue;

	@Comment("Konto Aufwand")
	@NotEmpty
	public Account accountExpense;

	public boolean isArticle() {
		// Unlike ArticleType.isArticle, this is true only for plain articles, not for unique
		// articles.
		return type == ArticleType.article;
	}

	public boolean isUniqueArticle() {
		return type == ArticleType.uniqueArticle;
	}

	public boolean hasCharges() {
		return stockHandling == StockHandling.qtyAndCharge;
	}

	public boolean stockable() {
		// Only qty and qtyAndCharge are stockable; availability and none are not, which disables
		// the serial number handling field.
		return stockHandling == StockHandling.qty || stockHandling == StockHandling.qtyAndCharge;
	}

	public SerialNumberHandling getSerialNumberHandling() {
		// A stored null reads as none.
		return serialNumberHandling != null ? serialNumberHandling : SerialNumberHandling.none;
	}

	/**
	 * Names the values a variant consists of, e.g. "Farbe / Grösse".
	 */
	public static class VariantSchema extends Code {
		public static final VariantSchema $ = Keys.of(VariantSchema.class);

		public Integer id;
	}
}
