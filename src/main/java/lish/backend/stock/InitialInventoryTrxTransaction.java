/*
 * Records an opening stock count for one article in one stock. It validates and inserts an
 * inventory stock transaction, inserts a matching stock quantity, and then writes the quantity and
 * stock id straight onto the article row.
 */
package lish.backend.stock;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class InitialInventoryTrxTransaction implements Transaction<Void>{
	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	public Article.ArticleRef article;
	@NotEmpty(zeroAllowed = true)
	public BigDecimal qty;
	@NotEmpty
	public Stock.StockRef stock;
	public StockItem stockItem;

	@Override
	public Void execute() {
		execute(sqlRepository());
		return null;
	}
	
	/**
	 * Takes the repository as an argument, so a caller holding its own repository can run it; the
	 * no-argument execute passes sqlRepository().
	 */
	public StockTrx execute(SqlRepository repository) {
		StockTrx trx = new StockTrx();
		trx.type = StockTrxType.inventory;
		trx.fromArticle = article;
		// An inventory entry has nothing on the from side: the from quantity is zero, and the
		// counted quantity goes to the to side for the same article and stock.
		trx.fromQty = BigDecimal.ZERO;
		trx.fromStock = stock;
		trx.stockItem = stockItem;
		trx.toArticle = article;
		trx.toQty = qty;
		trx.toStock = stock;
		trx.fromStockRelevant = trx.type.isFromStockRelevant();
		trx.toStockRelevant = trx.type.hasTo();

		// Nothing is written when validation fails; the messages are joined as "key: text" pairs
		// into the exception.
		List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			throw new IllegalArgumentException(validationMessages.stream().map(m -> m.getKey() + ": " + m.getFormattedText()).collect(Collectors.joining(", ")));
		}
		
		repository.insert(trx);
		StockQty stockQty = new StockQty();
		stockQty.article = article;
		stockQty.stock = stock;
		stockQty.stockItem = stockItem;
		stockQty.qty = qty;
		repository.insert(stockQty);
		
		// Sets the article's qty to the counted quantity, overwriting any earlier value, and
		// stores this stock's id in stockIdOrStockCount.
		String sql = "UPDATE " + $(Article.class) + " SET " + $(Article.$.qty) + " =  ?, " + $(Article.$.stockIdOrStockCount) + " = ? WHERE id = ?";
		repository.execute(sql, new Serializable[] { qty, stock.id, article.id });
		
		return trx;
	}

}
