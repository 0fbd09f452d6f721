package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.model.article.Article;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleBase.SerialNumberHandling;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.util.resources.Resources;

/**
 * Shows one article with its quantities. From here the article is edited and its charges and
 * serial numbers are listed. With the list of the table page the wheel moves through its rows.
 */
public class ArticlePage implements Page.WheelPage {

	/**
	 * Replaced by wheel and refresh, so getTitle and getActions follow the article currently
	 * shown.
	 */
	private ArticleView articleView;
	/**
	 * Empty when the page is built from a single article; then getCurrentWheelIndex is null and
	 * wheel does nothing.
	 */
	private final List<ArticleView> articleViews;
	/**
	 * Kept so refresh can put the reloaded view into a form already on screen; null until
	 * getContent runs.
	 */
	private Form<ArticleView> form;

	public ArticlePage(ArticleView articleView, List<ArticleView> articleViews) {
		this.articleView = articleView;
		this.articleViews = articleViews != null ? articleViews : List.of();
	}

	public ArticlePage(Article article) {
		this(load(article.id), null);
	}

	public ArticlePage(Integer articleId) {
		this(load(articleId), null);
	}

	private static ArticleView load(Integer articleId) {
		// Only the first view of the loader's list is used; an empty list throws.
		return Backend.execute(new ArticleLoader(articleId)).get(0);
	}

	@Override
	public String getTitle() {
		return Resources.getString(Article.class) + " " + articleView.number;
	}

	@Override
	public IContent getContent() {
		form = new Form<>(false, 4);
		form.line(ArticleView.$.number, ArticleView.$.name, ArticleView.$.variant, ArticleView.$.type);
		form.line(ArticleView.$.barcode, ArticleView.$.articleGroup, ArticleView.$.salesCategory, ArticleView.$.getUnit());
		form.line(ArticleView.$.purchasePrice, ArticleView.$.costPrice, ArticleView.$.uvp, ArticleView.$.price);
		// Quantity lines appear only for stockable articles; the empty strings fill the unused
		// cells.
		if (articleView.isStockable()) {
			form.line(ArticleView.$.qty, ArticleView.$.qtySum, ArticleView.$.qtyReserved, ArticleView.$.qtyPurchaseOpen);
			form.line(ArticleView.$.minimalQty, ArticleView.$.getStockText(), "", "");
		}
		form.setObject(articleView);
		return form.getContent();
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new ArticleEditAction());
		if (articleView.stockHandling == StockHandling.qtyAndCharge) {
			actions.add(new PageAction(new ChargeTablePage(articleView)));
		}
		if (articleView.serialNumberHandling != null && articleView.serialNumberHandling != SerialNumberHandling.none) {
			actions.add(new PageAction(new SerialNumberTablePage(articleView)));
		}
		return actions;
	}

	private void refresh() {
		// Reloads by id so the page shows the saved values rather than the object given to the
		// editor.
		articleView = load(articleView.articleId);
		if (form != null) {
			form.setObject(articleView);
		}
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int index = indexOf();
		return index >= 0 ? index : null;
	}

	@Override
	public Integer getMaxIndex() {
		return articleViews.size();
	}

	@Override
	public void wheel(int amount) {
		int index = indexOf();
		// With 5 views and the current one at index 2, amount 1 moves to index 3, while amount 3
		// would reach 5 and leaves the page unchanged.
		if (index >= 0 && index + amount >= 0 && index + amount < articleViews.size()) {
			articleView = articleViews.get(index + amount);
			refresh();
		}
	}

	private int indexOf() {
		for (int i = 0; i < articleViews.size(); i++) {
			// Compares by articleId because after refresh articleView is a newly loaded object,
			// not the instance held in the list.
			if (articleViews.get(i).articleId.equals(articleView.articleId)) {
				return i;
			}
		}
		return -1;
	}

	public class ArticleEditAction extends Action {

		@Override
		public void run() {
			// Services use their own editor; both editors reload the page when they finish.
			if (articleView.type == ArticleType.service) {
				new ServiceEditor(articleView).run(result -> refresh());
			} else {
				new ArticleEditor(articleView).run(result -> refresh());
			}
		}
	}
}
