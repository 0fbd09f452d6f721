/*
 * Shows a document's PDF inside an HTML page. The constructor copies the document's id, class and
 * number. The title joins the class's resource text with the number. The HTML embeds a full-window
 * PDF viewer whose source URL comes from DocumentPdfGenerator.getSrc.
 */
package lish.report;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.Document;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class DocumentPdfPage extends HtmlPage {

	private final Integer id;
	private final Class<?> clazz;
	private final String number;
	private final String fileName;
	
	public DocumentPdfPage(Document<?, ?> document, String fileName) {
		super(null);
		id = document.id;
		clazz = document.getClass();
		number = document.number;
		this.fileName = fileName;
	}
	
	@Override
	public List<Action> getActions() {
		// Returns a new empty list, so the page offers no actions.
		List<Action> actions = new ArrayList<>();
		return actions;
	}

	@Override
	public String getTitle() {
		return Resources.getString(clazz) + " " + number;
	}

	@Override
	protected String getHtml() {
		String src = DocumentPdfGenerator.getSrc(clazz, number, fileName);
		// Fixed position with full width and height makes the embedded viewer fill the whole
		// browser window.
		return "<html><body><embed type=\"application/pdf\" style=\"position: fixed; top: 0px; width: 100%; left: 0px; height: 100%;\" src=\"" + src + "\"></embed></body></html>";
	}
	
}
