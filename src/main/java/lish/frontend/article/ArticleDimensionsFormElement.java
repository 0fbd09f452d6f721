package lish.frontend.article;

import lish.model.article.ArticleDimensions;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormLookupFormElement;

/**
 * Shows length x width x height in one field and edits them in a small form.
 */
public class ArticleDimensionsFormElement extends FormLookupFormElement<ArticleDimensions> {

	public ArticleDimensionsFormElement(ArticleDimensions key, boolean editable) {
		super(key, editable);
	}

	@Override
	protected Form<ArticleDimensions> createForm() {
		Form<ArticleDimensions> form = new Form<>(3);
		form.line(ArticleDimensions.$.length, ArticleDimensions.$.width, ArticleDimensions.$.height);
		return form;
	}
}
