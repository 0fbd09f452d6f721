/*
 * Record of an email tied to one document through documentType and that document's id, holding the
 * required recipient and subject, a two-decimal value and attachments.
 */
package lish.model.document;

import java.math.BigDecimal;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class Email extends DboBase {
	public static final Email $ = Keys.of(Email.class);

	public Integer id;
	
	@Size(255)
	@NotEmpty
	public String recipient;
	
	@Size(255)
	@NotEmpty
	public String subject;

	@NotEmpty
	public DocumentView.DocumentType documentType;
	@NotEmpty
	public Integer document;

	@Decimal(2)
	public BigDecimal value;
	
	/**
	 * Must be set, but zero still passes the NotEmpty check.
	 */
	@NotEmpty(zeroAllowed = true)
	public Integer attachments;
}
