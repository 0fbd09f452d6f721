/*
 * Checks the global search page against a wine article made by the wine CSV import and a customer
 * saved directly. It searches by article number, by a lower-case part of the name and by person
 * name, then runs a query without hits and the empty query that lists recent changes.
 */
package lish.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.sync.WineImport;
import lish.model.article.Article;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.repository.query.By;

public class LisheaneSearchPageTest {

	@Test
	public void findsArticlesAndPersonsByNumberOrName() {
		LisheaneTestSupport.runAs(() -> {
			NamedFile file = new NamedFile();
			file.name = "weine.csv";
			// A header row plus one wine row; the import turns that row into the article searched
			// for below.
			file.content = "Jahrgang,Wein Name,Anzahl,Farbe,Land,Beschreibung\n2020,Suchwein Rot,3,Rot,Italien,\n".getBytes(StandardCharsets.UTF_8);
			Backend.execute(new WineImport.WineImportTransaction(file));
			Person person = new Person();
			// The number comes from the person numbering, so the hit for the name can be matched
			// to it.
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.isCustomer = true;
			person.firstName = "Erika";
			person.name = "Suchmann";
			Backend.save(person);

			Article article = Backend.find(Article.class, By.field(Article.$.name, "Suchwein Rot")).get(0);
			List<LisheaneSearchPage.SearchResult> byNumber = new LisheaneSearchPage(article.number).load(article.number);
			assertTrue(byNumber.stream().anyMatch(r -> "Suchwein Rot".equals(r.name)));
			// The lower-case fragment still finds the capitalised article name, and finds it
			// exactly once.
			assertEquals(1, new LisheaneSearchPage("suchwein").getCount());

			List<LisheaneSearchPage.SearchResult> byName = new LisheaneSearchPage("Suchmann").load("Suchmann");
			assertEquals(1, byName.size());
			assertEquals(person.number, byName.get(0).number);

			assertEquals(0, new LisheaneSearchPage("NichtVorhanden").getCount());

			// without a query the dash lists what was changed last
			List<LisheaneSearchPage.SearchResult> recent = new LisheaneSearchPage().load(null);
			assertTrue(recent.stream().anyMatch(r -> "Suchwein Rot".equals(r.name)));
		}, "admin", "sale");
	}
}
