/*
 * Reports which optional article features the stored data uses, each flag being true when at least
 * one matching row exists: variants among active articles, inactive articles, and article bases
 * with a group or a brand.
 */
package lish.backend.article;

import lish.model.article.Article;
import lish.model.article.ArticleBase;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

public class GetUsedArticleFeaturesTransaction implements Transaction<GetUsedArticleFeaturesTransaction.UsedArticleFeatures> {
	private static final long serialVersionUID = 1L;

	@Override
	public UsedArticleFeatures execute() {
		boolean hasVariants = repository().count(Article.class, By.field(Article.$.active, true).and(By.field(Article.$.variant, FieldOperator.notEqual, null))) > 0;
		boolean hasInactives = repository().count(Article.class, By.field(Article.$.active, false)) > 0;
		boolean hasArticleGroups = repository().count(ArticleBase.class, By.field(ArticleBase.$.articleGroup, FieldOperator.notEqual, null)) > 0;
		boolean hasArticleBrands = repository().count(ArticleBase.class, By.field(ArticleBase.$.articleBrand, FieldOperator.notEqual, null)) > 0;
		// The record's parameter order differs from the order the flags are computed in, so the
		// arguments are matched by name here.
		return new UsedArticleFeatures(hasVariants, hasArticleGroups, hasArticleBrands, hasInactives);
	}
	
	public record UsedArticleFeatures(boolean hasVariants, boolean hasArticleGroups, boolean hasArticleBrands, boolean hasInactives) {}

}
