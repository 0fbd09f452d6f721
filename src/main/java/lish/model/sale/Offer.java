/*
 * Models an offer to a customer: a business document with a status, a customer, a value and a
 * block of document texts that it exposes through DocumentWithTexts. The status accessors
 * translate to the shared DocumentStatus through MAP_OFFER_STATUS. The customer serves as the
 * document's person, and person lookups are limited to customers.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentPage;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

public class Offer extends BusinessDocument<Offer, OfferPosition> implements lish.model.document.Document.DocumentWithTexts {
	public static final Offer $ = Keys.of(Offer.class);

	public static enum OfferStatus { draft, open, accepted, rejected, replaced, cancelled }

	@NotEmpty
	public OfferStatus status;

	public PersonView customer;

	/**
	 * The field is final, so the texts object is created with the offer and never replaced.
	 * getDocumentTexts returns this same instance, so callers edit it in place.
	 */
	public final DocumentTexts documentTexts = new DocumentTexts();

	@Decimal(2)
	public BigDecimal value;

	@Override
	public Offer getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object this returns a key for a derived "documentStatus" property that
		// depends on $.status. Otherwise it maps the stored status.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus", $.status);
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_OFFER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// On the key object this returns a "person" key that depends on $.customer. Otherwise it
		// returns the customer.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.customer);
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		// Person lookups for an offer are limited to customers.
		return Person.CUSTOMER;
	}

	@Override
	public DocumentTexts getDocumentTexts() {
		return documentTexts;
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Offer, OfferPosition> createPage(List<DocumentView> relatedDocuments) {
		return new BusinessDocumentPage<>(this, relatedDocuments);
	}
}
