/*
 * Holds SupplierView, a view of Person reduced to the fields needed to name a supplier. render
 * passes isCompany, first name and name to Person.getName.
 */
package lish.model.article;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;

/**
 * The supplier side of an article.
 */
public class ArticleSupplier {

	public static class SupplierView implements View<Person>, Rendering {

		public static final SupplierView $ = Keys.of(SupplierView.class);

		public Integer id;

		public Boolean isCompany;

		@Size(255)
		public String firstName;

		@Size(255)
		public String name;

		@Override
		public CharSequence render() {
			return Person.getName(isCompany, firstName, name);
		}
	}
}
