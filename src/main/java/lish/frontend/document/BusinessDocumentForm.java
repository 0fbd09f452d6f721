/*
 * Extends the document form with a positions table and total lines for priced documents. In an
 * editable form the rows come from PositionFormFactory, which is given updatePositions as its
 * callback; otherwise ReadOnlyPositionFormFactory shows them. The totals are a two-column table of
 * text and value that stays read-only unless a subclass overrides totalLinesEditable.
 */
package lish.frontend.document;

import java.util.List;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.form.element.TableFormElement;

/**
 * Form of a document with priced positions: editable position rows and the total lines.
 */
public class BusinessDocumentForm<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> extends DocumentForm<DOC, POS> {

	/**
	 * Set in buildGroupPositions and null until the form is built, which updatePositions checks
	 * before using it.
	 */
	protected TableFormElement<POS> positionsFormElement;

	public BusinessDocumentForm(DOC key, boolean editable) {
		super(key, editable);
	}

	@Override
	protected void buildGroupPositions() {
		group("positions");
		TableFormElement.TableRowFormFactory<POS> factory = editable ? new PositionFormFactory<DOC, POS>(this::updatePositions, $.getPositionKeys(), false).document(document) : new ReadOnlyPositionFormFactory<POS>();
		positionsFormElement = new TableFormElement<>($.positions, factory, editable);
		line(positionsFormElement);
	}

	/**
	 * Shows the positions again after one was added or removed.
	 */
	public void updatePositions() {
		if (positionsFormElement != null) {
			positionsFormElement.clearFormCache();
			// Clearing the cached row forms first makes the table rebuild its rows from the
			// current positions list.
			positionsFormElement.setValueAndFireChange(document.positions);
		}
	}

	@Override
	protected void buildTotals() {
		TableFormElement<BusinessDocument.TotalLine> totalLines = createTotalLine($.getTotalLines());
		// A subclass may return null from createTotalLine to leave out the totals group.
		if (totalLines != null) {
			group("totals");
			line(totalLines);
		}
	}

	protected TableFormElement<BusinessDocument.TotalLine> createTotalLine(List<BusinessDocument.TotalLine> key) {
		return new TableFormElement<>(key, List.of(BusinessDocument.TotalLine.$.text, BusinessDocument.TotalLine.$.value), List.of(), totalLinesEditable());
	}

	protected boolean totalLinesEditable() {
		return false;
	}
}
