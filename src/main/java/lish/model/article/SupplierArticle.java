/*
 * Purchase condition of an article at one supplier. matches keeps the conditions that apply to a
 * quantity, supplier and currency. The natural order puts the largest minimum quantity first and
 * then the lowest price.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.Comparator;

import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Purchase price of an article at one supplier.
 */
public class SupplierArticle implements Comparable<SupplierArticle> {

	public static final SupplierArticle $ = Keys.of(SupplierArticle.class);

	@NotEmpty
	public ArticleSupplier.SupplierView supplier;

	@Size(255)
	public String number;

	@Size(3)
	public String currency;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty;

	@Decimal(2)
	public BigDecimal price;

	/**
	 * Same supplier (by id) and currency, and a quantity that reaches minQty.
	 */
	public boolean matches(BigDecimal qty, PersonView supplier, String currency) {
		// Suppliers are compared by id only; a null supplier on either side never matches.
		if (supplier == null || this.supplier == null || !EqualsHelper.equals(this.supplier.id, supplier.id)) {
			return false;
		}
		if (!StringUtils.equals(this.currency, currency)) {
			return false;
		}
		// Without minQty any quantity matches, even null. With minQty 10, qty 12 matches, but qty
		// 5 or null does not.
		return minQty == null || qty != null && qty.compareTo(minQty) >= 0;
	}

	/**
	 * The highest reached minQty comes first, then the lowest price.
	 */
	@Override
	public int compareTo(SupplierArticle o) {
		return COMPARATOR.compare(this, o);
	}

	/**
	 * Higher minQty comes first and null minQty last, then lower price with null price last. So
	 * minQty 10 at 4.00 precedes minQty 10 at 5.00, which precedes minQty 1, which precedes no
	 * minQty.
	 */
	private static final Comparator<SupplierArticle> COMPARATOR = Comparator
			.comparing((SupplierArticle s) -> s.minQty, Comparator.nullsLast(Comparator.reverseOrder()))
			.thenComparing(s -> s.price, Comparator.nullsLast(Comparator.naturalOrder()));
}
