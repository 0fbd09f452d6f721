/*
 * Describes one journal row: a booking's fields together with its text, foreign-currency amounts
 * and storno id, plus transient fields set per shown account. The related invoice or bill is read
 * lazily by getDocument and kept in loadedDocument, so getDocumentNumber and getPerson share a
 * single read. getOtherAccount relies on the transient account having been set first.
 * getVatPercent turns the stored hundredfold percent back into a decimal.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.EqualsHelper;

/**
 * A row of the journal, read by AccountTrxViewLoader from AccountTrx with its text, foreign
 * currency amounts and storno.
 */
public class AccountTrxView {
	public static final AccountTrxView $ = Keys.of(AccountTrxView.class);

	public Long id;
	public LocalDate date;
	public AccountTrx.AccountTrxType type;
	public Account sollAccount;
	public Account habenAccount;
	@Size(255)
	public String description;
	@Decimal(2)
	public BigDecimal amount;
	@Decimal(2)
	public BigDecimal sollAccountSaldo;
	@Decimal(2)
	public BigDecimal habenAccountSaldo;
	public Integer document;
	public Integer vatMult10000;
	public LocalDateTime createDate;
	@Size(100)
	public String createUser;
	@Decimal(2)
	public BigDecimal amountSollAccountCcy;
	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;
	@Decimal(2)
	public BigDecimal sollAccountSaldoCcy;
	@Decimal(2)
	public BigDecimal habenAccountSaldoCcy;
	/**
	 * Id of the booking that cancels this one, if any.
	 */
	public Long storno;

	// filled by the loader, not read from the database
	@Size(3)
	public transient String currency;
	public transient Account account;
	@Decimal(2)
	public transient BigDecimal accountSaldo;
	@Decimal(2)
	public transient BigDecimal signedAmount;
	public transient String[] files;

	/**
	 * Cache for getDocument; it is transient, so it is never stored.
	 */
	private transient Document<?, ?> loadedDocument;

	public boolean hasDocument() {
		// Bookings of type opening, closing or manual have no document class and therefore never
		// have a document.
		return document != null && type != null && type.getDocumentClass() != null;
	}

	@SuppressWarnings("unchecked")
	public Document<? extends Document<?, ? extends DocumentPosition<?, ?>>, ? extends DocumentPosition<?, ? extends Document<?, ?>>> getDocument() {
		if (!hasDocument()) return null;
		// Reads only while nothing is cached; a null read result is read again on the next call.
		if (loadedDocument == null) {
			loadedDocument = Backend.read(type.getDocumentClass(), document);
		}
		return (Document<? extends Document<?, ? extends DocumentPosition<?, ?>>, ? extends DocumentPosition<?, ? extends Document<?, ?>>>) loadedDocument;
	}

	@Size(20)
	public String getDocumentNumber() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentNumber", $.document, $.type);
		// Null when the booking has no document or the read finds none.
		return hasDocument() && getDocument() != null ? getDocument().number : null;
	}

	@Size(100)
	public String getPerson() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.document, $.type);
		// Renders the document's person by its Rendering, e.g. first name and name.
		return hasDocument() && getDocument() != null && getDocument().getPerson() != null ? Rendering.toString(getDocument().getPerson()) : null;
	}

	/**
	 * The side of the booking that is not the shown account.
	 */
	public Account getOtherAccount() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "otherAccount", $.sollAccount, $.habenAccount);
		// If the shown account is the soll side (compared by id), the haben account is returned;
		// in every other case the soll account is returned.
		return EqualsHelper.equalsById(account, sollAccount) ? habenAccount : sollAccount;
	}

	@Decimal(2)
	public BigDecimal getVatPercent() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "vatPercent", $.vatMult10000);
		// Example: 810 becomes BigDecimal.valueOf(810, 2) = 8.10.
		return vatMult10000 != null ? BigDecimal.valueOf(vatMult10000, 2) : null;
	}
}
