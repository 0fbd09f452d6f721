/*
 * Books incoming stock movements for several articles at once, one table row per article with
 * charge number, quantity and stock. createObject builds one row per article view, reading each
 * article, and createForm creates the table element that the footer's add action later refreshes.
 * validate drops charge-number messages. save runs a single ProductionTransaction that executes
 * one StockTrxTransaction per row.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.document.BusinessPosition;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class ProductionsEditor extends Editor.SimpleEditor<ProductionsEditor.ProductionEditModel> {

	private final List<ArticleView> articles;
	private final StockTrxType stockTrxType;
	/**
	 * Set in createForm and read by AddIntakeLineAction, so the form must exist before a row can
	 * be added.
	 */
	private TableFormElement<ProductionPosition> positionsFormElement;
	
	public ProductionsEditor(List<ArticleView> articles, StockTrxType stockTrxType) {
		this.articles = articles;
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}
	
	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.stockTrxType = stockTrxType;
		
		// Looked up once and shared by every prefilled row.
		Stock.StockRef onlyAvailableStock = Stock.StockRef.getOnlyAvailableStock();
		
		articles.stream().map(a -> {
			ProductionPosition productionPosition = new ProductionPosition();
			productionPosition.charge = new Charge();
			// One backend read per article view, by its articleId.
			productionPosition.article = BusinessPosition.PositionArticle.of(Backend.read(Article.class, a.articleId));
			productionPosition.charge.article = productionPosition.article;
			productionPosition.stock = onlyAvailableStock;
			return productionPosition;
		}).forEach(production.positions::add);
		if (articles.isEmpty()) {
			// An empty article list still yields one blank row to fill in.
			production.positions.add(new ProductionPosition());
		}
		
		return production;
	}

	@Override
	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);
		
		form.line(positionsFormElement = new TableFormElement<>(ProductionEditModel.$.positions, new ProductionPositionFormFactory(), true));
		
		return form;
	}

	protected class ProductionPositionFormFactory implements TableFormElement.TableRowFormFactory<ProductionPosition> {
		
		@Override
		public Form<ProductionPosition> create(ProductionPosition position, int row, boolean editable) {
			Form<ProductionPosition> form = new Form<>(editable, 9, 11);
			// Only the first row shows captions, so the table gets a single header line.
			form.setIgnoreCaption(row > 0);
			
			FormElementList line = new FormElementList();
			line.add(new PositionFormFactory.PositionArticleFormElement(ProductionPosition.$.article));
			line.add(Form.readonly(ProductionPosition.$.article.name), 4);
			line.add(ProductionPosition.$.charge.number);
			line.add(ProductionPosition.$.qty);
			line.add(new ComboBoxFormElement<Stock.StockRef>(ProductionPosition.$.stock, Stock.StockRef.getActives()));
			form.line(line.toArray());
			
			return form;
		}

		@Override
		public Frontend.IComponent createFooter() {
			// Only the articles passed to the constructor count here, not articles chosen later in
			// the rows.
			boolean hasCharges = articles.stream().anyMatch(a -> a.stockHandling == ArticleBase.StockHandling.qtyAndCharge);
			// The add-line footer appears when some article uses charges or there is more than one
			// active stock. Otherwise no footer is shown.
			boolean moreThanOneStock = Backend.count(Stock.class, Stock.$.active()) > 1L;
			
			if (hasCharges || moreThanOneStock) {
				// With one active stock and no qtyAndCharge article the footer is null, and no
				// rows can be added.
				return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddIntakeLineAction()), 9, 11);
			} else {
				return null;
			}
		}
		
	}

	protected class AddIntakeLineAction extends Action {
		@Override
		public void run() {
			// The new row is added to the model's own list, and that list is handed back to the
			// table so it redraws with the extra row. The row has no charge, so it books a plain
			// quantity.
			List<ProductionPosition> positions = ProductionsEditor.this.getObject().positions;
			ProductionPosition productionPosition = new ProductionPosition();
			positions.add(productionPosition);
			positionsFormElement.setValue(positions);
		}
	}
	
	@Override
	public int getWidth() {
		return 1100;
	}

	@Override
	protected void validate(ProductionEditModel model, List<ValidationMessage> validationMessages) {
		// The charge number is optional: rows without one are booked as plain quantities.
		validationMessages.removeIf(m -> m.getProperty() != null && m.getProperty().getPath().endsWith("charge.number"));
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		Backend.execute(new ProductionTransaction(model));
		return model;
	}
	
	/**
	 * Each row's execute() is called directly, so all rows run inside the one
	 * ProductionTransaction that save passes to Backend.execute.
	 */
	private record ProductionTransaction(ProductionEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			for (ProductionPosition position : model.positions) {
				StockTrxTransaction transaction = new StockTrxTransaction();
				transaction.type = model.stockTrxType;
				// The row's article is reduced to an ArticleRef for the to-side of the
				// transaction.
				transaction.toArticle = ViewUtils.view(position.article, new Article.ArticleRef());
				transaction.toQty = position.qty;
				transaction.toStock = position.stock;
				// Only rows with a non-empty charge number get a stock item. Rows whose charge is
				// null, such as those added from the footer, book a plain quantity.
				if (position.charge != null && !StringUtils.isEmpty(position.charge.number)) {
					transaction.stockItem = new StockItem();
					transaction.stockItem.article = position.article;
					transaction.stockItem.charge = position.charge;
				}
				transaction.execute();
			}
			// The transaction has no result, so it returns null as Void.
			return null;
		}
		
	}
	
	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);
		
		/**
		 * Copied from the editor in createObject, because ProductionTransaction only receives the
		 * model.
		 */
		public StockTrxType stockTrxType;
		public List<ProductionPosition> positions = new ArrayList<>();
	}

	public static class ProductionPosition {
		public static final ProductionPosition $ = Keys.of(ProductionPosition.class);
		
		public BusinessPosition.PositionArticle article;
		@NotEmpty
		public BigDecimal qty;
		@NotEmpty
		public Stock.StockRef stock;
		public Charge charge;
	}
}
