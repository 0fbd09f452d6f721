/*
 * Editor for a new offer that is enabled regardless of the selection in the document table. It
 * uses the business document form and starts every offer in status open.
 */
package lish.frontend.sale;

import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.frontend.form.Form;

/**
 * Editor for a new offer to a customer; saved numbered and valued, then its page is shown.
 */
public class NewOfferMenu extends DocumentEditor<Offer, OfferPosition> {

	public NewOfferMenu() {
		super(Offer.$, OfferPosition.$);
	}

	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> currentType, DocumentStatus currentStatus) {
		// Ignores the selected object, type and status, so the action is always enabled.
		setEnabled(true);
	}

	@Override
	protected Form<Offer> createForm() {
		return new BusinessDocumentForm<>(Offer.$, true);
	}

	@Override
	protected void initializeObject(Offer offer, boolean isNew) {
		super.initializeObject(offer, isNew);
		// Set after the base initialization, so it overrides any status set there.
		offer.status = Offer.OfferStatus.open;
	}
}
