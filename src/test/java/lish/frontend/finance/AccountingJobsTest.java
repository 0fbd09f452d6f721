/*
 * Tests bookings and reports of the accounting role in a year of their own: manual bookings and
 * their saldi, journal order, balance sheet and profit and loss, invoice and VAT bookings, a
 * change of VAT method, reminders, the liquidity dash and a camt.053 statement import. openYears
 * prepares that year once, together with a closed year before it and the VAT methods. The tests
 * then book their own transactions and mostly compare differences in saldi, so the bookings of the
 * other tests in the class don't disturb them.
 */
package lish.frontend.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;
import lish.frontend.LiquidityInOutPage.LiquidityInOut;
import lish.frontend.LiquidityInOutPage.LiquidityInOutTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.backend.finance.AccountTrxViewLoader;
import lish.backend.finance.BilanzLoader;
import lish.backend.finance.ProfitLossLoader;
import lish.backend.sync.finance.Camt53Import;
import lish.frontend.finance.AccountReportPage.AccountReportItem;
import lish.frontend.finance.AccountReportPage.AccountReportPeriod;
import lish.frontend.finance.BusinessYearCreator.OpenBusinessYearTransaction;
import lish.frontend.finance.ManualAccountTransactionEditor.AccountTrxEditModel;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.AccountTrxText;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

/**
 * The accounting jobs in the year 2001 (2000 is closed; VAT effective reporting only in 2001),
 * so that bookings of other tests at other dates don't touch the figures checked here.
 */
public class AccountingJobsTest {

	/**
	 * The first day of the opened year; the opening bookings carry this date.
	 */
	private static final LocalDate START = LocalDate.of(2001, 1, 1);

	private static <T> T as(Callable<T> callable) {
		return LisheaneTestSupport.callAs(callable, "accounting");
	}

	/**
	 * Looks an account up by number in the stored chart; get(0) throws if no account has that
	 * number.
	 */
	private static Account account(int number) {
		return Backend.find(Account.class, By.field(Account.$.number, number)).get(0);
	}

	/**
	 * Soll is the debited account and haben the credited one; the amount is parsed from text to
	 * keep its exact decimals.
	 */
	private static AccountTrx trx(LocalDate date, int soll, int haben, String amount) {
		AccountTrx trx = new AccountTrx();
		trx.date = date;
		trx.sollAccount = account(soll);
		trx.habenAccount = account(haben);
		trx.amount = new BigDecimal(amount);
		return trx;
	}

	@BeforeClass
	public static void openYears() {
		as(() -> {
			// Once the year exists, the whole setup is skipped, so running it again inserts
			// nothing twice.
			if (Backend.count(BusinessYear.class, By.field(BusinessYear.$.name, "2001")) > 0) return null;
			// a closed year 2000
			AccountTrx closing = trx(LocalDate.of(2000, 12, 31), 9200, 2979, "0");
			closing.type = AccountTrxType.closing;
			BusinessYear year2000 = new BusinessYear();
			year2000.start = LocalDate.of(2000, 1, 1);
			year2000.end = LocalDate.of(2000, 12, 31);
			year2000.name = "2000";
			year2000.closeTrx = new AccountTrx.AccountTrxRef();
			year2000.closeTrx.id = Backend.execute(new AccountTransaction(closing));
			Backend.insert(year2000);
			// The second VAT method ends effective reporting after one year.
			insertVatMethod(VatMethodType.effectiveReporting, START);
			insertVatMethod(VatMethodType.none, START.plusYears(1));

			// 2001 opened as BusinessYearCreator saves it, with three opening saldi
			BusinessYear year = new BusinessYear();
			year.start = START;
			year.end = LocalDate.of(2001, 12, 31);
			year.name = "2001";
			year.businessYearEditMode = BusinessYear.BusinessYearEditMode.kompletterKontoRahmen;
			year.vatMethodType = VatMethodType.none;
			// The opening saldi balance: 500 + 1500 - 2000 = 0.
			year.accounts = List.of(saldo(1000, "500"), saldo(1020, "1500"), saldo(2800, "-2000"));
			Backend.execute(new OpenBusinessYearTransaction(year));
			return null;
		});
	}

