/*
 * Lists invoices in the document table, with a due date column in front of the person columns and
 * the open value after the other additional columns. It offers the invoice, receipt and income
 * creators as actions for new documents.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

public class InvoiceTablePage extends DocumentTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(DocumentView.$.dueDate);
		columns.addAll(super.createPersonColumns());
		return columns;
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());
		columns.add(DocumentView.$.getValueOpen());
		return columns;
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new DirectSaleCreator.InvoiceCreator());
		actions.add(new DirectSaleCreator.ReceiptCreator());
		// Passing this page lets the income creator refresh it after saving instead of opening a
		// second invoice table.
		actions.add(new DirectSaleCreator.IncomeCreator(this));
		actions.addSeparator();
	}

}
