package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.document.Document;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;

/**
 * One booking: amount from haben account to soll account. The saldi of both accounts after this
 * booking are stored with it. A storno is a booking with the negated amount.
 */
public class AccountTrx {
	public static final AccountTrx $ = Keys.of(AccountTrx.class);

	public Long id;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public AccountTrxType type = AccountTrxType.manual;

	@NotEmpty
	@Decimal(2)
	public BigDecimal amount;

	@NotEmpty
	public Account sollAccount;

	@NotEmpty
	public Account habenAccount;

	@Decimal(2)
	public BigDecimal sollAccountSaldo;

	@Decimal(2)
	public BigDecimal habenAccountSaldo;

	// id of the invoice or bill (see type) the booking belongs to
	public Integer document;

	// VAT percent * 100 of a VAT booking, e.g. 810 for 8.1%
	public Integer vatMult10000;

	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	public LocalDateTime createDate;

	@Size(100)
	@TechnicalField(TechnicalFieldType.CREATE_USER)
	public String createUser;

	public AccountTrxCcy accountTrxCcy;

	// stored as AccountTrxText
	@Size(255)
	public transient String description;

	public enum AccountTrxType {
		opening, closing, manual, invoice(Invoice.class), invoicePayment(Invoice.class), bill(Bill.class), billPayment(Bill.class);

		private final Class<? extends Document<?, ?>> documentClass;

		private AccountTrxType() {
			this(null);
		}

		private AccountTrxType(Class<? extends Document<?, ?>> documentClass) {
			this.documentClass = documentClass;
		}

		public Class<? extends Document<?, ?>> getDocumentClass() {
			return documentClass;
		}
	}

	public static class AccountTrxRef implements View<AccountTrx> {
		public Long id;
		public LocalDate date;
		public LocalDateTime createDate;
		public Account sollAccount;
		public Account habenAccount;
		@Decimal(2)
		public BigDecimal amount;
	}
}
