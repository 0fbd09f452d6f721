/*
 * Holds one line of an intake: the quantity taken in for one purchase position, optionally tied to
 * a stock item. The article is not stored here but read through the purchase position.
 */
package lish.model.purchase;

import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.DocumentPosition;
import lish.model.stock.StockItem;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class IntakePosition extends DocumentPosition<IntakePosition, Intake> {
	public static final IntakePosition $ = Keys.of(IntakePosition.class);

	@NotEmpty
	public Intake intake;

	@NotEmpty
	public PurchasePosition purchasePosition;

	public StockItem stockItem;

	@Override
	public IntakePosition getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPosition() {
		// On the key object this returns a key for the "position" method, so the position itself
		// can be addressed as a property. On a real position it returns the instance.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Intake getDocument() {
		return intake;
	}

	@Override
	public void setDocument(Intake intake) {
		this.intake = intake;
	}

	@Override
	public PositionArticle getArticle() {
		// Without a purchase position there is no article, so this returns null.
		return purchasePosition != null ? purchasePosition.article : null;
	}
}
