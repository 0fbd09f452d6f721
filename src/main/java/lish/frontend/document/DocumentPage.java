/*
 * Read-only page of one document. getContent initializes the document and fills a form with it.
 * getActions collects the document's own and detail actions together with the PDF, person and
 * delete actions, and connects them to this page. Object actions receive the document as their
 * selection, so their enabled state follows its status. Each result action except the PDF action
 * reloads the page through changed. The nested DocumentAction is the base for actions on a
 * selected document or DocumentView row.
 */
package lish.frontend.document;

import java.util.List;
import java.util.function.Consumer;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.util.resources.Resources;

/**
 * Shows one document read-only with its actions: those of the document, PDF, customer or
 * supplier and delete (of a draft).
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DocumentPage<DOC extends Document<?, ?>, POS extends DocumentPosition<?, ?>> implements Page {

	protected final DOC $;
	protected DOC document;
	protected final List<DocumentView> relatedDocuments;

	public DocumentPage(DOC document, List<DocumentView> relatedDocuments) {
		this.document = document;
		// The document's key object, which forms use to name fields.
		this.$ = (DOC) document.getKeys();
		this.relatedDocuments = relatedDocuments;
	}

	@Override
	public String getTitle() {
		return Resources.getString(document.getClass()) + " " + document.number;
	}

	@Override
	public Frontend.IContent getContent() {
		// Runs on each getContent call, before the form is created.
		initializeObject(document);
		Form<DOC> form = createForm();
		form.setObject(document);
		return form.getContent();
	}

	protected void initializeObject(DOC document) {
		// for subclasses
	}

	protected Form<DOC> createForm() {
		return new DocumentForm($, false);
	}

	@Override
	public List<Action> getActions() {
		// An unnamed group used only to collect the actions, which are returned as a flat list.
		ActionGroup actions = new ActionGroup(null);
		document.getActions(actions);
		document.getDetailActions(actions);
		actions.add(new Document.DocumentPdfAction(this));
		actions.add(new Document.DocumentPersonAction(document));
		actions.add(new Document.DocumentDeleteAction());
		for (Action action : actions.getItems()) {
			if (action instanceof TablePage.ObjectAction objectAction) {
				// Lets each object action enable itself for this document's status.
				objectAction.selectionChanged(document);
			}
			// The PDF is shown as detail of this page, so the page must not be replaced after it.
			if (action instanceof Result result && !(action instanceof Document.DocumentPdfAction)) {
				result.setFinishedListener(r -> changed());
			}
		}
		return actions.getItems();
	}

	/**
	 * After an action the page shows the document as stored, or the start page if it is gone.
	 */
	protected void changed() {
		// A document without an id, or one that can no longer be read, e.g. after a delete, leads
		// to the default page.
		DOC stored = document.id != null ? (DOC) Backend.read(document.getClass(), document.id) : null;
		if (stored != null) {
			Frontend.show(stored.createPage(null));
		} else {
			Frontend.show(Application.getInstance().createDefaultPage());
		}
	}

	/**
	 * Action on a selected document or document row, enabled by the status of the selection.
	 */
	public static abstract class DocumentAction extends Action implements TablePage.ObjectAction<Object>, Result<Document<?, ?>> {
		private Object selectedObject;
		/**
		 * A no-op default, so finishing works even before a listener is set.
		 */
		private Consumer<Document<?, ?>> finishedListener = d -> { };

		@Override
		public void selectionChanged(Object selectedObject) {
			this.selectedObject = selectedObject;
			updateEnabled(selectedObject);
		}

		protected void updateEnabled(Object object) {
			DocumentStatus status = null;
			if (object instanceof DocumentView documentView) {
				status = documentView.status;
			} else if (object instanceof Document<?, ?> document) {
				status = document.getDocumentStatus();
			}
			// A null selection always disables the action; otherwise accept decides, and it
			// receives a null status for other object types.
			setEnabled(object != null && accept(status));
		}

		public abstract boolean accept(DocumentStatus status);

		public Document<?, ?> getSelectedObject() {
			if (selectedObject instanceof DocumentView documentView && documentView.documentType != null && documentView.documentType.getClazz() != null) {
				// A row is replaced by its document read from the backend, so later calls reuse
				// the document without reading again.
				selectedObject = Backend.read(documentView.documentType.getClazz(), documentView.id);
			}
			// A row whose type cannot be resolved gives null.
			return selectedObject instanceof Document<?, ?> document ? document : null;
		}

		@Override
		public void setFinishedListener(Consumer<Document<?, ?>> finishedListener) {
			this.finishedListener = finishedListener;
		}

		public Consumer<Document<?, ?>> getFinishedListener() {
			return finishedListener;
		}
	}
}
