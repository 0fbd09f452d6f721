/*
 * Lists articles in a table whose rows come from ArticleLoader, driven by a filter form shown
 * above the table. Any change to that form triggers a refresh, which copies the variants flag into
 * the filter before the rows are reloaded. The columns depend on the filter's stock mode, on which
 * optional features are in use, and on the current user's roles. Table actions open editors for
 * editing, stock transactions, sales, purchases, activation and JSON export, and several of them
 * report completion through their finished listener. Quantity cells are colored by comparing
 * on-hand, reserved, minimum and open-purchase quantities.
 */
package lish.frontend.article;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.ArticleLoader;
import lish.backend.article.GetUsedArticleFeaturesTransaction;
import lish.backend.article.GetUsedArticleFeaturesTransaction.UsedArticleFeatures;
import lish.backend.common.EntityJsonWriter;
import lish.backend.common.ReadShallowTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.backend.sync.FileUtil.FileCategory;
import lish.frontend.article.ArticleForm.BinaryQtyFormElement;
import lish.frontend.article.ArticlePage.ArticleEditAction;
import lish.frontend.article.ArticleStockQtyFormElement.ArticleStockQtyEditor;
import lish.frontend.document.Calculation;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.NewSaleMenu.NewSaleEditModel;
import lish.frontend.sale.NewSaleMenu.NewSalePosition;
import lish.frontend.sync.FileTablePage;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.MoneyRenderer;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.Article.ArticleStockQty;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.common.Dbo.ActiveColumn;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.finance.Vat;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering.ColorName;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;

public class ArticleTablePage extends TablePage<ArticleView> {

	/**
	 * Rows from the last load; the number column passes this list to ArticlePage together with the
	 * clicked row.
	 */
	private List<ArticleView> allObjects;
	private final ArticleFilter filter = new ArticleFilter();
	/**
	 * Cached result of GetUsedArticleFeaturesTransaction. Because the field is transient, it is
	 * left out of Java serialization and is fetched again lazily after deserialization.
	 */
	private transient UsedArticleFeatures usedArticleFeatures;
	
	/**
	 * Runs the backend transaction only while the cache is null and returns the cached value
	 * afterwards; getColumns and refresh both rely on it.
	 */
	public UsedArticleFeatures getUsedArticleFeatures() {
		if (usedArticleFeatures == null) {
			usedArticleFeatures = Backend.execute(new GetUsedArticleFeaturesTransaction());
		}
		return usedArticleFeatures;
	}

	@Override
	protected FormContent getOverview() {
		Form<ArticleFilter> form = new Form<>(4);
		
		form.line(ArticleFilter.$.articleGroup, ArticleFilter.$.articleBrand, ArticleFilter.$.byStock, ArticleFilter.$.showInactive);

		// The form edits the page's own filter instance, so a change reaches load() through the
		// shared object and this listener only has to trigger the reload.
		form.setChangeListener(source -> refresh());

		form.setObject(filter);
		
		return form.getContent();
	}
	
	@Override
	protected Object[] getColumns() {
		// Column order is number, name, optional variant, type, optional group, then the quantity
		// and stock columns, and finally the active column when inactive articles are shown.
		List<Object> columns = new ArrayList<>();
		columns.add(createNumberColumn());
		columns.add(ArticleView.$.name);
		if (getUsedArticleFeatures().hasVariants()) {
			columns.add(ArticleView.$.variant);
		}
		columns.add(ArticleView.$.type);
		if (getUsedArticleFeatures().hasArticleGroups()) {
			columns.add(ArticleView.$.articleGroup);
		}
		// Stock mode adds charge, serial number and expiry date columns and makes no role checks.
		// Otherwise reserved, open purchase, stock text and the two prices depend on roles. For
		// example, a user with role sale but not purchase sees qtyReserved and price, but sees
		// neither qtyPurchaseOpen nor purchasePrice.
		if (filter.byStock){
			columns.addAll(List.of(new ArticleStockQtyColumn<BigDecimal>(ArticleView.$.qty), 
								   new MinAvailableColumn<BigDecimal>(ArticleView.$.qtySum),
								   new MinAvailableColumn<>(ArticleView.$.getUnit()),
								   ArticleView.$.getStockText(), 
								   ArticleView.$.charge, ArticleView.$.serialNumber, ArticleView.$.expiryDate));
		} else {
			columns.add(new ArticleStockQtyColumn<BigDecimal>(ArticleView.$.qty));
			columns.add(new MinAvailableColumn<BigDecimal>(ArticleView.$.qtySum));
			columns.add(new MinAvailableColumn<>(ArticleView.$.getUnit()));
			addColumn(columns, new MinAvailableColumn<BigDecimal>(ArticleView.$.qtyReserved), "sale");
			addColumn(columns, new MinAvailableColumn<BigDecimal>(ArticleView.$.qtyPurchaseOpen), "purchase");
			addColumn(columns, ArticleView.$.getStockText(), "stock");
			addColumn(columns, new MoneyRenderer(ArticleView.$.purchasePrice), "purchase");
			addColumn(columns, new MoneyRenderer(ArticleView.$.price), "sale");
		}
		if (filter.showInactive) {
			columns.add(new ActiveColumn(ArticleView.$.active));
		}
		return columns.toArray();
	}
	
