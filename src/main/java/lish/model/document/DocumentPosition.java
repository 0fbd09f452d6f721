/*
 * Base class for a document's positions, tied to the parent document through getDocument, which
 * also serves as the Dependable parent. A position holds its quantity and edit timestamp, plus
 * transient working fields for delivered and selected quantities and serial numbers. The static
 * helpers fit a serial number list to a quantity and validate its entries, attaching each message
 * to the list property at the entry's index.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.sale.Sale;

import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Superklasse für Positionen. Referenziert mit document ein Dokument vom Typ DOC
 */
public abstract class DocumentPosition<POS extends DocumentPosition<POS, DOC>, DOC extends Document<DOC, POS>> implements Dependable<DOC> {
	
	public Long id;
	
	/**
	 * Editing is disabled when articleUnique is true, and it is false in this class.
	 */
	@Enabled("!articleUnique")
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_DATE)
	@Size(8)
	public LocalDateTime lastUpdate;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyDelivered;

	public abstract POS getKeys();
	
	@Deprecated
	public abstract POS getPosition();
	
	public abstract DOC getDocument();
	
	public abstract void setDocument(DOC document);
	
	public abstract BusinessPosition.PositionArticle getArticle();
	
	@Override
	public DOC getParent() {
		return getDocument();
	}
	
	/**
	 * An article is required when the salePositionArticleNotEmpty setting is on, except for the
	 * only position of a project sale. A project sale with one position returns false; with two
	 * positions the result follows the setting.
	 */
	public boolean articleNotEmpty() {
		boolean startingProject = getDocument() instanceof Sale && ((Sale)getDocument()).saleType == Sale.SaleType.project && getDocument().positions.size() == 1;
		return !startingProject && Settings.get().salePositionArticleNotEmpty;
	}
	
	public boolean articleUnique() {
		return false;
	}
	
	public boolean serialNumbersVisible() {
		return false;
	}

	/**
	 * Returns none when the position has no article.
	 */
	@Nullable
	public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		BusinessPosition.PositionArticle article = getArticle();
		return article != null ? article.articleBase.getSerialNumberHandling() : ArticleBase.SerialNumberHandling.none;
	}

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	@Visible("serialNumbersVisible")
	public transient List<String> serialNumbers; 

	/**
	 * Stores and returns the result; when serial numbers are hidden, this is an empty immutable
	 * list.
	 */
	public List<String> updateSerialNumberList(BigDecimal qty) {
		return this.serialNumbers = serialNumbersVisible() ? updateSerialNumberList(qty, serialNumbers) : List.of();
	}
	
	/**
	 * Cuts down or pads with empty strings to the integer part of qty; an invalid qty or one below
	 * 1 gives an empty list. Qty 2.7 with [a, b, c, d] returns [a, b] as a subList view of the
	 * given list, and qty 3 with [a] returns a new list [a, "", ""].
	 */
	public static List<String> updateSerialNumberList(BigDecimal qty, List<String> existingSerialNumbers) {
		if (!InvalidValues.isValid(qty) || qty.intValue() < 1) { 
			return List.of();
		}
		int qtyInteger = qty.intValue();
		if (existingSerialNumbers != null && existingSerialNumbers.size() > qtyInteger) {
			return existingSerialNumbers.subList(0, qtyInteger);
		}
		List<String> serialNumbers = existingSerialNumbers != null ? new ArrayList<>(existingSerialNumbers) : new ArrayList<>();
		while (serialNumbers.size() < qtyInteger) {
			serialNumbers.add("");
		}
		return serialNumbers;
	}

	public transient List<String> availableSerialNumbers;

	/**
	 * An empty entry gets the generic empty message. A value found in the available list, or any
	 * value when that list is null, is checked against the earlier entries, and only the later
	 * duplicate is flagged. Any other value is reported as not in stock. For example, [x, "", x]
	 * with x available flags index 1 as empty and index 2 as a duplicate.
	 */
	public static void validateSerialNumbers(List<ValidationMessage> messages, List<String> key, List<String> serialNumbers, List<String> availableSerialNumbers) {
		if (serialNumbers != null) {
			for (int i = 0; i<serialNumbers.size(); i++) {
				String serialNumber = serialNumbers.get(i);
				if (StringUtils.isEmpty(serialNumber)) {
		    		var message = Resources.getString("EmptyValidator.messageNoCaption");
					messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
				} else if (availableSerialNumbers == null || availableSerialNumbers.contains(serialNumber)) {
					for (int j = 0; j<i; j++) {
						if (StringUtils.equals(serialNumbers.get(j), serialNumber)) {
							var message = "Doppelte Seriennummer";
							messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
							break;
						}
					}
				} else {
					var message = "Seriennummer nicht an Lager";
					messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
				}
			}
		}
	}

}
