/*
 * Table of supplier bills built on the generic document table, with the due date placed before the
 * person columns and two bill creators as new-document actions.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.Collection;

import lish.frontend.document.DocumentTablePage;
import lish.frontend.finance.BillCreator;
import lish.model.document.DocumentView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * Bills of suppliers (Eingangsrechnungen).
 */
public class BillTablePage extends DocumentTablePage<Bill, BillPosition> {

	public BillTablePage() {
		super(Bill.$);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(DocumentView.$.dueDate);
		// The due date goes first, ahead of whatever columns the base class provides for the
		// person.
		columns.addAll(super.createPersonColumns());
		return columns;
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// Two creators, one without and one with positions, followed by a separator.
		actions.add(new BillCreator(BillCreator.BillCreatorType.niu));
		actions.add(new BillCreator(BillCreator.BillCreatorType.niuWithPositions));
		actions.addSeparator();
	}
}
