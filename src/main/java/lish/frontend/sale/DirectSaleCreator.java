/*
 * Creates direct sales in the sale editor and afterwards shows a PDF of the result, with three
 * preset variants for invoices, receipts and income entries. The payment type chosen in the menu
 * and its account selection are copied onto the new sale, and saving runs DirectSaleTransaction
 * with the selected account. finished shows the sale's invoice when exactly one is found,
 * otherwise the sale itself. InvoiceCreator presets a closed direct sale paid by invoice and can
 * take the customer from the selected person. ReceiptCreator and IncomeCreator switch payment to
 * checkout, and IncomeCreator refreshes or opens the invoice table instead of showing a PDF.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.DocumentLoader;
import lish.model.admin.Settings;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

/**
 * Page to create a new sale (direct). newSaleEditModel contains the
 * necessary fields to define a sale.
 * 
 */
public class DirectSaleCreator extends SaleCreator {

	public DirectSaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
	}

	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> currentType, DocumentStatus currentStatus) {
		// A direct sale can be created whatever is selected.
		setEnabled(true);
	}

	@Override
	public String getTitle() {
		return Resources.getString(getClass());
	}

	@Override
	protected void validateDocument(Sale sale, List<ValidationMessage> validationMessages) {
		// Customer and invoice address are required for invoice payment, for no payment type (the
		// menu's none option), or when the setting demands them. A null setting counts as false,
		// so checkout sales otherwise skip this check.
		if (sale.paymentType == Person.PaymentType.invoice || sale.paymentType == null || Boolean.TRUE.equals(Settings.get().saleCustomerAddressNotEmpty)) {
			validatePersonNotEmpty(sale, validationMessages);
			validateAddressNotEmpty(sale, Sale.$.invAddress, validationMessages);
		}
	}

	@Override
	protected void initializeObject(Sale sale, boolean newDocument) {
		super.initializeObject(sale, newDocument);
		// This runs after the base initialization and sets the payment type whatever the sale type
		// is. The account selection is then derived again from that payment type.
		sale.paymentType = newSaleEditModel.paymentType.getPaymentType();
		sale.account = Sale.getAccountSelection(sale.paymentType);
	}

	@Override
	protected Sale save(Sale sale) {
		// The account chosen in the selection is passed to the transaction separately from the
		// sale.
		return Backend.execute(new DirectSaleTransaction(sale, sale.account.selectedValue));
	}

	@Override
	protected void finished(Sale sale) {
		// Exactly one invoice found for the sale means its PDF is shown. Zero or several fall back
		// to the sale's own PDF.
		List<DocumentView> documents = Backend.execute(new DocumentLoader<>(Invoice.class, sale));
		if (documents.size() == 1) {
			Invoice invoice = Backend.read(Invoice.class, documents.get(0).id);
			Document.DocumentPdfAction.show(invoice);
		} else {
			Document.DocumentPdfAction.show(sale);
		}
	}

	public static class InvoiceCreator extends DirectSaleCreator {
		private final boolean onPerson;

		public InvoiceCreator() {
			this(false);
		}

		public InvoiceCreator(boolean onPerson) {
			super(new NewSaleMenu.NewSaleEditModel());
			this.onPerson = onPerson;
			// The person-bound variant starts disabled. updateEnabled turns it on only while a
			// Person or PersonView is selected.
			setEnabled(!onPerson);
			// This is called from the constructor, so overrides in subclasses run before those
			// subclasses assign their own fields and must not rely on them.
			initializeNewSaleEditModel();
		}

		@Override
		protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> currentType, DocumentStatus currentStatus) {
			setEnabled(!onPerson || selectedObject instanceof Person || selectedObject instanceof PersonView);
		}

		protected void initializeNewSaleEditModel() {
			newSaleEditModel.newSaleType = Sale.SaleType.direct;
			newSaleEditModel.deliveryClosed = true;
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice;
		}

		@Override
		protected void initializeObject(Sale sale, boolean newDocument) {
			// The customer has to be in the model before the base initialization, which copies the
			// customer's data onto the sale.
			setCustomer();
			super.initializeObject(sale, newDocument);
			// This clears the payment type list that the base initialization filled in.
			sale.paymentTypes = null;
		}

		private void setCustomer() {
			// If the selection is neither a Person nor a PersonView, the customer already in the
			// model stays as it is.
			if (getSelectedObject() instanceof Person) {
				Person customer = (Person) getSelectedObject();
				newSaleEditModel.customer = ViewUtils.view(customer, new PersonView());
			} else if (getSelectedObject() instanceof PersonView) {
				newSaleEditModel.customer = (PersonView) getSelectedObject();
			}
		}
	}

	public static class ReceiptCreator extends DirectSaleCreator.InvoiceCreator {

		public ReceiptCreator() {
			this(false);
		}

		public ReceiptCreator(boolean onPerson) {
			super(onPerson);
		}

		@Override
		protected void initializeNewSaleEditModel() {
			super.initializeNewSaleEditModel();
			// Only the payment type changes; the direct type and the closed delivery preset by the
			// parent are kept.
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout;
		}

	}

	public static class IncomeCreator extends DirectSaleCreator.InvoiceCreator {
		private final InvoiceTablePage invoiceTablePage;

		public IncomeCreator() {
			this(null);
		}

		public IncomeCreator(InvoiceTablePage invoiceTablePage) {
			// Always created as not bound to a person, so it stays enabled whatever the selection.
			super(false);
			this.invoiceTablePage = invoiceTablePage;
		}

		@Override
		protected void initializeNewSaleEditModel() {
			super.initializeNewSaleEditModel();
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout;
		}

		@Override
		protected void finished(Sale document) {
			if (invoiceTablePage != null) {
				// Page exists, just refresh (to show new receipt)
				invoiceTablePage.refresh();
			} else {
				// No page exists, show page.
				Frontend.show(new InvoiceTablePage());
			}
		}

	}

}
