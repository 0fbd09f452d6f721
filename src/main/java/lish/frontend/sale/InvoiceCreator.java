/*
 * Builds a new invoice from a selected sale or delivery and saves it through a transaction that
 * also updates that sale. initializeObject clones the selected document, fills the invoice
 * positions through addPosition, and records both the invoiced document and the form type. save
 * then passes the invoice and that document to InvoiceCreatorTransaction. The transaction links
 * the invoice to its sale, stores the saved quantities on the sale positions, books the invoice
 * and recomputes the sale's invoice values. accept and updateEnabled offer the action only for
 * sales or deliveries that are neither draft nor cancelled and whose sale still has value left to
 * invoice.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.InvoiceForm;
import lish.model.address.Address;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentRef;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Discount;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceCreator extends DocumentEditor<Invoice, InvoicePosition> {

	/**
	 * Set by initializeObject; while it is null, getTitle returns an empty string.
	 */
	private InvoiceForm.NewInvoiceType newInvoiceType;
	/**
	 * The cloned sale or delivery the invoice is made from; save hands it to the transaction,
	 * which derives the sale to update from it.
	 */
	private Document<?, ?> invoicedDocument;

	/**
	 * Saves an invoice and then updates the sale behind it; postProcess throws unless the invoiced
	 * document is a Sale or a Delivery.
	 */
	public static class InvoiceCreatorTransaction extends SaveDocumentTransaction<Invoice, InvoicePosition> {
		private static final long serialVersionUID = 1L;

		private final Invoice invoice;
		private final Document<?, ?> invoicedDocument;

		public InvoiceCreatorTransaction(Delivery delivery) {
			// The one-argument constructors build the invoice themselves and fail at once on a
			// null document.
			this(createInvoiceFromDelivery(Objects.requireNonNull(delivery)), delivery);
		}

		public InvoiceCreatorTransaction(Sale sale) {
			this(createInvoiceFromSale(Objects.requireNonNull(sale)), sale);
		}

		public InvoiceCreatorTransaction(Invoice invoice, Document<?, ?> invoicedDocument) {
			super(invoice);
			this.invoice = invoice;
			this.invoicedDocument = invoicedDocument;
		}

		/**
		 * Takes its data from the delivery's sale, stays open, and gets one position per delivery
		 * position, each carrying the delivered quantity.
		 */
		private static Invoice createInvoiceFromDelivery(Delivery delivery) {
			Invoice invoice = new Invoice();
			invoice.date = delivery.date;
			invoice.from(delivery.sale);
			invoice.status = Invoice.InvoiceStatus.open;
			delivery.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		@Override
		protected void preProcess(Invoice invoice) {
			super.preProcess(invoice);
			final Sale sale;
			// A delivery is resolved to its sale, so the invoice link always names a sale and
			// never the delivery.
			if (invoicedDocument instanceof Sale saleDocument) {
				sale = saleDocument;
			} else
			if (invoicedDocument instanceof Delivery deliveryDocument) {
				sale = deliveryDocument.sale;;
			} else {
				sale = null;
			}
			if (sale != null) {
				InvoiceSale invoiceSale = new InvoiceSale();
				invoiceSale.sale = ViewUtils.view(sale, new DocumentRef.SaleRef());
				// The whole invoice value is linked to the sale; requireNonNull stops preProcess
				// if no value is set yet.
				invoiceSale.value = Objects.requireNonNull(invoice.value);
				this.invoice.sales = List.of(invoiceSale);
			}
			// A paid invoice is paid in full, so nothing of it stays open.
			if (invoice.status == Invoice.InvoiceStatus.paid) invoice.valuePaid = invoice.value;
		}
			
		public static Invoice createInvoiceFromSale(Sale sale) {
			if (sale.isDraft()) {
				throw new IllegalArgumentException("Zu einem Verkauf in Status Entwurf kann keine Rechnung erstellt werden");
			}
			Invoice invoice = new Invoice();
			invoice.date = sale.date;
			invoice.from(sale);
			// A sale that creates its payment directly yields an invoice already marked paid,
			// which preProcess then treats as fully paid.
			invoice.status = !sale.isDraft() && sale.doCreatePayment() ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
			invoice.account = sale.account != null ? sale.account.selectedValue : null;
			invoice.vatSpeciality = sale.vatSpeciality;
			sale.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		@Override
		protected Invoice postProcess(Invoice savedInvoice, Object id) {
			final Sale sale;
			
			if (invoicedDocument instanceof Sale saleDocument) {
				sale = saleDocument;
			} else if (invoicedDocument instanceof Delivery deliveryDocument) {
				sale = deliveryDocument.sale;
			} else {
				throw new IllegalArgumentException(invoicedDocument.getClass().getSimpleName());
			}
			
			// Each position's quantity is added to its sale position's qtyInvoiced, e.g. 4 already
			// invoiced plus 6 now gives 10. A later invoice from this sale then proposes only what
			// is left.
			invoice.positions.forEach(p -> p.salePosition.qtyInvoiced = Calculation.add(p.salePosition.qtyInvoiced, p.qty));
			update(sale);
			
			// The booked invoice is the one returned to the caller, and the sale's invoice values
			// are recomputed afterwards from its id.
			savedInvoice = new AccountInvoiceTransaction<>(savedInvoice).execute();
			new SaleInvoiceValuesUpdateTransaction(sale.id).execute();
			return savedInvoice;
		}
	}

	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		// Sales and deliveries qualify in every status except draft and cancelled; other document
		// classes follow the parent's rule.
		if (documentClass == Delivery.class || documentClass == Sale.class) {
			if (status == DocumentStatus.draft || status == DocumentStatus.cancelled) {
				return false;
			}
			return true;
		} else {
			return super.accept(documentClass, status);
		}
	}
	
	@Override
	protected void updateEnabled(Object object, Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		boolean enabled = accept(documentClass, status);
		
		if (enabled) {
			if (documentClass == Sale.class) {
				if (object instanceof DocumentView documentView) {
					// Stays enabled only while something is left to invoice. With a value of 100
					// and 100 invoiced, compareTo gives 0 and the action is disabled; with 60
					// invoiced it gives -1 and the action stays enabled.
					enabled = documentView.valueInvoiced.compareTo(documentView.value) < 0;
				} else if (object instanceof Sale sale) {
					enabled = sale.valueInvoiced.compareTo(sale.value) < 0;
				}
			} else {
				// an invoice can only be created from a delivery if the invoiced value is less than the sale value
				if (getSelectedDocument() instanceof Delivery delivery) {
					// Reads the editor's selected delivery rather than the passed object to reach
					// its sale.
					enabled = delivery.sale.valueInvoiced.compareTo(delivery.sale.value) < 0;
				}
			}
		}
		
		setEnabled(enabled);
	}
	
	@Override
	public String getTitle() {
		if (newInvoiceType != null) {
			// Fills the resource pattern with the localized name of the invoice type and the
			// number of the invoiced document.
			return MessageFormat.format(Resources.getString("InvoiceCreator.title"), Resources.getString(newInvoiceType.name()), invoicedDocument.number);
		} else {
			return "";
		}
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(newInvoiceType);
	}

	@Override
	protected void initializeObject(Invoice invoice, boolean isNew) {
		super.initializeObject(invoice, isNew);
		
		if (getSelectedDocument() instanceof  Sale sale) {
			// Works on a clone so the document selected in the editor is not altered by
			// loadProgress or by clearing its related documents.
			sale = CloneHelper.clone(sale);
			sale.relatedDocuments = null;
			invoice.positions.clear();
			invoice.from(sale);
			
			// Called before the positions are added, because addPosition reads each sale
			// position's qtyDelivered and qtyInvoiced.
			sale.loadProgress();
			sale.positions.forEach(p -> addPosition(invoice, p));
			newInvoiceType = InvoiceForm.NewInvoiceType.sale;
			invoicedDocument = sale;
		} else if (getSelectedDocument() instanceof  Delivery delivery) {
			delivery = CloneHelper.clone(delivery);
			delivery.relatedDocuments = null;
			invoice.positions.clear();
			invoice.from(delivery);
			
			delivery.positions.forEach(p -> addPosition(invoice, p));
			invoicedDocument = delivery;
			newInvoiceType = InvoiceForm.NewInvoiceType.delivery;
		}
		
		// Applies the preset discount whichever document type the invoice came from.
		invoice.discount = Discount.getPresetDiscount();
	}
	
	/**
	 * A returned-article row adds its quantity to the qtyDelivered of the previous invoice
	 * position instead of becoming a position of its own. Every other row becomes a new invoice
	 * position.
	 */
	private static void addPosition(Invoice invoice, DocumentPosition<?, ?> position) {
		if (position instanceof BusinessPosition<?, ?> businessPosition && businessPosition.type == BusinessPosition.PositionType.articleReturned) {
			InvoicePosition previousPosition = invoice.positions.get(invoice.positions.size() - 1);
			previousPosition.qtyDelivered = previousPosition.qtyDelivered.add(position.qty);
		} else {
			InvoicePosition invoicePosition = new InvoicePosition();
			
			if (position instanceof SalePosition salePosition) {
				invoicePosition.copy(salePosition);
				
				invoicePosition.qtyDelivered = position.qtyDelivered != null ? position.qtyDelivered : BigDecimal.ZERO;
				invoicePosition.qtyInvoiced = salePosition.qtyInvoiced;
				invoicePosition.salePosition = salePosition;
			} else if (position instanceof DeliveryPosition deliveryPosition ) {
				invoicePosition.copy(deliveryPosition.salePosition);
				
				invoicePosition.qtyDelivered = deliveryPosition.qty;
			}

			if (position instanceof SalePosition salePosition) {
				// From a sale, the proposal is the quantity not yet invoiced, e.g. 10 ordered
				// minus 4 invoiced gives 6. From a delivery, it is the delivered quantity.
				invoicePosition.qty = Calculation.subtract(salePosition.qty, invoicePosition.qtyInvoiced);
			} else if (position instanceof DeliveryPosition deliveryPosition) {
				invoicePosition.qty = invoicePosition.qtyDelivered;
			}

			// Numbering continues from the last position: an empty list starts at 1, and after
			// position 3 comes 4.
			invoicePosition.pos = invoice.positions.isEmpty() ? 1 : invoice.positions.get(invoice.positions.size() - 1).pos + 1;
			invoicePosition.invoice = invoice;
			invoice.positions.add(invoicePosition);
		}
	}
	
	@Override
	protected void validateDocument(Invoice invoice, List<ValidationMessage> validationMessages) {
		super.validateDocument(invoice, validationMessages);
		
		Address address = Address.of(invoice.address);
		// The address needs both names and zip/city; if either is blank, the address field is
		// marked invalid.
		if (StringUtils.isBlank(address.getZipCity()) || StringUtils.isBlank(address.names)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.address));
		}	
	}

	@Override
	protected Invoice save(Invoice invoice) {
		// The invoiced document was set by initializeObject, which must therefore run before save.
		return Backend.execute(new InvoiceCreatorTransaction(invoice, invoicedDocument));
	}
}
