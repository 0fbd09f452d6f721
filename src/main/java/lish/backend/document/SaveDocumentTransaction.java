package lish.backend.document;

import java.beans.Introspector;
import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.sale.Sale;

import org.minimalj.model.properties.FlatProperties;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;

/**
 * Stores a document with its positions: gives a new document its number, links the positions to
 * it, computes the values, checks the status before and after and hands the stored document to
 * postProcess.
 */
public class SaveDocumentTransaction<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> implements Transaction<DOC> {
	private static final long serialVersionUID = 1L;

	protected final DOC dbo;
	private boolean reload = true;

	public SaveDocumentTransaction(DOC dbo) {
		this.dbo = dbo;
	}

	/**
	 * With false the saved object itself is handed to postProcess instead of a fresh read.
	 */
	public SaveDocumentTransaction<DOC, POS> reload(boolean reload) {
		this.reload = reload;
		return this;
	}

	/**
	 * The statuses the stored document must have before saving; null for any.
	 */
	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	/**
	 * The statuses the document must have after preProcess; null for any.
	 */
	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DOC execute() {
		Class<DOC> clazz = (Class<DOC>) dbo.getClass();
		Collection<? extends Enum<?>> preconditionStatus = getPreconditionStatus();
		if (preconditionStatus != null && dbo.id != null) {
			DOC stored = repository().read(clazz, dbo.id);
			Object status = FlatProperties.getValue(stored, "status");
			if (!preconditionStatus.contains(status)) {
				throw new IllegalArgumentException(clazz.getSimpleName() + " muss Status " + preconditionStatus + " haben, nicht: " + status);
			}
		}
		preProcess(dbo);
		Collection<? extends Enum<?>> postconditionStatus = getPostconditionStatus();
		if (postconditionStatus != null && !postconditionStatus.contains(FlatProperties.getValue(dbo, "status"))) {
			throw new IllegalStateException(clazz.getSimpleName() + " hat nach Speichern nicht Status " + postconditionStatus);
		}
		Object id;
		if (dbo.id == null) {
			id = repository().insert(dbo);
			IdUtils.setId(dbo, id);
		} else {
			id = dbo.id;
			repository().update(dbo);
		}
		DOC saved = reload ? repository().read(clazz, id) : dbo;
		return postProcess(saved, id);
	}

	protected void preProcess(DOC document) {
		if (Document.NUMBER_UNSET.equals(document.number) || document.number == null) {
			Numbering.NumberType numberType = Numbering.NumberType.valueOf(Introspector.decapitalize(document.getClass().getSimpleName()));
			document.number = new NextNumberTransaction(numberType).execute();
		}
		document.positions.forEach(p -> p.setDocument(document));
		if (document instanceof Sale sale) {
			sale.updateValues();
		} else if (document instanceof BusinessDocument<?, ?> businessDocument && FlatProperties.hasProperty(document.getClass(), "value")) {
			FlatProperties.set(document, "value", businessDocument.getTotal());
		}
	}

	protected DOC postProcess(DOC document, Object id) {
		return document;
	}
}
