/*
 * One article line of a relocation: a required article, a required quantity of up to three
 * decimals and an optional stock item.
 */
package lish.model.stock;

import java.math.BigDecimal;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class RelocationPosition {

	public static final RelocationPosition $ = Keys.of(RelocationPosition.class);

	public Long id;

	@NotEmpty
	public Article.ArticleRef article;

	public StockItem stockItem;

	@NotEmpty
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;
}
