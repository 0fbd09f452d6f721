/*
 * Follows the SimpleEditor flow. createObject supplies the format from DocumentPrintFormat.get();
 * createForm lays out letterhead, address position, font size and footer; save stores the edited
 * object through Backend.save.
 */
package lish.frontend.admin;

import lish.model.admin.DocumentPrintFormat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;

/**
 * Edits how the printed documents (PDF) look.
 */
public class DocumentPrintFormatEditor extends SimpleEditor<DocumentPrintFormat> {

	@Override
	protected DocumentPrintFormat createObject() {
		return DocumentPrintFormat.get();
	}

	@Override
	protected Form<DocumentPrintFormat> createForm() {
		Form<DocumentPrintFormat> form = new Form<>();
		form.line(new StringFormElement(DocumentPrintFormat.$.letterhead, 4));
		form.line(DocumentPrintFormat.$.addressPosition);
		form.line(DocumentPrintFormat.$.fontSize);
		form.line(new StringFormElement(DocumentPrintFormat.$.footer, 3));
		return form;
	}

	@Override
	protected DocumentPrintFormat save(DocumentPrintFormat format) {
		// The object returned by the backend is the one the editor ends with.
		return Backend.save(format);
	}
}
