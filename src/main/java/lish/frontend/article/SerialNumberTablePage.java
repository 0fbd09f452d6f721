/*
 * Lists and edits the stock items of one article, identified by the article view's id. load finds
 * the stock items whose article id matches, and the table shows their serial number and expiry
 * date. New items start with that article as a reference, and the form shows the article read-only
 * while requiring a serial number.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.StockItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class SerialNumberTablePage extends SimpleTableEditorPage<StockItem> {
	private final ArticleView articleView;
	
	public SerialNumberTablePage(ArticleView articleView) {
		this.articleView = articleView;
	}
	
	@Override
	protected Object[] getNameArguments() {
		// The page name receives the localized "serialNumber" string as its argument.
		return new Object[] {Resources.getString("serialNumber")};
	}
	
	@Override
	protected StockItem createObject() {
		StockItem serializedArticle = new StockItem();
		// Each new item reads the full article again and keeps only a reference view of it.
		Article article = Backend.read(Article.class, articleView.articleId);
		serializedArticle.article = ViewUtils.view(article, new Article.ArticleRef());
		return serializedArticle;
	}
	
	@Override
    protected Form<StockItem> createForm(boolean editable, boolean newObject) {
	    Form<StockItem> form = new Form<>(2);
	    form.line(Form.readonly(StockItem.$.article));
	    form.line(Form.notEmpty(StockItem.$.serialNumber));
	    return form;
    }
	
	@Override
	protected Object[] getColumns() {
		return new Object[]{StockItem.$.serialNumber, StockItem.$.expiryDate};
	}
	
	@Override
	protected List<StockItem> load() {
		return Backend.find(StockItem.class, By.field(StockItem.$.article.id, articleView.articleId));
	}
	
}
