/*
 * Lists the documents of the key object's class in a table and, for the selected row, shows the
 * page that the document itself builds. The key object's runtime class drives the loader, the read
 * of a selected row and the prototype used for the table actions. The columns are a fixed frame
 * around two overridable hooks: one for person columns and one for extra columns.
 */
package lish.frontend.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.util.CloneHelper;

/**
 * List of the documents of one class, newest first, with the page of the selected one and the
 * document actions.
 */
public class DocumentTablePage<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends TableDetailPage<DocumentView> {

	/**
	 * Key object of the document class; only its runtime class is used, through getDocumentClass.
	 */
	protected final DOC $;

	public DocumentTablePage(DOC keys) {
		this.$ = keys;
	}

	@SuppressWarnings("unchecked")
	protected Class<DOC> getDocumentClass() {
		// This is the runtime class of the key object, so if a subclass of DOC was passed, loading
		// and reading use that subclass.
		return (Class<DOC>) $.getClass();
	}

	@Override
	protected Object[] getColumns() {
		// Column order is number, date, the person columns, status, then the additional columns;
		// subclasses change the middle and the end only through the two hooks.
		List<Object> columns = new ArrayList<>();
		columns.add(DocumentView.$.number);
		columns.add(DocumentView.$.date);
		columns.addAll(createPersonColumns());
		columns.add(DocumentView.$.status);
		columns.addAll(getAdditionalColumns());
		return columns.toArray();
	}

	protected Collection<Object> createPersonColumns() {
		return List.of(DocumentView.$.getNames(), DocumentView.$.getZipCity());
	}

	protected Collection<Object> getAdditionalColumns() {
		return List.of(DocumentView.$.value);
	}

	@Override
	protected List<DocumentView> load() {
		return Backend.execute(new DocumentLoader<>(getDocumentClass()));
	}

	@Override
	protected Page getDetailPage(DocumentView view) {
		// The full document is read by the view's id; if the read returns null, no detail page is
		// shown.
		DOC document = Backend.read(getDocumentClass(), view.id);
		return document != null ? document.createPage(null) : null;
	}

	@Override
	public List<Action> getTableActions() {
		ActionGroup actions = new ActionGroup(null);
		addNewDocumentAction(actions);
		// A fresh instance serves as a prototype, so the class-specific detail actions and the
		// person action get an object of the right class without needing a selection.
		DOC prototype = CloneHelper.newInstance(getDocumentClass());
		prototype.getDetailActions(actions);
		actions.add(new Document.DocumentPdfAction(this));
		actions.add(new Document.DocumentPersonAction(prototype));
		actions.add(new Document.DocumentDeleteAction());
		return actions.getItems();
	}

	/**
	 * Empty hook; whatever a subclass adds here comes before all other table actions in the group.
	 */
	public void addNewDocumentAction(ActionGroup actions) {
		// for subclasses
	}
}
