/*
 * Edits a new sale prefilled from the new-sale menu and saves it, together with its delivery and
 * invoice, in one backend transaction. initializeObject derives the sale type, status, payment
 * type, account, an attached delivery for delivery and direct sales, the positions, the customer
 * data and the preset discount from the model. The form calls updateQtyAvailable to load the
 * serial numbers in stock. SaleCreatorTransaction clones the sale, builds the delivery and decides
 * on invoicing when it is constructed. In postProcess it saves or delivers the delivery and
 * creates the invoice, reading the sale again after each step that changes it.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.SaleInvoiceCreatorTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Page to create a new sale. newSaleEditModel contains the necessary fields to define a sale.
 * 
 */
public class SaleCreator extends DocumentEditor<Sale, SalePosition> {
	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;

	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}

	@Override
	public String getTitle() {
		// A closed delivery always gets the "closed" title. The option counts only where the menu
		// offers it: a delivery without prepayment. Otherwise only the exact SaleCreator
		// class builds its own title, and subclasses fall through to super.
		if (newSaleEditModel.canBeClosed() && newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString("SaleCreator.title.closed"), Rendering.render(newSaleEditModel.newSaleType));
		} else if (this.getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString("SaleCreator.title"), Rendering.render(newSaleEditModel.newSaleType));
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		Sale sale = getObject();
		// The callback lets the form reload the serial numbers in stock when positions change.
		return new SaleForm(true, sale.saleType, sale.status, null, () -> updateQtyAvailable());
	}

	@Override
	protected void initializeObject(Sale sale, boolean newDocument) {
		super.initializeObject(sale, newDocument);

		sale.saleType = newSaleEditModel.newSaleType;
		// Direct sales and closed deliveries start closed. Otherwise the setting decides:
		// proposeOpen gives open, startDraft and proposeDraft give draft, and any other value
		// leaves the status null.
		if (newSaleEditModel.isDirect() || (newSaleEditModel.canBeClosed() && newSaleEditModel.deliveryClosed)) {
			sale.status = Sale.SaleStatus.closed;
		} else {
			Sale.SaleStatus saleStatus;
			switch (Settings.get().saleCreateStatus) {
			case proposeOpen:
				saleStatus = Sale.SaleStatus.open;
				break;
			case startDraft:
			case proposeDraft:
				saleStatus = Sale.SaleStatus.draft;
				break;
			default:
				saleStatus = null;
				break;
			}
			sale.status = saleStatus; 
		}

		// For example, a delivery with prepayment gets PaymentType.prepayment and one without gets
		// invoice. Project and service sales get no payment type, and direct sales take the type
		// chosen in the menu.
		if (newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.paymentType = newSaleEditModel.paymentType.getPaymentType();
		} else if (newSaleEditModel.newSaleType == Sale.SaleType.project || newSaleEditModel.newSaleType == Sale.SaleType.service) {
			sale.paymentType = null;
		} else {
			sale.paymentType = newSaleEditModel.prepayment ? Person.PaymentType.prepayment : Person.PaymentType.invoice;
		}
		// A fresh list of all edit payment types, which InvoiceCreator later sets back to null.
		sale.paymentTypes = new ArrayList<>(EnumUtils.valueList(Sale.SaleEditPaymentType.class));
		sale.account = Sale.getAccountSelection(sale.paymentType);

		// Delivery and direct sales get a delivery initialized from the sale and given the sale's
		// document status.
		if (newSaleEditModel.newSaleType == Sale.SaleType.delivery || newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setDocumentStatus(sale.getDocumentStatus());
		}
		// Preset positions replace whatever the base initialization put in the list. Without any,
		// the list is left alone.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			for (NewSaleMenu.NewSalePosition newPosition : newSaleEditModel.positions) {
				SalePosition position = new SalePosition();
				position.sale = sale;
				position.setArticle(newPosition.article(), newPosition.qty());
				BusinessPosition.addPosition(sale.positions, position);
			}
		}
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
			sale.email = newSaleEditModel.customer.email;
			// When a customer is set, its address must be non-null; the same address line is used
			// for the delivery and invoice address.
			sale.address = newSaleEditModel.customer.address.toLine();
			sale.invAddress = sale.address;
			sale.paymentInDays = newSaleEditModel.customer.paymentInDays;
		}
		sale.discount = Discount.getPresetDiscount();
	}

	/**
	 * Sets for the positions with serial numbers the numbers in stock, which validation checks.
	 */
	protected void updateQtyAvailable() {
		// Only positions with an article and visible serial numbers are updated. Stock rows with a
		// stock item and a positive quantity supply their serial numbers, so rows with quantities
		// 1, 0 and -1 yield only the first row's number.
		for (SalePosition position : getObject().positions) {
			if (position.article != null && position.serialNumbersVisible()) {
				position.availableSerialNumbers = Backend.find(StockQty.class, By.field(StockQty.$.article.id, position.article.id)).stream()
						.filter(q -> q.stockItem != null && q.qty != null && q.qty.signum() > 0).map(q -> q.stockItem.serialNumber).toList();
				// The position's serial number list is then updated for its current quantity.
				position.updateSerialNumberList(position.qty);
			}
		}
	}

	@Override
	protected Sale save(Sale document) {
		return Backend.execute(new SaleCreatorTransaction(document));
	}

	public static class SaleCreatorTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		private final boolean createInvoice;
		private final Discount discount;

		public SaleCreatorTransaction(Sale saveEntity) {
			// The clone decouples the stored sale from the editor's object.
			super(CloneHelper.clone(saveEntity));

			// Only delivery-type sales get a delivery derived here, from the cloned sale.
			if (dbo.saleType == Sale.SaleType.delivery) {
				delivery = Delivery.deliveryFromSale(dbo);
			}
			// An empty delivery is rejected when the transaction is built, before anything is
			// stored.
			if (delivery != null && delivery.positions.isEmpty()) {
				throw new IllegalArgumentException("Lieferung ohne Positionen ungültig");
			}
			// An invoice is created only for non-draft sales paid by invoice, checkout or
			// prepayment. Sales with no payment type, such as project and service sales, get none.
			createInvoice = !saveEntity.isDraft() && (saveEntity.paymentType == Person.PaymentType.invoice || saveEntity.paymentType == Person.PaymentType.checkout || saveEntity.paymentType == Person.PaymentType.prepayment);

			// Kept so the discount can be put back on the stored sale before invoicing.
			discount = saveEntity.discount;
		}

		@Override
		protected void preProcess(Sale sale) {
			// Empty positions are removed before the base pre-processing runs on the sale.
			sale.removeEmptyPositions();
			super.preProcess(sale);
		}

		@Override
		protected Sale postProcess(Sale sale, Object result) {
			if (delivery != null) {
				// The delivery was built from the unsaved clone, so it and each of its sale
				// positions are pointed at the stored sale.
				delivery.sale = sale;
				Sale saleFinale = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = saleFinale);
				if (delivery.status == Delivery.DeliveryStatus.closed) {
					// A closed delivery is delivered at once: stored open, then processed, so its stock is booked out.
					delivery.status = Delivery.DeliveryStatus.open;
					DirectSaleTransaction.deliver(new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery).execute());
					// Delivering changes the sale, so it is read again.
					sale = repository().read(Sale.class, sale.id);
				} else {
					// A delivery that is not closed is only stored, without reloading.
					new SaveDocumentTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
				}
			}
			if (createInvoice) {
				// The kept discount and the clone's account are copied onto the stored sale before
				// the invoice is created from it.
				sale.discount = discount;
				sale.account = dbo.account;
				new SaleInvoiceCreatorTransaction(sale).execute();
				// The sale is read again so the returned sale reflects the invoice creation.
				sale = repository().read(Sale.class, sale.id);
			}
			return super.postProcess(sale, result);
		}
	}
}
