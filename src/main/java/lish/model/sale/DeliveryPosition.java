/*
 * Holds one line of a delivery: the quantity of a sale position to deliver, with its name, stock
 * item and bundle flag. The picked quantity and the stock selection are transient working values.
 * It renders the quantity with its unit and builds the stock transaction that books the quantity
 * out.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.backend.stock.StockTrxTransaction;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class DeliveryPosition extends DocumentPosition<DeliveryPosition, Delivery> {
	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);

	@NotEmpty
	public Delivery delivery;

	@NotEmpty
	public SalePosition salePosition;

	@Size(1023)
	public String name;

	public StockItem stockItem;

	/**
	 * Starts as FALSE and is set by Delivery.updateBundleAndParts.
	 */
	public Boolean isBundle = Boolean.FALSE;

	/**
	 * This is transient, so it is not stored with the position.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal pickedQty;

	public transient StockQtySelection stockQtySelection;

	@Override
	public DeliveryPosition getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPosition() {
		// On the key object this returns a key for the "position" method, otherwise the instance.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Delivery getDocument() {
		return delivery;
	}

	@Override
	public void setDocument(Delivery delivery) {
		this.delivery = delivery;
	}

	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return salePosition != null ? salePosition.article : null;
	}

	@Size(30)
	public String getQtyUnit() {
		// On the key object this returns a key for a derived "qtyUnit" property that depends on
		// qty.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "qtyUnit", qty);
		if (qty == null) return null;
		BusinessPosition.PositionArticle article = getArticle();
		// Without an article, an article base or a unit, the unit is empty, and the trim below
		// removes the trailing space.
		String unit = article != null && article.articleBase != null && article.articleBase.articleUnit != null ? Rendering.toString(article.articleBase.articleUnit) : "";
		// Example: 2.500 with unit kg gives "2.5 kg". 100 gives "100", because toPlainString
		// avoids the "1E+2" form that stripTrailingZeros would otherwise print.
		return (qty.stripTrailingZeros().toPlainString() + " " + unit).trim();
	}

	/**
	 * Books the quantity of this position out of the given stock (or the delivery's stock).
	 */
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = StockTrxType.delivery;
		// This needs a sale position with an article, because getArticle returns null without one.
		transaction.fromArticle = getArticle().getUnpackedArticle();
		transaction.fromQty = qty;
		// The stock is chosen in this order: the argument, then the delivery's fromStock, then the
		// root stock from the settings.
		transaction.fromStock = stock != null ? stock : delivery.fromStock != null ? delivery.fromStock : Settings.get().rootStock;
		transaction.stockItem = stockItem;
		transaction.deliveryPosition = this;
		return transaction;
	}
}
