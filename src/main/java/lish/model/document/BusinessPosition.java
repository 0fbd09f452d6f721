/*
 * Holds one line of a sale, offer, invoice or purchase: its kind, number, article, text, price,
 * discount and VAT percent. setArticle fills text, VAT percent and price from the article, using
 * the owning document's date and price mode. getDisplayValue turns price, quantity and discount
 * into the line value, negated for returned articles. addPosition numbers lines as they are
 * appended, and validate reports an article line without an article. Getters that first check for
 * a key object return the framework's method key instead of a value.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.finance.Account;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Position with article, text, price, discount and VAT, as sales, offers, invoices and purchases
 * have them.
 */
public abstract class BusinessPosition<POS extends BusinessPosition<POS, DOC>, DOC extends BusinessDocument<DOC, POS>> extends DocumentPosition<POS, DOC> implements Validation {

	/**
	 * Only article and articleReturned lines have a value in getDisplayValue; text lines yield
	 * null.
	 */
	public static enum PositionType {
		article, articleReturned, text;
	}

	/**
	 * Shown number of the line, set by addPosition; may be null.
	 */
	public Integer pos;

	public PositionType type = PositionType.article;

	/**
	 * Copy of the article's fields, made by PositionArticle.of when setArticle runs.
	 */
	public PositionArticle article;

	@Size(1023)
	public String text;

	@Decimal(2)
	public BigDecimal price;

	/**
	 * A percent such as 10 for 10%; getDisplayValue divides it by 100.
	 */
	@Decimal(value = 2, minDecimals = 0)
	public BigDecimal discount;

	@Decimal(value = 2, minDecimals = 0)
	public BigDecimal vatPercent;

	public abstract Account getAccount();

	@Override
	public PositionArticle getArticle() {
		return article;
	}

	/**
	 * Sets article, quantity, text, price (in the kind of the document: sale or purchase, with or
	 * without VAT) and the VAT percent of the article at the document date.
	 */
	public void setArticle(Article article, BigDecimal qty) {
		// The type is reset even for a null article, so a returned line becomes a normal article
		// line. A null article clears only the article and leaves text, price and VAT as they
		// were.
		this.type = PositionType.article;
		this.qty = qty;
		this.article = article != null ? PositionArticle.of(article) : null;
		if (article != null) {
			DOC document = getDocument();
			text = article.name;
			// Without a document or a date the current year is used; the VAT category gives its
			// percent for the middle of that year.
			LocalDate date = document != null && document.date != null ? document.date : LocalDate.now();
			vatPercent = article.articleBase.vat != null ? article.articleBase.vat.getVatPercent(date.getYear()) : Settings.get().getDefaultVatPercent(date.getYear());
			price = article.getPrice(qty, document);
			// Converts only when the document's price mode is known and differs from the
			// article's, using the VAT percent found just above.
			if (document != null && document.pricesInclVat != null && price != null && document.pricesInclVat != article.articleBase.priceInclVat()) {
				price = document.pricesInclVat ? Calculation.calcPriceIncl(price, vatPercent) : Calculation.calcPriceExcl(price, vatPercent);
			}
		}
	}

	public void setArticle(PositionArticle article, BigDecimal qty) {
		// Reads the full article by id, because price and VAT need more than the reference holds.
		setArticle(article != null ? Backend.read(Article.class, article.id) : (Article) null, qty);
	}

	@Decimal(2)
	public BigDecimal getDisplayValue() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "displayValue", qty, price, discount);
		// Null for text lines and whenever price or quantity is missing.
		if (type != PositionType.article && type != PositionType.articleReturned || price == null || qty == null) {
			return null;
		}
		// Example: price 20 times qty 3 gives 60. A discount of 10 becomes 0.10 by
		// movePointLeft(2), so 60 − 6 = 54, and a returned line gives −54.
		BigDecimal value = Calculation.multiply(price, qty);
		if (discount != null && discount.signum() != 0) {
			value = Calculation.subtract(value, Calculation.multiply(value, discount.movePointLeft(2)));
		}
		return type == PositionType.articleReturned ? value.negate() : value;
	}

	public BigDecimal getVatPercent() {
		return vatPercent;
	}

	@Size(10)
	public String getPositionText() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "positionText", pos);
		// Empty string rather than null when the line has no number, so the column always renders.
		return pos != null ? pos.toString() : "";
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// Reports a missing article only for article lines attached to a document and only when
		// articleNotEmpty() holds.
		if (type == PositionType.article && article == null && getDocument() != null && articleNotEmpty()) {
			messages.add(Validation.createEmptyValidationMessage(getKeys().getArticle()));
		}
		return messages;
	}

	/**
	 * Appends the position with the next number.
	 */
	public static <P extends BusinessPosition<?, ?>> void addPosition(List<P> positions, P position) {
		// The new line gets the last line's number plus one. An empty list, or a last line without
		// a number, gives size + 1 instead. Example: three lines ending at 7 give 8; an empty list
		// gives 1.
		position.pos = positions.isEmpty() || positions.get(positions.size() - 1).pos == null ? positions.size() + 1 : positions.get(positions.size() - 1).pos + 1;
		positions.add(position);
	}

	/**
	 * The article as a position refers to it.
	 */
	public static class PositionArticle extends Article.ArticleRef {
		public static final PositionArticle $ = Keys.of(PositionArticle.class);

		/**
		 * Copied from the article by ViewUtils.view; setArticle reads its VAT category and price
		 * mode from it.
		 */
		public ArticleBase articleBase;

		public PositionArticle() {
			// for the key object and reading
		}

		public PositionArticle(Article article) {
			// Copies the fields this view shares with the article.
			ViewUtils.view(article, this);
		}

		public static PositionArticle of(Article article) {
			return new PositionArticle(article);
		}

		public boolean hasVariations() {
			// True only when a variant text is set.
			return !StringUtils.isEmpty(variant);
		}

		/**
		 * The article whose stock moves: for a package the packed article.
		 */
		public Article.ArticleRef getUnpackedArticle() {
			// Reads the full article on every call to reach the packed article.
			return Backend.execute(new ReadEntityTransaction<>(Article.class, id), true).getUnpackedArticle();
		}

	}
}
