/*
 * A flat row type that holds ids next to display names and numbers, so one row carries everything
 * the stock list shows. getUnit derives the unit text from articleUnit.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.article.ArticleUnit;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * One row of the stock list: a stock quantity with its article, stock, place and charge.
 */
public class StockQtyView {

	public static final StockQtyView $ = Keys.of(StockQtyView.class);

	public Long id;

	public Integer articleId;

	public Integer stockId;

	@Size(255)
	public String stockName;

	public Integer stockPlaceId;

	@Size(255)
	public String stockPlaceName;

	@Size(255)
	public String barcode;

	@Size(255)
	public String number;

	@Size(255)
	public String name;

	@Size(255)
	public String variant;

	public ArticleUnit articleUnit;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal partQty;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	public Long chargeId;

	@Size(255)
	public String chargeNumber;

	public LocalDate expiryDate;

	@Size(255)
	public String serialNumber;

	public LocalDate entryDate;

	@Size(255)
	public String getUnit() {
		// On the key object this returns a "unit" key depending on articleUnit, so the unit can be
		// addressed like a field; otherwise it renders the unit to text.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "unit", $.articleUnit);

		return Rendering.toString(articleUnit);
	}
}
