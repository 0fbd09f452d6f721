/*
 * Builds the choice of stock quantities from which a sale position for an article can be taken. of
 * loads all StockQty rows of the article from the backend, merges rows with the same location and
 * charge, keeps those of the given stock and skips picking locations. It preselects the first row
 * that covers the requested quantity, or the only remaining row. The other methods let a form
 * decide from the offered values whether a stock or charge choice must be shown.
 */
package lish.model.sale;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.model.document.BusinessPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class StockQtySelection extends Selection<StockQty> {
    
    public StockQtySelection() {
        this(null, null);
    }

    public StockQtySelection(StockQty stockQty, List<StockQty> values) {
        super(stockQty, values);
        
        // A single offered value must be the selected one; the identity check means an equal but
        // different object also fails.
        if (values != null && values.size() == 1 && stockQty != values.get(0)) {
        	throw new IllegalArgumentException("Bei nur einem Lagerplatz muss dieser vorselektiert sein");
        }
    }
    
    public static StockQtySelection of(BusinessPosition.PositionArticle positionArticle, Stock.StockRef fromStock, BigDecimal qty) {
        // The query runs as a serializable transaction through the backend, with rows ordered by
        // stock, so the first row that fits is the first in that order.
        List<StockQty> stockQtys = Backend.execute((Transaction<List<StockQty>> & Serializable) () -> 
                Backend.getInstance().getRepository().find(StockQty.class, By.field(StockQty.$.article.id, positionArticle.id).order(StockQty.$.stock)), true);
        
        stockQtys = StockQty.groupByArticleAndCharge(stockQtys);

        StockQty workingStockQty = null;
        List<StockQty> items = new ArrayList<>();
        for (StockQty stockQty : stockQtys) {
            // With fromStock null, every non-picking location of the article is offered.
            if ((fromStock == null || EqualsHelper.equalsById(stockQty.getStock(), fromStock)) // only StockQtys of fromStock, if given
                    && stockQty.stock.type != Stock.StockType.picking) { // picking locations are left out
                // Each offered row gets the position's article so its quantity can be rendered
                // with the article's unit.
                stockQty.positionArticle = positionArticle;
                items.add(stockQty);
                
                // Only the first row whose quantity is at least qty is chosen, e.g. rows of 3 and
                // 8 with qty 5 select the 8; with qty null nothing is chosen here.
                if (workingStockQty == null && qty != null && stockQty.qty.compareTo(qty) >= 0) {
                    workingStockQty = stockQty;
                }
            }
        }
        
        // Working QTy is automatically set if only one Stock Location/Qty is left.
        if (workingStockQty == null && items.size() == 1) {
            workingStockQty = items.get(0);
        }
        
        return new StockQtySelection(workingStockQty, items);
    }
    
    public Stock.StockRef getStock() {
    	// Returns null when nothing is selected.
    	return selectedValue != null ? selectedValue.stock :  null;
    }
    
    public boolean stockQtyEmpty() {
        return values.isEmpty();
    }

    public boolean exactOne() {
        return values.size() == 1;
    }
    
    public boolean moreThanOneStock() {
        Stock.StockRef stock = null;
        for (StockQty stockQty : values) {
            if (stock == null) {
                stock = stockQty.stock;
            } else if (!stock.id.equals(stockQty.stock.id)) {
                return true;
            }
        }
        return false;
    }

    public boolean moreThanOneChargeForStock() {
        // Maps each stock id to the first charge item seen there; a later row in that location
        // with another item id means a charge must be chosen. Rows without a stock item are
        // ignored.
        Map<Integer, StockItem> chargeByStockId = new HashMap<>();
        for (StockQty stockQty : values) {
            if (stockQty.stockItem != null) {
                if (!chargeByStockId.containsKey(stockQty.stock.id)) {
                    chargeByStockId.put(stockQty.stock.id, stockQty.stockItem);
                } else {
                    if (!chargeByStockId.get(stockQty.stock.id).id.equals(stockQty.stockItem.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
