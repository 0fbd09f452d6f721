package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Reduction in percent on the sale price of an article group or of one article for a period.
 */
public class ArticlePriceReduction {

	public static final ArticlePriceReduction $ = Keys.of(ArticlePriceReduction.class);

	public Integer id;

	public ArticleGroup articleGroup;

	public Article.ArticleRef article;

	@Decimal(2)
	public BigDecimal percentage;

	public LocalDate validFrom;

	public LocalDate validUntil;
}