	/**
	 * The column is added only when the current subject has the role; otherwise the list is left
	 * unchanged.
	 */
	private void addColumn(List<Object> columns, Object column, String role) {
		if (Subject.currentHasRole(role)) {
			columns.add(column);
		}
	}	

	/**
	 * The number column acts as a link. getRoute builds the path from the article id, so articleId
	 * 42 gives "/article/42", and run opens the article page with the full loaded list.
	 */
	protected Column<ArticleView, String> createNumberColumn() {
		return new Column<ArticleView, String>(ArticleView.$.number) {
			@Override
			public String getRoute(ArticleView article, String value) {
				return "/article/" + article.articleId;
			}
			@Override
			public void run(ArticleView article) {
				Frontend.show(new ArticlePage(article, allObjects));
			}
			
		};
	}
	
	@Override
	public void refresh() {
		// The filter is handed to ArticleLoader, so it carries the variants flag along with the
		// user's choices. It is set before the refresh loads the rows.
		filter.setHasVariants(getUsedArticleFeatures().hasVariants());
		super.refresh();
	}

	@Override
	protected List<ArticleView> load() {
		// Kept in allObjects so the number column can hand the same rows to ArticlePage.
		allObjects = Backend.execute(new ArticleLoader(filter));
		return allObjects;
	}
	
	@Override
	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	public List<Action> getTableActions() {
		// Separators split the actions into creation, editing, the stock transactions together
		// with sale, purchase and (de)activation, and export. Intake uses the multi-selection
		// production action, production uses the single-selection one, and delivery and
		// consumation both use the consume action.
		ObjectActionGroup<ArticleView> actions = new ObjectActionGroup<>(null);

		actions.add(new NewArticleMenu());

		actions.addSeparator();

		actions.add(new ArticleTableEditor());
		
		actions.addSeparator();
		
		actions.add(new ProduceArticlesTableAction(StockTrxType.intake));
		actions.add(new ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ConsumeArticleTableAction(StockTrxType.consumation));

		actions.add(new ArticleSaleAction());
		actions.add(new ArticlePurchaseAction());
		actions.add(new ActivateTableAction());
		actions.add(new DeactivateTableAction());
		actions.addSeparator();
		actions.add(new ExportArticlesAction());

		return actions.getItems();
	}

	@Override
	public void action(ArticleView articleView) {
		// Service articles get their own editor and every other type uses ArticleEditor; both
		// reload the table when they finish.
		if (articleView.type == ArticleType.service) {
			new ServiceEditor(articleView).run(result -> refresh());
		} else {
			new ArticleEditor(articleView).run(result -> refresh());
		}
	}
	
	/**
	 * Reloads the table whatever result is passed in.
	 */
	public void finished(Object result) {
		refresh();
	}
	
	/**
	 * Renders a value only for stockable articles and colors the cell by availability. It is
	 * static because it needs no page state.
	 */
	private static class MinAvailableColumn<COLUMN> extends Column<ArticleView, COLUMN> {
		public MinAvailableColumn(COLUMN key) {
			super(key);
		}

		@Override
		@SuppressWarnings("unchecked")
		public CharSequence render(ArticleView articleView, COLUMN qty) {
			if (articleView.isStockable()) {
				// For stockable articles a null value is rendered as zero; non-stockable articles
				// leave the cell empty.
				return super.render(articleView, qty != null ? qty : (COLUMN) BigDecimal.ZERO);
			} else {
				return null;
			}
		}