	private static Object insertVatMethod(VatMethodType type, LocalDate from) {
		VatMethod vatMethod = new VatMethod();
		vatMethod.vatMethodType = type;
		vatMethod.from = from;
		return Backend.insert(vatMethod);
	}

	private static Account saldo(int number, String saldo) {
		Account account = account(number);
		account.saldo = new BigDecimal(saldo);
		return account;
	}

	/**
	 * Compares values without their scale, since BigDecimal equals would tell 8.1 from 8.10.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(new BigDecimal(expected).stripTrailingZeros(), actual.stripTrailingZeros());
	}

	@Test
	public void businessYearStoresOpeningBookings() {
		as(() -> {
			List<AccountTrx> openings = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrxType.opening).and(By.field(AccountTrx.$.date, START)));
			// There is one opening booking per saldo given in openYears.
			assertEquals(3, openings.size());
			Account opening = Account.get().opening;
			// Account 2800, with its negative saldo, is credited 2000, with the opening account on
			// the soll side.
			AccountTrx equity = openings.stream().filter(t -> t.habenAccount.number == 2800).findFirst().orElseThrow();
			assertTrue(EqualsHelper.equalsById(opening, equity.sollAccount));
			assertAmount("2000", equity.amount);
			assertAmount("-2000", Backend.execute(new AccountSaldoTransaction(account(2800), START, false)));
			// The opening account nets to zero on the first day: +500 + 1500 - 2000.
			assertAmount("0", Backend.execute(new AccountSaldoTransaction(opening, START, false)));
			// the already opened year can't be opened twice
			assertFalse(new BusinessYearCreator().isEnabled());
			return null;
		});
	}

	@Test
	public void manualBookingStoresTrxAndSaldi() {
		as(() -> {
			// Saldi are taken before the booking, so only the change is checked.
			BigDecimal bankBefore = account(1020).saldo, revenueBefore = account(3400).saldo, liquidBefore = account(10).saldo;
			AccountTrxEditModel model = new AccountTrxEditModel();
			model.date = LocalDate.of(2001, 3, 1);
			model.amount = new BigDecimal("300");
			model.sollAccount = account(1020);
			model.habenAccount = account(3400);
			model.description = "Beratung";
			assertTrue(model.validate().isEmpty());
			// save returns the id of the booking; the description is stored under the same id in
			// AccountTrxText.
			Long id = new ManualAccountTransactionEditor().save(model);

			AccountTrx trx = Backend.read(AccountTrx.class, id);
			assertAmount("300", trx.amount);
			assertEquals("Beratung", Backend.read(AccountTrxText.class, id).description);
			assertAmount("300", account(1020).saldo.subtract(bankBefore));
			// Crediting revenue account 3400 lowers its saldo by 300, while group 10 rises by the
			// same amount as its member 1020.
			assertAmount("-300", account(3400).saldo.subtract(revenueBefore));
			assertAmount("300", account(10).saldo.subtract(liquidBefore));
			return null;
		});
	}

	@Test
	public void manualBookingRefusesSameAccountAndClosedYear() {
		as(() -> {
			AccountTrxEditModel model = new AccountTrxEditModel();
			model.date = LocalDate.of(2000, 6, 1);
			model.amount = BigDecimal.TEN;
			model.sollAccount = account(1000);
			model.habenAccount = account(1000);
			List<ValidationMessage> messages = model.validate();
			// A date in the closed year and the same account on both sides give three messages,
			// one of them on the date.
			assertTrue(messages.stream().anyMatch(m -> m.getProperty().getPath().equals("date")));
			assertEquals(3, messages.size());

			// The transaction itself refuses the same account on both sides and a date in the
			// closed year.
			assertThrows(IllegalArgumentException.class, () -> Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 4, 1), 1000, 1000, "10"))));
			assertThrows(IllegalArgumentException.class, () -> Backend.execute(new AccountTransaction(trx(LocalDate.of(2000, 6, 1), 1000, 1020, "10"))));
			return null;
		});
	}

	@Test
	public void journalShowsRunningSaldo() {
		as(() -> {
			// The 40 to account 1010 on the later day is booked first, then 15 goes back on the
			// earlier day.
			Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 5, 3), 1010, 1000, "40")));
			Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 5, 2), 1000, 1010, "15")));
			BusinessYear year = Backend.find(BusinessYear.class, By.field(BusinessYear.$.name, "2001")).get(0);
			List<AccountTrxView> rows = Backend.execute(new AccountTrxViewLoader(account(1010), year, false));
			BigDecimal saldo = BigDecimal.ZERO;
			// Each row's accountSaldo must equal the sum of the signed amounts up to and including
			// that row.
			for (AccountTrxView row : rows) {
				saldo = saldo.add(row.signedAmount);
				assertAmount(saldo.toPlainString(), row.accountSaldo);
			}
			// booked later but dated earlier: comes first, the saldo runs in date order
			assertAmount("-15", rows.get(0).signedAmount);
			// -15 + 40 = 25 after the second row.
			assertAmount("25", rows.get(1).accountSaldo);
			return null;
		});
	}

	@Test
	public void balanceSheetAndProfitLossAddUp() {
		as(() -> {
			LocalDate date = LocalDate.of(2001, 11, 15);
			// Saldi are taken on the day before and on the day of a booking of 70 from account
			// 3200 to account 1000.
			Map<Integer, BigDecimal> before = saldi(Backend.execute(new BilanzLoader(date.minusDays(1), null)));
			Backend.execute(new AccountTransaction(trx(date, 1000, 3200, "70")));
			List<AccountReportItem> balance = Backend.execute(new BilanzLoader(date, null));
			Map<Integer, BigDecimal> after = saldi(balance);
			// each group comes before its accounts, as in the chart of accounts
			List<Integer> numbers = balance.stream().filter(i -> !i.ccy).map(i -> i.account.number).toList();
			assertTrue(numbers.indexOf(10) < numbers.indexOf(1000) && numbers.indexOf(1000) < numbers.indexOf(11));
			assertAmount("70", after.get(1000).subtract(before.get(1000)));
			// Group 1 follows account 1000 up by 70, account 2979 moves by -70, and groups 1 and 2
			// still sum to zero.
			assertAmount("70", after.get(1).subtract(before.get(1)));
			assertAmount("-70", after.get(2979).subtract(before.get(2979)));
			assertAmount("0", after.get(1).add(after.get(2)));

			Map<Integer, BigDecimal> profitLoss = saldi(Backend.execute(new ProfitLossLoader(date, date, AccountReportPeriod.year)));
			// In profit and loss the revenue shows as -70, both in its account and in its group 3.
			assertAmount("-70", profitLoss.get(3200));
			assertAmount("-70", profitLoss.get(3));
			return null;
		});
	}

	private static Map<Integer, BigDecimal> saldi(List<AccountReportItem> items) {
		// Currency rows are left out; toMap throws on a repeated account number.
		return items.stream().filter(i -> !i.ccy).collect(Collectors.toMap(i -> i.account.number, i -> i.account.saldo));
	}

	private static Invoice insertInvoice(String number, LocalDate date, String price, String vatPercent) {
		Invoice invoice = new Invoice();
		invoice.init();
		invoice.number = number;
		invoice.date = date;
		invoice.status = Invoice.InvoiceStatus.open;
		invoice.currency = "CHF";
		invoice.pricesInclVat = true;
		invoice.value = new BigDecimal(price);
		// The generated id is set on the object, because the bookings and the lookups refer to the
		// invoice by it.
		invoice.id = (Integer) Backend.insert(invoice);
		// the position is only needed by the booking, which takes the invoice as given
		InvoicePosition position = new InvoicePosition();
		position.invoice = invoice;
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal(price);
		// Without a rate, the position carries no VAT.
		position.vatPercent = vatPercent != null ? new BigDecimal(vatPercent) : null;
		position.account = account(3400);
		invoice.positions.add(position);
		return invoice;
	}

	private static List<AccountTrx> booked(Invoice invoice, AccountTrxType type) {
		// Bookings of an invoice are found by its id in the document field, together with the
		// booking type.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.document, invoice.id).and(By.field(AccountTrx.$.type, type)));
	}

	@Test
	public void invoiceBookedToDebtorRevenueVatAndPayment() {
		as(() -> {
			// The price of 108.10 includes 8.1 % VAT: 108.10 / 1.081 = 100 revenue and 8.10 VAT,
			// both debited to account 1100.
			Invoice invoice = insertInvoice("T-INV-1", LocalDate.of(2001, 8, 10), "108.10", "8.1");
			Backend.execute(new AccountInvoiceTransaction<>(invoice));
			List<AccountTrx> trxs = booked(invoice, AccountTrxType.invoice);
			assertEquals(2, trxs.size());
			AccountTrx revenue = trxs.stream().filter(t -> t.habenAccount.number == 3400).findFirst().orElseThrow();
			AccountTrx vat = trxs.stream().filter(t -> t.habenAccount.number == 2200).findFirst().orElseThrow();
			assertEquals(Integer.valueOf(1100), revenue.sollAccount.number);
			assertAmount("100", revenue.amount);
			assertAmount("8.10", vat.amount);
			// The rate is stored as a fraction times 10000: 0.081 × 10000 = 810.
			assertEquals(Integer.valueOf(810), vat.vatMult10000);

			// Booking the paid invoice again adds only the payment: the two invoice bookings stay,
			// and account 1020 takes the full 108.10 from account 1100.
			invoice.status = Invoice.InvoiceStatus.paid;
			invoice.account = account(1020);
			Backend.execute(new AccountInvoiceTransaction<>(invoice));
			assertEquals(2, booked(invoice, AccountTrxType.invoice).size());
			AccountTrx payment = booked(invoice, AccountTrxType.invoicePayment).get(0);
			assertEquals(Integer.valueOf(1020), payment.sollAccount.number);
			assertEquals(Integer.valueOf(1100), payment.habenAccount.number);
			assertAmount("108.10", payment.amount);
			return null;
		});
	}

	@Test
	public void newVatMethodRebooksInvoicesFromItsDate() {
		as(() -> {
			Invoice invoice = insertInvoice("T-VAT-3", LocalDate.of(2001, 10, 5), "216.20", "8.1");
			Backend.update(invoice);
			Backend.execute(new AccountInvoiceTransaction<>(invoice));
			assertEquals(2, booked(invoice, AccountTrxType.invoice).size());

			// saved as the page's new object editor saves it
			VatMethod netTaxRate = new VatMethod();
			netTaxRate.vatMethodType = VatMethodType.netTaxRate;
			netTaxRate.from = LocalDate.of(2001, 10, 1);
			netTaxRate.rate = new BigDecimal("6.2");
			// Saving through the page makes the net tax rate apply from a date before the invoice,
			// so the invoice is booked anew.
			new VatMethodTablePage().save(netTaxRate);
			// a method without a date applies from the beginning, the dated ones win from their date
			Object undated = insertVatMethod(VatMethodType.none, null);
			// The undated method is deleted in finally even if the check fails, so no other test
			// sees it.
			try {
				assertEquals(VatMethodType.netTaxRate, VatMethod.get(LocalDate.of(2001, 10, 5), null).vatMethodType);
			} finally {
				Backend.delete(Backend.read(VatMethod.class, undated));
			}

			// Only positive bookings that are not stornos remain, which are the current ones after
			// the rebooking.
			List<AccountTrx> trxs = booked(invoice, AccountTrxType.invoice).stream().filter(t -> t.amount.signum() > 0
					&& Backend.count(lish.model.finance.AccountStornoTrx.class, By.field(lish.model.finance.AccountStornoTrx.$.id, t.id)) == 0).toList();
			assertEquals(2, trxs.size());
			AccountTrx vat = trxs.stream().filter(t -> t.habenAccount.number == 2200).findFirst().orElseThrow();
			assertEquals(Integer.valueOf(3400), vat.sollAccount.number);
			// At the net tax rate, 216.20 × 6.2 % = 13.4044, booked as 13.40 from revenue account
			// 3400.
			assertAmount("13.40", vat.amount);
			return null;
		});
	}

	@Test
	public void remindersListOpenOverdueInvoices() {
		as(() -> {
			Invoice open = insertInvoice("T-REM-1", LocalDate.of(2001, 2, 1), "40", null);
			// Both invoices have the same due date; only the status differs, and only the open one
			// is listed.
			open.dueDate = LocalDate.of(2001, 3, 3);
			Backend.update(open);
			Invoice paid = insertInvoice("T-REM-2", LocalDate.of(2001, 2, 1), "50", null);
			paid.dueDate = open.dueDate;
			paid.status = Invoice.InvoiceStatus.paid;
			Backend.update(paid);
			List<String> numbers = new ReminderTablePage().load().stream().map(o -> o.number).toList();
			assertTrue(numbers.contains("T-REM-1"));
			assertFalse(numbers.contains("T-REM-2"));
			return null;
		});
	}

	@Test
	public void liquidityDashCountsInAndOutButNoTransfers() {
		as(() -> {
			// The 60 into account 1000 from revenue and the 25 out of account 1020 to account 6000
			// count; the 10 moved from 1000 to 1020 stays between these two accounts and counts
			// neither way.
			Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 12, 5), 1000, 3400, "60")));
			Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 12, 6), 6000, 1020, "25")));
			Backend.execute(new AccountTransaction(trx(LocalDate.of(2001, 12, 7), 1020, 1000, "10")));
			LiquidityInOut thisMonth = Backend.execute(new LiquidityInOutTransaction(LocalDate.of(2001, 12, 20))).get(0);
			assertAmount("60", thisMonth.in);
			assertAmount("25", thisMonth.out);
			return null;
		});
	}

	@Test
	public void camt053BooksAgainstOpenInvoice() {
		as(() -> {
			Invoice invoice = insertInvoice("T-CAMT-7", LocalDate.of(2001, 9, 1), "250", null);
			// One booked credit entry of 250; its remittance text names the invoice number, which
			// is the only reference to the invoice in the statement.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.04\"><BkToCstmrStmt><Stmt>"
					+ "<Acct><Id><IBAN>CH9300762011623852957</IBAN></Id></Acct>"
					+ "<Ntry><Amt Ccy=\"CHF\">250.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Sts>BOOK</Sts><BookgDt><Dt>2001-09-20</Dt></BookgDt>"
					+ "<NtryDtls><TxDtls><RmtInf><Ustrd>Rechnung T-CAMT-7</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry>"
					+ "</Stmt></BkToCstmrStmt></Document>";
			Camt53Import camt53Import = new Camt53Import();
			// relevance gets the second line, the Document element with the camt.053 namespace,
			// since the first line is the XML declaration.
			assertEquals(100, camt53Import.relevance("auszug.xml", xml.lines().skip(1).findFirst().get()));
			NamedFile file = new NamedFile();
			file.name = "auszug.xml";
			file.content = xml.getBytes(StandardCharsets.UTF_8);
			camt53Import.imprt(file);

			Invoice paid = Backend.read(Invoice.class, invoice.id);
			assertEquals(Invoice.InvoiceStatus.paid, paid.status);
			assertAmount("250", paid.valuePaid);
			AccountTrx payment = booked(invoice, AccountTrxType.invoicePayment).get(0);
			assertNotNull(payment);
			// The payment takes the booking date of the entry and runs from the bank account to
			// the debtor account.
			assertEquals(LocalDate.of(2001, 9, 20), payment.date);
			assertTrue(EqualsHelper.equalsById(Account.get().bank, payment.sollAccount));
			assertTrue(EqualsHelper.equalsById(Account.get().debtor, payment.habenAccount));
			return null;
		});
	}
}
