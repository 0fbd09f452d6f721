/*
 * Holds the quantity of an article, optionally a specific stock item, at one stock location,
 * together with transient text and article fields used to present it in selections. Rendering
 * prefers a prepared itemText, and otherwise builds a text from the location, the charge and the
 * quantity. The grouping methods merge rows that share a location and/or a charge and add up their
 * quantities. groupByArticleAndCharge adds into the input rows themselves, while group works on
 * clones, so its input stays unchanged.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import lish.model.article.Article;
import lish.model.document.BusinessPosition;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class StockQty implements Rendering {

	public static final StockQty $ = Keys.of(StockQty.class);

	public Long id;

	@Comment("Der spezifische Lagerplatz, nicht das Lager.")
	@NotEmpty
	public Stock.StockRef stock;

	@Comment("Kann ein Artikel oder eine Verpackungseinheit sein")
	@NotEmpty
	public Article.ArticleRef article;

	public StockItem stockItem;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Anzahl Artikel. Wenn der Artikel eine Verpackungseinheit ist wird hier die Anzahl VE angezeigt, für die Anzahl Artikel muss somit noch multipliziert werden")
	public BigDecimal qty;

	@Comment("Das Datum der letzten Zunahme des Bestandes. Wird also immer wieder überschrieben")
	public LocalDate entryDate;

	public transient BusinessPosition.PositionArticle positionArticle;
	
	@Size(63000)
	public transient String itemText;

	@Size(63000)
	public transient String itemDescription;
	
	public Stock.StockRef getStock() {
		return stock != null ? stock.getStock() : null;
	}

    @Override
    public CharSequence render() {
    	// Without an itemText the stock and quantity are shown, with the charge if there is one.
    	return !StringUtils.isEmpty(itemText) ? itemText : stock == null ? toString() : getChargeNumber() != null ? createSearchText() : createItemText();
    }

    public CharSequence renderDescription() {
        return itemDescription;
    }
    
    public String getQtyString() {
		return Rendering.render(qty, Keys.getProperty($.qty)).toString();
    }
    
    public String getQtyUnit() {
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(qty, Keys.getProperty($.qty)));
		// The unit is appended only when a position article with a unit was attached, as
		// StockQtySelection.of does.
		if (positionArticle != null && positionArticle.articleBase.articleUnit != null) {
			s.append(" ").append(positionArticle.articleBase.articleUnit.render());
		}
		return s.toString();
	}

    public String createItemText() {
    	return stock.render() + " (" + getQtyString() + ")";
    }
    
    public String createItemTextFromStock() {
    	String itemText = "";
		if (stock != null) {
		    itemText = stock.render();
		}
		return itemText;
    }
    
	public String createItemTextFromCharge() {
		String itemText = "";

		Charge charge = getCharge();
		if (charge != null) {
		    itemText = charge.number;
		}
		
		String availableText = getQtyUnit();
		
		// Without a charge the text is the quantity with its unit alone; with one it is wrapped,
		// e.g. charge "C1" and quantity 5 become "C1 (5 …)" with the unit after the number.
		if (itemText.isEmpty()) {
		    itemText = availableText;
		} else {
		    itemText = itemText + " (" + availableText + ")";
		}
		
		return itemText;
    }

	public String createSearchText() {
		String itemText = stock.render();
		// Unlike render's callers, this assumes stockItem is not null.
		if (stockItem.charge != null) {
			itemText += ": ";
			itemText += stockItem.charge.number;
		}
		itemText += " (" + getQtyString() + ")";
		return itemText;
	}
	
	public Charge getCharge() {
		if (stockItem != null) {
			return stockItem.charge;
		} else {
			return null;
		}
	}

	public String getChargeNumber() {
		if (stockItem != null && stockItem.charge != null) {
			return stockItem.charge.number;
		} else {
			return null;
		}
	}

	public void setChargeNumber(String charge) {
		if (!StringUtils.isEmpty(charge)) {
			// A missing stock item is created with a new charge for this row's article; neither is
			// stored here.
			if (stockItem == null) {
				stockItem = new StockItem();
				stockItem.article = this.article;
				stockItem.charge = new Charge();
			}
			stockItem.charge.number = charge;
		} else if (stockItem != null && stockItem.charge != null) {
			stockItem.charge.number = null;
		}
	}

	private boolean sameItem(StockQty stockQty) {
		return EqualsHelper.equalsById(this.article, stockQty.article) && EqualsHelper.equalsById(this.stockItem, stockQty.stockItem);
	}
	
	private boolean sameCharge(StockQty stockQty) {
		return EqualsHelper.equalsById(this.article, stockQty.article) && EqualsHelper.equalsById(this.getCharge(), stockQty.getCharge());
	}

	public static List<StockQty> groupByArticleAndCharge(List<StockQty> list) {
		// Lists with zero or one row are returned as they are.
		if (list.size() > 1) {
			List<StockQty> result = new ArrayList<>();
			l1: for (StockQty stockQty : list) {
				for (StockQty s : result) {
					// Rows merge only when both the location id and the article and charge match.
					// Quantities add into the first such row, e.g. 2 and 3 of charge C1 at one
					// location become 5, and a null quantity is skipped.
					if (s.stock.id.equals(stockQty.stock.id) && s.sameCharge(stockQty)) {
						if (stockQty.qty != null) s.qty = s.qty != null ? s.qty.add(stockQty.qty) : stockQty.qty;
						continue l1;
					}
				}
				result.add(stockQty);
			}
			return result;
		}
		else {
			return list;
		}
	}
	
	public static List<StockQty> groupByCharge(List<StockQty> list) {
		// Location is not part of the key, so the same charge in several locations is summed into
		// one row.
		List<StockQty> groupped = group(list, (sq1, sq2) -> sq1.sameCharge(sq2));
		groupped.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
		return groupped;
	}
	
	public static List<StockQty> groupByStock(List<StockQty> list) {
		// Only the location id is compared, so different articles or charges in one location
		// merge.
		List<StockQty> groupped = group(list, (sq1, sq2) -> sq1.stock.id.equals(sq2.stock.id));
		groupped.forEach(sq -> sq.itemText = sq.createItemTextFromStock());
		return groupped;
	}

	private static List<StockQty> group(List<StockQty> list, BiFunction<StockQty, StockQty, Boolean> groupBy) {
		if (list != null) {
			List<StockQty> result = new ArrayList<>();
			l1: for (StockQty stockQty : list) {
				for (StockQty s : result) {
					if (groupBy.apply(stockQty, s)) {
						// Both quantities must be set here, unlike in groupByArticleAndCharge.
						s.qty = s.qty.add(stockQty.qty);
						continue l1;
					}
				}
				// The first row of each group is cloned, so adding later quantities leaves the
				// input rows unchanged.
				result.add(CloneHelper.clone(stockQty));
			}
			return result;
		} else {
			// A null list yields an empty, unmodifiable list.
			return List.of();
		}
	}
}
