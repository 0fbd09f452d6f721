/*
 * Edits the list of supplier entries of an article as a small list element. The collapsed view
 * shows the supplier names joined by commas. Each entry is edited in a form that offers the
 * suppliers read from the backend, and createForm reads that list again each time it builds a
 * form.
 */
package lish.frontend.article;

import java.util.List;
import java.util.stream.Collectors;

import lish.model.article.ArticleSupplier.SupplierView;
import lish.model.article.SupplierArticle;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;

/**
 * The suppliers of an article with their article number and price.
 */
public class SupplierArticlesFormElement extends SmallListFormElement<SupplierArticle> {

	public SupplierArticlesFormElement(List<SupplierArticle> key) {
		super(key, true);
	}

	@Override
	protected String render(List<SupplierArticle> value) {
		// A null list renders as null, and an empty list as an empty string.
		return value != null ? value.stream().map(s -> Rendering.toString(s.supplier)).collect(Collectors.joining(", ")) : null;
	}

	@Override
	protected Form<SupplierArticle> createForm() {
		// Persons matching Person.SUPPLIER are turned into SupplierView objects, which are the
		// values the supplier combo box offers.
		List<SupplierView> suppliers = Backend.find(Person.class, Person.SUPPLIER).stream().map(p -> ViewUtils.view(p, new SupplierView())).toList();
		Form<SupplierArticle> form = new Form<>(true, 1, 200);
		form.line(new ComboBoxFormElement<>(SupplierArticle.$.supplier, suppliers));
		form.line(SupplierArticle.$.number);
		form.line(SupplierArticle.$.price);
		form.line(SupplierArticle.$.currency);
		form.line(SupplierArticle.$.minQty);
		return form;
	}
}
