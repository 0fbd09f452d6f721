/*
 * Base editor for creating a document of the class of its key object. createObject instantiates
 * that class and then runs initializeObject and initializePositions, in that order; subclasses
 * extend both. Validation always goes through validateDocument, where subclasses add their checks.
 * save hands the document to SaveDocumentTransaction. finished passes the result to a registered
 * listener, or without one opens the document's page.
 */
package lish.frontend.document;

import java.util.List;
import java.util.function.Consumer;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;

/**
 * Editor for a new document: creates and initializes it, validates person and date, saves it
 * through SaveDocumentTransaction and shows its page (or hands it to the finished listener).
 */
public abstract class DocumentEditor<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends AbstractDocumentEditor<DOC, POS> {

	/**
	 * Key objects; $ also supplies the class that createObject instantiates.
	 */
	protected final DOC $;
	protected final POS $position;
	private Consumer<DOC> finishedListener;

	public DocumentEditor(DOC keys, POS positionKeys) {
		this.$ = keys;
		this.$position = positionKeys;
	}

	@Override
	protected Class<?> getEditedClass() {
		return $.getClass();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DOC createObject() {
		DOC document = (DOC) CloneHelper.newInstance($.getClass());
		initializeObject(document, true);
		// Runs after initializeObject, so every position present by then gets its document set.
		initializePositions(document, true);
		return document;
	}

	protected void initializeObject(DOC document, boolean isNew) {
		document.init();
	}

	protected void initializePositions(DOC document, boolean isNew) {
		document.positions.forEach(p -> p.setDocument(document));
	}

	@Override
	protected final void validate(DOC document, List<ValidationMessage> validationMessages) {
		validateDocument(document, validationMessages);
	}

	protected void validateDocument(DOC document, List<ValidationMessage> validationMessages) {
		validatePersonNotEmpty(document, validationMessages);
		validateDate(document, validationMessages);
	}

	protected void validatePersonNotEmpty(DOC document, List<ValidationMessage> validationMessages) {
		if (document.getPerson() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(document.getKeys().getPerson()));
		}
	}

	protected void validateDate(DOC document, List<ValidationMessage> validationMessages) {
		// A date that InvalidValues rejects is reported as empty, the same as null.
		if (document.date == null || !InvalidValues.isValid(document.date)) {
			validationMessages.add(Validation.createEmptyValidationMessage(document.getKeys().date));
		}
	}

	protected void validateAddressNotEmpty(DOC document, String key, List<ValidationMessage> validationMessages) {
		// key is a property key of the document; the value is read through Keys.getProperty and
		// fails if EmptyObjects counts it as empty, not only when it is null.
		if (EmptyObjects.isEmpty(Keys.getProperty(key).getValue(document))) {
			validationMessages.add(Validation.createEmptyValidationMessage(key));
		}
	}

	@Override
	protected DOC save(DOC document) {
		return Backend.execute(new SaveDocumentTransaction<>(document));
	}

	@Override
	public void setFinishedListener(Consumer<DOC> finishedListener) {
		// Also stored here because finished needs to know whether a listener is registered.
		this.finishedListener = finishedListener;
		super.setFinishedListener(finishedListener);
	}

	/**
	 * Without a finished listener the page of the saved document is shown.
	 */
	@Override
	protected void finished(DOC document) {
		// When no listener is registered and the document is null, nothing is shown.
		if (finishedListener != null) {
			super.finished(document);
		} else if (document != null) {
			Frontend.show(document.createPage(null));
		}
	}
}
