/*
 * One line of a reminder: it links back to its reminder, names the overdue invoice and carries the
 * amount still open on it with two decimals; it has no article, so getArticle gives null.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class ReminderPosition extends DocumentPosition<ReminderPosition, Reminder> {
	public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

	@NotEmpty
	public Reminder reminder;

	@NotEmpty
	public Invoice invoice;

	@Decimal(2)
	public BigDecimal valueOpen;

	@Override
	public ReminderPosition getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPosition() {
		// On the key object this yields a "position" key; on a real instance the position is the
		// object itself.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Reminder getDocument() {
		return reminder;
	}

	@Override
	public void setDocument(Reminder reminder) {
		this.reminder = reminder;
	}

	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return null;
	}
}
