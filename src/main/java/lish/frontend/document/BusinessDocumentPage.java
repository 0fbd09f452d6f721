/*
 * Read-only page for priced documents. It uses BusinessDocumentForm so that positions and totals
 * are shown, and it loads a sale's progress before the form is filled.
 */
package lish.frontend.document;

import java.util.List;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.sale.Sale;

import org.minimalj.frontend.form.Form;

/**
 * Page of a document with priced positions and total lines.
 */
public class BusinessDocumentPage<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> extends DocumentPage<DOC, POS> {

	public BusinessDocumentPage(DOC document, List<DocumentView> relatedDocuments) {
		super(document, relatedDocuments);
	}

	@Override
	protected void initializeObject(DOC document) {
		// Only sales need this extra loading; getContent calls this method before the form is
		// created.
		if (document instanceof Sale sale) {
			sale.loadProgress();
		}
	}

	@Override
	protected Form<DOC> createForm() {
		return new BusinessDocumentForm<>($, false);
	}
}
