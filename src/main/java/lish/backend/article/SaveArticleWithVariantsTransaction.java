/*
 * Saves an ArticleView's base and all its articles in one transaction. New articles carry negative
 * temporary ids; they are inserted and every reference to them from the other articles is moved to
 * the real id. Stored articles are updated only when their content changed. Edited stock
 * quantities become StockTrxTransaction runs, and the first article is reloaded as the result.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class SaveArticleWithVariantsTransaction implements Transaction<ArticleView> {
	private static final long serialVersionUID = 1L;
	
	private final ArticleView articleView;
	
	public SaveArticleWithVariantsTransaction(ArticleView articleView) {
		this.articleView = articleView;
	}
	
	@Override
	public ArticleView execute() {
		// Ids are saved before _execute overwrites them, so a failed save leaves the view with its
		// temporary ids and can be submitted again.
		Integer savedArticleBaseId = articleView.articleBase.id;
		List<Integer> savedArticleIds = articleView.articles.stream().map(article -> article.id).toList();
		try {
			return _execute();
		} catch (Exception x) {
			articleView.articleBase.id = savedArticleBaseId;
			// new articles get their temporary ids back, also where other articles refer to them
			for (int i = 0; i < savedArticleIds.size(); i++) {
				// The references still hold the new id at this point, so they must be moved back
				// before the article's own id is reset.
				changeReferences(articleView.articles.get(i).id, savedArticleIds.get(i));
				articleView.articles.get(i).id = savedArticleIds.get(i);
			}
			throw x;
		}
	}

	/**
	 * Points the prototype and first-part references of all articles from one id to another.
	 */
	private void changeReferences(Integer id, Integer newId) {
		articleView.articles.forEach(a -> {
			if (a.prototype != null && a.prototype.id.equals(id)) {
				a.prototype.id = newId;
			}
			// Only the first entry of parts is checked and moved.
			if (!a.parts.isEmpty() && a.parts.get(0).part.id.equals(id)) {
				a.parts.get(0).part.id = newId;
			}
		});
	}

	private ArticleView _execute() {
		articleView.copyValuesFromPrototypes();
		
		if (articleView.articleBase.id == null) {
			// The generated id is kept on the view so every article below points to the stored
			// base.
			articleView.articleBase.id = (Integer) repository().insert(articleView.articleBase); 
		} else {
			repository().update(articleView.articleBase);
		}
		
		articleView.articles.stream().forEach(article -> {
			
			article.articleBase = articleView.articleBase;
				
			Integer id = article.id;
			// A negative id marks an article not yet stored.
			boolean idWasTemporary = id < 0;
			if (idWasTemporary) {
				article.id = (Integer) insert(article); 
			} else {
				Article existingArticle = read(Article.class, article.id);
				
				// inputs don't change these values:
				article.lastUpdate = null;
				existingArticle.lastUpdate = null;
				article.lastChangeUser = null;
				existingArticle.lastChangeUser = null;
				existingArticle.articleBase.lastUpdate = null;
				article.articleBase.lastUpdate = null;
				existingArticle.articleBase.lastChangeUser = null;
				article.articleBase.lastChangeUser = null;

				// stocks get updated via StockTrxTransaction
				existingArticle.stockQty = article.stockQty;
				existingArticle.packageQty = article.packageQty;

				// With the audit and stock fields aligned, a save without real edits writes
				// nothing.
				if (!EqualsHelper.equals(existingArticle, article)) {
					repository().update(article);
				}
			}
			
			// loop through all other articles and set new id if we just changed it
			if (idWasTemporary) {
				// Articles are handled in list order, so a variant whose prototype was inserted
				// just before gets the real id, e.g. prototype -1 stored as 57 turns the variant's
				// prototype reference from -1 into 57.
				changeReferences(id, article.id);
			}
			

			Article.ArticleRef articleRef = Article.ArticleRef.of(article);
			if (article.stockQty != null && article.stockQty.getStockQtys() != null) {
				List<StockQty> existingStockQtys;
				// A new article has no stored quantities; its quantities, stock items and charges
				// are pointed at the freshly stored article.
				if (idWasTemporary) {
					existingStockQtys = List.of();
					for (StockQty stockQty : article.stockQty.getStockQtys()) {
						stockQty.article = articleRef;
						if (stockQty.stockItem != null) {
							stockQty.stockItem.article = articleRef;
							if (stockQty.stockItem.charge != null) {
								stockQty.stockItem.charge.article = articleRef;
							}
						}
					}
				} else {
					// A mutable copy, because each matched entry is removed and whatever remains
					// is cleared to zero below.
					existingStockQtys = new ArrayList<>(repository().find(StockQty.class, By.field(StockQty.$.article.id, article.id)));
				}

				
				for (StockQty stockQty : article.stockQty.getStockQtys()) {
					if (stockQty.id != null) { 
						StockQty existingStockQty = existingStockQtys.stream().filter(sq -> sq.id.equals(stockQty.id)).findAny().orElse(null);
						if (existingStockQty != null) {
							existingStockQtys.remove(existingStockQty);
							boolean sameQty = EqualsHelper.equals(existingStockQty.qty, stockQty.qty);
							// A changed stock with the same quantity becomes a relocation;
							// changing both stock and quantity at once throws, and execute then
							// restores the ids.
							if (!EqualsHelper.equalsById(existingStockQty.stock, stockQty.stock)) {
								if (sameQty) {
									StockTrxTransaction trx = new StockTrxTransaction();
									trx.type = StockTrxType.relocation;
									trx.fromQty = trx.toQty = existingStockQty.qty;
									trx.fromStock = existingStockQty.stock;
									trx.toStock = stockQty.stock;
									trx.toArticle = articleRef;
									trx.fromArticle = articleRef;
									trx.execute();
								} else {
									throw new IllegalArgumentException("Es kann nur entweder Anzahl oder Lager geändert werden");
								}			
								continue;
							} else if (sameQty) {
								// existing stock qty without change
								continue;
							}
						}
					}
		
					// Reached for quantities without an id, without a stored match, or with a new
					// quantity in the same stock.
					stockQty.article = articleRef;
					StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
					trx.execute();
				}

				// Stored quantities missing from the edited list are zeroed by an inventory
				// transaction, e.g. 5 in a stock goes to 0.
				for (StockQty stockQty : existingStockQtys) {
					StockTrxTransaction trx = new StockTrxTransaction();
					trx.type = StockTrxType.inventory;
					trx.fromQty = trx.toQty = stockQty.qty;
					trx.fromStock = stockQty.stock;
					trx.toStock = stockQty.stock;
					trx.toQty = BigDecimal.ZERO;
					trx.toArticle = articleRef;
					trx.fromArticle = articleRef;
					trx.execute();
				}
			}
		});
		
		// Returns the view row of the first article, loaded by id through the same query paths as
		// ArticleLoader.
		return new ArticleLoader(articleView.articles.get(0).id).execute().get(0);
	}
}
