/*
 * ServiceEditor reads the stored article for the view's id, and ServiceCreator prepares a new one.
 * Both show a ServiceArticleForm and save through saveService. saveService wraps the article and
 * its base in an ArticleView, runs the variant save transaction and reads the article back, so the
 * editor ends with the stored state.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;

/**
 * Edits a service: an article without stock, with its base in one form.
 */
public class ServiceEditor extends Editor.SimpleEditor<Article> {

	/**
	 * Only its articleId is used, to read a fresh Article.
	 */
	private final ArticleView articleView;

	public ServiceEditor(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected Article createObject() {
		return Backend.read(Article.class, articleView.articleId);
	}

	@Override
	protected Form<Article> createForm() {
		return new ServiceArticleForm();
	}

	@Override
	protected Article save(Article article) {
		return saveService(article);
	}

	/**
	 * Saved as an article base with one article, the same way articles with variants are saved.
	 */
	static Article saveService(Article article) {
		ArticleView view = new ArticleView();
		view.articleBase = article.articleBase;
		view.articles.add(article);
		ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(view));
		// Read back by the articleId of the saved view, so the result holds what was stored.
		return Backend.read(Article.class, saved.articleId);
	}

	public static class ServiceCreator extends Editor.SimpleEditor<Article> {

		@Override
		protected Article createObject() {
			Article article = new Article();
			// Each new unsaved article takes the counter's current value and lowers it by one, so
			// two articles created in turn get different ids.
			article.id = Article.NEXT_TEMP_ID.getAndDecrement();
			// The number is drawn from the article numbering when the creator builds its object.
			article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			article.articleBase = new ArticleBase();
			article.articleBase.type = ArticleBase.ArticleType.service;
			article.articleBase.articleUnit = ArticleUnit.piece();
			// Revenue and expense accounts come from the service type and the VAT from the
			// settings, so the form opens with these filled in.
			article.articleBase.accountRevenue = article.articleBase.type.getRevenueAccount();
			article.articleBase.accountExpense = article.articleBase.type.getExpenseAccount();
			article.articleBase.vatType = Settings.get().defaultVatType;
			article.articleBase.vat = Settings.get().defaultVat;
			return article;
		}

		@Override
		protected Form<Article> createForm() {
			return new ServiceArticleForm();
		}

		@Override
		protected Article save(Article article) {
			return saveService(article);
		}
	}

	public static class ServiceArticleForm extends LisheaneForm<Article> {

		public ServiceArticleForm() {
			super(true, 4);
			// The VAT list is read once for each form built, and both account combos take their
			// choices from Account.get().
			List<Vat> vats = Vat.getVats();
			line(Article.$.number, Article.$.name, Article.$.name, Article.$.barcode);
			line(new StringFormElement(Article.$.articleBase.description, 3));
			line(Article.$.articleBase.articleGroup, Article.$.articleBase.salesCategory, Form.noNull(Article.$.articleBase.articleUnit), Article.$.price);
			line(new EnumFormElement<>(Article.$.articleBase.vatType, false), new ComboBoxFormElement<>(Article.$.articleBase.vat, vats, ComboBoxFormElement.NO_NULL_STRING), //
					new ComboBoxFormElement<>(Keys.getProperty(Article.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING), //
					new ComboBoxFormElement<>(Keys.getProperty(Article.$.articleBase.accountExpense), Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING));
		}
	}
}
