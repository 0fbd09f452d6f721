/*
 * Runs TanzshopDataCreator as a user with the admin, sale, stock and accounting roles and checks
 * what it stored. The counts are taken before the run, so the expected increases (three customers,
 * two suppliers, one sale) hold whatever other tests left in the shared database.
 */
package lish.backend.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.article.Article;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class TanzshopDataCreatorTest {

	@Test
	public void storesCustomersSuppliersArticlesAndASale() {
		LisheaneTestSupport.runAs(() -> {
			long customers = Backend.count(Person.class, Person.CUSTOMER);
			long suppliers = Backend.count(Person.class, Person.SUPPLIER);
			long sales = Backend.count(Sale.class, By.ALL);

			Backend.execute(new TanzshopDataCreator());

			assertEquals(customers + 3, Backend.count(Person.class, Person.CUSTOMER));
			assertEquals(suppliers + 2, Backend.count(Person.class, Person.SUPPLIER));
			assertEquals(sales + 1, Backend.count(Sale.class, By.ALL));
			// the sale took one of the twelve shoes out of stock
			List<Article> shoes = Backend.find(Article.class, By.field(Article.$.name, "Tanzschuh Latein Damen"));
			// More than one article can carry this name, so the last one found is checked.
			// compareTo ignores the scale of the quantity.
			assertEquals(0, new BigDecimal(11).compareTo(shoes.get(shoes.size() - 1).qty));
			// Sorted by descending id, the first sale is the one stored last.
			Sale sale = Backend.find(Sale.class, By.all().order(Sale.$.id, false)).get(0);
			assertEquals(Sale.SaleStatus.closed, sale.status);
			assertTrue(sale.value.signum() > 0);
		}, "admin", "sale", "stock", "accounting");
	}
}
