/*
 * Builds read-only row forms for positions, one form per row, with captions only on the first row.
 * Business positions show an article link, text, quantity, price, discount and value; other
 * positions show only the article number and name as plain values, plus the quantity. Both layouts
 * go through PositionFormFactory.ArticleRow, so the text takes what is left of the 24 columns.
 */
package lish.frontend.document;

import java.util.List;

import lish.frontend.util.LisheaneForm;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;

/**
 * Read-only rows of positions in 24 columns: number, article, text, quantity and, for priced
 * positions, price, discount and value.
 */
public class ReadOnlyPositionFormFactory<POS extends DocumentPosition<POS, ?>> implements TableFormElement.TableRowFormFactory<POS> {

	@Override
	public Form<POS> create(POS position, int row, boolean editable) {
		Form<POS> form = new LisheaneForm<>(false, 24, 20);
		form.setIgnoreCaption(row > 0);
		// The keys object of the position's own class decides which of the two layouts is used.
		POS $ = position.getKeys();
		PositionFormFactory.ArticleRow articleRow;
		if ($ instanceof BusinessPosition<?, ?> b) {
			BusinessPosition<?, ?> businessPosition = (BusinessPosition<?, ?>) position;
			// The number element carries the article, so ArticleRow.addVariation can read its
			// variant later.
			Object number = createArticleLink(position, null, businessPosition.article, b.article.number, row, true);
			articleRow = new PositionFormFactory.ArticleRow(b.getPositionText(), number, new TextFormElement(b.text), form.columns);
			articleRow.add(new TextFormElement($.qty), 2);
			articleRow.add(LisheaneForm.moneyRight(b.price), 2);
			articleRow.add(new TextFormElement(b.discount), 2);
			// Widths 2 + 2 + 2 + 3 = 9, plus number 3 and position text 1, leave 24 - 9 - 1 - 3 =
			// 11 columns for the text.
			articleRow.add(LisheaneForm.moneyRight(b.getDisplayValue()), 3);
		} else {
			BusinessPosition.PositionArticle article = position.getArticle();
			articleRow = new PositionFormFactory.ArticleRow("", article != null ? article.number : "", article != null ? article.name : "", form.columns);
			// Here only the quantity is added, so the name gets 24 - 3 - 1 - 3 = 17 columns.
			articleRow.add(new TextFormElement($.qty), 3);
		}
		form.line(articleRow.toArray());
		return form;
	}

	/**
	 * The article number of a row; it carries the article, so the row can show its variant.
	 */
	public static <P> Object createArticleLink(P position, List<P> positions, BusinessPosition.PositionArticle article, String numberKey, int row, boolean showNumber) {
		// Builds an ArticleLinkFormElement from the number key, the article and showNumber.
		return new ArticleLinkFormElement(numberKey, article, showNumber);
	}

	public static class ArticleLinkFormElement extends TextFormElement {
		public final BusinessPosition.PositionArticle article;

		public ArticleLinkFormElement(String key, BusinessPosition.PositionArticle article, boolean showNumber) {
			// The key string is resolved to its property through Keys.getProperty.
			super(Keys.getProperty(key));
			this.article = article;
		}
	}
}
