package lish;

import lish.frontend.article.ArticlePage;

import org.minimalj.frontend.page.Routing;

/**
 * The routes the program links to: /article/&lt;id&gt; shows the article.
 */
public class LisheaneRouting extends Routing {

	public LisheaneRouting() {
		register("article", ArticlePage.class, page -> null, id -> id != null && id.matches("\\d+") ? new ArticlePage(Integer.valueOf(id)) : null, "article");
	}
}
