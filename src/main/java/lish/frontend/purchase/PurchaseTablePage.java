/*
 * Table of purchases whose new-document action is an empty PurchaseEditor, followed by a
 * separator.
 */
package lish.frontend.purchase;

import lish.frontend.document.DocumentTablePage;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.ActionGroup;

public class PurchaseTablePage extends DocumentTablePage<Purchase, PurchasePosition> {

	public PurchaseTablePage() {
		super(Purchase.$);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new PurchaseEditor());
		actions.addSeparator();
	}
}
