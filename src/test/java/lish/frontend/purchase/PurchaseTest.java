/*
 * Builds suppliers, articles and purchases in the repository and checks saving and goods intake.
 * supplier, article and purchase are shared helpers; BillTest also uses the first two. A purchase
 * goes from a prepared purchase through PurchaseEditor, and IntakeTransaction books intakes
 * against it. The intake test checks stock quantities and purchase status after a partial and then
 * a full intake.
 */
package lish.frontend.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.frontend.purchase.IntakeEditor.IntakeTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.finance.Account;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;

public class PurchaseTest {

	@BeforeClass
	public static void start() {
		LisheaneTestSupport.init();
	}

	/**
	 * Inserts a company marked as supplier and returns it read back as PersonView, the form that
	 * setPerson takes.
	 */
	public static PersonView supplier() {
		Person person = new Person();
		person.isCompany = true;
		person.isSupplier = true;
		person.name = "Weinbau Muster";
		person.address.city = "Bern";
		Object id = Backend.insert(person);
		return Backend.read(PersonView.class, id);
	}

	public static Article article(String number, String purchasePrice, VatType vatType, Account accountExpense) {
		ArticleBase base = new ArticleBase();
		base.stockHandling = ArticleBase.StockHandling.qty;
		base.articleUnit = ArticleUnit.PIECE;
		base.accountRevenue = base.type.getRevenueAccount();
		base.vatType = vatType;
		base.vat = Settings.get().defaultVat;
		// Without an explicit expense account, the default account of the base's type is used.
		base.accountExpense = accountExpense != null ? accountExpense : base.type.getExpenseAccount();
		base.id = (Integer) Backend.insert(base);
		Article article = new Article();
		article.articleBase = base;
		article.number = number;
		article.name = "Artikel " + number;
		article.purchasePrice = new BigDecimal(purchasePrice);
		// Read back after insert, so the returned article carries its id and stored values.
		return Backend.read(Article.class, Backend.insert(article));
	}

	/**
	 * As the article list's purchase action does: a prepared purchase handed to the editor.
	 */
	static Purchase purchase(PersonView supplier, Article... articles) {
		// Each article becomes a position with quantity 3, added through
		// BusinessPosition.addPosition.
		Purchase prepared = new Purchase();
		prepared.init();
		for (Article article : articles) {
			PurchasePosition position = new PurchasePosition();
			position.purchase = prepared;
			position.setArticle(article, new BigDecimal(3));
			BusinessPosition.addPosition(prepared.positions, position);
		}
		// The editor built from the prepared purchase initializes a fresh purchase. The assertions
		// show that its positions arrive in the saved purchase.
		PurchaseEditor editor = new PurchaseEditor().from(prepared);
		Purchase purchase = new Purchase();
		editor.initializeObject(purchase, true);
		purchase.setPerson(supplier);
		return editor.save(purchase);
	}

	@Test
	public void purchaseIsStoredWithItsPositions() {
		LisheaneTestSupport.runAs(() -> {
			Purchase saved = purchase(supplier(), article("P1", "10.00", VatType.included, null), article("P2", "20.00", VatType.included, null));

			Purchase purchase = Backend.read(Purchase.class, saved.id);
			// Saving assigns a number, so it no longer equals NUMBER_UNSET.
			assertNotEquals(Document.NUMBER_UNSET, purchase.number);
			assertEquals(Purchase.PurchaseStatus.open, purchase.status);
			assertEquals("Weinbau Muster", purchase.supplier.name);
			assertEquals(2, purchase.positions.size());
			// Quantity 3 at 10.00 gives 30.00 for the first position. With 3 at 20.00 the purchase
			// totals 90.00.
			assertEquals(0, new BigDecimal("30.00").compareTo(purchase.positions.get(0).value));
			assertEquals(0, new BigDecimal("90.00").compareTo(purchase.value));
		}, "purchase");
	}

	@Test
	public void intakeBooksStockAndPurchaseStatusFollows() {
		LisheaneTestSupport.runAs(() -> {
			Article a = article("I1", "10.00", VatType.included, null);
			Article b = article("I2", "5.00", VatType.included, null);
			Purchase purchase = purchase(supplier(), a, b);

			Intake intake = new Intake();
			intake.init();
			intake.from(purchase);
			intake.toStock = Settings.get().rootStock;
			// The intake proposes all 3 of each article; the second position is cut to 1, so
			// article b stays partly open.
			intake.positions.get(1).qty = BigDecimal.ONE;
			Backend.execute(new IntakeTransaction(intake));

			assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Article.class, a.id).qty));
			assertEquals(0, BigDecimal.ONE.compareTo(Backend.read(Article.class, b.id).qty));
			purchase = Backend.read(Purchase.class, purchase.id);
			// Article a was taken in fully, but b lacks 2 of 3, so the purchase is only partly
			// received.
			assertEquals(Purchase.PurchaseStatus.partly, purchase.status);

			// the second intake proposes only what is still open
			intake = new Intake();
			intake.init();
			intake.from(purchase);
			// Only b is still open, with 3 ordered minus 1 taken in, which gives 2.
			assertEquals(1, intake.positions.size());
			assertEquals(0, new BigDecimal(2).compareTo(intake.positions.get(0).qty));
			intake.toStock = Settings.get().rootStock;
			Backend.execute(new IntakeTransaction(intake));

			assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Article.class, b.id).qty));
			assertEquals(Purchase.PurchaseStatus.closed, Backend.read(Purchase.class, purchase.id).status);
			List<Intake> intakes = Backend.find(Intake.class, org.minimalj.repository.query.By.field(Intake.$.purchase, purchase));
			// Both intakes are found by their purchase; the first one was closed when it was
			// booked.
			assertEquals(2, intakes.size());
			assertEquals(Intake.IntakeStatus.closed, intakes.get(0).status);
		}, "purchase", "stock");
	}
}
