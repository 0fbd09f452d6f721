/*
 * showBeginnerPage decides whether the page appears. getContent builds a form with a text line and
 * two action links, one to the settings editor and one to the file table page.
 */
package lish.frontend;

import lish.frontend.admin.SettingsEditor;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.sync.FileTablePage;
import lish.model.article.ArticleBase;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * The first steps, shown on the start page as long as the firm has neither articles nor persons.
 */
public class LisheaneBeginnerPage implements Page {

	public static boolean showBeginnerPage() {
		// True only while both counts are zero; a single article or person ends the beginner page.
		return Backend.count(ArticleBase.class, By.ALL) == 0 && Backend.count(Person.class, By.ALL) == 0;
	}

	@Override
	public IContent getContent() {
		Form<Object> form = new Form<>();
		form.line(Resources.getString(LisheaneBeginnerPage.class.getSimpleName() + ".text"));
		form.line(new ActionFormElement(new SettingsEditor()));
		form.line(new ActionFormElement(new PageAction(new FileTablePage())));
		return form.getContent();
	}
}
