/*
 * Runs the sales jobs against the repository without a user interface: sales through SaleCreator
 * and DirectSaleCreator, invoices through InvoiceCreator, deliveries through their action and
 * transactions, plus offers, the PDF printout and the reports. setUp stores the VAT methods and
 * one shared customer. Each test then creates its own articles, with or without stock, so
 * quantities read back depend only on that test. Sales are built from a NewSaleEditModel, dated
 * with DATE and given a fixed VAT rate before they are saved. Results are checked by reading
 * documents and articles back through Backend.
 */
package lish.frontend.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lish.LisheaneTestSupport;
import lish.backend.document.DocumentLoader;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.ProcessDeliveryTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.DocumentPage;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockTrxType;
import lish.report.DocumentPdfGenerator;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The sales jobs, dated in 2003 (VAT effective reporting only in 2003), with own customer and
 * articles.
 */
public class SalesJobsTest {

	/**
	 * Fixed date in the year that setUp gives effective VAT reporting.
	 */
	private static final LocalDate DATE = LocalDate.of(2003, 6, 2);
	/**
	 * Stored once in setUp and used by every sale and offer in this class.
	 */
	private static PersonView customer;

	private static <T> T as(Callable<T> callable) {
		return LisheaneTestSupport.callAs(callable, "admin", "sale", "stock", "accounting");
	}

	@BeforeClass
	public static void setUp() {
		as(() -> {
			// One VAT method per year, each starting on the first day of its year. The second year
			// switches back to none, which bounds the reporting year.
			for (int year = 2003; year <= 2004; year++) {
				VatMethod vatMethod = new VatMethod();
				vatMethod.vatMethodType = year == 2003 ? VatMethodType.effectiveReporting : VatMethodType.none;
				vatMethod.from = LocalDate.of(year, 1, 1);
				Backend.insert(vatMethod);
			}
			Person person = new Person();
			person.isCustomer = true;
			person.name = "Verkaufskunde";
			person.address.names = "Verkaufskunde";
			person.address.street = "Weg 1";
			person.address.zip = "3000";
			person.address.city = "Bern";
			person.paymentInDays = 10;
			// paymentInDays is set so that invoices made for this customer have a payment term.
			customer = Backend.read(PersonView.class, Backend.insert(person));
			return null;
		});
	}

	private static Article article(String name, String price, String stock) {
		ArticleBase base = new ArticleBase();
		base.articleUnit = ArticleUnit.PIECE;
		base.accountRevenue = base.type.getRevenueAccount();
		base.accountExpense = base.type.getExpenseAccount();
		base.vat = Settings.get().defaultVat;
		// Only articles given an initial stock keep stock by quantity. Those without stock are
		// never booked.
		base.stockHandling = stock != null ? ArticleBase.StockHandling.qty : ArticleBase.StockHandling.none;
		base.id = (Integer) Backend.insert(base);
		Article article = new Article();
		article.articleBase = base;
		article.number = "V-" + name;
		article.name = name;
		article.price = new BigDecimal(price);
		article.id = (Integer) Backend.insert(article);
		// The starting stock is booked as an intake into the root stock, so later deliveries have
		// something to take from.
		if (stock != null) {
			StockTrxTransaction intake = new StockTrxTransaction();
			intake.type = StockTrxType.intake;
			intake.toArticle = Article.ArticleRef.of(article);
			intake.toQty = new BigDecimal(stock);
			intake.toStock = Settings.get().rootStock;
			Backend.execute(intake);
		}
		// Read back so that qty includes the booked intake.
		return Backend.read(Article.class, article.id);
	}

	private static NewSaleMenu.NewSaleEditModel model(Sale.SaleType type, Object... articlesAndQtys) {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.newSaleType = type;
		model.customer = customer;
		model.positions = new ArrayList<>();
		// Arguments come in pairs of article and quantity string; an odd count throws on the
		// missing quantity.
		for (int i = 0; i < articlesAndQtys.length; i += 2) {
			model.positions.add(new NewSaleMenu.NewSalePosition(BusinessPosition.PositionArticle.of((Article) articlesAndQtys[i]), new BigDecimal((String) articlesAndQtys[i + 1])));
		}
		return model;
	}

	private static Sale newSale(SaleCreator creator) {
		Sale sale = new Sale();
		creator.initializeObject(sale, true);
		sale.date = DATE;
		// Every position gets 8 percent, so the VAT amounts checked do not depend on the
		// configured default rate.
		sale.positions.forEach(p -> p.vatPercent = new BigDecimal("8"));
		return sale;
	}

