/*
 * Records one stock movement as a StockTrx row and then recomputes the stored quantities that
 * depend on it. execute copies the public fields into a StockTrx, links it to the document
 * position that matches the type, validates it, inserts it, and then rebuilds the per-stock
 * StockQty rows and the article total. Quantities are recomputed as the sum of relevant
 * to-quantities minus the sum of relevant from-quantities, not adjusted step by step. An inventory
 * first marks earlier rows for the same article, stock and stock item as no longer relevant, so
 * the counted quantity replaces that history. Several steps issue direct SQL when the repository
 * is a SqlRepository and use find, update or read otherwise.
 */
package lish.backend.stock;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.document.BusinessPosition;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;
import lish.repository.LisheaneRepository;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * The caller fills the public fields and then calls execute. The from side is subtracted from a
 * stock and the to side is added to one.
 */
public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	/**
	 * The type selects the document position, the two relevance flags and whether the inventory
	 * path runs.
	 */
	@NotEmpty
	public StockTrxType type;
	public ArticleRef fromArticle;
	public BigDecimal fromQty;
	public StockRef fromStock;
	/**
	 * If this item has no id yet, execute replaces it with a persisted item, so that the queries
	 * by stockItem.id can match it.
	 */
	public StockItem stockItem;

	public ArticleRef toArticle;
	public BigDecimal toQty;
	public StockRef toStock;
	
	// the position used as document position depends on the type
	public IntakePosition intakePosition;
	public DeliveryPosition deliveryPosition;
	public RelocationPosition relocationPosition;
	public SalePosition salePosition;
	public PurchasePosition purchasePosition;
	// for consumption and delivery a position is added to this sale
	public Sale project;

	/**
	 * Creates an inventory transaction
	 * 
	 * @param stockQty the inventory position
	 * @return a transaction for the inventory
	 */
	public static StockTrxTransaction from(StockQty stockQty) {
		StockTrxTransaction trx = new StockTrxTransaction();
        // fromQty is zero and toQty is the counted value. Once the earlier rows are disabled, a
        // stock holding 7 that is counted at 5 ends at 5 - 0 = 5.
        trx.type = StockTrxType.inventory;
        trx.fromArticle = trx.toArticle = stockQty.article;
        trx.fromStock = trx.toStock = stockQty.stock;
        trx.fromQty = BigDecimal.ZERO;
        trx.toQty = stockQty.qty;
        trx.stockItem = stockQty.stockItem;
		return trx;
	}

	/**
	 * Returns the property name behind a Keys key object.
	 */
	public static String name(Object key) {
		return Keys.getProperty(key).getName();
	}

	@Override
	public StockTrx execute() {
		// When the item has no id, it is looked up or created under fromArticle, or under
		// toArticle when there is no from article.
		if (stockItem != null && stockItem.id == null) {
			stockItem = StockItem.getOrCreate(repository(), fromArticle != null ? fromArticle : toArticle, stockItem.getChargeNumber(), stockItem.serialNumber, stockItem.expiryDate);
		}
		StockTrx trx = new StockTrx();
        trx.type = this.type;
        trx.fromArticle = this.fromArticle;
        trx.fromQty = this.fromQty;
        trx.fromStock = this.fromStock;
        trx.stockItem = this.stockItem;
        trx.toArticle = this.toArticle;
        trx.toQty = this.toQty;
        trx.toStock = this.toStock;
        // Only rows whose flag is true enter the sums in updateQty and updateArticleQty.
        trx.fromStockRelevant = trx.type.isFromStockRelevant();
        trx.toStockRelevant = trx.type.hasTo();
        
        // Types not listed here, such as inventory or consumation, get no document position at
        // this step.
        if (type == StockTrxType.intake) {
			trx.documentPosition = intakePosition != null ? intakePosition.id : null;
		} else if (type == StockTrxType.purchase) {
			trx.documentPosition = purchasePosition != null ? purchasePosition.id : null;
		} else if (type == StockTrxType.delivery || type == StockTrxType.picking) {
			trx.documentPosition = deliveryPosition != null ? deliveryPosition.id : null;
		} else if (type == StockTrxType.sale) {
			trx.documentPosition = salePosition != null ? salePosition.id : null;
		} else if (type == StockTrxType.relocation) {
			trx.documentPosition = relocationPosition != null ? relocationPosition.id : null;
	    }
		
		// For delivery this replaces the delivery position chosen above with the id of the sale
		// position that was just added to the project.
		if ((type == StockTrxType.consumation || type == StockTrxType.delivery) && project != null) {
			trx.documentPosition = addPosition(project, fromArticle, fromQty, stockItem).id;
		}
		
		// This runs before the transaction row is inserted. All messages are joined as "key: text"
		// into one exception.
		List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			throw new IllegalArgumentException(validationMessages.stream().map(m -> m.getKey() + ": " + m.getFormattedText()).collect(Collectors.joining(", ")));
		}
		
        // Inventory needs the earlier rows disabled before its own row is inserted.
        if (trx.type == StockTrxType.inventory) {
            executeInventory(trx);
        } else {
            trx.id = (Long) repository().insert(trx);
            // A relocation has two different stocks, so both StockQty rows are rebuilt.
            if (trx.toStock != null) {
                updateQty(trx.toStock, trx.toArticle, stockItem);
            }
            if (trx.fromStock != null) {
                updateQty(trx.fromStock, trx.fromArticle, stockItem);
            }
        }

		if (fromArticle != null) {
			updateArticleQty(fromArticle);
		}
		// Articles are compared by id, so an article on both sides is totalled only once.
		if (toArticle != null && !EqualsHelper.equalsById(fromArticle, toArticle)) {
			updateArticleQty(toArticle);
		}

		return trx;
	}

	/**
	 * The order matters here. If the row were inserted first, the disabling update would also
	 * match the new row and clear its flag.
	 */
	void executeInventory(StockTrx trx) {
		setPreviousTrxToNotStockRelevant(trx.toArticle, trx.toStock, trx.stockItem);
		trx.id = (Long) repository().insert(trx);
		updateQty(trx.toStock, trx.toArticle, trx.stockItem);
	}

	/**
	 * Both updates take the same parameters: false as the new value, true as the old value, then
	 * the article id, the stock id and, only when present, the stock item id. A missing item is
	 * matched with IS NULL, because "= NULL" would match nothing.
	 */
	void setPreviousTrxToNotStockRelevant(ArticleRef article, StockRef stock, StockItem stockItem) {
		Long stockItemId = stockItem != null ? stockItem.id : null; 
		if (repository() instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository();
			Serializable[] parameters = stockItemId != null ? new Serializable[] { false, true, article.id, stock.id, stockItemId }
				: new Serializable[] { false, true, article.id, stock.id };
			String sql;
			sql = "UPDATE " + $(StockTrx.class) + " SET " + $(StockTrx.$.toStockRelevant) + " = ? WHERE "
					+ $(StockTrx.$.toStockRelevant) + " = ? AND " + $(StockTrx.$.toArticle) + " = ? AND "
					+ $(StockTrx.$.toStock) + " = ? AND " + $(StockTrx.$.stockItem) + (stockItemId != null ? " = ?" : " IS NULL");
			sqlRepository.execute(sql, parameters);
			sql = "UPDATE " + $(StockTrx.class) + " SET " + $(StockTrx.$.fromStockRelevant) + " = ? WHERE "
					+ $(StockTrx.$.fromStockRelevant) + " = ? AND " + $(StockTrx.$.fromArticle) + " = ? AND "
					+ $(StockTrx.$.fromStock) + " = ? AND " + $(StockTrx.$.stockItem) + (stockItemId != null ? " = ?" : " IS NULL");
			sqlRepository.execute(sql, parameters);
		} else {
			// The non-SQL path loads each matching row and updates it one by one, for the to side
			// and then for the from side.
			List<StockTrx> stockTrxs = repository().find(StockTrx.class, By.field(StockTrx.$.toStockRelevant, true)
					.and(By.field(StockTrx.$.toArticle.id, article.id))
					.and(By.field(StockTrx.$.toStock.id, stock.id))
					.and(By.field(StockTrx.$.stockItem.id, stockItemId)));
			stockTrxs.forEach(s -> {
				s.toStockRelevant = false;
				repository().update(s);
			});
			stockTrxs = repository().find(StockTrx.class, By.field(StockTrx.$.fromStockRelevant, true)
					.and(By.field(StockTrx.$.fromArticle.id, article.id))
					.and(By.field(StockTrx.$.fromStock.id, stock.id))
					.and(By.field(StockTrx.$.stockItem.id, stockItemId)));
			stockTrxs.forEach(s -> {
				s.fromStockRelevant = false; 
				repository().update(s);
			});
		}
	}
	
	/**
	 * Rebuilds one StockQty from the transaction sums. For example, to-quantities of 10 and
	 * from-quantities of 3 give 7. Only the first StockQty found is used.
	 */
	void updateQty(StockRef stock, ArticleRef article, StockItem stockItem) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true)
				.and(By.field(StockTrx.$.toArticle.id, article.id))
				.and(By.field(StockTrx.$.toStock.id, stock.id))
				.and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true)
				.and(By.field(StockTrx.$.fromArticle.id, article.id))
				.and(By.field(StockTrx.$.fromStock.id, stock.id))
				.and(By.field(StockTrx.$.stockItem.id, stockItem != null ? stockItem.id : null)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);
		boolean qtyZero = qty.signum() == 0;

		List<StockQty> stockQtyList = repository().find(StockQty.class,
				By.field(StockQty.$.stock, stock).and(By.field(StockQty.$.article, article).and(By.field(StockQty.$.stockItem, stockItem))));

		if (!stockQtyList.isEmpty()) {
			StockQty stockQty = stockQtyList.get(0);
			// A zero result deletes the existing row, and no row is created for zero, so StockQty
			// rows hold only non-zero quantities.
			if (!qtyZero) {
				stockQty.qty = qty;
				repository().update(stockQty);
			} else {
				repository().delete(stockQty);
			}
		} else if (!qtyZero) {
			StockQty stockQty = new StockQty();
			stockQty.article = article;
			stockQty.stock = stock;
			stockQty.stockItem = stockItem;
			stockQty.qty = qty;
			repository().insert(stockQty);
		}
	}

	/**
	 * Totals the article over all stocks and stores that total, together with the stock indicator,
	 * on the Article row.
	 */
	void updateArticleQty(ArticleRef articleRef) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, articleRef.id)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, articleRef.id)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);

		// one stock: its id, several stocks: the negative count, none: 0
		int stockIdOrStockCount = (int) repository().count(StockQty.class, By.field(StockQty.$.article.id, articleRef.id));
		// With exactly one StockQty row, the field takes that row's stock id. Three rows give -3.
		if (stockIdOrStockCount == 1) {
			stockIdOrStockCount = repository().find(StockQty.class, By.field(StockQty.$.article.id, articleRef.id)).get(0).stock.id;
		} else if (stockIdOrStockCount > 1) {
			stockIdOrStockCount = -stockIdOrStockCount;
		}
		
		if (repository() instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository();
			// The type is read through the article's base article, and validateQty may throw
			// before the UPDATE runs.
			ArticleType articleType = sqlRepository.execute(ArticleType.class, "SELECT " + $(ArticleBase.$.type) + " FROM " + $(ArticleBase.class) + " ab WHERE ab.id = (SELECT a." + $(Article.$.articleBase) + " FROM " + $(Article.class) + " a WHERE a.id = ?)", articleRef.id);
			validateQty(articleType, qty);
			sqlRepository.execute("UPDATE " + $(Article.class) + " SET " + $(Article.$.qty) + " =  ?, " + $(Article.$.stockIdOrStockCount) + " = ? WHERE id = ?", qty, stockIdOrStockCount, articleRef.id);
		} else {
			Article article = repository().read(Article.class, articleRef.id);
			validateQty(article.articleBase.type, qty);
			article.qty = qty;
			article.stockIdOrStockCount = stockIdOrStockCount;
			repository().update(article);
		}
	}

	/**
	 * Service articles never pass. A unique article only accepts a total of 0 or 1. compareTo
	 * ignores scale, so 1.00 passes and 2 throws.
	 */
	private void validateQty(ArticleType articleType, BigDecimal qty) {
		if (articleType == ArticleType.service) {
			throw new IllegalArgumentException("Artikel darf kein Service sein");
		}
		if (articleType == ArticleType.uniqueArticle) {
			if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ONE.compareTo(qty) != 0) {
				throw new IllegalArgumentException(
						"Bei einem Einzelartikel darf der Bestand nur 0 oder 1 sein, nicht " + qty);
			}
		}
	}

	/**
	 * Reads the sale again so that the position is added to its current list. qtyDone is set to
	 * the moved quantity.
	 */
	private SalePosition addPosition(Sale sale, ArticleRef articleRef, BigDecimal qty, StockItem stockItem) {
		sale = repository().read(Sale.class, sale.id);
		SalePosition position = new SalePosition();
		position.sale = sale;
		Article article = repository().read(Article.class, articleRef.id);
		position.setArticle(article, qty);
		position.qtyDone = qty;
		position.stockItem = stockItem;
		BusinessPosition.addPosition(sale.positions, position);
		// The sale is saved through the document transaction and read once more. The last position
		// is returned so that the caller gets the id the save assigned.
		new SaveDocumentTransaction<>(sale).execute();
		sale = repository().read(Sale.class, sale.id);
		return sale.positions.get(sale.positions.size() - 1);
	}

}