		@Override
		public ColorName getColor(ArticleView article, COLUMN value) {
			// Available is qtySum minus qtyReserved, then compared with minimalQty, and a null
			// reserved or minimum counts as zero. Example: sum 10, reserved 4 and minimum 8 give
			// -2. With 3 on open purchase, -2+3=1 ≥ 0, so the cell is YELLOW; with less than 2
			// open it is RED. A null qtySum skips the coloring.
			if (article.qtySum != null) {
				BigDecimal qtyAvailable = article.qtyReserved == null ? article.qtySum : article.qtySum.subtract(article.qtyReserved); 
				BigDecimal qtyAvailableOverMinimum = article.minimalQty == null ? qtyAvailable : qtyAvailable.subtract(article.minimalQty);
				if (qtyAvailableOverMinimum.signum() < 0) {
					if (article.qtyPurchaseOpen != null && qtyAvailableOverMinimum.add(article.qtyPurchaseOpen).signum() >= 0) {
						return ColorName.YELLOW;
					} else {
						return ColorName.RED;
					}
				}
			}
			// Enough stock, or no known sum, falls back to the default color.
			return super.getColor(article, value);
		}		
	}

	/**
	 * Inner, non-static class because run calls the page's refresh after editing. It extends
	 * MinAvailableColumn, so the availability coloring applies here too.
	 */
	private class ArticleStockQtyColumn<COLUMN> extends MinAvailableColumn<COLUMN> {
		
		public ArticleStockQtyColumn(COLUMN key) {
			super(key);
		}
		
		@Override
		public CharSequence render(ArticleView articleView, COLUMN qty) {
			// articles handled by availability only show whether they are in stock
			if (articleView.stockHandling == StockHandling.availability)  {
				// A non-empty stockIdOrStockCount shows a check mark and an empty one shows x.
				return EmptyObjects.isEmpty(articleView.stockIdOrStockCount) ? "x" : "\u2713";
			} else {
				return super.render(articleView, qty);
			}
		}
		
		@Override
		public boolean isLink(ArticleView article, COLUMN value) {
			// Only stockable rows are clickable, matching render, which leaves non-stockable cells
			// empty.
			return	article.isStockable();
		}
		
		@Override
		public void run(ArticleView articleView) {
			// The full article is read to learn its base type. Unique articles get the
			// single-stock editor; other articles get the multi-row stock editor, with charges
			// enabled only for qtyAndCharge handling.
			Article article = Backend.read(Article.class, articleView.articleId);
			Article.ArticleStockQty articleStockQty = new Article.ArticleStockQty(articleView);
			if (article.articleBase.type == ArticleType.uniqueArticle) {
				new UniqueArticleStockQtyEditor(article, articleStockQty).run(result -> refresh());
			} else {
				new ArticleStockQtyEditor(articleStockQty, articleView.stockHandling == StockHandling.qtyAndCharge) {
					
					@Override
					protected ArticleStockQty save(ArticleStockQty articleStockQty) {
						// The article reference is attached to the container and to every stock
						// row returned by the base save before the transaction runs, so the rows
						// sent to the backend name the article.
						ArticleRef articleRef = new ArticleRef();
						articleRef.id = articleView.articleId;
						articleStockQty.articleRef = articleRef;
						super.save(articleStockQty).getStockQtys().forEach(sq -> sq.article = articleRef);
						
						Backend.execute(new StockQtyTablePageInventoryTransaction(articleStockQty));
						return articleStockQty;
					}
					
				}.run(result -> refresh());
			}
		}

	}
	
	/**
	 * Edits a unique article's quantity and stock as a single StockQty. save compares the edited
	 * values with the original ones to decide which stock transaction, if any, to run.
	 */
	public static class UniqueArticleStockQtyEditor extends Editor.SimpleEditor<StockQty> {
		private final ArticleRef articleRef;
		private final ArticleStockQty articleStockQty;
		
		public UniqueArticleStockQtyEditor(Article article, ArticleStockQty articleStockQty) {
			super();
			this.articleRef = ArticleRef.of(article);
			// All three overrides read articleStockQty, so a null is rejected at construction.
			this.articleStockQty = Objects.requireNonNull(articleStockQty);
		}
		
		@Override
		protected StockQty createObject() {
			StockQty stockQty = new StockQty();
			stockQty.article = articleRef;
			// The form starts from the current unique quantity and stock.
			stockQty.qty = articleStockQty.getUniqueQty();
			stockQty.stock = articleStockQty.getUniqueStock();
			return stockQty;
		}

