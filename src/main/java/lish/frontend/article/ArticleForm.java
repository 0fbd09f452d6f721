/*
 * Builds the edit form for an ArticleView: a table of article rows (variants and packages) at the
 * top, shared base fields below it, then the description and images. VariantFormFactory builds
 * each row form, and its layout depends on whether the row is a package and on how many rows
 * exist. Rows are added or edited through ArticleObjectEditor, which works on a clone or a fresh
 * article and writes back into articleView.articles on save. Prototype links tie rows together:
 * when a row changes, VariantTableFormElement copies its values into the rows that reference it,
 * and sortArticles places each prototype directly before its dependents. setObject must run before
 * row forms or editors are built, because they read the articleView field.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.document.ArticleFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.PriceShortCaption;
import lish.frontend.util.VolumnFormElement;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ArticleForm extends LisheaneForm<ArticleView> {
	private static final Logger logger = Logger.getLogger(ArticleForm.class.getName());
	
	/**
	 * Column count for the multi-row layouts. Each row form built with it lists eighteen elements,
	 * one per column: two for the number, four for the name, then pairs and single cells up to the
	 * three prices.
	 */
	private static final int ROW_COLUMNS = 18;
	/**
	 * Consulted only by the single-row layout. Multi-row and package rows always get an
	 * ArticleStockQtyFormElement.
	 */
	private final boolean withStockQty;
	private TableFormElement<Article> articlesFormElement;
	/**
	 * Set in setObject. Read by the change listener, the row form factory, the delete action and
	 * every ArticleObjectEditor, so these only work after an object has been set.
	 */
	private ArticleView articleView;
	
	
	public ArticleForm(ArticleBase.ArticleType articleType) {
		// Stock quantities are shown by default.
		this(articleType, true);
	}
	
	public ArticleForm(ArticleBase.ArticleType articleType, boolean withStockQty) {
		super(true, 24, 18);
		
		this.withStockQty = withStockQty;
		// Every type other than service is accepted here; service articles need their own form.
		if (articleType == ArticleBase.ArticleType.service) {
			throw new IllegalArgumentException(ServiceEditor.ServiceArticleForm.class.getSimpleName() + " sollte verwendet werden");
		}
		
		List<Vat> vats = Vat.getVats();
		ComboBoxFormElement<Vat> vatFormElement = new ComboBoxFormElement<>(ArticleView.$.articleBase.vat, vats, ComboBoxFormElement.NO_NULL_STRING);
		
		group("articles");
		// Only plain articles get the add-article and add-package buttons; other types get a
		// footer with no actions.
		var actions = articleType == ArticleBase.ArticleType.article ? List.<Action>of(new AddArticleAction(), new AddPackageAction()) : List.<Action>of();
		articlesFormElement = new VariantTableFormElement(ArticleView.$.articles, new VariantFormFactory(actions), true);
		LisheaneFrontend.setCssClass(articlesFormElement.getComponent(), "articlesFormElement");
		line(articlesFormElement);
		
		group("base");
		ComboBoxFormElement<Account> accountRevenue = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING);
		ComboBoxFormElement<Account> accountExpense = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountExpense), Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);
		// Each base field is listed twice so it spans two columns. The two account combo boxes
		// take one column each, giving twelve elements in the line.
		line(ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.releaseDate, ArticleView.$.articleBase.releaseDate, accountRevenue, accountExpense);
		if (articleType == ArticleBase.ArticleType.article) {
			line(Form.noNull(ArticleView.$.articleBase.articleUnit), ArticleView.$.articleBase.minQty, new EnumFormElement<>(ArticleView.$.articleBase.stockHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.serialNumberHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.vatType, false), vatFormElement);
		} else {
			// Non-article types may only choose between no stock handling and quantity handling.
			// Empty strings keep the remaining fields in the same columns as the article line
			// above.
			line("", "", new EnumFormElement<>(ArticleView.$.articleBase.stockHandling, List.of(ArticleBase.StockHandling.none, ArticleBase.StockHandling.qty), false), "", new EnumFormElement<>(ArticleView.$.articleBase.vatType, false), vatFormElement);
		}

		group("description");
		line(new StringFormElement(ArticleView.$.articleBase.description, 5), new ArticleImagesFormElement(ArticleView.$.images));

		// When the unit changes, its rendered text is copied into every row's stock quantity. The
		// rows are returned so the table shows the new unit.
		addDependency(ArticleView.$.articleBase.articleUnit, (unit, article) -> {
			String unitText = Rendering.toString(unit);
			article.articles.forEach(a -> a.stockQty.unit = unitText);
			return article.articles;
		}, ArticleView.$.articles);
		
		// Switching to availability marks every row available, and switching to none empties every
		// row's stock quantity list. Other values leave the rows untouched.
		addDependency(ArticleView.$.articleBase.stockHandling, (stockHandling, articleView) -> {
			if (stockHandling == ArticleBase.StockHandling.availability) {
				articleView.articles.forEach(a -> a.stockQty.setAvailable(Article.ArticleStockQty.ArticleAvailability.available));
			} else if (stockHandling == ArticleBase.StockHandling.none) {
				articleView.articles.forEach(a -> a.stockQty.setStockQtys(new ArrayList<>()));
			}
			return articleView.articles;
		}, ArticleView.$.articles);
		
		// This works in the opposite direction: while handling is none, entering a non-empty stock
		// quantity in any row switches the handling to qty. Any other handling is kept as it is.
		// Because switching to none clears all quantities, the rows then read as empty and none
		// stays selected.
		addDependency(ArticleView.$.articles, (articles, articleView) -> {
			if (articleView.articleBase.stockHandling == ArticleBase.StockHandling.none) {
				return articles.stream().anyMatch(a -> !EmptyObjects.isEmpty(a.stockQty.getStockQty())) ? ArticleBase.StockHandling.qty : ArticleBase.StockHandling.none;
			} else {
				return articleView.articleBase.stockHandling;
			}
		}, ArticleView.$.articleBase.stockHandling);
		
		LisheaneFrontend.setCssClass(getContent(), "ArticleForm");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setObject(ArticleView articleView) {
		// Must precede super.setObject, because row forms and the listener read this field while
		// the values are being applied.
		this.articleView = articleView;
		super.setObject(articleView);
	}
	
	@Override
	public void setChangeListener(ChangeListener<Form<?>> changeListener) {
		// Wrapping the listener makes the prototype and package-part views current before the
		// outer listener sees the change.
		super.setChangeListener(new PreValidationChangeListener(changeListener));
	}

	// refreshes the prototype and package part views from the edited articles before passing the change on
	private class PreValidationChangeListener implements ChangeListener<Form<?>> {
		
		private final ChangeListener<Form<?>> next;
		
		public PreValidationChangeListener(ChangeListener<Form<?>> next) {
			this.next = next;
		}
		
		@Override
		public void changed(Form<?> source) {
			articleView.articles.forEach(a -> {
				if (!a.isPackage()) {
					if (a.prototype != null) {
						// The prototype id is looked up in the same list; get() throws
						// NoSuchElementException if no row carries that id.
						Article prototypeArticle = articleView.articles.stream().filter(article -> article.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypeArticle, a.prototype);
					}
				} else {
					if (a.prototype != null) {
						Article prototypePackage = articleView.articles.stream().filter(article -> article.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypePackage, a.prototype);
					}
					if (!a.parts.isEmpty()) {
						// A package's first part is the packaged article, and its reference view
						// is refreshed in the same way as a prototype.
						Article packageArticle = articleView.articles.stream().filter(article -> article.id.equals(a.parts.get(0).part.id)).findFirst().get();
						ViewUtils.view(packageArticle, a.parts.get(0).part);
					}
				}
			});
			
			// The change is forwarded only after all views are refreshed.
			next.changed(source);
		}
		
	}
	
	/**
	 * Linear search by id. Unlike the stream lookups above, a missing id raises
	 * IllegalArgumentException with the id in its message.
	 */
	private static Article find(List<Article> list, Integer id) {
		for (Article a : list) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		throw new IllegalArgumentException("Not found: " + id);
	}
	
	/**
	 * Propagates an edit of one row to the rows that use it as their prototype.
	 */
	private static class VariantTableFormElement extends TableFormElement<Article> {

		public VariantTableFormElement(List<Article> key, TableFormElement.TableRowFormFactory<Article> formFactory, boolean editable) {
			super(key, formFactory, editable);
		}

		@Override
		protected void fireChange(int index, Article article, Form<Article> form) {
			super.fireChange(index, article, form);
			// i follows the position in getValue(), so updateValues refreshes the same row that
			// copyFromPrototype changed.
			int i = 0;
			for (Article a : getValue()) {
				// The changed row itself is skipped. EqualsHelper compares the ids, so a dependent
				// is updated only when its prototype id matches the id of the changed row.
				if (a != article && a.prototype != null && EqualsHelper.equals(a.prototype.id, article.id)) {
					a.copyFromPrototype();
					updateValues(i);
				}
				i++;
			}
		}
	}

	private class VariantFormFactory implements TableFormElement.TableRowFormFactory<Article> {
		private final List<Action> actions;

		public VariantFormFactory(List<Action> actions) {
			this.actions = actions;
		}
		
		@Override
		public Form<Article> create(Article article, int row, boolean editable) {
			// The barcode becomes a required field when the settings demand it; otherwise it is a
			// plain property.
			Object $barcode = Settings.get().barcodeNotEmpty ? Form.notEmpty(Article.$.barcode) : Article.$.barcode;
			SupplierArticlesFormElement supplierArticles = new SupplierArticlesFormElement(Article.$.supplierArticles);
			
			if (!article.isPackage()) {
				// A view with zero or one row gets the wide single-row layout; from two rows on,
				// each row gets the compact eighteen-column line.
				if (articleView.articles.size() <= 1) {
					Form<Article> form = new Form<Article>(editable, 36, 6);
					if (article.articleBase.type == ArticleBase.ArticleType.article || article.articleBase.type == ArticleBase.ArticleType.uniqueArticle) {
						ArticleDimensionsFormElement dimensions = new ArticleDimensionsFormElement(Article.$.articleDimensions, editable);
						ArticlePartListFormElement parts = new ArticlePartListFormElement(Article.$.parts, editable);
						FormElementList line = new FormElementList();
						// The second argument of add is the column span: 3+6+3+3+3+6+3+3+3+3 adds
						// up to 36, the first number passed to the Form constructor.
						line.add(Article.$.number, 3).add(Article.$.name, 6).add(Article.$.variant, 3).add($barcode, 3).add(Article.$.manufacturerKey, 3)
							.add(supplierArticles, 6).add(Article.$.purchasePrice, 3).add(Article.$.costPrice, 3).add(Article.$.uvp, 3).add(Article.$.price, 3);
						form.line(line.toArray());

						line = new FormElementList();
						line.add(dimensions, 6).add(new WeightFormElement(Article.$.weight, editable), 3).add(new VolumnFormElement(Article.$.volume), 3);
						// Unique articles replace the minimum quantity and stock quantity with a
						// stock picker and a zero-or-one quantity, since only one piece exists.
						if (article.articleBase.type != ArticleBase.ArticleType.uniqueArticle) {
							line.add(Article.$.minimalQty, 3).add(withStockQty ? new ArticleStockQtyFormElement(Article.$.stockQty, () -> articleView.articleBase.stockHandling) : "", 3);
						} else {
							Stock.StockRef currentStock = article.stockQty.getUniqueStock();
							Object stockFormElement = LisheaneForm.stock(Article.$.stockQty.getUniqueStock(), currentStock);
							line.add(stockFormElement, 3).add(withStockQty ? new BinaryQtyFormElement(Article.$.stockQty.getUniqueQty()) : (""), 3);
						}
						line.add(parts, 12);
						form.line(line.toArray());
					} else {
						// Any other type shows only the number, a name spanning four columns and
						// the barcode; two empty cells fill the rest.
						form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.name, Article.$.name, $barcode, "", "");
					}
					return form;
				} else {
					// The number field doubles as a lookup that opens the row's editor, or for
					// unsaved rows offers edit and delete.
					ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.number, article);
					Form<Article> form = new Form<Article>(editable, ROW_COLUMNS, 2 + 11);
					form.setIgnoreCaption(article.hasPrototype());
					form.line(articleNumberFormElement, articleNumberFormElement, Article.$.name, Article.$.name, Article.$.name, Article.$.name, Article.$.variant, Article.$.variant,  $barcode, $barcode, Article.$.manufacturerKey, Article.$.manufacturerKey, supplierArticles, supplierArticles, new ArticleStockQtyFormElement(Article.$.stockQty, () -> articleView.articleBase.stockHandling), PriceShortCaption.shrt(Article.$.purchasePrice), PriceShortCaption.shrt(Article.$.uvp), PriceShortCaption.shrt(Article.$.price));
					return form;
				}
			} else {
				// Package rows use the same eighteen columns. The name and number come from the
				// package properties, and cells seven and eight hold the package quantity and the
				// read-only number of the packaged article.
				Form<Article> form = new Form<Article>(editable, ROW_COLUMNS, 2 + 11);
				form.setIgnoreCaption(article.hasPrototype());
				ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.getPackageNumber(), article);
				String $name = Article.$.getPackageName();
				Object $number = Form.readonly(Article.$.getPackagePart().part.number);
				form.line(articleNumberFormElement, articleNumberFormElement, $name, $name, $name, $name, Article.$.getPackagePart().qty, $number, $barcode, $barcode, Article.$.manufacturerKey, Article.$.manufacturerKey, supplierArticles, supplierArticles, new ArticleStockQtyFormElement(Article.$.stockQty, () -> articleView.articleBase.stockHandling), PriceShortCaption.shrt(Article.$.purchasePrice), PriceShortCaption.shrt(Article.$.uvp), PriceShortCaption.shrt(Article.$.price));
				return form;
			}
		}
		
		public Frontend.IComponent createFooter() {
			// The footer shows the add actions chosen in the constructor.
			return TableFormElement.TableRowFormFactory.createFooter(actions, 4, 100);
		}
	}

	/**
	 * Replaces the plain text input with a lookup component built in the constructor; getComponent
	 * returns that lookup instead of the input.
	 */
	private class ArticleNumberFormElement extends StringFormElement implements Runnable {
		private final Frontend.IComponent component;
		private final Article article;
		
		public ArticleNumberFormElement(String number, Article article) {
			super(number, 1);
			this.article = article;
			
			@SuppressWarnings("unchecked")
			Frontend.Input<String> input = (Frontend.Input<String>) super.getComponent();
			// Rows with a positive id run the editor directly from the lookup. Rows without one,
			// such as those created with ids from NEXT_TEMP_ID, get a menu with edit and delete.
			if (article.id > 0) {
				component = Frontend.getInstance().createLookup(input, this);
			} else {
				Action editAction = new Action(MessageFormat.format(Resources.getString("ListEntryEditor"), Resources.getString(Article.class))) {
					@Override
					public void run() {
						ArticleNumberFormElement.this.run();
					}				
				};
				Action deleteAction = new Action(MessageFormat.format(Resources.getString("RemoveObjectAction"), Resources.getString(Article.class))) {
					@Override
					public void run() {
						// A row cannot be removed while another row lists it as a part, for
						// example a package built on it.
						List<Article> derivedArticles = articleView.articles.stream().filter(a -> a.containsPart(article)).toList();
						if (derivedArticles.isEmpty()) {
							articleView.articles.remove(article);
							// Row forms are cached, and their layout depends on the row count, so
							// the cache is cleared before the table is reset.
							articlesFormElement.clearFormCache();
							articlesFormElement.setValue(articleView.articles);
						} else {
							StringBuilder msg = new StringBuilder("Artikel kann nicht verwendet werden, da er bereits verwendet wird für:\n");
							// At most three dependent numbers are listed. With two dependents A1
							// and A2 the trailing ", " is cut, giving "A1, A2"; with four the text
							// ends "A1, A2, A3, ...".
							for (int i=0; i<derivedArticles.size() && i<3; i++) {
								msg.append(derivedArticles.get(i).number).append(", ");
							}
							if (derivedArticles.size() > 3) {
								msg.append("...");
							} else {
								msg.delete(msg.length() - 2, msg.length());
							}
							Frontend.showError(msg.toString());
						}
					}				
				};
				ActionGroup actionGroup = new ActionGroup("");
				actionGroup.add(editAction);
				actionGroup.add(deleteAction);
				
				component = Frontend.getInstance().createLookup(input, actionGroup);
			}
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}

		@Override
		public void run() {
			// Opens the add/edit dialog on this existing row.
			new ArticleObjectEditor(article).run();
		}
	}

	private static class ArticlePartListFormElement extends SmallListFormElement<ArticlePart> {

		public ArticlePartListFormElement(List<ArticlePart> key, boolean editable) {
			super(key, editable);
		}
		
		@Override
		protected String render(List<ArticlePart> value) {
			// Shows each part's number, joined with commas; a null list renders as null.
			return value != null ? value.stream().map(part -> part.renderNumber()).collect(Collectors.joining(", ")) : null;
		}
		
		protected int getColumnWidth() {
			return 200;
		}
		
		protected Form<ArticlePart> createForm() {
			// The dialog for a single part holds an article picker and its quantity.
			Form<ArticlePart> form = new Form<>(true, 1, 200);
			form.line(new ArticleFormElement<>(ArticlePart.$.part));
			form.line(ArticlePart.$.qty);
			return form;
		}
	}

	/**
	 * Offers only the quantities zero and one, as used for unique articles.
	 */
	public static class BinaryQtyFormElement extends ComboBoxFormElement<BigDecimal> {

		public BinaryQtyFormElement(BigDecimal qty) {
			super(qty, List.of(BigDecimal.ZERO, BigDecimal.ONE), ComboBoxFormElement.NO_NULL_STRING);
		}
		
		@Override
		public void setValue(BigDecimal value) {
			// Only a valid value equal to one by compareTo becomes ONE, so 1.00 maps to one while
			// 2 or an invalid marker maps to zero.
			super.setValue(InvalidValues.isValid(value) && value.compareTo(BigDecimal.ONE) == 0 ? BigDecimal.ONE : BigDecimal.ZERO);
		}
	}

	private class AddArticleAction extends Action {

		@Override
		public void run() {
			// Opens the dialog for a new non-package article.
			new ArticleObjectEditor(false).run();
		}
	}
	
	private class AddPackageAction extends Action {

		@Override
		public void run() {
			// Opens the dialog for a new package.
			new ArticleObjectEditor(true).run();
		}
	}

	/**
	 * Dialog for adding or editing a single row. All of its flags and candidate lists are computed
	 * once from articleView.articles when it is constructed.
	 */
	private class ArticleObjectEditor extends Editor.SimpleEditor<Article> {
		private final Article article;
		private final boolean isNew;
		private final boolean isPackage;
		private final boolean canHavePrototype;
		private final boolean isPrototype;
		private final List<Article> list;
		private final List<Article> possiblePrototypes;
		
		public ArticleObjectEditor(boolean isPackage) {
			this(null, isPackage);
		}

		public ArticleObjectEditor(Article article) {
			this(article, article.isPackage());
		}
	
		private ArticleObjectEditor(Article article, boolean isPackage) {
			this.article = article;
			this.isPackage = isPackage;
			isNew = article == null;
			list = articleView.articles;
			// Candidates are rows of the same kind (package or not) that have no prototype
			// themselves, excluding the edited row, so prototype links stay one level deep.
			possiblePrototypes = list.stream().filter(a -> a.isPackage() == isPackage && !a.hasPrototype() && a != article).toList();
			// True when some other row names the edited row as its prototype. Such a row may not
			// get a prototype itself.
			isPrototype = !isNew && list.stream().anyMatch(a -> a.prototype != null && Objects.equals(a.prototype.id, article.id));
			canHavePrototype = !possiblePrototypes.isEmpty() && !isPrototype;
		}

		@Override
		protected Article createObject() {
			// Existing rows are edited on a clone, so a cancelled dialog leaves the table row
			// unchanged.
			Article article = isNew ? createArticle() : CloneHelper.clone(this.article);
			if (canHavePrototype) {
				article.hasPrototype = article.prototype != null;
				// The current prototype is preselected if there is one; otherwise the last
				// candidate in list order is offered.
				Article prototypeArticle = article.prototype != null ? find(possiblePrototypes, article.prototype.id) : possiblePrototypes.get(possiblePrototypes.size() - 1);
				article.prototypeSelection = new Selection<Article>(prototypeArticle, possiblePrototypes);
			}
			if (isPackage) {
				// A package can wrap only non-package rows. If there is exactly one such row, it
				// is preselected for a new package.
				List<Article> articles = articleView.articles.stream().filter(a -> !a.isPackage()).toList();
				if (!article.parts.isEmpty()) {
					article.packageQty = article.parts.get(0).qty;
					Article packageArticle = find(articleView.articles, article.parts.get(0).part.id);
					article.packageArticleSelection = new Selection<Article>(packageArticle, articles);
				} else {
					article.packageArticleSelection = new Selection<Article>(articles.size() == 1 ? articles.get(0) : null, articles);
				}
			}
			// The stock quantity holder is rebuilt around the object being edited.
			article.stockQty = new Article.ArticleStockQty(article);
			return article;
		}

		private Article createArticle() {
			Article article = new Article();
			article.id = Article.NEXT_TEMP_ID.getAndDecrement();
			article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			// The new row shares the view's articleBase object rather than a copy of it.
			article.articleBase = articleView.articleBase;
			// A new row starts out linked to the last candidate and takes over its prices, volume,
			// weight, dimensions and minimum quantity.
			if (canHavePrototype && !possiblePrototypes.isEmpty()) {
				Article prototype = possiblePrototypes.get(possiblePrototypes.size() - 1);
				article.prototype = ViewUtils.view(prototype, new Article.ArticlePrototype());
				article.purchasePrice = prototype.purchasePrice;
				article.uvp = prototype.uvp;
				article.price = prototype.price;
				article.costPrice = prototype.costPrice;
				article.volume = prototype.volume;
				article.weight = prototype.weight;
				CloneHelper.deepCopy(prototype.articleDimensions, article.articleDimensions);
				article.minimalQty = prototype.minimalQty;
			}
			return article;
		}

		protected Form<Article> createForm() {
			Form<Article> form = new Form<Article>(true, 4, 110);
			
			Object $articleSelection;
			if (isPackage) {
				$articleSelection = Form.notEmpty(Article.$.packageArticleSelection);
				form.line(Form.notEmpty(Article.$.packageQty), $articleSelection, $articleSelection, "");
			}
			
			Object $barcode = Settings.get().barcodeNotEmpty ? Form.notEmpty(Article.$.barcode) : Article.$.barcode;
			// The supplier reads the edited row's base; for a new row it yields null.
			ArticleStockQtyFormElement stockQty = new ArticleStockQtyFormElement(Article.$.stockQty, () -> article != null ? article.articleBase.stockHandling : null);
			if (!isPackage) {
				form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.variant);
				form.line($barcode, stockQty, "", "");
				// Only non-package rows show a parts list.
				form.line(new ArticlePartListFormElement(Article.$.parts, ArticleForm.this.editable));
			} else {
				form.line(Article.$.number, Article.$.name, $barcode, stockQty);
			}
			
			if (canHavePrototype) {
				form.line(Article.$.hasPrototype, Article.$.prototypeSelection);
			}
			form.line(new ArticleDimensionsFormElement(Article.$.articleDimensions, ArticleForm.this.editable), new WeightFormElement(Article.$.weight), new VolumnFormElement(Article.$.volume), Article.$.minimalQty);
			form.line(Article.$.purchasePrice, Article.$.costPrice, Article.$.uvp, Article.$.price);
			
			if (canHavePrototype) {
				// Ticking the checkbox selects the last candidate; unticking it leaves an empty
				// selection.
				form.addDependency(Article.$.hasPrototype, (hasPrototype, articleObject) -> {
					return hasPrototype.booleanValue() ? new Selection<>(possiblePrototypes.get(possiblePrototypes.size() - 1), possiblePrototypes) : new Selection<>();
				}, Article.$.prototypeSelection);
			}
			// Each of the following dependencies copies one field from the selected prototype.
			// When the selection is empty, the field keeps its current value; for example,
			// clearing the prototype leaves the price at whatever it was.
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.purchasePrice : articleObject.purchasePrice;
			}, Article.$.purchasePrice);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.uvp : articleObject.uvp;
			}, Article.$.uvp);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.price : articleObject.price;
			}, Article.$.price);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.costPrice : articleObject.costPrice;
			}, Article.$.costPrice);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.volume : articleObject.volume;
			}, Article.$.volume);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.weight : articleObject.weight;
			}, Article.$.weight);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.articleDimensions : articleObject.articleDimensions;
			}, Article.$.articleDimensions);
			form.addDependency(Article.$.prototypeSelection, (selection, articleObject) -> {
				return selection.selectedValue != null ? selection.selectedValue.minimalQty : articleObject.minimalQty;
			}, Article.$.minimalQty);
			return form;
		}
		
		@Override
		protected void validate(Article article, List<ValidationMessage> validationMessages) {
			super.validate(article, validationMessages);
			// Packages additionally require a quantity and a packaged article.
			if (isPackage) {
				Validation.validateNotEmpty(article, validationMessages, Article.$.packageQty);
				Validation.validateNotEmpty(article, validationMessages, Article.$.packageArticleSelection);
			}
		}
		
		@Override
		protected Article save(Article article) {
			// The checkbox decides whether the selected candidate or no prototype is stored.
			if (canHavePrototype) {
				article.setPrototype(article.hasPrototype ? article.prototypeSelection.selectedValue : null);
			}
			// If this row is a prototype, its dependents are relinked so that they receive its new
			// values.
			if (isPrototype) {
				list.stream().filter(a -> a.prototype != null && Objects.equals(a.prototype.id, article.id)).forEach(a -> a.setPrototype(article));
			}
			if (isPackage) {
				// A package keeps its packaged article as the first part, so that part is created
				// and flagged on first save.
				if (article.parts.isEmpty()) {
					ArticlePart articlePart = new ArticlePart();
					articlePart.isPackage = true;
					article.parts.add(articlePart);
				}
				ArticlePart articlePart = article.parts.get(0);
				articlePart.qty = article.packageQty;
				articlePart.part = ViewUtils.view(article.packageArticleSelection.selectedValue, new Article.ArticleRef());
			}
			// New rows are appended. Existing rows are updated by deep copy into the original
			// object, which stays in the list.
			if (isNew) {
				list.add(article);
			} else {
				CloneHelper.deepCopy(article, this.article);
			}
			// Sorting restores the order of prototypes followed by their dependents after numbers
			// or links have changed.
			sortArticles(list);
			return this.article;
		}
		
		@Override
		protected void finished(Article result) {
			// The cache is cleared because the row count or package state, and with them the
			// layout, may have changed.
			articlesFormElement.clearFormCache();
			articlesFormElement.setValue(list);
		}

	};
	
	/**
	 * First sorts non-packages before packages and each group by number, then rebuilds the list so
	 * that every row without a prototype is followed by its dependents in that sorted order. For
	 * example, 102, 100 and 101 (prototype 102) become 100, 102, 101.
	 */
	public static void sortArticles(List<Article> articles) {
		List<Article> orderedList = new ArrayList<>(articles.size());
		Comparator<Article> byPackage = Comparator.comparing(a -> a.isPackage());
		articles.sort(byPackage.thenComparing(a -> a.number));
		for (Article article : articles) {
			if (!article.hasPrototype()) {
				orderedList.add(article);
				for (Article a : articles) {
					if (a.hasPrototype() && a.prototype.id.equals(article.id)) {
						orderedList.add(a);
					}
				}
			}
		}
		// Each row must appear exactly once. A dependent whose prototype is absent or itself has a
		// prototype is never added, and the sizes then differ.
		if (articles.size() != orderedList.size()) {
			throw new IllegalStateException(articles.size() + " / " + orderedList.size());
		}
		// The list is rewritten in place, so holders of the same list, such as
		// articleView.articles, see the new order.
		articles.clear();
		articles.addAll(orderedList);		
	}
	
	/**
	 * Shows only the first image of the list, loaded as HTML content from its URL.
	 */
	public static class ArticleImagesFormElement extends AbstractFormElement<List<ArticleImage>> {
		private final Frontend.SwitchComponent component;
		private List<ArticleImage> images;
		
		public ArticleImagesFormElement(List<ArticleImage> key) {
			super(key);
			component = Frontend.getInstance().createSwitchComponent();
			LisheaneFrontend.setCssClass(component, "ArticleImage");
		}

		@Override
		public void setValue(List<ArticleImage> images) {
			// The list is kept as given, so getValue returns the same list that was set.
			this.images = images;
			if (images != null && !images.isEmpty()) {
				try {
					URL url = new URL(images.get(0).url);
					Frontend.IComponent imageComponent = (Frontend.IComponent) Frontend.getInstance().createHtmlContent(url);
					component.show(imageComponent);
				} catch (MalformedURLException e) {
					// A URL that cannot be parsed is shown as text instead of an image.
					component.show(Frontend.getInstance().createText("Invalid: " + images.get(0).url));
				}
			} else {
				// A null or empty list clears the displayed content.
				component.show(null);
			}
		}

		@Override
		public List<ArticleImage> getValue() {
			return images;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
		
	}

}