	private static BigDecimal qty(String qty) {
		return new BigDecimal(qty);
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "8" matches 8.00.
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	@Test
	public void saleIsNumberedValuedAndDelivered() {
		as(() -> {
			Article cup = article("Tasse", "10.00", null);
			SaleCreator creator = new SaleCreator(model(Sale.SaleType.delivery, cup, "3"));
			Sale sale = newSale(creator);
			sale.positions.get(0).discount = new BigDecimal("12.5");
			Sale saved = creator.save(sale);

			assertNotEquals(Document.NUMBER_UNSET, saved.number);
			assertEquals(Sale.SaleStatus.open, saved.status);
			// 3 x 10.00 less 12.5% = 26.25 including 8% VAT (1.94)
			assertAmount("26.25", saved.value);
			assertEquals(cup.articleBase.accountRevenue.id, saved.positions.get(0).account.id);
			List<BusinessDocument.TotalLine> totalLines = saved.getTotalLines();
			// The second total line holds the VAT share. It is 26.25 minus 26.25 / 1.08 (24.31),
			// which gives 1.94.
			assertAmount("1.94", totalLines.get(1).value);
			List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, saved));
			assertEquals(1, deliveries.size());
			assertEquals(Delivery.DeliveryStatus.open, deliveries.get(0).status);
			assertAmount("3", deliveries.get(0).positions.get(0).qty);
			// the invoice of an invoice sale
			assertAmount("26.25", saved.valueInvoiced);
			return null;
		});
	}

	@Test
	public void saleWithoutCustomerIsRefused() {
		as(() -> {
			DirectSaleCreator creator = new DirectSaleCreator.InvoiceCreator();
			Sale sale = newSale(creator);
			sale.customer = null;
			List<ValidationMessage> messages = new ArrayList<>();
			creator.validateDocument(sale, messages);
			assertTrue(messages.stream().anyMatch(m -> m.getProperty().getName().equals("person")));
			return null;
		});
	}

	@Test
	public void directSaleIsClosedDeliveredAndInvoiced() {
		as(() -> {
			Article wine = article("Wein", "20.00", "10");
			NewSaleMenu.NewSaleEditModel model = model(Sale.SaleType.direct, wine, "2");
			// Paying at checkout lets the direct sale's invoice come out paid, with nothing left
			// open.
			model.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout;
			DirectSaleCreator creator = new DirectSaleCreator(model);
			Sale saved = creator.save(newSale(creator));

			assertEquals(Sale.SaleStatus.closed, saved.status);
			assertAmount("2", saved.positions.get(0).qtyDone);
			assertEquals(Delivery.DeliveryStatus.closed, Backend.find(Delivery.class, By.field(Delivery.$.sale, saved)).get(0).status);
			// The stock of 10 drops by the 2 delivered, leaving 8.
			assertAmount("8", Backend.read(Article.class, wine.id).qty);
			List<DocumentView> invoices = Backend.execute(new DocumentLoader<>(Invoice.class, saved));
			assertEquals(1, invoices.size());
			assertEquals(Invoice.InvoiceStatus.paid, Backend.read(Invoice.class, invoices.get(0).id).status);
			assertAmount("0", invoices.get(0).getValueOpen());
			// the delivery row of a fully invoiced sale offers no further invoice
			InvoiceCreator invoiceCreator = new InvoiceCreator();
			// The loaded delivery row is handed over as the selection, as the user's choice of
			// that row would be.
			invoiceCreator.selectionChanged(Backend.execute(new DocumentLoader<>(Delivery.class, saved)).get(0));
			assertFalse(invoiceCreator.isEnabled());
			return null;
		});
	}

	@Test
	public void invoiceTakesQuantitiesNotYetInvoiced() {
		as(() -> {
			Article a = article("Stuhl", "50.00", null);
			Article b = article("Tisch", "200.00", null);
			// A project sale of 10 chairs at 50.00 and one table at 200.00, invoiced in parts
			// below.
			SaleCreator saleCreator = new SaleCreator(model(Sale.SaleType.project, a, "10", b, "1"));
			Sale sale = saleCreator.save(newSale(saleCreator));

			InvoiceCreator creator = new InvoiceCreator();
			creator.selectionChanged(sale);
			assertTrue(creator.isEnabled());
			Invoice invoice = new Invoice();
			creator.initializeObject(invoice, true);
			assertAmount("10", invoice.positions.get(0).qty);
			invoice.positions.get(0).qty = qty("4");
			// The table position is dropped, so this invoice holds only the chairs.
			invoice.positions.remove(1);
			creator.save(invoice);

			Sale reread = Backend.read(Sale.class, sale.id);
			assertAmount("4", reread.positions.get(0).qtyInvoiced);
			// Four chairs at 50.00 give 200.00 invoiced.
			assertAmount("200.00", reread.valueInvoiced);
			creator = new InvoiceCreator();
			creator.selectionChanged(reread);
			invoice = new Invoice();
			creator.initializeObject(invoice, true);
			// The next invoice proposes the rest: 10 minus 4 chairs, and the table not yet
			// invoiced.
			assertAmount("6", invoice.positions.get(0).qty);
			assertAmount("1", invoice.positions.get(1).qty);
			return null;
		});
	}

	@Test
	public void processingDeliveryBooksStockAndUpdatesSale() {
		as(() -> {
			Article lamp = article("Lampe", "30.00", "5");
			Article bulb = article("Birne", "3.00", "20");
			NewSaleMenu.NewSaleEditModel model = model(Sale.SaleType.delivery, lamp, "2", bulb, "4");
			// With prepayment the sale does not start closed, so the delivery is still open for
			// the action.
			model.prepayment = true;
			SaleCreator creator = new SaleCreator(model);
			Sale sale = creator.save(newSale(creator));
			Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
			DeliveryPage.ProcessDeliveryAction action = new DeliveryPage.ProcessDeliveryAction();
			action.selectionChanged(delivery);
			assertTrue(action.isEnabled());
			List<Document<?, ?>> result = new ArrayList<>();
			// The listener collects the document the action finishes with, which is the processed
			// delivery.
			action.setFinishedListener(result::add);
			action.run();

			assertEquals(Delivery.DeliveryStatus.closed, ((Delivery) result.get(0)).status);
			// Lamps 5 minus 2 leave 3; bulbs 20 minus 4 leave 16.
			assertAmount("3", Backend.read(Article.class, lamp.id).qty);
			assertAmount("16", Backend.read(Article.class, bulb.id).qty);
			Sale reread = Backend.read(Sale.class, sale.id);
			assertEquals(Sale.SaleStatus.closed, reread.status);
			assertAmount("2", reread.positions.get(0).qtyDone);
			return null;
		});
	}

	@Test
	public void closedDeliverySaleBooksStock() {
		as(() -> {
			Article pot = article("Topf", "15.00", "6");
			NewSaleMenu.NewSaleEditModel model = model(Sale.SaleType.delivery, pot, "2");
			// Marks the delivery done at save, so the sale is closed at once and stock is booked:
			// 6 minus 2 leaves 4.
			model.deliveryClosed = true;
			SaleCreator creator = new SaleCreator(model);
			Sale sale = creator.save(newSale(creator));

			assertEquals(Sale.SaleStatus.closed, sale.status);
			assertAmount("2", sale.positions.get(0).qtyDone);
			assertEquals(Delivery.DeliveryStatus.closed, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).status);
			assertAmount("4", Backend.read(Article.class, pot.id).qty);

			// prepayment hides the option: the sale then does not start closed
			model.prepayment = true;
			Sale prepaid = new Sale();
			new SaleCreator(model).initializeObject(prepaid, true);
			assertNotEquals(Sale.SaleStatus.closed, prepaid.status);
			return null;
		});
	}

	@Test
	public void positionsWithEqualGroupValuesFormOneGroup() {
		Sale sale = new Sale();
		SalePosition first = new SalePosition(), second = new SalePosition();
		first.qty = qty("2");
		second.qty = qty("2");
		sale.positions.add(first);
		sale.positions.add(second);
		// Positions with equal group values (both quantity 2) form one group, so the second does
		// not start a group and the first does not end it.
		assertFalse(sale.isFirstPositionOfGroup(second, p -> p.qty));
		assertFalse(sale.isLastPositionOfGroup(first, p -> p.qty));
	}

	@Test
	public void invoiceFromDeliveryRowCountsOnTheSale() {
		as(() -> {
			Article jug = article("Krug", "8.00", null);
			SaleCreator saleCreator = new SaleCreator(model(Sale.SaleType.project, jug, "5"));
			Sale sale = saleCreator.save(newSale(saleCreator));
			// Delivery of the whole sale, cut to 2 of the 5 jugs before it is saved.
			Delivery delivery = Delivery.deliveryFromSale(sale);
			delivery.positions.get(0).qty = qty("2");
			Backend.execute(new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery));

			InvoiceCreator creator = new InvoiceCreator();
			creator.selectionChanged(Backend.execute(new DocumentLoader<>(Delivery.class, sale)).get(0));
			assertTrue(creator.isEnabled());
			Invoice invoice = new Invoice();
			creator.initializeObject(invoice, true);
			assertAmount("2", invoice.positions.get(0).qty);
			creator.save(invoice);

			Sale reread = Backend.read(Sale.class, sale.id);
			assertAmount("2", reread.positions.get(0).qtyInvoiced);
			// Two jugs at 8.00 give 16.00 invoiced on the sale.
			assertAmount("16.00", reread.valueInvoiced);
			return null;
		});
	}

	@Test
	public void deliveryInvoiceCountsOnTheSale() {
		as(() -> {
			Article glass = article("Glas", "5.00", "10");
			SaleCreator creator = new SaleCreator(model(Sale.SaleType.project, glass, "3"));
			Sale sale = creator.save(newSale(creator));
			Delivery delivery = Delivery.deliveryFromSale(sale);
			delivery = Backend.execute(new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery));
			// All 3 are taken from the article's stock.
			delivery.positions.get(0).stockQtySelection = StockQtySelection.of(delivery.positions.get(0).getArticle(), null, qty("3"));
			// The second argument is true, and the checks below expect the processed quantity to
			// count as invoiced on the sale.
			Backend.execute(new ProcessDeliveryTransaction(delivery, true));

			Sale reread = Backend.read(Sale.class, sale.id);
			assertAmount("3", reread.positions.get(0).qtyInvoiced);
			// 10 in stock minus 3 delivered leaves 7.
			assertAmount("7", Backend.read(Article.class, glass.id).qty);
			return null;
		});
	}

	@Test
	public void offerIsSavedWithNumberAndValue() {
		as(() -> {
			Article vase = article("Vase", "40.00", null);
			NewOfferMenu menu = new NewOfferMenu();
			Offer offer = new Offer();
			menu.initializeObject(offer, true);
			offer.date = DATE;
			offer.setPerson(customer);
			OfferPosition position = new OfferPosition();
			position.offer = offer;
			// Two vases at 40.00 make the offer's 80.00.
			position.setArticle(vase, qty("2"));
			BusinessPosition.addPosition(offer.positions, position);
			Offer saved = Backend.execute(new SaveDocumentTransaction<Offer, OfferPosition>(offer));
			assertNotEquals(Document.NUMBER_UNSET, saved.number);
			assertEquals(Offer.OfferStatus.open, saved.status);
			assertAmount("80.00", saved.value);
			// createPage is called with null and must still give a document page.
			assertTrue(saved.createPage(null) instanceof DocumentPage);
			return null;
		});
	}

	@Test
	public void pdfHoldsNumberPositionsAndTotal() throws Exception {
		as(() -> {
			Article plate = article("Teller", "12.50", null);
			SaleCreator creator = new SaleCreator(model(Sale.SaleType.service, plate, "2"));
			Sale sale = creator.save(newSale(creator));
			byte[] pdf = new DocumentPdfGenerator().print(sale);
			String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
			assertTrue(text.contains(sale.number));
			assertTrue(text.contains("Teller"));
			// Two plates at 12.50 make 25.00 on the first page.
			assertTrue(text.contains("25.00"));
			assertTrue(text.contains("Verkaufskunde"));
			return null;
		});
	}

	@Test
	public void reportsComputeFromStoredSales() {
		as(() -> {
			Article big = article("Grossartikel", "1000.00", null);
			Article small = article("Kleinartikel", "0.10", null);
			SaleCreator creator = new SaleCreator(model(Sale.SaleType.service, big, "1", small, "1"));
			Sale sale = creator.save(newSale(creator));

			// The period key has the form year-month. Other tests store sales in the same month,
			// so count and value are only bounded from below.
			SaleReportPage.SalePeriod period = Backend.execute(new SaleReportPage.SaleReportTransaction()).stream().filter(p -> p.period.equals("2003-06")).findFirst().get();
			assertTrue(period.count >= 1);
			assertTrue(period.value.compareTo(sale.value) >= 0);

			List<SaleAbcReportPage.AbcRow> rows = Backend.execute(new SaleAbcReportPage.SaleAbcTransaction());
			SaleAbcReportPage.AbcRow bigRow = rows.stream().filter(r -> "Grossartikel".equals(r.name)).findFirst().get();
			SaleAbcReportPage.AbcRow smallRow = rows.stream().filter(r -> "Kleinartikel".equals(r.name)).findFirst().get();
			assertAmount("1000.00", bigRow.value);
			// The article with the higher sales value comes first in the ABC rows; the first row
			// is class A and the last is class C.
			assertTrue(rows.indexOf(bigRow) < rows.indexOf(smallRow));
			assertEquals(SaleAbcReportPage.AbcClass.A, rows.get(0).abc);
			assertEquals(SaleAbcReportPage.AbcClass.C, rows.get(rows.size() - 1).abc);
			assertFalse(rows.isEmpty());
			return null;
		});
	}
}
