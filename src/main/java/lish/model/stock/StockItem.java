/*
 * Describes what sets one unit or batch of an article apart in stock: a charge, a serial number
 * and an expiry date, any of which may be absent. The factory methods build unsaved items, while
 * getOrCreate looks up an existing charge and item in the repository and inserts whatever is
 * missing. isDuplicate compares two items by charge number, serial number and expiry date, without
 * looking at the article.
 */
package lish.model.stock;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.model.article.Article;

import org.jetbrains.annotations.Nullable;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class StockItem implements Rendering {

	public static final StockItem $ = Keys.of(StockItem.class);

	public Long id;

	@NotEmpty
	@Comment("Bei einer Verpackungseinheit muss hier auf den Artikel verwiesen werden aus dem die VE besteht")
	public Article.ArticleRef article;

	public LocalDate expiryDate;
	
	public Charge charge;

	@Size(255)
	@Width(150)
	public String serialNumber;

	public boolean isCharge() {
		return charge != null;
	}
	
	public boolean isSerialNumber() {
		return serialNumber != null;
	}

	public boolean isEmpty() {
		// An item with no charge, no serial number and no valid expiry date carries no
		// distinguishing data.
		return !isCharge() && !isSerialNumber() && !InvalidValues.isValid(expiryDate);
	}

	public String getChargeNumber() {
		return charge != null ? charge.number : null;
	}

	@Override
	public CharSequence render() {
		// Shows "charge/serial" when both exist, only the charge when there is no serial number,
		// and otherwise the serial number, which may be null.
		String chargeNumber = charge != null ? charge.render().toString() :  null;
		if (!StringUtils.isEmpty(chargeNumber)) {
			if (!StringUtils.isEmpty(serialNumber)) {
				return chargeNumber + "/" + serialNumber;
			} else {
				return chargeNumber;
			}
		} else {
			return serialNumber;
		}
	}

	/**
	 * The returned item and its charge are not stored; both still lack ids.
	 */
	public static StockItem createChargeItem(Article.ArticleRef article, String chargeNumber) {
		Charge charge = new Charge();
		charge.article = article;
		charge.number = chargeNumber;

		StockItem stockItem = new StockItem();
		stockItem.article = article;
		stockItem.charge = charge;
		return stockItem;
	}

	public static StockItem createSerializedArticleItem(Article.ArticleRef article, String serialNumber) {
		StockItem stockItem = new StockItem();
		stockItem.article = article;
		stockItem.serialNumber = serialNumber;
		return stockItem;
	}

	@Nullable
	public static StockItem getOrCreate(Repository repository, Article.ArticleRef article, String chargeNumber, String serialNumber, LocalDate expiryDate) {
		// With nothing to distinguish the article, no item is needed and null is returned instead
		// of a row.
		if (StringUtils.isEmpty(chargeNumber) && StringUtils.isEmpty(serialNumber)	&& !InvalidValues.isValid(expiryDate)) {
			return null;
		}

		Charge charge = null;
		if (!StringUtils.isEmpty(chargeNumber)) {
			// A charge is matched by article and number; the first match is reused, otherwise a
			// new one is inserted and given the returned id.
			List<Charge> charges = repository.find(Charge.class, By.field(Charge.$.article.id, article.id).and(By.field(Charge.$.number, chargeNumber)));
			if (!charges.isEmpty()) {
				charge = charges.get(0);
			} else {
				charge = new Charge();
				charge.article = article;
				charge.number = chargeNumber;
				charge.id = (Long) repository.insert(charge);
			}
		}

		// The expiry date is not part of the lookup, so a matching item with another date gets its
		// date overwritten and stored, while a new item is inserted when none matches.
		List<StockItem> items = repository.find(StockItem.class, By.field($.article.id, article.id).and(By.field($.charge, charge)).and(By.field($.serialNumber, serialNumber)));
		if (!items.isEmpty()) {
			StockItem result = items.get(0);
			if (!Objects.equals(expiryDate, result.expiryDate)) {
				result.expiryDate = expiryDate;
				repository.update(result);
			}
			return result;
		} else {
			StockItem result = new StockItem();
			// The article is required here; a null article fails at the lookups above or at this
			// check.
			result.article = Objects.requireNonNull(article);
			result.charge = charge;
			result.serialNumber = serialNumber;
			result.expiryDate = expiryDate;
			result.id = (Long) repository.insert(result);
			return result;
		}
	}
	
	public boolean isDuplicate(StockItem stockItem) {
		if (stockItem == null) {
			return false;
		}

		// Charges are compared by number, not by id, so two charge objects with the same number
		// count as the same.
		if (!StringUtils.equals(getChargeNumber(), stockItem.getChargeNumber())) {
			return false;
		}

		if (!Objects.equals(serialNumber, stockItem.serialNumber)) {
			return false;
		}

		if (!Objects.equals(expiryDate, stockItem.expiryDate)) {
			return false;
		}

		return true;
	}
	
	public static boolean isDuplicate(StockItem stockItemA, StockItem stockItemB) {
		// Two nulls count as duplicates; one null and one item do not, since the instance method
		// returns false for a null argument.
		if (stockItemA == null && stockItemB == null) {
			return true;
		}
		if (stockItemA != null) {
			return stockItemA.isDuplicate(stockItemB);
		} else {
			return stockItemB.isDuplicate(stockItemA);
		}
	}
}
