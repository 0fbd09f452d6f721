/*
 * Describes an article together with its prices, parts, images and supplier entries, plus the
 * nested types used to edit and price it. getPrice picks a price by document type. Sale prices
 * come from matching ArticlePrice entries, falling back to a Tariff or the article's own price.
 * Purchase prices come from SupplierArticle entries. Both convert into the document currency when
 * the found price is in another one. ArticleStockQty loads the StockQty entries of one article
 * from the Backend and backs the stock fields of the editor. validate checks the barcode setting
 * first and then number/variant uniqueness, using an ArticleUniqueValidation kept on the instance.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Code;
import lish.model.common.Dbo;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessDocument;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Article extends Dbo implements Rendering, Validation {

	public static final Article $ = Keys.of(Article.class);

	public Integer id;

	public static AtomicInteger NEXT_TEMP_ID = new AtomicInteger(-1);
	
	@Size(255)
	@Searched
	@NotEmpty
	@Comment("number mit variant muss eindeutig sein.")
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;
	
	@Size(255)
	@Searched
	public String manufacturerKey; // optional manufacturer key

	@Size(255)
	@Searched
	public String barcode; // optional barcode
	
	@NotEmpty
	public ArticleBase articleBase;
	
	@Size(255)
	@Comment("Falls mehrere Werte durch ein / getrennt.")
	public String variant;

	public transient Selection<Article> packageArticleSelection;
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal packageQty;

	public transient ArticleUniqueValidation articleUniqueValidation;

	public transient Boolean hasPrototype;
	@Enabled("hasPrototype")
	public transient Selection<Article> prototypeSelection;

	@Comment("Ist ein Prototyp gesetzt dann werden von diesem die Preise und Grössen übernommen. Das geschieht aber nicht automatisch, sondern muss beim Speichern des Prototyps nachgezogen werden.")	
	public ArticlePrototype prototype;
	
	/*
	 * If is package, the only  part is the packed article (i.e. the
	 * bundle/set/complex which is packed)
	 *
	 * ASSUMPTION: NOT list is empty and the first ArticlePart is the packed article
	 */

	public boolean isPackage() {
		// Only the first part decides the kind. When its isPackage flag is set the article is a
		// package, otherwise any article with parts is a bundle, and an article without parts is
		// neither.
		return !parts.isEmpty() && parts.get(0).isPackage;
	}
	
	public boolean isBundle() {
		return !parts.isEmpty() && !parts.get(0).isPackage;
	}
	
	public ArticlePart getPackagePart() {
		// Called on the $ key object, the getter returns a property key for "packagePart" instead
		// of reading parts; the other getters with this test follow the same pattern.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packagePart");

		return !parts.isEmpty() ? parts.get(0) : null;
	}

	@Size(255)
	public String getPackageNumber() {
		// packageNumber and packageName are second property names for number and name, and their
		// setters write those same fields, so either path edits one value.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packageNumber");

		return number;
	}
	
	public void setPackageNumber(String number) {
		this.number = number;
	}

	@Size(255)
	public String getPackageName() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packageName");

		return name;
	}
	
	public void setPackageName(String name) {
		this.name = name;
	}

	public ArticleRef getUnpackedArticle() {
		// A package resolves to the article held by its first part; any other article returns a
		// reference view of itself.
		if (isPackage()) {
			return getPackagePart().part;
		}
		return ViewUtils.view(this, new ArticleRef());
	}

	public static class ArticlePrototype extends ArticleRef {

		public final ArticleDimensions articleDimensions = new ArticleDimensions();

		public Integer weight;

		public Integer volume;

		public BigDecimal uvp;

		public BigDecimal costPrice;

		public BigDecimal minimalQty;
	}

	@Enabled("!hasPrototype")
	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	@Enabled("!hasPrototype")
	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
	public Integer weight;

	@Enabled("!hasPrototype")
	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer). Anzeige erfolgt eventuell in Liter (1000) oder Kubikmeter (1000000)")
	public Integer volume;

	public final List<ArticlePart> parts = new ArrayList<>();

	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal price;
	
	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal purchasePrice;
	
	@Decimal(2)
	@Enabled("!hasPrototype")
	public BigDecimal costPrice;
	
	@Decimal(2)
	@Enabled("!hasPrototype")
	@Comment("Unverbindliche Preisempfehlung")
	public BigDecimal uvp;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Bestand (ohne verpackte Einheiten). Wird bei jeder neuen StockTrx aktualisiert. Massgebend sind aber StockQty")
	public BigDecimal qty;
	
	@Comment("Wenn > 0 ist dieser Artikel nur an einem Lager(Platz) und der Wert ist die Id des Lagers. Wenn < 0 ist es die Anzahl Lager(plätze) wo dieser Artikel zu finden ist. Wird bei jeder neuen StockTrx aktualisiert. Massgebend sind aber StockQty")
	public Integer stockIdOrStockCount;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Wieviel ist der minimale Bestand bevor ein Bestellvorschlag angzeigt wird")
	@Enabled("!hasPrototype")
	public BigDecimal minimalQty;

	public final List<ArticleImage> images = new ArrayList<>();

	public final List<ArticlePrice> prices = new ArrayList<>();
	
	public final List<SupplierArticle> supplierArticles = new ArrayList<>();

	/**
	 * Holds the StockQty entries of one article with the article reference and its unit rendered
	 * as text. Every constructor that takes an article loads the entries from the Backend by
	 * article id before setting the reference.
	 */
	public static class ArticleStockQty implements Validation {
		public static final ArticleStockQty $ = Keys.of(ArticleStockQty.class);
		
		@Size(255)
		public String unit;
		
		public ArticleRef articleRef;

		public List<StockQty> stockQtys;
		
		public List<Stock.StockRef> stocks;
		
		private void setStockQtysByArticle(Integer articleId) {
			// Replaces the list with every StockQty whose article id equals the given id.
			setStockQtys(Backend.find(StockQty.class, By.field(StockQty.$.article.id, articleId)));
		}

		public ArticleStockQty() {
			// ok
		}

		public ArticleStockQty(Article article) {
			setStockQtysByArticle(article.id);
			articleRef = ArticleRef.of(article);
			unit = Rendering.toString(article.articleBase.articleUnit);
		}

		public ArticleStockQty(ArticleView article) {
			setStockQtysByArticle(article.articleId);
			articleRef = Backend.read(ArticleRef.class, article.articleId);
			unit = article.getUnit();
		}

		public ArticleStockQty(StockQtyView stockQtyView) {
			setStockQtysByArticle(stockQtyView.articleId);
			// articleRef wird frisch eingelesen (nicht von stockQtyView übernommen)
			articleRef = Backend.read(ArticleRef.class, stockQtyView.articleId);
			unit = stockQtyView.getUnit();
		}

		public ArticleStockQty(ArticleStockQty articleStockQty) {
			// The list reference is shared with the source, not copied, and stocks is left null so
			// it is loaded again on first use.
			stockQtys = articleStockQty.stockQtys;
			articleRef = articleStockQty.articleRef;
			unit = articleStockQty.unit;
		}
		
		public List<Stock.StockRef> getStocks() {
			// Active stocks of type stock or place are read once per instance and cached in
			// stocks.
			if (stocks == null) {
				stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
			}
			return stocks;
		}
		
		public int getCompanyStockCount() {
			return getStocks().size();
		}
		
		public boolean showAllStocks() {
			// With at most 6 active stocks every stock is shown, e.g. 6 gives true and 7 gives
			// false.
			return getStocks().size() <= 6;
		}
		
		public List<StockQty> getStockQtys() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "stockQtys");
			else
				return stockQtys;
		}
		
		public void setStockQtys(List<StockQty> stockQtys) {
			this.stockQtys = stockQtys;
		}

		/**
		 * Reads only the first entry, which is the single entry setUniqueQty creates; an empty
		 * list reads as zero.
		 */
		public BigDecimal getUniqueQty() {	
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "uniqueQty", $.stockQtys);
			else
				return stockQtys.isEmpty() ? BigDecimal.ZERO : stockQtys.get(0).qty;
		}

		/**
		 * Only 0 or 1 is accepted, and null changes nothing. 0 removes every entry. 1 adds a single
		 * entry only when the list is empty, so existing entries and their stocks stay untouched.
		 */
		public void setUniqueQty(BigDecimal qty) {
			// compareTo ignores scale, so 1.00 is accepted like 1, while 2 or 0.5 throw.
			if (qty != null && BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ONE.compareTo(qty) != 0) {
				throw new IllegalArgumentException("Nur 0 oder 1 erlaubt, nicht: " + qty);
			}
			if (qty == null) {
				// a cleared field leaves the entries as they are
			} else if (BigDecimal.ZERO.compareTo(qty) == 0) {
				stockQtys.clear();
			} else if (BigDecimal.ONE.compareTo(qty) == 0) {
				// nichts machen, wenn schon Einträge existieren
				if (stockQtys.isEmpty()) {
					StockQty stockQty = new StockQty();
					stockQty.article = articleRef;
					stockQty.qty = qty;
					// The stock is preselected only when exactly one active stock of type stock
					// exists; otherwise it stays empty and validate reports the missing unique
					// stock because the quantity is positive.
					List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock);
    				if (stocks.size() == 1) {
    					stockQty.stock = stocks.get(0);
    				}
					stockQtys.add(stockQty);
				}
			}
		}
		
		@Enabled("uniqueStockEnabled")
		public Stock.StockRef getUniqueStock() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "uniqueStock", $.getStockQtys());
			else
				return stockQtys.isEmpty() ? null : stockQtys.get(0).stock;
		}

		public void setUniqueStock(Stock.StockRef stockRef) {
			// Requires at least one entry, since get(0) throws on an empty list;
			// uniqueStockEnabled keeps the field disabled in that case.
			stockQtys.get(0).stock = stockRef;
		}
		
		public boolean uniqueStockEnabled() {
			return !stockQtys.isEmpty();
		}
		
		@Nullable
		public BigDecimal getStockQty() {
			// null means no entries at all, unlike a zero sum; entries of 2 and 3 give 5.
			return !stockQtys.isEmpty() ? LisheaneRepository.sum(stockQtys.stream(), sq -> sq.qty) : null;
		}
		
		public static enum ArticleAvailability {
			available, notAvailable
		}
		
		public ArticleAvailability getAvailable() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "available", $.getStockQtys());
			
			// A sum of entries 2 and -2 is 0, which is not positive and so counts as notAvailable.
			BigDecimal stockQty = getStockQty();
			return (stockQty != null && stockQty.signum() > 0) ? ArticleAvailability.available : ArticleAvailability.notAvailable;
		}
		
		public void setAvailable(ArticleAvailability available) {
			// avoid readding the article. setStockQtys only when really changing the value
			if (getAvailable() != available) {
				if (available == ArticleAvailability.available) {
					StockQty stockQty = new StockQty();
					stockQty.stock = Settings.get().rootStock;
					stockQty.article = articleRef;
					stockQty.qty = BigDecimal.ONE;
					setStockQtys(List.of(stockQty));
				} else {
					setStockQtys(List.of());
				}
			}
		}
		
		public List<ValidationMessage> validate() {
			ArrayList<ValidationMessage> messages = new ArrayList<>();
			if (stockQtys != null) {
				// Compares every entry with every other one. A pair with the same stock id and a
				// duplicate stock item flags entry i at its stock property, and the break limits
				// this to one message per entry, so both entries of a pair are flagged.
				for (int i = 0; i < stockQtys.size(); i++) {
					StockQty stockQtyI = stockQtys.get(i);
					for (int j = 0; j < stockQtys.size(); j++) {
						StockQty stockQtyJ = stockQtys.get(j);
						if (i != j) {
							if (EqualsHelper.equalsById(stockQtyI.stock, stockQtyJ.stock)) {
								if (StockItem.isDuplicate(stockQtyI.stockItem, stockQtyJ.stockItem)) {
									String message = "Doppeltes Lager";
									messages.add(new ValidationMessage(new ChainedProperty(new ChainedProperty(Keys.getProperty($.stockQtys), new Validator.IndexProperty(i)), Keys.getProperty(StockQty.$.stock)), message));
									break;
								}
							}
						}
					}
				}
				BigDecimal uniqueQty = getUniqueQty();
				// A positive unique quantity without a valid stock is reported as an empty unique
				// stock, the case left open by setUniqueQty.
				if (uniqueQty != null && uniqueQty.signum() > 0 && !InvalidValues.isValid(getUniqueStock())) {
					messages.add(Validation.createEmptyValidationMessage($.getUniqueStock()));
				}
			}
			return messages;
		}
	}

	@Visible("stockQtyVisible")	
	public transient ArticleStockQty stockQty;

	public boolean stockQtyVisible() {
		// Shown when the company has any active stock or the article already has entries.
		return stockQty != null && (stockQty.getCompanyStockCount() > 0 || !stockQty.stockQtys.isEmpty());
	}

	/*
	 * Validator
	 */

	@Override
	public List<ValidationMessage> validate() {
		// With the barcodeNotEmpty setting an empty barcode returns only that message, so
		// uniqueness is not checked until a barcode is entered.
		if (Settings.get().barcodeNotEmpty && StringUtils.isEmpty(barcode))
			return List.of(Validation.createEmptyValidationMessage($.barcode));
		
		// Kept on the instance so that the time-limited result inside ArticleUniqueValidation is
		// reused across repeated validations of this article.
		if (articleUniqueValidation == null) {
			articleUniqueValidation = new ArticleUniqueValidation();
		}
		return articleUniqueValidation.validate(this);
	}
	
	/*
	 * Rendering
	 */
	
	@Override
	public CharSequence render() {
		return render(name, number);
	}
	
	public static CharSequence render(String name, String number) {
		// Name "Tisch" with number "A1" renders "A1 - Tisch"; an empty name renders the number
		// alone.
		if (StringUtils.isEmpty(name)) {
			return number;
		} else {
			StringBuilder s = new StringBuilder();
			s.append(number).append(" - ").append(name);
			return s;
		}
	}
	
	/*
	 * Reference
	 */
	
	public static class ArticleRef implements View<Article>, Rendering {

		public static final ArticleRef $ = Keys.of(ArticleRef.class);

		public Integer id;

		public String barcode; // for barcode reader
		
		@Width(70)
		public String number;
		
		@Width(250)
		public String name;
		
		public String variant;

		public BigDecimal price;

		public BigDecimal purchasePrice;
		
		@Override
		public CharSequence render() {
			return Article.render(name, number);
		}
		
		/**
		 * ViewUtils.view fills the View fields id, barcode, number, name, variant and prices from
		 * the given article.
		 */
		public static ArticleRef of(Article artice) {
			return ViewUtils.view(artice, new ArticleRef());
		}
	}
	
	/* 
	 * Convenience 
	 */	

	public ArticleUnit getArticleUnit() {
		return articleBase.articleUnit;
	}
	
	public String getPrototypeNumber() {
		// Falls back to the article's own number when no prototype is set.
		return prototype != null ? prototype.number : number;
	}

	public void setVariant(String ...variantValues) {
		// Blank values are skipped and the rest are joined with " / ", e.g. ("rot", " ", "XL")
		// gives "rot / XL"; with no non-blank value variant stays null.
		variant = null;
		for (String variantValue : variantValues) {
			if (!StringUtils.isBlank(variantValue)) {
    			if (variant != null)
    				variant = variant + " / " + variantValue;
    			else
    				variant = variantValue;
			}
		}
	}
	
	public boolean hasPrototype() {
		// An explicitly set hasPrototype flag wins over whether a prototype is stored.
		if (this.hasPrototype != null) {
			return this.hasPrototype;
		}
		return this.prototype != null;
	}

	public void copyFromPrototype() {
		// Requires a prototype. Dimensions are deep-copied into the existing final object, and
		// every listed value overwrites the article's own, null included.
		CloneHelper.deepCopy(prototype.articleDimensions, this.articleDimensions);
		weight = prototype.weight;
		volume = prototype.volume;
		
		uvp = prototype.uvp;
		price = prototype.price;
		purchasePrice = prototype.purchasePrice;
		costPrice = prototype.costPrice;
		minimalQty = prototype.minimalQty;
	}

	public void setPrototype(Article prototype) {
		if (prototype != null) {
			// Setting a prototype copies its values at once. Clearing it leaves the copied values
			// in place.
			this.prototype = ViewUtils.view(prototype, new ArticlePrototype());
			copyFromPrototype();
		} else {
			this.prototype = null;
		}

	}

	/* 
	 * Pricing
	 */	
		
	public BigDecimal getPrice(BigDecimal qty, BusinessDocument document) {
		// Offers, sales and invoices use sale prices, purchases and bills use supplier prices, and
		// any other document gets the article's purchase price.
		if (document instanceof Offer || document instanceof Sale || document instanceof Invoice) {
			return getPriceSale(qty, document.date, document.tariff, document.currency);
		} else if (document instanceof Purchase || document instanceof Bill) {
			return getPricePurchase(qty, document.getPerson(), document.currency);
		} else {
			return this.purchasePrice;
		}
	}

	public BigDecimal getPriceSale(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		// Only prices that match tariff, currency, quantity and date are kept.
		List<ArticlePrice> prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, currency)).toList();

		// With no match in the requested currency, prices in the currency from Settings are tried
		// and converted below.
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			// toList returns an unmodifiable list, so a copy is sorted by ArticlePrice.compareTo.
			// For quantity 12 with matching prices at minQty 10 for 8.00 and minQty 1 for 9.00,
			// 8.00 wins.
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}

		BigDecimal price = null;
		String priceCcy = null;
		if (!prices.isEmpty()) {
			ArticlePrice articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else if (tariff != null) {
			// Without a matching price the tariff percentage is applied to the base it names,
			// where specialPrice and purchasePrice both use the purchase price.
			BigDecimal basePrice = switch (tariff.base) {
    			case specialPrice, purchasePrice -> this.purchasePrice;	
    			case price -> this.price;
    			case uvp -> this.uvp;
    			default -> throw new IllegalArgumentException("Unexpected value: " + tariff.base);
    		};
			price = tariff.calc(basePrice);
			priceCcy = Settings.get().currency;
		} else {
			price = this.price;
			priceCcy = Settings.get().currency;
		} 
		
		// A price already in the requested currency is returned as is; otherwise it is multiplied
		// by ExchangeRate.get for that currency.
		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	private BigDecimal getPricePurchase(BigDecimal qty, PersonView supplier, String currency) {
		// Works like getPriceSale, with supplier entries filtered by supplier and the article's
		// purchase price as fallback.
		List<SupplierArticle> prices = supplierArticles.stream().filter(p -> p.matches(qty, supplier, currency)).toList();
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = supplierArticles.stream().filter(p -> p.matches(qty, supplier, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}
		
		BigDecimal price = null;
		String priceCcy = null;

		if (!prices.isEmpty()) {
			SupplierArticle articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else {
			price = this.purchasePrice;
			priceCcy = Settings.get().currency;
		}
		
		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	public boolean containsPart(Article article) {
		// Articles without an id can't be matched, so they count as not contained.
		if (article == null || article.id == null) {
			// nothing is contained
			return false;
		}
		
		if (prototype != null) {
			// The prototype counts as a contained part, besides every article referenced by parts.
			if (article.id.equals(prototype.id)) {
				return true;
			}
			// else continue with code below (stream)
		}
		
		return parts.stream().anyMatch(p -> article.id.equals(p.part.id));
	}

	public static class ArticleUniqueValidation {

		/**
		 * Results older than this are computed again, even for an unchanged article.
		 */
		private static final long CACHE_EXPIRATION_NANOS = 2_000_000_000L; // 2 sec
		
		private Article lastArticle;
		
		private String lastValidatedNumber;

		private String lastValidatedVariant;

		private long lastValidation = 0l;

		private boolean valid = true;
		
		public List<ValidationMessage> validate(Article article) {
			// without a valid number (e.g. not yet assigned) nothing is checked
			if (article == null || !InvalidValues.isValid(article.number) || InvalidValues.isInvalid(article.variant)) {
				return null;
			}
			long currentTime = System.nanoTime();
			// A clock reading before the last validation also counts as expired.
			boolean cacheExpired = (currentTime - lastValidation > CACHE_EXPIRATION_NANOS) || (currentTime < lastValidation);
			// The Backend is queried again only when the instance, number or variant changed, on
			// the first call, or once the result has expired; otherwise the stored valid flag is
			// answered.
			if (article != lastArticle || !StringUtils.equals(lastValidatedNumber, article.number) || !StringUtils.equals(lastValidatedVariant, article.variant) || lastValidation == 0l || cacheExpired) {
				lastArticle = article;
				lastValidatedNumber = article.number;
				lastValidatedVariant = article.variant;
				lastValidation = currentTime;

				// find whether there is/are already articles with that very number/variant
				List<Article> sameArticles = Backend.find(Article.class, By.field($.number, article.number).and(By.field($.variant, article.variant)));

				// an article with the number/variant exists, so valid is only true when the
				// found article is the same persisted one
				valid = (sameArticles.isEmpty() || (article.id != null && sameArticles.stream().allMatch(a -> EqualsHelper.equalsById(a, article))));
			}
			if (valid) {
				return List.of();
			} else {
				return List.of(Validation.createInvalidValidationMessage($.number));
			}			
		}
	}

	/**
	 * Sale price for a tariff, currency, minimal quantity and period.
	 */
	public static class ArticlePrice implements Comparable<ArticlePrice> {
		public static final ArticlePrice $ = Keys.of(ArticlePrice.class);

		public Tariff tariff;

		@Size(3)
		public String currency;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal minQty;

		public LocalDate validFrom;

		public LocalDate validUntil;

		@Decimal(2)
		@NotEmpty
		public BigDecimal price;

		/**
		 * Same tariff (or both none) and currency, quantity reaching minQty, date within the period.
		 */
		public boolean matches(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
			// Tariff is compared by id, so two null tariffs match, while a tariff never matches a
			// price without one.
			if (!EqualsHelper.equalsById(this.tariff, tariff) || !StringUtils.equals(this.currency, currency)) {
				return false;
			}
			// A price with minQty 10 rejects quantity 5 or a null quantity; a price without minQty
			// accepts any quantity.
			if (minQty != null && (qty == null || qty.compareTo(minQty) < 0)) {
				return false;
			}
			// A null date skips the period check; otherwise both bounds are inclusive and a
			// missing bound is open.
			return date == null || (validFrom == null || !date.isBefore(validFrom)) && (validUntil == null || !date.isAfter(validUntil));
		}

		/**
		 * The highest reached minQty comes first, then the lowest price.
		 */
		@Override
		public int compareTo(ArticlePrice o) {
			// Prices without minQty sort after all others, and within equal minQty a null price
			// sorts last.
			return Comparator.comparing((ArticlePrice p) -> p.minQty, Comparator.nullsLast(Comparator.reverseOrder()))
					.thenComparing(p -> p.price, Comparator.nullsLast(Comparator.naturalOrder())).compare(this, o);
		}
	}

	/**
	 * Price tariff of a customer: a percentage on one of the article's base prices.
	 */
	public static class Tariff extends Code {
		public static final Tariff $ = Keys.of(Tariff.class);

		public Integer id;

		public static enum TariffBase {
			price, purchasePrice, uvp, specialPrice
		}

		@NotEmpty
		public TariffBase base = TariffBase.price;

		@Decimal(2)
		@Comment("Zuschlag in Prozent, negativ für einen Rabatt")
		public BigDecimal percentage;

		/**
		 * Example: base price 10 with percentage -10 gives 9.00.
		 */
		public BigDecimal calc(BigDecimal basePrice) {
			if (basePrice == null || percentage == null) {
				return basePrice;
			}
			// Base 19.99 with percentage 15 gives 19.99 × 115 / 100 = 22.9885, rounded half up to
			// 22.99; a missing base or percentage returns the base unchanged.
			return basePrice.multiply(Calculation.HUNDRED.add(percentage)).divide(Calculation.HUNDRED, 2, RoundingMode.HALF_UP);
		}
	}

}
