/*
 * Parses the XML into flat Entry records, then books them in one transaction. read walks each
 * Stmt, takes its IBAN, and collects every booked Ntry with its amount, direction, booking date
 * and reference text. Camt53ImportTransaction picks the bank account for each entry, matches it
 * against open documents, books an AccountTrx through AccountTransaction, and updates the
 * document's paid state. Credits settle invoices and debits settle bills.
 */
package lish.backend.sync.finance;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lish.backend.finance.AccountTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.backend.sync.FileImport;
import lish.frontend.document.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports a bank statement (ISO 20022 camt.053 XML). Each entry is booked on the bank account
 * against the open invoice (credit) or the open bill (debit) whose number appears in the entry's
 * references or, failing that, whose open amount equals the entry's amount. Entries without a
 * match are left out.
 */
public class Camt53Import implements FileImport {

	@Override
	public int relevance(String fileName, String headline) {
		// The namespace string in the first line scores 100; any other .xml scores 10, so a more
		// specific import can outrank it.
		if (headline != null && headline.contains("camt.053")) {
			return 100;
		} else if (fileName != null && fileName.toLowerCase().endsWith(".xml")) {
			return 10;
		} else {
			return 0;
		}
	}

	@Override
	public CharSequence render() {
		return "Kontoauszug (camt.053)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new Camt53ImportTransaction(file.content));
	}

	/**
	 * references holds the text of all reference tags, separated by spaces; amount is unsigned,
	 * and credit gives the direction.
	 */
	public record Entry(String iban, BigDecimal amount, boolean credit, LocalDate date, String references) {
	}

