/*
 * Editor for a new purchase that starts empty, with one position for a given article, or with the
 * positions of another purchase set through from. The value is recalculated before the base save
 * stores the purchase.
 */
package lish.frontend.purchase;

import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.form.Form;

/**
 * New purchase: empty, for one article or with the positions of a prepared purchase.
 */
public class PurchaseEditor extends DocumentEditor<Purchase, PurchasePosition> {

	/**
	 * Null when the plain constructor is used; then no position is added.
	 */
	private final Article article;
	private Purchase purchase;

	public PurchaseEditor() {
		this(null);
	}

	public PurchaseEditor(Article article) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
	}

	/**
	 * The new purchase takes the positions of the given one.
	 */
	public PurchaseEditor from(Purchase purchase) {
		// Must be called before the editor runs, because initializeObject reads this field; it
		// takes precedence over the article.
		this.purchase = purchase;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	protected Form<Purchase> createForm() {
		return new BusinessDocumentForm<>(Purchase.$, true);
	}

	@Override
	protected void initializeObject(Purchase newPurchase, boolean isNew) {
		super.initializeObject(newPurchase, isNew);
		if (purchase != null) {
			// The same position objects are added to the new purchase.
			newPurchase.positions.addAll(purchase.positions);
		} else if (article != null) {
			PurchasePosition position = new PurchasePosition();
			position.setDocument(newPurchase);
			position.setArticle(article, null);
			BusinessPosition.addPosition(newPurchase.positions, position);
		}
	}

	@Override
	protected Purchase save(Purchase newPurchase) {
		newPurchase.updateValue();
		// updateValue runs first so the stored value matches the positions.
		return super.save(newPurchase);
	}
}
