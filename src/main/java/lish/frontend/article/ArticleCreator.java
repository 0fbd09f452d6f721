/*
 * Builds a new ArticleView holding a single Article for the create dialog, then saves it together
 * with its variants. Each constructor fixes how that article is prefilled. One takes a bare
 * article type, one copies name, number, price and variant from a prototype article, and one takes
 * a business position, where a purchase position supplies the name, prices and supplier. When the
 * article was not created from a position, saving opens ArticleCreatorPostWizard, which reloads
 * the saved article and offers a follow-up action. The stored finished listener lets the "another
 * article" choice start a new creator that reports to the same listener.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.article.SupplierArticle;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.person.PersonView;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;

public class ArticleCreator extends Editor.SimpleEditor<ArticleView> {
	private final ArticleBase.ArticleType articleType;
	private final Article prototype;
	/**
	 * Non-null only for the position constructor. It also decides whether stock quantities appear
	 * in the form and whether the post wizard runs.
	 */
	private final BusinessPosition<?, ?> position;
	private Consumer<ArticleView> finishedListener;
	
	public ArticleCreator(ArticleBase.ArticleType articleType) {
		this.articleType = Objects.requireNonNull(articleType);
		this.prototype = null;
		this.position = null;
	}

	public ArticleCreator(Article prototype) {
		this.prototype = prototype;
		this.articleType = ArticleBase.ArticleType.article;
		this.position = null;
	}
	
	public ArticleCreator(BusinessPosition<?, ?> position, ArticleBase.ArticleType articleType) {
		this.prototype = null;
		this.articleType = Objects.requireNonNull(articleType);
		this.position = position;
	}

	@Override
	protected Object[] getNameArguments() {
		return new Object[] { EnumUtils.getText(articleType) };
	}
	
	@Override
	protected ArticleView createObject() {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = new ArticleBase();
		articleView.articleBase.type = articleType;
		articleView.articleBase.articleUnit = ArticleUnit.piece();
		articleView.articleBase.accountRevenue = articleView.articleBase.type.getRevenueAccount();
		articleView.articleBase.accountExpense = articleView.articleBase.type.getExpenseAccount();
		articleView.articleBase.vatType = Settings.get().defaultVatType;
		articleView.articleBase.vat = Settings.get().defaultVat;
		
		Article article = new Article();
		// Until saving, the article gets a temporary id taken from a shared counter that counts
		// down on every creation.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		// A fresh article number is drawn even when a prototype exists, and the prototype's number
		// then replaces it.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = articleView.articleBase;
		articleView.articles.add(article);
		
		if (this.prototype != null) {
			article.number = this.prototype.number;
			article.name = this.prototype.name;
			article.price = this.prototype.price;
			article.variant = this.prototype.variant;
		}
		// Only purchase positions prefill anything. Other position types leave the article as
		// created above.
		if (this.position instanceof PurchasePosition) {
			article.name = position.text;
			article.purchasePrice = position.price;
			article.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			PersonView supplier = position.getDocument().getPerson();
			// A supplier entry is added only for a supplier that is already stored, that is, one
			// with an id. It copies the supplier's name fields and the document currency.
			if (supplier != null && supplier.id != null) {
				SupplierArticle supplierArticle = new SupplierArticle();
				supplierArticle.supplier = new ArticleSupplier.SupplierView();
				supplierArticle.supplier.id = supplier.id;
				supplierArticle.supplier.name = supplier.name;
				supplierArticle.supplier.firstName = supplier.firstName;
				supplierArticle.supplier.isCompany = supplier.isCompany;
				supplierArticle.currency = position.getDocument().currency;
				supplierArticle.price = position.price;
				article.supplierArticles.add(supplierArticle);
			}
		}
		// Created after name and price are set, because it is built from the finished article.
		article.stockQty = new Article.ArticleStockQty(article);
		
		// Unique articles always track quantity with a stock of exactly one, overriding any
		// handling chosen before.
		if (articleView.articleBase.type == ArticleBase.ArticleType.uniqueArticle) {
			articleView.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			article.stockQty.setUniqueQty(BigDecimal.ONE);
		}
		
		return articleView;
	}

	
	@Override
	protected Form<ArticleView> createForm() {
		// Articles created for a position get a form without stock quantity fields.
		boolean withStockQty = this.position == null;
		return new ArticleForm(articleType, withStockQty);
	}
	
	@Override
	public int getWidth() {
		return 1300;
	}

	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		super.setFinishedListener(finishedListener);
		this.finishedListener = finishedListener;
	}
	
	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}
	
	@Override
	protected void finished(ArticleView result) {
		super.finished(result);
		
		// When creating for a position, the flow returns straight to the caller without offering
		// follow-up actions.
		if (position == null) {
			new ArticleCreatorPostWizard(result).run();
		}
	}
	
	public class ArticleCreatorPostWizard extends Editor.NewObjectEditor<ArticleCreatorPostWizardEditModel> {
		
		private final ArticleView article;
		
		public ArticleCreatorPostWizard(ArticleView article) {
			this.article = article;
		}
		
		@Override
		protected Form<ArticleCreatorPostWizardEditModel> createForm() {
			Form<ArticleCreatorPostWizardEditModel> form = new Form<>(true);
		
			form.line(new RadioButtonsFormElement<>(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction));
			
			return form;
		}
		
		@Override
		public int getWidth() {
			return 550;
		}

		@Override
		protected ArticleCreatorPostWizardEditModel save(ArticleCreatorPostWizardEditModel model) {
			return model;
		}

		@Override
		protected void finished(ArticleCreatorPostWizardEditModel result) {
			// Reads the saved article fresh by its id, because the follow-up editors need the
			// stored entity rather than the view. The action defaults to none, so the switch
			// always has a value unless the form clears it.
			Article article = Backend.read(Article.class, this.article.articleId);
			switch (result.articleCreatorPostAction) {
				case none:
					// nothing to do
					break;
				case article:
					// Starts another creator of the same article type that reports to the original
					// finished listener, allowing articles to be entered one after another.
					new ArticleCreator(article.articleBase.type).run(ArticleCreator.this.finishedListener);
					break;
				case deliverySale:
					NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
					// Both sale variants start with this article as a single position with
					// quantity one.
					newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
					newSaleEditModel.newSaleType = Sale.SaleType.delivery;
					new SaleCreator(newSaleEditModel).run();
					break;
				case directSale:
					NewSaleMenu.NewSaleEditModel newDirectSaleEditModel = new NewSaleMenu.NewSaleEditModel();
					newDirectSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
					newDirectSaleEditModel.newSaleType = Sale.SaleType.direct;
					new DirectSaleCreator(newDirectSaleEditModel).run();
					break;
				case purchase:
					new PurchaseEditor(article).run();
					break;
			}
		}
		
	}

	public static class ArticleCreatorPostWizardEditModel {
		public static final ArticleCreatorPostWizardEditModel $ = Keys.of(ArticleCreatorPostWizardEditModel.class);
		
		public static enum ArticleCreatorPostAction {
			none, article, directSale, deliverySale, purchase
		}
		
		public ArticleCreatorPostAction articleCreatorPostAction = ArticleCreatorPostAction.none;
	}

}
