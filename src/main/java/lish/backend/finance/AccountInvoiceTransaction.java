/*
 * Keeps the ledger bookings of one invoice or bill in line with the document. execute computes the
 * wanted bookings and compares them with the live ones from findBooked using sameBookings. If they
 * differ, it reverses each live booking with storno and books every wanted one through
 * AccountTransaction. Payments are never reversed: only the gap between the paid amount and the
 * payments booked so far is booked as a new entry. Documents without id or date, or outside an
 * open business year, are returned untouched.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.sale.Invoice;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Books a customer invoice (debtor to revenue per account and to VAT owed, payment from the
 * liquid account to debtor) or a supplier bill (expense per account and VAT input to creditor,
 * payment from creditor to the liquid account). Bookings already there that no longer fit the
 * document are cancelled by storno and booked anew. With onlyBooked only documents that already
 * have bookings are booked again (used when a VAT method changes).
 */
public class AccountInvoiceTransaction<T extends BusinessDocument<?, ?>> implements Transaction<T> {
	private static final long serialVersionUID = 1L;

	private final T document;
	private final boolean onlyBooked;

	public AccountInvoiceTransaction(T document) {
		this(document, false);
	}

	public AccountInvoiceTransaction(T document, boolean onlyBooked) {
		this.document = Objects.requireNonNull(document);
		this.onlyBooked = onlyBooked;
	}

	@Override
	public T execute() {
		if (document.id == null || document.date == null || !BusinessYear.openAt(document.date)) {
			return document;
		}
		boolean isInvoice = document instanceof Invoice;
		AccountTrxType type = isInvoice ? AccountTrxType.invoice : AccountTrxType.bill;
		AccountTrxType paymentType = isInvoice ? AccountTrxType.invoicePayment : AccountTrxType.billPayment;

		List<AccountTrx> existing = findBooked(type);
		List<AccountTrx> existingPayments = findBooked(paymentType);
		// With onlyBooked, a document that was never booked stays unbooked.
		if (onlyBooked && existing.isEmpty() && existingPayments.isEmpty()) {
			return document;
		}

		List<AccountTrx> wanted = isInvoice ? invoiceBookings((Invoice) document) : billBookings((Bill) document);
		// Any difference in count, accounts, amount, VAT or date replaces the whole set rather
		// than adjusting single lines.
		if (!sameBookings(existing, wanted)) {
			existing.forEach(this::storno);
			wanted.forEach(trx -> new AccountTransaction(trx).execute());
		}

		BigDecimal paid = isInvoice ? paid((Invoice) document) : paid((Bill) document);
		BigDecimal booked = existingPayments.stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
		// An invoice paid 100 with 60 already booked as payment gets one new payment of 40. A
		// negative gap is booked the other way round by create.
		BigDecimal difference = paid.subtract(booked);
		if (difference.signum() != 0) {
			AccountConfiguration configuration = Account.get();
			Account liquid = isInvoice ? ((Invoice) document).account : ((Bill) document).account;
			if (liquid == null) liquid = configuration.bank;
			// The payment is dated today, or the document date if that lies in the future.
			LocalDate date = LocalDate.now().isAfter(document.date) ? LocalDate.now() : document.date;
			AccountTrx payment = isInvoice ? create(paymentType, liquid, configuration.debtor, difference, null)
					: create(paymentType, configuration.creditor, liquid, difference, null);
			payment.date = date;
			new AccountTransaction(payment).execute();
		}
		return document;
	}

	/**
	 * A paid invoice counts its valuePaid, or its full value if valuePaid is null or zero. Any
	 * other status counts only valuePaid.
	 */
	private BigDecimal paid(Invoice invoice) {
		if (invoice.status == Invoice.InvoiceStatus.paid) {
			return invoice.valuePaid != null && invoice.valuePaid.signum() != 0 ? invoice.valuePaid : Calculation.add(invoice.value, null);
		}
		return Calculation.add(invoice.valuePaid, null);
	}

	/**
	 * A bill counts as paid in full or not at all.
	 */
	private BigDecimal paid(Bill bill) {
		return bill.status == Invoice.InvoiceStatus.paid ? Calculation.add(bill.value, null) : BigDecimal.ZERO;
	}

