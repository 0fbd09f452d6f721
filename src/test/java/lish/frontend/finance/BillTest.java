/*
 * Drives bill entry from the purchase side without a user interface. A creator initializes a bill,
 * the test fills in its purchase positions or total rows, and BillCreator.BillCreatorTransaction
 * stores it. Total rows are rebuilt through the bill form's own updater, which is reached by
 * reflection, so the checked values are the ones the form would compute. Saved bills are read back
 * through Backend to check their value, status, stock effect and attached files.
 */
package lish.frontend.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.Lisheane;
import lish.LisheaneTestSupport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.frontend.document.Calculation;
import lish.frontend.purchase.PurchaseTest;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.finance.VatType;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;

public class BillTest {

	/**
	 * Kept from start so that the expense import test can ask it for the registered file imports.
	 */
	private static Lisheane application;

	@BeforeClass
	public static void start() throws Exception {
		// LisheaneFiles is set to a fresh temporary directory before init is called, so each run
		// starts with an empty directory.
		System.setProperty("LisheaneFiles", Files.createTempDirectory("bills").toString());
		application = LisheaneTestSupport.init();
	}

	/**
	 * Default rate of the current year; the expected gross of the VAT-excluded article is computed
	 * with it.
	 */
	private static BigDecimal vatPercent() {
		return Settings.get().getDefaultVatPercent(java.time.LocalDate.now().getYear());
	}

	/**
	 * The bill form's updater: purchase positions summed into total rows per account and rate.
	 */
	@SuppressWarnings("unchecked")
	private static void updateTotals(Bill bill) throws Exception {
		// BillTotalUpdater is nested in BillForm, so it is looked up by its binary name, the outer
		// name joined with a dollar sign, and its no-argument constructor is taken.
		Constructor<?> constructor = Class.forName(BillForm.class.getName() + "$BillTotalUpdater").getDeclaredConstructor();
		// setAccessible lets newInstance call the constructor even if it is not public. The update
		// call then rebuilds bill.totalPositions from bill.purchases.
		constructor.setAccessible(true);
		((Form.PropertyUpdater<List<Bill.BillPurchase>, List<BillTotalPosition>, Bill>) constructor.newInstance()).update(bill.purchases, bill);
	}

	private static void addPosition(Bill bill, Article article, String value) {
		PurchasePosition position = new PurchasePosition();
		// Positions go into the first purchase of the bill, which the niuWithPositions creator
		// prepares. A bill with no purchase would fail here.
		position.setDocument(bill.purchases.get(0).purchase);
		position.setArticle(article, BigDecimal.ONE);
		// An intake of one per position is what the stock checks after saving expect for each
		// article.
		position.qtyIntake = BigDecimal.ONE;
		position.value = new BigDecimal(value);
		BusinessPosition.addPosition(bill.purchases.get(0).purchase.positions, position);
	}

	@Test
	public void billWithTotalRowsPerAccountAndRateGivesValueWithVat() {
		LisheaneTestSupport.runAs(() -> {
			// The two articles differ in VAT type and in expense account, which yields two total
			// rows. The 100.00 net price gets VAT added; the 50.00 gross price stays as it is.
			Article net = PurchaseTest.article("B1", "100.00", VatType.excluded, Account.get().expenseArticle);
			Article gross = PurchaseTest.article("B2", "50.00", VatType.included, Account.get().expenseService);

			BillCreator creator = new BillCreator(BillCreator.BillCreatorType.niuWithPositions);
			Bill bill = new Bill();
			creator.initializeObject(bill, true);
			bill.setPerson(PurchaseTest.supplier());
			// toStock is left as the creator presets it (the only stock)
			bill.purchases.get(0).purchase.positions.clear();
			addPosition(bill, net, "100.00");
			addPosition(bill, gross, "50.00");
			try {
				updateTotals(bill);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
			// the editor's checks pass: the purchase entered with the bill gets the supplier on save
			assertTrue(Validator.validate(bill).isEmpty());

			// the net price gets its VAT added, and the first position of each row counts
			assertEquals(2, bill.totalPositions.size());
			// Worked example: at a rate of 8 this gives 108.00, and the bill value becomes 158.00.
			BigDecimal netInclVat = Calculation.calcPriceIncl(new BigDecimal("100.00"), vatPercent());
			assertEquals(0, netInclVat.compareTo(bill.totalPositions.get(0).valueInclVat));
			assertEquals(0, new BigDecimal("50.00").compareTo(bill.totalPositions.get(1).valueInclVat));
			BigDecimal expected = netInclVat.add(new BigDecimal("50.00"));
			assertEquals(0, expected.compareTo(bill.calcValues().valueInclVat()));

			// Saving through the transaction also books the purchase positions into stock, which
			// is checked below.
			Bill saved = Backend.execute(new BillCreator.BillCreatorTransaction(bill));
			Bill read = Backend.read(Bill.class, saved.id);
			assertEquals(0, expected.compareTo(read.value));
			assertEquals(2, read.totalPositions.size());
			assertEquals(Invoice.InvoiceStatus.open, read.status);
			// with a purchase, its positions go to stock
			assertEquals(0, BigDecimal.ONE.compareTo(Backend.read(Article.class, net.id).qty));
			assertEquals(0, BigDecimal.ONE.compareTo(Backend.read(Article.class, gross.id).qty));
		}, "accounting", "purchase");
	}

	@Test
	public void billWithoutSupplierIsRefused() {
		LisheaneTestSupport.runAs(() -> {
			BillCreator creator = new BillCreator(BillCreator.BillCreatorType.niu);
			Bill bill = new Bill();
			creator.initializeObject(bill, true);
			List<ValidationMessage> messages = new ArrayList<>();
			creator.validateDocument(bill, messages);
			// A freshly initialized niu bill yields exactly one message, and it is on the person
			// property.
			assertEquals(1, messages.size());
			assertEquals(Keys.getProperty(Bill.$.getPerson()).getPath(), messages.get(0).getProperty().getPath());
		}, "accounting");
	}

	@Test
	public void expenseImportAttachesTheFileToANewBill() {
		LisheaneTestSupport.runAs(() -> {
			// The test environment has no API key, so the receipt is not read automatically.
			assertFalse(ExpenseImport.hasGeminiApiKey());
			Frontend.NamedFile file = new Frontend.NamedFile();
			file.name = "quittung.pdf";
			file.content = "%PDF-1.4".getBytes();
			// The import is picked from the application's registered imports by the file, here a
			// PDF name with a PDF header.
			Optional<FileImport> fileImport = FileTablePage.findImport(application.getFileImports(), file);
			assertTrue(fileImport.orElseThrow() instanceof ExpenseImport);

			// without a key the bill is entered by hand
			BillImportCreator creator = new BillImportCreator(file, null);
			Bill bill = new Bill();
			creator.initializeObject(bill, true);
			bill.setPerson(PurchaseTest.supplier());
			// The initialized bill brings at least one total row. Its account and gross amount
			// alone make up the bill's value.
			bill.totalPositions.get(0).account = Account.get().expenseArticle;
			bill.totalPositions.get(0).valueInclVat = new BigDecimal("12.50");
			Bill saved = Backend.execute(new BillCreator.BillCreatorTransaction(bill));

			// The bill read back carries the uploaded file under its original name.
			File[] files = Backend.read(Bill.class, saved.id).getFiles();
			assertEquals(1, files.length);
			assertEquals("quittung.pdf", files[0].getName());
			assertEquals(0, new BigDecimal("12.50").compareTo(saved.value));
		}, "accounting");
	}
}
