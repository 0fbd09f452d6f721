/*
 * A single stock movement that takes a quantity of an article from one location and/or puts a
 * quantity into another, typed by a StockTrxType. The type decides which side must be filled: a
 * side the type uses needs article, quantity and stock, and a side it does not use must leave all
 * three empty. For types that require it, the same article or quantity on both sides is also
 * checked.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.User;
import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public final class StockTrx implements Validation {

	public static final StockTrx $ = Keys.of(StockTrx.class);

	public Long id;

	@Width(200)
	@NotEmpty
	public StockTrxType type;

	@Size(1023)
	public String text;

	@Width(150)
	public Article.ArticleRef fromArticle;
	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal fromQty;

	public Stock.StockRef fromStock;
	public StockItem stockItem;

	@Width(150)
	@Comment("fromArticle und toArticle dürfen nur bei repacking unterschiedlich sein")
	public Article.ArticleRef toArticle;
	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal toQty;

	public Stock.StockRef toStock;

	@NotEmpty
	public Boolean fromStockRelevant = true;
	@NotEmpty
	public Boolean toStockRelevant = true;

	@Comment("Je nach type kann das Intake/Delivery/RelocationPosition sein")
	public Long documentPosition;

	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_USER)
	public User lastChangeUser;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Size(8)
	public LocalDateTime createDate;


	@Width(350)
	public Article.ArticleRef getArticle() {
		// The key object form declares the dependency on toArticle and fromArticle; a real
		// instance prefers the target article and falls back to the source for movements without a
		// target.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "article", StockTrx.$.toArticle, StockTrx.$.fromArticle);
		else
			return toArticle != null ? toArticle : fromArticle;
	}

	@Override
	public List<ValidationMessage> validate() {
		// With no type there are no rules to apply, so null is returned instead of a list.
		if (type == null)
			return null;

		List<ValidationMessage> messages =new ArrayList<>();
		if (type.hasFrom()) {
			if (fromArticle == null) {
				messages.add(Validation.createEmptyValidationMessage($.fromArticle));
			}
			if (fromQty == null) {
				messages.add(Validation.createEmptyValidationMessage($.fromQty));
			}
			if (fromStock == null) {
				messages.add(Validation.createEmptyValidationMessage($.fromStock));
			}
		} else {
			// For a type without a source, any filled source field is reported as invalid rather
			// than ignored.
			validateForNull(this, messages, $.fromArticle, $.fromQty, $.fromStock);
		}
		if (type.hasTo()) {
			if (toArticle == null) {
				messages.add(Validation.createEmptyValidationMessage($.toArticle));
			}
			if (toQty == null) {
				messages.add(Validation.createEmptyValidationMessage($.toQty));
			}
			if (toStock == null) {
				messages.add(Validation.createEmptyValidationMessage($.toStock));
			}
		} else {
			validateForNull(this, messages, $.toArticle, $.toQty, $.toStock);
		}
		// The article comparison runs only when both sides have an article; a missing side is
		// already reported as empty above.
		if (fromArticle != null && toArticle != null && type.sameArticle()) {
			if (!EqualsHelper.equalsById(fromArticle, toArticle)) {
				messages.add(Validation.createInvalidValidationMessage($.toArticle));
			}
		}
		if (type.sameQty()) {
			if (!EqualsHelper.equalsById(fromQty, toQty)) {
				messages.add(Validation.createInvalidValidationMessage($.toQty));
			}
		}
		return messages;
	}

	/**
	 * Reads each key's property from the object and adds an invalid message for every key whose
	 * value is set.
	 */
	public static void validateForNull(Object object, List<ValidationMessage> messages, Object...  keys) {
		for (Object key : keys) {
			Property property = Keys.getProperty(key);
			Object value = property.getValue(object);
			if (value != null) {
				messages.add(Validation.createInvalidValidationMessage(key));
			}
		}
	}

}
