/*
 * Table of offers whose new-document action is the NewOfferMenu editor, followed by a separator.
 */
package lish.frontend.sale;

import lish.frontend.document.DocumentTablePage;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.frontend.action.ActionGroup;

public class OfferTablePage extends DocumentTablePage<Offer, OfferPosition> {

	public OfferTablePage() {
		super(Offer.$);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new NewOfferMenu());
		actions.addSeparator();
	}
}