	private List<AccountTrx> invoiceBookings(Invoice invoice) {
		List<AccountTrx> result = new ArrayList<>();
		// Cancelled and replaced documents want no bookings, so their live bookings are only
		// reversed.
		if (invoice.status == Invoice.InvoiceStatus.cancelled || invoice.status == Invoice.InvoiceStatus.replaced) {
			return result;
		}
		AccountConfiguration configuration = Account.get();
		VatMethod vatMethod = VatMethod.get(invoice.date, invoice.department);
		boolean hasVat = VatMethod.hasVat(invoice);
		boolean inclVat = !Boolean.FALSE.equals(invoice.pricesInclVat);
		Map<Account, BigDecimal> revenue = new LinkedHashMap<>();
		Map<BigDecimal, BigDecimal> vatByPercent = new LinkedHashMap<>();
		for (BusinessPosition<?, ?> position : invoice.positions) {
			BigDecimal value = position.getDisplayValue();
			if (value == null || value.signum() == 0) continue;
			BigDecimal vatPercent = position.getVatPercent();
			// With prices excluding VAT, the value is first raised to the gross price. A position
			// without a percent keeps its value.
			BigDecimal gross = inclVat || vatPercent == null ? value : Calculation.calcPriceIncl(value, vatPercent);
			BigDecimal net = gross;
			// Under effective reporting, the included VAT is split off the revenue and summed per
			// percent toward vatOwed. The rest goes to the position's account.
			if (hasVat && vatMethod.vatMethodType == VatMethodType.effectiveReporting && vatPercent != null && vatPercent.signum() != 0) {
				BigDecimal vat = Calculation.calcIncludedVat(gross, vatPercent);
				net = gross.subtract(vat);
				vatByPercent.merge(vatPercent, vat, BigDecimal::add);
			}
			add(revenue, position.getAccount(), net);
		}
		revenue.forEach((account, amount) -> result.add(create(AccountTrxType.invoice, configuration.debtor, account, amount, null)));
		vatByPercent.forEach((percent, amount) -> result.add(create(AccountTrxType.invoice, configuration.debtor, configuration.vatOwed, amount, percent)));
		// Revenue 1000 at rate 6.2 is multiplied by 0.062, which books 62 from the revenue account
		// to vatOwed.
		if (hasVat && vatMethod.vatMethodType != VatMethodType.effectiveReporting && vatMethod.rate != null) {
			// net and flat tax rate: the tax is the rate on the gross revenue, taken from revenue
			revenue.forEach((account, amount) -> result.add(create(AccountTrxType.invoice, account, configuration.vatOwed, Calculation.multiply(amount, vatMethod.rate.movePointLeft(2)), vatMethod.rate)));
		}
		// Zero amounts are dropped, so they take no part in the size comparison of sameBookings.
		result.removeIf(trx -> trx.amount.signum() == 0);
		return result;
	}

	private List<AccountTrx> billBookings(Bill bill) {
		List<AccountTrx> result = new ArrayList<>();
		if (bill.status == Invoice.InvoiceStatus.cancelled || bill.status == Invoice.InvoiceStatus.replaced) {
			return result;
		}
		AccountConfiguration configuration = Account.get();
		boolean hasVat = VatMethod.hasVat(bill);
		Map<Account, BigDecimal> expense = new LinkedHashMap<>();
		Map<BigDecimal, BigDecimal> vatByPercent = new LinkedHashMap<>();
		for (BillTotalPosition position : bill.totalPositions) {
			BigDecimal vatPercent = position.vatPercent != null ? position.vatPercent : BigDecimal.ZERO;
			// The gross comes from valueInclVat, or is computed from valueExclVat. Positions
			// without a value or an account are skipped.
			BigDecimal gross = position.valueInclVat != null ? position.valueInclVat : Calculation.calcPriceIncl(position.valueExclVat, vatPercent);
			if (gross == null || gross.signum() == 0 || position.account == null) continue;
			BigDecimal net = gross;
			if (hasVat && vatPercent.signum() != 0) {
				// The input VAT is gross minus net: gross 110 with valueExclVat 100 books 10 to
				// vatInput for that percent.
				net = position.valueExclVat != null ? position.valueExclVat : Calculation.calcPriceExcl(gross, vatPercent);
				vatByPercent.merge(vatPercent, gross.subtract(net), BigDecimal::add);
			}
			add(expense, position.account, net);
		}
		expense.forEach((account, amount) -> result.add(create(AccountTrxType.bill, account, configuration.creditor, amount, null)));
		vatByPercent.forEach((percent, amount) -> result.add(create(AccountTrxType.bill, configuration.vatInput, configuration.creditor, amount, percent)));
		result.removeIf(trx -> trx.amount.signum() == 0);
		return result;
	}

