package lish.frontend.document;

import org.minimalj.frontend.form.element.LookupFormElement;

/**
 * Picks an article (or a view of it) from the list of all articles.
 */
public class ArticleFormElement<T> extends LookupFormElement<T> {

	public ArticleFormElement(T key) {
		super(key);
	}
}
