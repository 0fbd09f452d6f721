/*
 * Books one incoming stock movement, either a production or an intake, for a single article. The
 * constructor reduces the article to a reference and works out, once, whether it uses charges or
 * in-stock serial numbers. createObject, createForm and save all branch on those two flags.
 * Serial-numbered articles get a serial number field with quantity fixed at one, and charged
 * articles get a charge number field. save fills the to-side of a StockTrxTransaction, executes it
 * and returns the edited model.
 */
package lish.frontend.article;

import java.math.BigDecimal;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.stock.Charge;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;

public class ProductionEditor extends Editor.SimpleEditor<ProductionEditor.ProductionEditModel> {

	private final Article.ArticleRef article;
	private final StockTrxType stockTrxType;
	private final boolean hasCharges;
	private final boolean hasSerialnumber;
	
	public ProductionEditor(Article article, StockTrxType stockTrxType) {
		this.article = ViewUtils.view(article, new Article.ArticleRef());
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
		// Both flags are read once from the given article, so later changes to it do not reach
		// this editor.
		this.hasCharges = article.articleBase.hasCharges();
		this.hasSerialnumber = article.articleBase.serialNumberHandling == ArticleBase.SerialNumberHandling.inStock;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}
	
	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.article = article;
		
		// A stock item is prepared when either flag is set. A charge, tied to the same article
		// reference, is added only for charged articles.
		if (hasCharges || hasSerialnumber) {
			production.stockItem = new StockItem();
			production.stockItem.article = article;
			if (hasCharges) {
				production.stockItem.charge = new Charge();
				production.stockItem.charge.article = article;
			}
		}
		
		if (hasSerialnumber) {
			// The form shows the serial number instead of qty, so qty is preset here to satisfy
			// its @NotEmpty.
			production.qty = BigDecimal.ONE;
		}

		// Preselects the stock from getOnlyAvailableStock, while the combo box still offers all
		// active stocks.
		production.stock = Stock.StockRef.getOnlyAvailableStock();

		return production;
	}

	@Override
	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);

		Object articleFormElement = Form.readonly(ProductionEditModel.$.article.name);
		Object articleNumberFormElement = Form.readonly(ProductionEditModel.$.article.number);
		
		form.group("production");
		Object stockFormElement = new ComboBoxFormElement<>(ProductionEditModel.$.stock, Stock.StockRef.getActives());
		// Without charges an empty string holds that position, so the remaining elements keep
		// their columns in the six-column line.
		Object chargeFormElement = hasCharges ? new StringFormElement(ProductionEditModel.$.stockItem.charge.number, 1) : "";
		Object qtyOrSerialNumberFormElement = hasSerialnumber ? ProductionEditModel.$.stockItem.serialNumber: ProductionEditModel.$.qty;
		form.line(articleNumberFormElement, articleFormElement, articleFormElement, chargeFormElement, qtyOrSerialNumberFormElement, stockFormElement);
		return form;
	}

	@Override
	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		transaction.toArticle = article;
		transaction.toQty = model.qty;
		transaction.toStock = model.stock;
		// The stock item is sent only when it is not empty. If isCharge() reports false, the
		// charge object created in createObject is dropped first.
		if (model.stockItem != null && !model.stockItem.isEmpty()) {
			if (!model.stockItem.isCharge()) {
				model.stockItem.charge = null;
			}
			transaction.stockItem = model.stockItem;
		}
		// The transaction's result is not used; the model itself is returned.
		Backend.execute(transaction);
		return model;
	}
	
	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);
		
		public Article.ArticleRef article;
		@NotEmpty
		public BigDecimal qty;
		@NotEmpty
		public Stock.StockRef stock;
		
		public StockItem stockItem;
	}
	
}
