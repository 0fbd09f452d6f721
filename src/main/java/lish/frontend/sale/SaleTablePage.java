/*
 * Table of sales that puts the document type name before the base additional columns and the
 * invoiced value after them, with NewSaleMenu as the new-document action.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.frontend.action.ActionGroup;

public class SaleTablePage extends DocumentTablePage<Sale, SalePosition> {

	public SaleTablePage() {
		super(Sale.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(DocumentView.$.getDocumentTypeName());
		columns.addAll(super.getAdditionalColumns());
		// The invoiced value comes last, after the base columns.
		columns.add(DocumentView.$.valueInvoiced);
		return columns;
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new NewSaleMenu());
		actions.addSeparator();
	}
}
