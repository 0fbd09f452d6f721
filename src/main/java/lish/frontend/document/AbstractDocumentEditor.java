package lish.frontend.document;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.page.TablePage;

/**
 * Editor that is also an action on a selected document or document row: the selection decides
 * whether it is enabled and what it starts from.
 */
public abstract class AbstractDocumentEditor<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends Editor<DOC, DOC> implements TablePage.ObjectAction<Object> {

	private Object selectedObject;
	private Document<?, ?> selectedDocument;

	@Override
	public void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		this.selectedDocument = null;
		Class<? extends Document<?, ?>> currentType = null;
		DocumentStatus currentStatus = null;
		if (selectedObject instanceof Document<?, ?> document) {
			currentType = (Class<? extends Document<?, ?>>) document.getClass();
			currentStatus = document.getDocumentStatus();
		} else if (selectedObject instanceof DocumentView documentView && documentView.documentType != null) {
			currentType = documentView.documentType.getClazz();
			currentStatus = documentView.status;
		}
		updateEnabled(selectedObject, currentType, currentStatus);
	}

	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> currentType, DocumentStatus currentStatus) {
		setEnabled(accept(currentType, currentStatus));
	}

	/**
	 * Whether the editor can start from a document of this class and status.
	 */
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		return false;
	}

	public Object getSelectedObject() {
		return selectedObject;
	}

	/**
	 * The selected document; a selected row is read as its document.
	 */
	public Document<?, ?> getSelectedDocument() {
		if (selectedDocument == null) {
			if (selectedObject instanceof Document<?, ?> document) {
				selectedDocument = document;
			} else if (selectedObject instanceof DocumentView documentView && documentView.documentType != null && documentView.documentType.getClazz() != null) {
				selectedDocument = Backend.read(documentView.documentType.getClazz(), documentView.id);
			}
		}
		return selectedDocument;
	}
}