	/**
	 * The booked entries of all statements in the file.
	 */
	public static List<Entry> read(byte[] content) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness, getElementsByTagNameNS with "*" matches local names under
		// whatever camt namespace the file declares.
		factory.setNamespaceAware(true);
		// A DOCTYPE makes parsing fail, and no external DTD is fetched.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		org.w3c.dom.Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
		List<Entry> entries = new ArrayList<>();
		// getElementsByTagNameNS searches all descendants, so child() returns the first matching
		// descendant at any depth, not only a direct child.
		NodeList statements = xml.getElementsByTagNameNS("*", "Stmt");
		for (int i = 0; i < statements.getLength(); i++) {
			Element statement = (Element) statements.item(i);
			Element account = child(statement, "Acct");
			String iban = account != null ? text(account, "IBAN") : null;
			NodeList ntries = statement.getElementsByTagNameNS("*", "Ntry");
			for (int j = 0; j < ntries.getLength(); j++) {
				Element ntry = (Element) ntries.item(j);
				String status = text(ntry, "Sts");
				// Entries whose status lacks BOOK, such as pending ones, are skipped; an entry
				// without a status counts as booked.
				if (status != null && !status.contains("BOOK")) continue;
				BigDecimal amount = new BigDecimal(text(child(ntry, "Amt")));
				boolean credit = "CRDT".equals(text(child(ntry, "CdtDbtInd")));
				Element bookingDate = child(ntry, "BookgDt");
				// The booking Dt is preferred and DtTm is the fallback; the first 10 characters
				// are the date part of either form.
				String date = bookingDate != null ? (text(bookingDate, "Dt") != null ? text(bookingDate, "Dt") : text(bookingDate, "DtTm")) : null;
				StringBuilder references = new StringBuilder();
				for (String tag : new String[] { "Ref", "Ustrd", "AddtlNtryInf", "EndToEndId" }) {
					NodeList nodes = ntry.getElementsByTagNameNS("*", tag);
					for (int k = 0; k < nodes.getLength(); k++) {
						references.append(nodes.item(k).getTextContent()).append(' ');
					}
				}
				entries.add(new Entry(iban, amount, credit, LocalDate.parse(date.substring(0, 10)), references.toString()));
			}
		}
		return entries;
	}

	private static Element child(Element element, String localName) {
		NodeList nodes = element.getElementsByTagNameNS("*", localName);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element element) {
		return element != null ? element.getTextContent().trim() : null;
	}

	private static String text(Element element, String localName) {
		return text(child(element, localName));
	}

	/**
	 * Returns the number of entries booked.
	 */
	public static class Camt53ImportTransaction implements Transaction<Integer> {
		private static final long serialVersionUID = 1L;

		private final byte[] content;

		public Camt53ImportTransaction(byte[] content) {
			this.content = content;
		}

		@Override
		public Integer execute() {
			List<Entry> entries;
			try {
				// Any parse error becomes one IllegalArgumentException before anything is booked.
				entries = Camt53Import.read(content);
			} catch (Exception x) {
				throw new IllegalArgumentException("Datei ist kein lesbarer camt.053 Kontoauszug", x);
			}
			int booked = 0;
			for (Entry entry : entries) {
				// The bank account is the one whose IBAN matches the statement, or the default
				// bank account otherwise.
				Account bank = bankAccount(entry.iban());
				if (entry.credit()) {
					// Credits are matched against open or partly paid invoices, while debits below
					// are matched only against open bills.
					Invoice invoice = match(find(Invoice.class, By.field(Invoice.$.status, Invoice.InvoiceStatus.open).or(By.field(Invoice.$.status, Invoice.InvoiceStatus.partly))), entry);
					if (invoice != null) {
						book(AccountTrx.AccountTrxType.invoicePayment, bank, Account.get().debtor, entry, invoice.id, invoice.number);
						invoice.valuePaid = Calculation.add(invoice.valuePaid, entry.amount());
						// For example, with an invoice value of 100, a payment of 60 leaves it
						// partly paid, and a later 40 brings valuePaid to 100 and marks it paid.
						invoice.status = invoice.valuePaid.compareTo(Calculation.add(invoice.value, null)) >= 0 ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.partly;
						invoice.account = bank;
						update(invoice);
						// Sales linked to the invoice are recalculated so their values reflect the
						// payment.
						invoice.sales.stream().filter(s -> s.sale != null).forEach(s -> new SaleInvoiceValuesUpdateTransaction(s.sale.id).execute());
						booked++;
					}
				} else {
					Bill bill = match(find(Bill.class, By.field(Bill.$.status, Invoice.InvoiceStatus.open)), entry);
					if (bill != null) {
						book(AccountTrx.AccountTrxType.billPayment, Account.get().creditor, bank, entry, bill.id, bill.number);
						// A matched bill is marked paid whatever the amount, since matching
						// already required its number or its full value.
						bill.status = Invoice.InvoiceStatus.paid;
						bill.account = bank;
						update(bill);
						booked++;
					}
				}
			}
			return booked;
		}

		private Account bankAccount(String iban) {
			if (iban != null) {
				List<BankAccount> bankAccounts = find(BankAccount.class, By.field(BankAccount.$.iban, iban));
				if (!bankAccounts.isEmpty()) return bankAccounts.get(0).account;
			}
			return Account.get().bank;
		}

		/**
		 * The document whose number is in the references (the longest such number), else the
		 * only one whose open amount is the entry's amount.
		 */
		private static <T extends lish.model.document.Document<?, ?>> T match(List<T> documents, Entry entry) {
			// Spaces are removed so a number split by spaces in the references, such as "RE 10 17"
			// for "RE1017", still matches.
			String references = entry.references().replace(" ", "");
			T byNumber = null;
			for (T document : documents) {
				if (!StringUtils.isEmpty(document.number) && !lish.model.document.Document.NUMBER_UNSET.equals(document.number) && references.contains(document.number)
						&& (byNumber == null || document.number.length() > byNumber.number.length())) {
					byNumber = document;
				}
			}
			if (byNumber != null) {
				return byNumber;
			}
			List<T> byAmount = documents.stream().filter(d -> openAmount(d).compareTo(entry.amount()) == 0).toList();
			// Two or more documents with the same open amount give no match.
			return byAmount.size() == 1 ? byAmount.get(0) : null;
		}

		private static BigDecimal openAmount(lish.model.document.Document<?, ?> document) {
			if (document instanceof Invoice invoice) {
				// An invoice's open amount is its value minus what has been paid; a bill's open
				// amount is its value.
				return Calculation.subtract(invoice.value, invoice.valuePaid);
			} else {
				return Calculation.add(((Bill) document).value, null);
			}
		}

		/**
		 * soll is the debit account and haben the credit account: for an invoice payment
		 * bank/debtor, for a bill payment creditor/bank.
		 */
		private void book(AccountTrx.AccountTrxType type, Account soll, Account haben, Entry entry, Integer documentId, String number) {
			AccountTrx trx = new AccountTrx();
			trx.type = type;
			trx.date = entry.date();
			trx.amount = entry.amount();
			trx.sollAccount = soll;
			trx.habenAccount = haben;
			trx.document = documentId;
			trx.description = number;
			new AccountTransaction(trx).execute();
		}
	}
}
