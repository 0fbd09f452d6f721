/*
 * Builds the row form of each position in an editable positions table, laid out by ArticleRow so
 * the text gets the columns left after the fixed-width elements. Dependencies on the article field
 * read the full Article and call setArticle on the position, copying name, price and VAT, and for
 * sale positions the account, into the row. The add and delete actions change the document's
 * position list and then call the change listener. The add footer exists only after document() has
 * set a document.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.util.LisheaneForm;
import lish.model.article.Article;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.Document;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Selection;
import org.minimalj.util.resources.Resources;

/**
 * Editable rows of priced positions in 24 columns: number, article, text, quantity, price,
 * discount, value and delete. Choosing an article fills text, price and VAT.
 */
public class PositionFormFactory<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> implements TableFormElement.TableRowFormFactory<POS> {

	/**
	 * Keys object of the position class, used as form keys; its runtime class is also instantiated
	 * for new positions.
	 */
	protected final POS $;
	protected final Runnable positionsChangeListener;
	protected final boolean withStock;
	/**
	 * Set through document(); while it is null there is no footer.
	 */
	protected DOC document;

	public PositionFormFactory(Runnable positionsChangeListener, POS positionKeys, boolean withStock) {
		this.positionsChangeListener = positionsChangeListener;
		this.$ = positionKeys;
		this.withStock = withStock;
	}

	public PositionFormFactory<DOC, POS> document(DOC document) {
		this.document = document;
		return this;
	}

	public Form<POS> createForm(boolean editable) {
		return new LisheaneForm<>(editable, 24, 20);
	}

	@Override
	public Form<POS> create(POS position, int row, boolean editable) {
		Form<POS> form = createForm(editable);
		// Only the first row shows captions, so the table gets a single heading row.
		form.setIgnoreCaption(row > 0);
		// With 24 columns the layout is position text 1, article number 3, then five elements of
		// width 2, which leaves 24 - 10 - 1 - 3 = 10 columns for the text.
		ArticleRow articleRow = new ArticleRow(new TextFormElement($.getPositionText()), new PositionArticleFormElement($.article), $.text, form.columns);
		articleRow.add($.qty, 2);
		articleRow.add($.price, 2);
		articleRow.add($.discount, 2);
		articleRow.add(LisheaneForm.moneyRight($.getDisplayValue()), 2);
		articleRow.add(new ActionFormElement(new DeletePositionAction(position)), 2);
		form.line(articleRow.toArray());
		// Choosing an article puts its name into the text; clearing the article keeps the current
		// text.
		form.addDependency($.article, (PositionArticle a, POS p) -> a != null ? a.name : p.text, $.text);
		form.addDependency($.article, (PositionArticle a, POS p) -> a != null ? price(a, p) : p.price, $.price);
		// The VAT dependency reads the article again and calls setArticle with the current
		// quantity, then returns the rate the position received.
		form.addDependency($.article, (PositionArticle a, POS p) -> {
			if (a == null) return p.vatPercent;
			p.setArticle(Backend.read(Article.class, a.id), p.qty);
			return p.vatPercent;
		}, $.vatPercent);
		// Only sale positions get this; s is the keys object typed as SalePosition, so its account
		// key can be addressed.
		if ($ instanceof SalePosition s) {
			// the chosen article brings its revenue account (see SalePosition.setArticle)
			((Form<SalePosition>) form).addDependency(s.article, (PositionArticle a, SalePosition p) -> {
				if (a != null) p.setArticle(Backend.read(Article.class, a.id), p.qty);
				return p.account;
			}, s.account);
		}
		return form;
	}

	private BigDecimal price(PositionArticle article, POS position) {
		// A null quantity is passed to setArticle as one.
		position.setArticle(Backend.read(Article.class, article.id), position.qty != null ? position.qty : BigDecimal.ONE);
		return position.price;
	}

	@Override
	public IComponent createFooter() {
		return document != null ? TableFormElement.TableRowFormFactory.createFooter(List.of(new AddPositionAction()), 6, 100) : null;
	}

