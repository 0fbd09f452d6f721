/*
 * Edits an article's stock quantity in one of three ways, picked by the stock handling and by how
 * many stocks and quantities exist: an availability combo box, a directly editable quantity field,
 * or a disabled quantity field with a lookup that opens a table editor. setValue stores the value
 * and picks the shown component, and both getValue and the availability listener work on that
 * stored value. getValue returns a clone, writing the direct field's number into the first stock
 * quantity. The nested editor builds a working copy with placeholder article references, shows one
 * table row per stock quantity, and drops incomplete rows on save.
 */
package lish.frontend.article;

import static lish.frontend.util.LisheaneFrontend.setCssClass;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.Article.ArticleStockQty;
import lish.model.article.Article.ArticleStockQty.ArticleAvailability;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;

public class ArticleStockQtyFormElement extends AbstractFormElement<Article.ArticleStockQty> {

	/**
	 * Read on every setValue and when the editor opens, so the handling in force at that moment
	 * decides the layout.
	 */
	private final Supplier<StockHandling> stockHandlingSupplier;
	/**
	 * Stable component handed out by getComponent; setValue only changes which inner component it
	 * shows.
	 */
	private final SwitchComponent component;

	/**
	 * Kept so getValue can tell whether the direct quantity field is the one on screen.
	 */
	private IComponent shownComponent;

	private BigDecimalFormElement delegate;
	private ComboBoxFormElement<ArticleStockQty.ArticleAvailability> availabilityFormElement;
	/**
	 * Created on first need and reused; it wraps the delegate's input.
	 */
	private Input<String> lookup;
	
	/**
	 * Holds the object passed to setValue itself, so availability changes are written straight
	 * into it.
	 */
	private ArticleStockQty articleStockQty;
	
	protected ArticleStockQtyFormElement(ArticleStockQty key, Supplier<StockHandling> stockHandlingSupplier) {
		super(key);
		this.stockHandlingSupplier = stockHandlingSupplier;
		this.component = Frontend.getInstance().createSwitchComponent();

		delegate = new BigDecimalFormElement(StockQty.$.qty, true);
		availabilityFormElement = new ComboBoxFormElement<>(key.getAvailable(), List.of(ArticleAvailability.available, ArticleAvailability.notAvailable), ComboBoxFormElement.NO_NULL_STRING);
	}

	@Override
	public void setValue(ArticleStockQty qty) {
		this.articleStockQty = qty;
		delegate.setValue(qty.getStockQty());
		availabilityFormElement.setValue(qty.getAvailable());

		// Case order matters: availability mode wins whatever the counts; otherwise no company
		// stock and no quantities shows nothing; exactly one stock with at most one quantity and
		// no charge tracking allows direct typing; anything else, such as two stocks or one stock
		// with qtyAndCharge, goes through the lookup.
		int stockCount = qty.getCompanyStockCount();
		StockHandling stockHandling = stockHandlingSupplier.get();
		if (stockHandling == StockHandling.availability) {
			shownComponent = availabilityFormElement.getComponent();
		} else if (stockCount < 1 && qty.getStockQtys().isEmpty()) {
			shownComponent = null;
		} else if (stockCount == 1 && (qty.getStockQtys() == null || qty.getStockQtys().size() <= 1) && stockHandling != StockHandling.qtyAndCharge) {
			delegate.setEnabled(true);
			shownComponent = delegate.getComponent();
		} else {
			// Disabled so a total spread over several stocks or charges can only change through
			// the editor.
			delegate.setEnabled(false);
			if (lookup == null) {
				lookup = Frontend.getInstance().createLookup((Input<String>) delegate.getComponent(), this::articleInventory);
				setCssClass(lookup, "lookupRight");
			}
			shownComponent = lookup;
		}
		component.show(shownComponent);
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
		super.setChangeListener(changeListener);
		delegate.setChangeListener(f -> changeListener.changed(this));
		// Written into the held value at once because getValue clones that value and never reads
		// the combo box itself.
		availabilityFormElement.setChangeListener(f -> {
			articleStockQty.setAvailable(availabilityFormElement.getValue());
			changeListener.changed(this);
		});
	}

	/**
	 * The editor gets a charge column only under qtyAndCharge. Its result goes back through
	 * setValue, so the layout is picked again, for example the direct field returns if one
	 * quantity on one stock is left, and fireChange then notifies the form.
	 */
	private void articleInventory() {
		new ArticleStockQtyEditor(articleStockQty, stockHandlingSupplier.get() == StockHandling.qtyAndCharge).run(
				result -> {
					setValue(result);
					fireChange();
				});
	}

	@Override
	public ArticleStockQty getValue() {
		// Cloned so the returned object and the held state can be changed independently.
		ArticleStockQty articleStockQty = CloneHelper.clone(this.articleStockQty);
		// Only direct-edit mode copies the typed number; in lookup mode the editor's quantities
		// are returned as they are.
		if (shownComponent == delegate.getComponent()) {
			if (articleStockQty.getStockQtys().isEmpty()) {
				StockQty stockQty = new StockQty();
				// placeholder article reference
				stockQty.article = new Article.ArticleRef();
				stockQty.article.id = -1;
				// A first quantity gets an active stock of type stock or place looked up in the
				// backend.
				stockQty.stock = Backend.findOne(StockRef.class, StockRef.$.active().and(By.field(Stock.$.type, StockType.stock).or(By.field(Stock.$.type, StockType.place))));
				articleStockQty.getStockQtys().add(stockQty);
			}
			// This mode is only chosen with at most one quantity, so index 0 is the only entry.
			articleStockQty.getStockQtys().get(0).qty = delegate.getValue();
		}
		return articleStockQty;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}
	
