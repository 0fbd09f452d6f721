package lish.frontend.document;

import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.element.TableFormElement;

/**
 * Form of a new invoice from a sale or a delivery; the positions come from there and can only be
 * changed or removed.
 */
public class InvoiceForm extends BusinessDocumentForm<Invoice, InvoicePosition> {

	public static enum NewInvoiceType { sale, delivery }

	private final NewInvoiceType newInvoiceType;

	public InvoiceForm(NewInvoiceType newInvoiceType) {
		super(Invoice.$, true);
		this.newInvoiceType = newInvoiceType;
	}

	@Override
	public void buildGroupBaseEditable() {
		super.buildGroupBaseEditable();
		line("", "", "", "", "", "", Invoice.$.dueDate, Invoice.$.dueDate, Invoice.$.dueDate, Invoice.$.discount, Invoice.$.discount, Invoice.$.discount);
	}

	@Override
	protected void buildGroupPositions() {
		group(newInvoiceType != null ? newInvoiceType.name() : "positions");
		positionsFormElement = new TableFormElement<>($.positions, new PositionFormFactory<Invoice, InvoicePosition>(this::updatePositions, $.getPositionKeys(), false), true);
		line(positionsFormElement);
	}
}
