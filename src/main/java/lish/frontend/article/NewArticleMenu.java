package lish.frontend.article;

import java.util.function.Consumer;

import lish.model.article.ArticleBase.ArticleType;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Asks for the kind of the new article (article, unique article or service), then opens its
 * creator. The finished listener is told when the article is saved.
 */
public class NewArticleMenu extends Editor.NewObjectEditor<NewArticleMenu.NewArticleEditModel> {

	private Consumer<Object> articleFinishedListener;

	public NewArticleMenu() {
		// listener set by the table page
	}

	public NewArticleMenu(Consumer<Object> articleFinishedListener) {
		this.articleFinishedListener = articleFinishedListener;
	}

	public static class NewArticleEditModel {
		public static final NewArticleEditModel $ = Keys.of(NewArticleEditModel.class);

		@NotEmpty
		public ArticleType articleType = ArticleType.article;
	}

	@Override
	protected Form<NewArticleEditModel> createForm() {
		Form<NewArticleEditModel> form = new Form<>(1);
		form.line(Form.notEmpty(new RadioButtonsFormElement<>(NewArticleEditModel.$.articleType), false));
		return form;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setFinishedListener(Consumer finishedListener) {
		// the listener is handed on to the creator, not called when the choice is made
		this.articleFinishedListener = finishedListener;
	}

	@Override
	protected NewArticleEditModel save(NewArticleEditModel model) {
		return model;
	}

	@Override
	protected void finished(NewArticleEditModel model) {
		Consumer<Object> listener = articleFinishedListener != null ? articleFinishedListener : result -> {};
		if (model.articleType == ArticleType.service) {
			new ServiceEditor.ServiceCreator().run(listener::accept);
		} else {
			new ArticleCreator(model.articleType).run(listener::accept);
		}
	}
}
