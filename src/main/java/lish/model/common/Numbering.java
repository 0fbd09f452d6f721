package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * The next free number of one kind of number (article, person, documents).
 */
public class Numbering {
	public static final Numbering $ = Keys.of(Numbering.class);

	public Integer id;

	@NotEmpty
	public NumberType numberType;

	@Size(20)
	public String prefix;

	@NotEmpty
	public Integer nextNumber;

	public static enum NumberType {
		article, person, offer, sale, delivery, invoice, reminder, purchase, intake, bill, relocation;
	}
}
