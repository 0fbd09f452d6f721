/*
 * Image of an article, kept only as a URL of up to 1023 characters.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

public class ArticleImage {

	public static final ArticleImage $ = Keys.of(ArticleImage.class);

	@Size(1023)
	public String url;
}