	private static void add(Map<Account, BigDecimal> map, Account account, BigDecimal amount) {
		// Keys are matched by id rather than by the map's own equality, so positions naming the
		// same account through different objects add up in one entry.
		Account key = map.keySet().stream().filter(a -> EqualsHelper.equalsById(a, account)).findFirst().orElse(account);
		map.merge(key, amount, BigDecimal::add);
	}

	/**
	 * A negative amount books the other way round.
	 */
	private AccountTrx create(AccountTrxType type, Account soll, Account haben, BigDecimal amount, BigDecimal vatPercent) {
		AccountTrx trx = new AccountTrx();
		trx.type = type;
		trx.date = document.date;
		trx.document = document.id;
		// A negative amount swaps the sides: -50 from debtor to revenue is stored as 50 from
		// revenue to debtor.
		trx.sollAccount = amount.signum() >= 0 ? soll : haben;
		trx.habenAccount = amount.signum() >= 0 ? haben : soll;
		trx.amount = amount.abs();
		// The percent is stored times 100 as an int: 8.1 becomes 810.
		trx.vatMult10000 = vatPercent != null ? vatPercent.movePointRight(2).intValue() : null;
		trx.description = document.number;
		return trx;
	}

	/**
	 * The bookings of the document with the type that are no storno and have none.
	 */
	private List<AccountTrx> findBooked(AccountTrxType type) {
		List<AccountTrx> trxs = find(AccountTrx.class, By.field(AccountTrx.$.document, document.id).and(By.field(AccountTrx.$.type, type)));
		// This drops reversal entries (negative amounts) and entries already reversed (an
		// AccountStornoTrx with their id exists), leaving only the live bookings.
		trxs.removeIf(trx -> trx.amount.signum() < 0 || count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) > 0);
		return trxs;
	}

	/**
	 * Each wanted booking must claim a distinct existing one with the same accounts by id, VAT and
	 * date. Amounts are compared with compareTo, so 50.0 matches 50.00.
	 */
	private static boolean sameBookings(List<AccountTrx> existing, List<AccountTrx> wanted) {
		if (existing.size() != wanted.size()) return false;
		List<AccountTrx> rest = new ArrayList<>(existing);
		for (AccountTrx trx : wanted) {
			AccountTrx match = rest.stream().filter(e -> EqualsHelper.equalsById(e.sollAccount, trx.sollAccount) && EqualsHelper.equalsById(e.habenAccount, trx.habenAccount)
					&& e.amount.compareTo(trx.amount) == 0 && Objects.equals(e.vatMult10000, trx.vatMult10000) && e.date.equals(trx.date)).findFirst().orElse(null);
			if (match == null) return false;
			rest.remove(match);
		}
		return true;
	}

	/**
	 * The reversal copies the booking with the amount negated. An AccountStornoTrx keyed by the
	 * original's id links it to the reversal, which is how findBooked leaves out both later.
	 */
	private void storno(AccountTrx trx) {
		AccountTrx storno = new AccountTrx();
		storno.type = trx.type;
		storno.date = trx.date;
		storno.document = trx.document;
		storno.sollAccount = trx.sollAccount;
		storno.habenAccount = trx.habenAccount;
		storno.amount = trx.amount.negate();
		storno.vatMult10000 = trx.vatMult10000;
		storno.description = "Storno " + trx.id;
		AccountStornoTrx stornoTrx = new AccountStornoTrx();
		stornoTrx.id = trx.id;
		stornoTrx.storno = new AccountTransaction(storno).execute();
		insert(stornoTrx);
	}
}
