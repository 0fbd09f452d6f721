/*
 * Edits an existing article group: the selected ArticleView is cloned, and the copy is refilled
 * with its ArticleBase and every Article sharing that base. Saving writes the base and all
 * variants back through SaveArticleWithVariantsTransaction.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class ArticleEditor extends Editor.ObjectEditor<ArticleView> {
	
	public ArticleEditor() {
	}

	public ArticleEditor(ArticleView view) {
		selectionChanged(view);
	}

	@Override
	protected ArticleView createObject() {
		ArticleView article = CloneHelper.clone(getSelectedObject());
		
		article.articleBase = Backend.read(ArticleBase.class, article.articleBaseId);
		article.articles.clear();
		article.images = new ArrayList<>();
		
		List<Article> allArticles = Backend.find(Article.class, By.field(Article.$.articleBase, article.articleBase));
		allArticles = new ArrayList<>(allArticles);
		Comparator<Article> byPackage = Comparator.comparing((Article a) -> a.isPackage());
		// Since false sorts before true, plain articles come first and packages last, each ordered
		// by prototype number.
		allArticles.sort(byPackage.thenComparing(Article::getPrototypeNumber));
		for (Article a : allArticles) {
			if (a.isPackage()) {
				// The package quantity is taken from its first part only, so a package is assumed
				// to have at least one part.
				a.packageQty = a.parts.get(0).qty;
			}
			a.stockQty = new Article.ArticleStockQty(a);
			article.articles.add(a);
			
			// Merges the images of all variants, keeping only the first image for each URL. If two
			// variants share one URL, the merged view holds it once.
			nextImage:
			for (ArticleImage i : a.images) {
				for (ArticleImage added : article.images) {
					if (StringUtils.equals(i.url, added.url)) {
						continue nextImage;
					}
				}
				article.images.add(i);
			}
		}
		return article;
	}
	
	@Override
	protected Form<ArticleView> createForm() {
		// The form is chosen by the type of the selected view, not by the reloaded base.
		return new ArticleForm(getSelectedObject().type);
	}

	@Override
	protected ArticleView save(ArticleView article) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(article));
	}
	
}
