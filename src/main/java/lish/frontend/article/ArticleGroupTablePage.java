/*
 * Table of article groups with name and parent, loaded sorted by name. A row is edited in a form
 * where the parent is picked from a combo box.
 */
package lish.frontend.article;

import java.util.List;

import lish.frontend.util.LisheaneForm;
import lish.model.article.ArticleGroup;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;

public class ArticleGroupTablePage extends SimpleTableEditorPage<ArticleGroup> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { ArticleGroup.$.name, ArticleGroup.$.parent };
	}

	@Override
	protected List<ArticleGroup> load() {
		return Backend.find(ArticleGroup.class, By.ALL.order(ArticleGroup.$.name));
	}

	@Override
	protected Form<ArticleGroup> createForm(boolean editable, boolean newObject) {
		Form<ArticleGroup> form = new LisheaneForm<>(editable);
		form.line(ArticleGroup.$.name);
		form.line(new ParentArticleGroupFormElement(ArticleGroup.$.parent));
		return form;
	}

	/**
	 * Offers the visible article groups as parent.
	 */
	public static class ParentArticleGroupFormElement extends ComboBoxFormElement<ArticleGroup> {

		public ParentArticleGroupFormElement(ArticleGroup key) {
			// The choice list is read once, when the element is built, so groups added later
			// appear only in a new form. Only groups matched by visible() are offered, sorted by
			// name.
			super(key, Backend.find(ArticleGroup.class, ArticleGroup.$.visible().order(ArticleGroup.$.name)));
		}
	}
}