		@Override
		protected Form<StockQty> createForm() {
			Form<StockQty> form = new Form<>(true, 1);
			StockRef currentStock = articleStockQty.getUniqueStock();
			
			Object stockFormElement = LisheaneForm.stock(StockQty.$.stock, currentStock);

			form.line(new BinaryQtyFormElement(StockQty.$.qty));
			form.line(stockFormElement);
			
			// with a quantity entered, preselect the stock if there is only one active
			form.addDependency(StockQty.$.qty, (BigDecimal qty, StockQty stockQty) -> {
				if (!EmptyObjects.isEmpty(qty)) {
					List<StockRef> stocks = StockRef.getActives(StockType.stock);
					// With no active stocks, or with several, the current choice is kept.
					if (stocks.size() == 1) {
						return stocks.get(0);
					}
				}
				return stockQty.stock;
			}, StockQty.$.stock);
			
			return form;
		}

		@Override
		protected StockQty save(StockQty stockQty) {
			// There are four cases, compared against the original values. A quantity before and
			// after gives a relocation only if the stock changed; the same stock does nothing. A
			// quantity that was cleared gives an inventory on the old stock down to zero. A new
			// quantity where there was none gives an inventory from zero on the chosen stock. No
			// quantity before or after runs nothing.
			if (!EmptyObjects.isEmpty(articleStockQty.getUniqueQty())) {
				if (!EmptyObjects.isEmpty(stockQty.qty)) {
					if (!EqualsHelper.equalsById(articleStockQty.getUniqueStock(), stockQty.stock)) {
						StockTrxTransaction trx = new StockTrxTransaction();
						trx.type = StockTrxType.relocation;
						trx.fromArticle = trx.toArticle = articleRef;
						trx.fromStock = articleStockQty.getUniqueStock();
						trx.toStock = stockQty.stock;
						trx.fromQty = articleStockQty.getUniqueQty();
						trx.toQty = stockQty.qty;
						Backend.execute(trx);
					}
				} else {
					StockTrxTransaction trx = new StockTrxTransaction();
					trx.type = StockTrxType.inventory;
					trx.fromArticle = trx.toArticle = articleRef;
					trx.fromStock = trx.toStock = articleStockQty.getUniqueStock();
					trx.fromQty = articleStockQty.getUniqueQty();
					trx.toQty = BigDecimal.ZERO;
					Backend.execute(trx);
				}
			} else {
				if (!EmptyObjects.isEmpty(stockQty.qty)) {
					StockTrxTransaction trx = new StockTrxTransaction();
					trx.type = StockTrxType.inventory;
					trx.fromArticle = trx.toArticle = articleRef;
					trx.fromStock = trx.toStock = stockQty.stock;
					trx.fromQty = BigDecimal.ZERO;
					trx.toQty = stockQty.qty;
					Backend.execute(trx);
				}
			}

			// The edited object is returned as is.
			return stockQty;			
		}
		
	}
	
	/**
	 * Run through Backend.execute by the stock editor. Inside it, each stock row is turned into a
	 * StockTrxTransaction and executed directly, in list order.
	 */
	private record StockQtyTablePageInventoryTransaction(ArticleStockQty articleStockQty) implements Transaction<Void> {
		@Override
		public Void execute() {
			for (StockQty stockQty : articleStockQty.getStockQtys()) {
				StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
				trx.execute();
			}
			return null;
		}
		
	}

	/**
	 * Single-selection edit action that borrows ArticlePage's edit action resource name. It
	 * delegates to action(), so it behaves like opening a row.
	 */
	private class ArticleTableEditor extends AbstractObjectAction<ArticleView> {
		@Override
		protected String getResourceName() {
			return ArticleEditAction.class.getSimpleName();
		}

		@Override
		public void run() {
			action(getSelectedObject());
		}
	}

