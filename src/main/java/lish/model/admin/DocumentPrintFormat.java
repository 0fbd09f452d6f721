/*
 * Persisted print layout of the firm's documents. get reads all rows and uses the first one. When
 * no row exists, it returns a new unsaved object with the initializer defaults: address on the
 * right and font size 10.
 */
package lish.model.admin;

import java.util.List;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;

/**
 * How the printed documents (PDF) of the firm look: letterhead, address side and footer.
 */
public class DocumentPrintFormat {
	public static final DocumentPrintFormat $ = Keys.of(DocumentPrintFormat.class);

	public Integer id;

	@Size(1023)
	public String letterhead;

	public AddressPosition addressPosition = AddressPosition.right;

	@Size(2)
	public Integer fontSize = 10;

	@Size(1023)
	public String footer;

	public static enum AddressPosition {
		left, right;
	}

	public static DocumentPrintFormat get() {
		// If several rows exist, the backend's result order decides which one get returns.
		List<DocumentPrintFormat> formats = Backend.find(DocumentPrintFormat.class, By.ALL);
		return !formats.isEmpty() ? formats.get(0) : new DocumentPrintFormat();
	}
}
