/*
 * Flat row shape for listing business documents of any kind, with columns for the shared status,
 * parties, dates, address text and amounts. Computed columns are getters that first check whether
 * they run on the $ key instance. On that instance they return a property key from Keys.methodOf
 * instead of a value, so list definitions can reference them like plain fields. The address text
 * is parsed lazily into transient fields that the name, street and zip/city getters share.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.document.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.finance.DunningLevel;
import lish.model.sale.Sale;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.resources.Resources;

public class DocumentView implements View<BusinessDocument<?, ?>> {
	public static final DocumentView $ = Keys.of(DocumentView.class);
	
	public Integer id;
	public DocumentType documentType;

	@Width(value = 70, maxWidth = 100)
	public String number;
	@Width(value = 70, maxWidth = 70)
	public DocumentStatus status;
	
	public Integer customer;
	public Integer supplier;

	@Width(100)
	public LocalDateTime lastUpdate;

	@Width(70)
	public LocalDate date;
	@Width(70)
	public LocalDate dueDate;
	
	@Width(value = 150, maxWidth = 250)
	public String address;

	public User user;

	@Comment("Only for documentType Sale")
	public Sale.SaleType saleType;

	@Comment("Only for documentType Reminder")
	public DunningLevel dunningLevel;
	
	@Comment("Only for documentType StockTrx")
	public StockTrxType stockTrxType;
	

	/**
	 * Cached parse of address, filled on first use by updateAddress and never refreshed, so a
	 * later change to address is not reflected here.
	 */
	private transient Address addressStructure;
	private transient String nameLine;

	public String subject;

	@Width(70)
	public String yourReference;
	@Width(70)
	public String ourReference;
	@Width(150)
	public String note;

	@Width(50)
	public String currency;
	@Width(70)
	@Decimal(2)
	public BigDecimal value;
	@Width(70)
	@Decimal(2)
	public BigDecimal valueInvoiced;
	@Width(70)
	@Decimal(2)
	public BigDecimal valuePaid;
	
	/**
	 * Ties each document kind to its model class; the last three kinds have no class, so getClazz
	 * returns null for them.
	 */
	public enum DocumentType {
		Offer(lish.model.sale.Offer.class),
		Sale(lish.model.sale.Sale.class),
		Delivery(lish.model.sale.Delivery.class),
		Invoice(lish.model.sale.Invoice.class),
		Reminder(lish.model.sale.Reminder.class),
		Purchase(lish.model.purchase.Purchase.class),
		Intake(lish.model.purchase.Intake.class),
		Bill(lish.model.purchase.Bill.class),
		AccountTrx(null),
		StockTrx(null),
		Contact(null);
		
		private final Class<? extends Document<?, ?>> clazz;
		
		private DocumentType(Class<? extends Document<?, ?>> clazz) {
			this.clazz = clazz;
		}
		
		public Class<? extends Document<?, ?>> getClazz() {
			return clazz;
		}

		/**
		 * Linear search by class identity. Because AccountTrx is the first constant with a null
		 * class, valueOf(null) returns AccountTrx. A class with no kind, including a subclass of a
		 * listed one, throws IllegalArgumentException.
		 */
		public static DocumentType valueOf(Class<?> clazz) {
			for (DocumentType type : values()) {
				if (type.clazz == clazz) {
					return type;
				}
			}
			throw new IllegalArgumentException("No DocumentType for " + clazz.getName());
		}
	}
	
	@Width(70)
	public String getDocumentTypeName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentTypeName");
		}
		// Label precedence is sale type, then dunning level, then stock transaction type. Only
		// when all three are null does it fall back to the localized name of documentType, which
		// must then be non-null.
		if (saleType != null) {
			return Rendering.toString(saleType);
		} else if (dunningLevel != null) {
			return Rendering.toString(dunningLevel);
		} else if (stockTrxType != null) {
			return Rendering.toString(stockTrxType);
		} else {		
			return Resources.getString(documentType.name());
		}
	}
	
	private void updateAddress() {
		if (addressStructure == null) {
			addressStructure = Address.of(address);
			// Line breaks in the parsed names become spaces so the names read as one line; null
			// names stay null.
			nameLine = addressStructure.names != null ? addressStructure.names.replace('\n', ' ') : null;
		}
	}

	@Width(150)
	public String getNames() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "names");
		}
		updateAddress();
		return nameLine;
	}

	@Width(150)
	public String getStreet() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "street");
		}
		updateAddress();
		return addressStructure.street;
	}

	@Width(value = 100, maxWidth = 150)
	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity");
		}
		updateAddress();
		return addressStructure.getZipCity();
	}

	@Width(250)
	public String getBeneficiary() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "beneficiary");
		}
		// Gives the same text as the names column under its own key and width.
		return getNames();
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) {
			// value and valuePaid are passed as the properties this computed key depends on.
			return Keys.methodOf(this, "valueOpen", value, valuePaid);
		}
		return Calculation.subtract(value, valuePaid);
	}

	public static class RelatedEmail extends DocumentView {

		/**
		 * Returns a fixed label and skips the type fields the parent consults.
		 */
		@Override
		public String getDocumentTypeName() {
			return "Email";
		}
	}
}
