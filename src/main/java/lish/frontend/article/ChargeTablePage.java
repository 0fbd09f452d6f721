/*
 * Table editor page for one article's charges: rows are loaded by the article id, and new charges
 * are created with a reference to that article, which the form shows read-only.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.Charge;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class ChargeTablePage extends SimpleTableEditorPage<Charge> {
	private final ArticleView articleView;

	public ChargeTablePage(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected Charge createObject() {
		Charge charge = new Charge();
		// The full article is read and reduced to an ArticleRef view for the new charge.
		Article article = Backend.read(Article.class, articleView.articleId);
		charge.article = ViewUtils.view(article, new Article.ArticleRef());
		return charge;
	}

	@Override
	protected Form<Charge> createForm(boolean editable, boolean newObject) {
		Form<Charge> form = new Form<>(2);
		form.line(Form.readonly(Charge.$.article));
		form.line(Charge.$.number);
		form.line(Charge.$.productionDate);
		return form;
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] { Charge.$.number,  Charge.$.productionDate };
	}
	
	@Override
	protected List<Charge> load() {
		// A null article yields an empty list without a query.
		if (articleView != null) {
			return Backend.find(Charge.class, By.field(Charge.$.article.id, articleView.articleId));
		} else {
			return List.of();
		}
	}
	
	}