	protected class AddPositionAction extends Action {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// The new position is an instance of the keys' runtime class, belongs to the current
			// document and starts with a quantity of one.
			POS position = (POS) org.minimalj.util.CloneHelper.newInstance($.getClass());
			position.setDocument(document);
			position.qty = BigDecimal.ONE;
			BusinessPosition.addPosition(document.positions, position);
			positionsChangeListener.run();
		}
	}

	/**
	 * Removes the position from its document and numbers the rest again.
	 */
	public class DeletePositionAction extends Action {
		private final POS position;

		public DeletePositionAction(POS position) {
			super(Resources.getString("DeletePositionAction"));
			this.position = position;
		}

		@Override
		public void run() {
			// The list comes from the position's own document, or from the factory's document when
			// the position has none.
			List<POS> positions = position.getDocument() != null ? position.getDocument().positions : document.positions;
			positions.remove(position);
			// Renumbers from 1 so pos stays consecutive; for example, removing the second of three
			// positions leaves pos values 1 and 2.
			for (int i = 0; i < positions.size(); i++) {
				positions.get(i).pos = i + 1;
			}
			positionsChangeListener.run();
		}
	}

	/**
	 * The elements of a row with their widths; the text takes the columns left over.
	 */
	public static class ArticleRow {
		private final Object positionText, number, text;
		private final int columns;
		private final List<Object> elements = new ArrayList<>();
		private final List<Integer> widths = new ArrayList<>();

		public ArticleRow(Object positionText, Object number, Object text, int columns) {
			this.positionText = positionText;
			this.number = number;
			this.text = text;
			this.columns = columns;
		}

		public ArticleRow add(Object element, int width) {
			elements.add(element);
			widths.add(width);
			return this;
		}

		/**
		 * Adds the variant of the row's article.
		 */
		public ArticleRow addVariation(Document<?, ?> document) {
			// A variant is only found when the number element is an ArticleLinkFormElement holding
			// an article; otherwise an empty text fills the 3 columns.
			String variant = number instanceof ReadOnlyPositionFormFactory.ArticleLinkFormElement link && link.article != null ? link.article.variant : null;
			return add(variant != null ? variant : "", 3);
		}

		public Object[] toArray() {
			List<Object> result = new ArrayList<>();
			int used = widths.stream().mapToInt(Integer::intValue).sum();
			// The article number takes 3 columns when the row has 24 or more columns, and 2
			// otherwise.
			int numberWidth = columns >= 24 ? 3 : 2;
			put(result, positionText, 1);
			put(result, number, numberWidth);
			// The text takes whatever is left, but at least one column; for example, 24 - 10 - 1 -
			// 3 = 10 for the editable row, and if the elements already use up the row, the text
			// still gets 1.
			put(result, text, Math.max(1, columns - used - 1 - numberWidth));
			for (int i = 0; i < elements.size(); i++) {
				put(result, elements.get(i), widths.get(i));
			}
			return result.toArray();
		}

		/**
		 * Each column gets one entry, so an element repeated n times fills n columns of the line.
		 */
		private static void put(List<Object> result, Object element, int width) {
			for (int i = 0; i < width; i++) {
				result.add(element);
			}
		}
	}

	/**
	 * Picks the article of a position.
	 */
	public static class PositionArticleFormElement extends LookupFormElement<PositionArticle> {

		public PositionArticleFormElement(PositionArticle key) {
			super(key, PositionArticle.$.number, PositionArticle.$.name, PositionArticle.$.variant, PositionArticle.$.price);
		}

		@Override
		protected String getPlaceholer() {
			return Resources.getString("PositionArticleFormElement.placeholder");
		}

		@Override
		public IComponent getComponent() {
			IComponent component = super.getComponent();
			setCssClass(component);
			return component;
		}

		protected void setCssClass(IComponent component) {
			lish.frontend.util.LisheaneFrontend.setCssClass(component, "positionArticle");
		}

		@Override
		protected ActionGroup createActionGroup() {
			return null;
		}

		@Override
		public void setValue(PositionArticle object) {
			super.setValue(object);
		}

		@Override
		protected List<PositionArticle> load() {
			// Only active articles are offered.
			return Backend.find(PositionArticle.class, Article.$.active());
		}
	}

	/**
	 * Picks the stock place (and charge) an article is taken from.
	 */
	public static class StockQtySelectionFormElement extends SelectionFormElement<StockQty> {

		public StockQtySelectionFormElement(StockQtySelection key) {
			super(key);
		}

		@Override
		public Selection<StockQty> getValue() {
			Selection<StockQty> selection = super.getValue();
			// The selection is rewrapped as a StockQtySelection with the same selected value and
			// values; a null selection stays null.
			return selection != null ? new StockQtySelection(selection.selectedValue, selection.values) : null;
		}
	}
}
