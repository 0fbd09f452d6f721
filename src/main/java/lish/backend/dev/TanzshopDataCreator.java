/*
 * Fills a tenant with sample data: five persons (three customers, two suppliers), five articles
 * with their bases and opening stock, and one counter sale. Persons and articles are numbered by
 * NextNumberTransaction, and each article's stock is booked by InitialInventoryTrxTransaction. The
 * sale is built last, after the articles it sells have stock booked, and is handed to
 * DirectSaleTransaction.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DirectSaleTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Demo data for the dev mode: a small dance shop with customers, suppliers, articles in stock and
 * a sale at the counter, stored through the program's own transactions in one transaction.
 */
public class TanzshopDataCreator implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@Override
	public Void execute() {
		// Only the first customer is kept in a variable, because the sale below is made out to
		// that person.
		Person anna = person(true, false, "Anna", "Meier", "Bahnhofstrasse 12", "8001", "Zürich", "anna.meier@example.ch");
		person(true, false, "Marco", "Rossi", "Via Nassa 5", "6900", "Lugano", "marco.rossi@example.ch");
		person(true, false, null, "Tanzschule Rhythmus GmbH", "Marktgasse 20", "3011", "Bern", "info@rhythmus.example.ch");
		person(false, true, null, "Tanzschuh Manufaktur AG", "Industriestrasse 7", "4600", "Olten", "verkauf@tanzschuh.example.ch");
		person(false, true, null, "Stoffwerk Textil GmbH", "Seestrasse 40", "8800", "Thalwil", "info@stoffwerk.example.ch");

		Article latinShoe = article("Schuhe", "Tanzschuh Latein Damen", "129.00", "12");
		article("Schuhe", "Tanzschuh Standard Herren", "149.00", "8");
		article("Bekleidung", "Trainingsrock schwarz", "59.00", "20");
		Article heelProtector = article("Zubehör", "Absatzschoner (Paar)", "9.50", "50");
		article("Zubehör", "Schuhbürste", "12.00", "30");

		Sale sale = new Sale();
		sale.init();
		sale.saleType = Sale.SaleType.direct;
		sale.setPerson(ViewUtils.view(anna, new PersonView()));
		sale.address = anna.address.toLine();
		sale.email = anna.email;
		sale.paymentType = Person.PaymentType.checkout;
		position(sale, latinShoe, BigDecimal.ONE);
		position(sale, heelProtector, new BigDecimal(2));
		// The account passed on is the value the sale offers as selected for the checkout payment
		// type.
		new DirectSaleTransaction(sale, Sale.getAccountSelection(sale.paymentType).selectedValue).execute();
		return null;
	}

	private Person person(boolean customer, boolean supplier, String firstName, String name, String street, String zip, String city, String email) {
		Person person = new Person();
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		// A person without a first name is stored as a company.
		person.isCompany = firstName == null;
		person.isCustomer = customer;
		person.isSupplier = supplier;
		person.firstName = firstName;
		person.name = name;
		// The address is filled in place, so a new Person must already hold an address object.
		person.address.street = street;
		person.address.zip = zip;
		person.address.city = city;
		person.fillAddressNames();
		person.email = email;
		person.id = (Integer) repository().insert(person);
		return person;
	}

	/**
	 * Each article gets its own ArticleBase: a product counted by quantity, with VAT included at
	 * Vat.CH_Normalsatz, the article type's revenue and expense accounts and the piece unit. Price
	 * and qty are decimal strings such as "129.00" and "12".
	 */
	private Article article(String group, String name, String price, String qty) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = ArticleBase.ArticleType.article;
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		articleBase.articleGroup = articleGroup(group);
		articleBase.vatType = VatType.included;
		articleBase.vat = Vat.CH_Normalsatz;
		articleBase.accountRevenue = ArticleBase.ArticleType.article.getRevenueAccount();
		articleBase.accountExpense = ArticleBase.ArticleType.article.getExpenseAccount();
		articleBase.articleUnit = Codes.get(ArticleUnit.class, ArticleUnit.PIECE.id);
		articleBase.id = (Integer) repository().insert(articleBase);

		Article article = new Article();
		article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
		article.articleBase = articleBase;
		article.name = name;
		article.price = new BigDecimal(price);
		article.qty = new BigDecimal(qty);
		article.id = (Integer) repository().insert(article);

		InitialInventoryTrxTransaction inventory = new InitialInventoryTrxTransaction();
		inventory.article = Article.ArticleRef.of(article);
		inventory.qty = article.qty;
		// The opening stock goes into the stock with the lowest id, and get(0) needs at least one
		// stock to exist.
		inventory.stock = repository().find(Stock.StockRef.class, By.all().order(Stock.$.id)).get(0);
		inventory.execute();
		// The article is read back after the inventory booking, so the caller gets the stored
		// state rather than the local object.
		return repository().read(Article.class, article.id);
	}

	/**
	 * Groups are shared by name: the second "Schuhe" article reuses the group that was inserted
	 * for the first.
	 */
	private ArticleGroup articleGroup(String name) {
		List<ArticleGroup> groups = repository().find(ArticleGroup.class, By.field(ArticleGroup.$.name, name));
		if (!groups.isEmpty()) {
			return groups.get(0);
		}
		ArticleGroup group = new ArticleGroup();
		group.name = name;
		group.id = (Integer) repository().insert(group);
		return group;
	}

	/**
	 * The position is linked to its sale and priced from the article and quantity, then added
	 * through BusinessPosition.addPosition rather than straight into the list.
	 */
	private void position(Sale sale, Article article, BigDecimal qty) {
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.setArticle(article, qty);
		BusinessPosition.addPosition(sale.positions, position);
	}
}