	public static class ArticleStockQtyEditor extends SimpleEditor<ArticleStockQty> {
		/**
		 * Static, so every editor shares this one placeholder reference; createObject sets its id
		 * to -1.
		 */
		private static ArticleRef dummyArticle = new ArticleRef();
		
		private final ArticleStockQty articleStockQty;
		private TableFormElement<StockQty> tableFormElement;
		private final boolean hasCharges;

		public ArticleStockQtyEditor(ArticleStockQty articleStockQty, boolean hasCharges) {
			this.articleStockQty = Objects.requireNonNull(articleStockQty);
			this.hasCharges = hasCharges;
		}
		
		@Override
		protected ArticleStockQty createObject() {
			ArticleStockQty object = new ArticleStockQty(articleStockQty);
			// With all stocks shown, each stock without a row gets an empty one, e.g. stocks 1, 2,
			// 3 with a quantity only for 1 yield rows for 1, 2 and 3.
			if (articleStockQty.showAllStocks()) {
				List<Integer> stockIds = object.getStockQtys().stream().map(st -> st.stock.id).toList();
				for (StockRef stock : object.getStocks()) {
					if (!stockIds.contains(stock.id)) {
						StockQty stockQty = new StockQty();
						stockQty.stock = stock;
						object.getStockQtys().add(stockQty);
					}
				}
			}
			// Keeps at least one row so the table never opens empty.
			if (object.getStockQtys().isEmpty()) {
				object.getStockQtys().add(new StockQty());
			}
			dummyArticle.id = -1;
			object.getStockQtys().forEach(sq -> sq.article = dummyArticle);
			// Fills in missing stock item, charge and their article references so the charge
			// number column has objects to bind to; the steps run in this order because each later
			// filter dereferences what the earlier one created.
			if (hasCharges) {
				object.getStockQtys().stream().filter(sq -> sq.stockItem == null).forEach(sq -> sq.stockItem = new StockItem());
				object.getStockQtys().stream().filter(sq -> sq.stockItem.charge == null).forEach(sq -> sq.stockItem.charge = new Charge());
				object.getStockQtys().stream().filter(sq -> sq.stockItem.article == null).forEach(sq -> sq.stockItem.article = dummyArticle);
				object.getStockQtys().stream().filter(sq -> sq.stockItem.charge.article == null).forEach(sq -> sq.stockItem.charge.article = dummyArticle);
			}
			return object;
		}
		
		@Override
		protected Form<ArticleStockQty> createForm() {
			Form<ArticleStockQty> form = new Form<>(true, 2);

			form.line(tableFormElement = new TableFormElement<>(
					ArticleStockQty.$.getStockQtys(), 
					new ArticleStockQtyTableRowFormFactory(articleStockQty.unit, hasCharges), true));

			return form;
		}
		
		@Override
		public int getHeight() {
			return 300;
		}
				
		private class ArticleStockQtyTableRowFormFactory implements TableRowFormFactory<StockQty> {
			private final String unit;
			private final boolean hasUnit;
			private final boolean hasCharges;
			private int columns;

			public ArticleStockQtyTableRowFormFactory(String unit, boolean hasCharges) {
				this.unit = articleStockQty.unit;
				this.hasCharges = hasCharges;
				hasUnit = articleStockQty.unit != null;

				// Stock takes two columns and quantity one, plus unit and charge when present:
				// with both, 5.
				columns = 3;
				columns += hasUnit ? 1 : 0;
				columns += hasCharges ? 1 : 0;
			}
			
			@Override
			public Form<StockQty> create(StockQty object, int row, boolean editable) {
				Form<StockQty> form = new Form<>(true, columns, 50);
				// Only the first row shows captions, so they act as a single table header.
				form.setIgnoreCaption(row > 0);
				
				FormElementList line = new FormElementList();
				
				// When all stocks are shown every stock already has its row; otherwise the stock
				// is picked from the article's stocks.
				if (articleStockQty.showAllStocks()) {
					line.add(StockQty.$.stock, 2);
				} else {
					ComboBoxFormElement<StockRef> stockFormElement = new ComboBoxFormElement<>(StockQty.$.stock, getObject().getStocks());
					line.add(stockFormElement, 2);
				}
				
				if (hasCharges) {
					line.add(StockQty.$.getChargeNumber(), 1);
				}
				line.add(StockQty.$.qty, 1);
				if (hasUnit) {
					line.add(unit, 1);
				}
				
				form.line(line.toArray());

				return form;
			}

			@Override
			public IComponent createFooter() {
				// No add button when all stocks are listed, since each already has a row.
				if (getObject().showAllStocks()) {
					return null;
				}
				List<AddArticleStockAction> actions = List.of(new AddArticleStockAction());
				return TableRowFormFactory.createFooter(actions, 3, 1);
			}
		}
		
		@Override
		protected ArticleStockQty save(ArticleStockQty articleStockQty) {
			// Drops rows lacking a quantity or a stock, such as blank rows added for unused
			// stocks.
			articleStockQty.getStockQtys().removeIf(sq -> EmptyObjects.isEmpty(sq.qty) || EmptyObjects.isEmpty(sq.stock));
			return articleStockQty;
		}

		private class AddArticleStockAction extends Action {

			@Override
			public void run() {
				// Set up like the rows from createObject so the charge column can bind.
				StockQty newStockQty = new StockQty();
				newStockQty.article = dummyArticle;
				if (hasCharges) {
					newStockQty.stockItem = new StockItem();
					newStockQty.stockItem.article = dummyArticle;
					newStockQty.stockItem.charge = new Charge();
					newStockQty.stockItem.charge.article = dummyArticle;
				}
				getObject().getStockQtys().add(newStockQty);
				// Reassigns the list to the table so the new row is rendered.
				tableFormElement.setValue(getObject().getStockQtys());
			}
			
		}
	}

}