	/**
	 * Reads and saves the full Article for each selected inactive row; rows that are already
	 * active are skipped. The action is enabled when at least one selected row is inactive.
	 */
	public static class ActivateTableAction extends AbstractObjectsAction<ArticleView> {	
		@Override
		public void run() {
			for (ArticleView articleView : getSelectedObjects()) {
				if (!articleView.isActive()) {
					Article article = Backend.read(Article.class, articleView.articleId);
					article.active = true;
					Backend.save(article);
				}
			}
			// Reports completion with a null result once every save is done.
			getFinishedListener().accept(null);
		}
		
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> !o.isActive());
		}
	}

	/**
	 * Mirror of the activate action: only active rows are changed, and the action is enabled when
	 * at least one selected row is active.
	 */
	public static class DeactivateTableAction extends AbstractObjectsAction<ArticleView> {
		
		@Override
		public void run() {
			for (ArticleView articleView : getSelectedObjects()) {
				if (articleView.isActive()) {
					Article article = Backend.read(Article.class, articleView.articleId);
					article.active = false;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}
		
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> o.isActive());
		}
	}
	
	/**
	 * Enabled only for a non-empty selection in which every article is stockable and no unique
	 * article already has a positive quantity. A unique article with qty 1 disables the action,
	 * while qty 0 or null keeps it enabled.
	 */
	public static class ProduceArticlesTableAction extends AbstractObjectsAction<ArticleView> {
		private final StockTrxType stockTrxType;

		public ProduceArticlesTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}
		
		@Override
		protected boolean accept(List<ArticleView> articles) {
			return !articles.isEmpty() && articles.stream().noneMatch(a -> !a.isStockable() || (a.type == ArticleType.uniqueArticle && a.qty != null && a.qty.signum() > 0));
		}
		
		@Override
		protected String getResourceName() {
			// The resource name joins the enum class name and the type, for example
			// StockTrxType.intake.
			return StockTrxType.class.getSimpleName() + "." + stockTrxType;
		}

		@Override
		public void run() {
			new ProductionsEditor(getSelectedObjects(), stockTrxType).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Single-selection counterpart that applies the same stockable and unique-quantity rule to one
	 * article, and a null selection disables it.
	 */
	public static class ProduceArticleTableAction extends AbstractObjectAction<ArticleView> {
		private final StockTrxType stockTrxType;

		public ProduceArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}
		
		@Override
		protected boolean accept(ArticleView article) {
			return article != null && article.isStockable() && (article.type != ArticleType.uniqueArticle || article.qty == null || article.qty.signum() <= 0);
		}
		
		@Override
		protected String getResourceName() {
			return StockTrxType.class.getSimpleName() + "." + stockTrxType;
		}

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			new ProductionEditor(article, stockTrxType).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Enabled only for a stockable article with a positive quantity; a null or zero quantity
	 * disables it.
	 */
	public static class ConsumeArticleTableAction extends AbstractObjectAction<ArticleView> {
		private final StockTrxType stockTrxType;

		public ConsumeArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}
		
		@Override
		protected String getResourceName() {
			return StockTrxType.class.getSimpleName() + "." + stockTrxType;
		}

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			// The editor receives a PositionArticle view built from the full article.
			new ConsumationEditor(ViewUtils.view(article, new PositionArticle()), stockTrxType).run(result -> getFinishedListener().accept(null));
		}

		@Override
		public boolean accept(ArticleView article) {
			return article != null && article.isStockable() && article.qty != null && article.qty.signum() > 0;
		}
	}
	
	/**
	 * Starts a new sale with one position of quantity 1 for each active selected article, leaving
	 * inactive rows out. The created sale's page is shown afterwards.
	 */
	public static class ArticleSaleAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			NewSaleEditModel newSaleEditModel = new NewSaleEditModel();
			newSaleEditModel.positions = new ArrayList<>();
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					PositionArticle article = Backend.read(PositionArticle.class, a.articleId);
					newSaleEditModel.positions.add(new NewSalePosition(article, BigDecimal.ONE));
				}
			}
			NewSaleMenu editor = new NewSaleMenu(newSaleEditModel);
			editor.setEditorFinishedListener(createdSale -> Frontend.show(createdSale.createPage(null)));
			editor.run();
		}
		
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> o.isActive());
		}
	}

	public static class ArticlePurchaseAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			// Builds an unsaved purchase with one position per active selected article, opens it
			// in PurchaseEditor, and shows the created purchase's page.
			Purchase purchase = new Purchase();
			purchase.init();
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					PurchasePosition position = new PurchasePosition();
					position.purchase = purchase;
					// Positions are numbered 1, 2, 3 in selection order; skipped inactive rows
					// leave no gaps.
					position.pos = purchase.positions.size() + 1;
					Article article = Backend.read(Article.class, a.articleId);
					// The suggestion starts from reserved minus on-hand minus open purchase, with
					// nulls counting as zero, and is then raised to at least minimalQty. A
					// difference of -3 with a minimum of 4 becomes 4, and with no minimum it
					// becomes 0, which leaves the position without a quantity.
					BigDecimal qty = Calculation.subtract(Objects.requireNonNullElse(a.qtyReserved, BigDecimal.ZERO), Objects.requireNonNullElse(a.qty, BigDecimal.ZERO));
					qty = Calculation.subtract(qty, Objects.requireNonNullElse(a.qtyPurchaseOpen, BigDecimal.ZERO));
					qty = qty.max(Objects.requireNonNullElse(a.minimalQty, BigDecimal.ZERO));
					position.setArticle(article, qty.signum() != 0 ? qty : null);
					purchase.positions.add(position);
				}
			}
			new PurchaseEditor().from(purchase).run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> o.isActive());
		}
	}
	
	/**
	 * Filter edited by the overview form and handed to ArticleLoader; the $ key object lets the
	 * form address its fields. Both flags start false, so inactive articles are hidden and stock
	 * mode is off.
	 */
	public static class ArticleFilter {
		public static final ArticleFilter $ = Keys.of(ArticleFilter.class);

		/**
		 * Not offered in the form; refresh sets it from the used features.
		 */
		private boolean hasVariants;
		public ArticleBrand articleBrand;
		public ArticleGroup articleGroup;
		public Boolean showInactive = false;
		public Boolean byStock = false;

		public boolean hasVariants() {
			return hasVariants;
		}

		public void setHasVariants(boolean hasVariants) {
			this.hasVariants = hasVariants;
		}
	}

	/**
	 * Writes the selected articles, their bases and all code lists into one JSON file in the out
	 * directory, then shows the file page. An IO failure shows an error message instead.
	 */
	public static class ExportArticlesAction extends AbstractObjectsAction<ArticleView> {
		
		/**
		 * Each list defaults to empty, and run replaces every list property by reflection.
		 */
		public static class ArticlesDto {
			public List<ArticleBrand> articleBrandList = Collections.emptyList();
			public List<ArticleGroup> articleGroupList = Collections.emptyList();
			public List<SalesCategory> salesCategoryList = Collections.emptyList();
			public List<Vat> vatList = Collections.emptyList();
			public List<ArticleBase> articleBaseList = Collections.emptyList();
			public List<Article> articleList = Collections.emptyList();
		}

		@Override
		public void run() {
			// Rows can share a base, so the ids are de-duplicated; three rows with one base yield
			// one ArticleBase.
			List<Integer> articleBaseIds = getSelectedObjects().stream().map(a -> a.articleBaseId).distinct().toList();
			List<Integer> articleIds = getSelectedObjects().stream().map(a -> a.articleId).distinct().toList();
			ArticlesDto export = new ArticlesDto();
			// For each list property, the element class decides the source: the selected bases,
			// the selected articles, every instance of a Code class, or an empty list for any
			// other class.
			for (Property property : FlatProperties.getListProperties(ArticlesDto.class)) {
				Class<?> clazz = property.getGenericClass(); 
				List list = new ArrayList<>();
				if (clazz == ArticleBase.class) {
					articleBaseIds.stream().map(id -> Backend.execute(new ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (clazz == Article.class) {
					articleIds.stream().map(id -> Backend.execute(new ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (Code.class.isAssignableFrom(clazz)) {
					list = Backend.getInstance().find(clazz, By.ALL);
				}
				// Each exported object is traversed with CLEAR_TECHNICAL_FIELDS before it is set
				// on the DTO.
				FieldUtils.traverse(list, FieldUtils.CLEAR_TECHNICAL_FIELDS);
				property.setValue(export, list);
			}
			// The time part uses underscores instead of colons, which keeps the name usable as a
			// file name on common file systems.
			String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH_mm_ss.SSS"));
			File file = new File(FileCategory.out.getDirectory(true).get(), "articles_" + time + ".json");
			String content = EntityJsonWriter.write(export, true);
			try {
				// The content is written as UTF-8, and Files.write creates or truncates the file.
				Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
				
				Frontend.show(new FileTablePage());
			} catch (IOException e) {
				Frontend.showError("Export fehlgeschlagen: " + e.getMessage());
				e.printStackTrace();
			}			
		}
		
	}
	
}
