package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * An article offered by a supplier in one of its assortments, not (yet) an own article.
 */
public class SupplierAssortmentArticle {

	public static final SupplierAssortmentArticle $ = Keys.of(SupplierAssortmentArticle.class);

	public Integer id;

	@NotEmpty
	public ArticleSupplier.SupplierView supplier;

	public Assortment assortment;

	@Size(255)
	@Searched
	public String number;

	@Size(255)
	@Searched
	public String name;

	@Size(3)
	public String currency;

	@Decimal(2)
	public BigDecimal price;
}
