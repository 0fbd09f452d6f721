/*
 * Stored reference to a document by id and lastUpdate, with one subclass for each referenced
 * document type; the invoice and bill references also carry copied fields such as number, status,
 * date and value. viewed reads the document through the backend on first call, keeps it, and fails
 * when the stored document was changed after the reference's lastUpdate.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.finance.Discount;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.GenericUtils;
import org.minimalj.util.resources.Resources;

public class DocumentRef<DOC extends Document<?, ?>> implements View<DOC> {

	private transient DOC document;

	@AutoIncrement(false) // id wird von extern gesetzt
	public Integer id;

	@Size(8)
	public LocalDateTime lastUpdate;

	/**
	 * The entity class is taken from the generic type of the runtime class. A RuntimeException
	 * naming the type, the id and, if known, the login of the last user who changed it is thrown
	 * when the stored lastUpdate is newer. Once cached, later calls return the document without
	 * reading or checking again.
	 */
	public DOC viewed() {
		if (document == null) {
			Class<DOC> clazz = (Class<DOC>) GenericUtils.getGenericClass(this.getClass());
			DOC document = (DOC) Backend.execute(new ReadEntityTransaction(clazz, this.id), true);
			if (lastUpdate.compareTo(document.lastUpdate) < 0) {
				String login = document.lastChangeUser != null ? " von " + document.lastChangeUser.login : "";
				throw new RuntimeException(Resources.getString(clazz.getSimpleName()) + " mit id " + this.id
						+ " in Zwischenzeit verändert" + login);
			}
			this.document = document;
		}
		return document;
	}

	public static class SaleRef extends DocumentRef<Sale> implements View<Sale> {
		// nothing more
	}

	public static class PurchaseRef extends DocumentRef<Purchase> implements View<Purchase> {
		// nothing more
	}

	public static class InvoiceRef extends DocumentRef<Invoice> implements View<Invoice> {

		public String number = Document.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public Discount discount;

		@Decimal(2)
		public BigDecimal value;

		/**
		 * Copies the matching fields of the invoice into a new reference through ViewUtils.view.
		 */
		public static InvoiceRef of(Invoice invoice) {
			return ViewUtils.view(invoice, new InvoiceRef());
		}

	}

	public static class BillRef extends DocumentRef<Bill> implements View<Bill> {

		public String number = Document.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public PersonView supplier;

		@Decimal(2)
		public BigDecimal value;

		/**
		 * Copies the matching fields of the bill, including its supplier, into a new reference.
		 */
		public static BillRef of(Bill invoice) {
			return ViewUtils.view(invoice, new BillRef());
		}
	}
}
