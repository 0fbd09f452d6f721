package lish.model.common;

import lish.model.document.DocumentView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * Header and footer a new document of the type gets (see Document.init).
 */
public class TextTemplate extends Code {
	public static final TextTemplate $ = Keys.of(TextTemplate.class);

	public Integer id;

	public DocumentView.DocumentType documentType;

	@Size(2)
	public String language;

	@Size(1023)
	public String header;

	@Size(1023)
	public String footer;
}
