/*
 * Defines payment discount (Skonto) terms with up to two tiers, each a day count and a percentage,
 * plus the printed text. validate keeps the tiers consistent, and createName builds a readable
 * label from them. getPresetDiscount supplies the default term: it first looks in the code cache
 * for an active preset and otherwise runs a transaction that returns a stored preset or inserts a
 * "Netto" term.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.document.Calculation;
import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Skonto")
public class Discount extends Code implements Validation {
	public static final Discount $ = Keys.of(Discount.class);

	public Integer id;

	public Integer discount1Days;
	public Integer discount2Days;
	@Size(3)
	@Decimal(value = 1)
	public BigDecimal discount1;
	@Size(3)
	@Decimal(value = 1)
	public BigDecimal discount2;
	@Size(400)
	@NotEmpty
	public String text;
	@NotEmpty
	public Boolean preset = false;
	
	public String getTextWithoutCaption() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "textWithoutCaption", $.text);
		return text;
	}
	
	/**
	 * Shortens texts longer than 100 characters to their first 100 characters followed by "...".
	 */
	public String getDisplayText() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "displayText", $.text);
		if (text != null && text.length() > 100) {
			return text.substring(0, 100) + "...";
		} else {
			return text;
		}
	}

	/**
	 * A term without a first day count is named "Netto". Example: 10 days and 2% give "Innerhalb
	 * 10 Tagen " followed by the rendered 2 and "%". A second tier is appended after a comma.
	 */
	public String createName() {
		if (discount1Days == null) return "Netto";
		String s = "Innerhalb " + discount1Days + getTag(discount1Days) + Rendering.render(discount1, Keys.getProperty($.discount1)) + "%";
		if (discount2Days != null) {
			s += ", innerhalb " + discount2Days + getTag(discount2Days) + Rendering.render(discount2, Keys.getProperty($.discount2)) + "%";
		}		
		return s;
	}
	
	private String getTag(Integer value) {
		// Only exactly one day uses the singular "Tag"; every other count, including null, uses
		// "Tagen".
		if (value != null && value.intValue() == 1) {
			return " Tag ";
		} else {
			return " Tagen ";
		}
		
	}

	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> messages = new ArrayList<>();
		// Day counts must be at least 1 when set.
		if (discount1Days != null && discount1Days.intValue() < 1) {
				messages.add(Validation.createInvalidValidationMessage($.discount1Days));
		}
		if (discount2Days != null) {
			// The second tier must come strictly later than the first. For example, first 10 and
			// second 10 is rejected, while first 10 and second 30 is accepted.
			if (discount2Days.intValue() < 1 || (discount1Days != null && discount1Days.intValue() >= discount2Days.intValue())) {
				messages.add(Validation.createInvalidValidationMessage($.discount2Days));
			}
		}
		// A second percentage requires the second day count and the first percentage. Each
		// percentage must be at least 0 and below 100.
		if (!EmptyObjects.isEmpty(discount2)) {
			Validation.validateNotEmpty(this, messages, $.discount2Days, $.discount1);
			if (discount2.compareTo(Calculation.HUNDRED) >= 0 || discount2.signum() < 0) {
				messages.add(Validation.createInvalidValidationMessage($.discount2));
			}
		} else if (!EmptyObjects.isEmpty(discount1)) {
			Validation.validateNotEmpty(this, messages, $.discount1Days);
		}
		if (!EmptyObjects.isEmpty(discount1) && (discount1.compareTo(Calculation.HUNDRED) >= 0 || discount1.signum() < 0)) {
			messages.add(Validation.createInvalidValidationMessage($.discount1));
		}
		return messages;
	}

	
	public static Discount getPresetDiscount() {
		// Uses the first active preset found in the code cache.
		Optional<Discount> presetDiscount = Codes.get(Discount.class).stream().filter(d -> Boolean.TRUE.equals(d.preset) && d.isActive()).findFirst();
		// The cache may lack a preset, so the transaction creates one on demand.
		return presetDiscount.orElseGet(() -> Backend.execute(new CreatePresetDiscountTransaction(), true));
	}
	
	public static class CreatePresetDiscountTransaction implements Transaction<Discount> {
		private static final long serialVersionUID = 1L;

		@Override
		public Discount execute() {
			// Re-checks the repository inside the transaction and returns an existing active
			// preset instead of inserting a second one.
			List<Discount> existingDiscount = repository().find(Discount.class, By.field($.active, true).and(By.field($.preset, true)));
			if (!existingDiscount.isEmpty()) {
				return existingDiscount.get(0);
			}
			Discount discount = createNoDiscount();
			// The id returned by insert is stored on the object so callers get a persisted term.
			discount.id = (Integer) repository().insert(discount);
			return discount;
		}

		private static Discount createNoDiscount() {
			Discount discount = new Discount();
			discount.discount1 = BigDecimal.ZERO;
			discount.name = "Netto";
			discount.text = "Zahlbar rein netto";
			discount.preset = true;
			return discount;
		}
		
	}
	
}
