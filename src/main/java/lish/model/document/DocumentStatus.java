/*
 * Defines one shared status vocabulary for every document kind and translates between it and each
 * kind's own status enum. Eight maps each tie a kind-specific status to its shared counterpart.
 * MAPS indexes these maps by the kind's enum class, so get can convert any supported status
 * without knowing its type. set walks one chosen map backwards. getNotDoneStatusArray lists a
 * fixed set of kind-specific statuses per document class.
 */
package lish.model.document;

import java.util.Map;
import java.util.Map.Entry;

import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Intake.IntakeStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.Offer;
import lish.model.sale.Offer.OfferStatus;
import lish.model.sale.Reminder;
import lish.model.sale.Reminder.ReminderStatus;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.stock.Relocation.RelocationStatus;

public enum DocumentStatus {
	draft,
	sent,
	accepted,
	rejected,
	cancelled,
	replaced,
	open,
	partly,
	closed,
	paid,
	processing,
	avi,
	notDone,
	changedOrNotDone,
	;

	/**
	 * Within each map the values are distinct, so the reverse scan in set finds at most one key
	 * whatever order Map.of iterates in.
	 */
	public static final Map<OfferStatus, DocumentStatus> MAP_OFFER_STATUS = Map.of(OfferStatus.draft, DocumentStatus.draft, OfferStatus.open, DocumentStatus.open, OfferStatus.accepted, DocumentStatus.accepted, OfferStatus.rejected, DocumentStatus.rejected, OfferStatus.replaced, DocumentStatus.replaced, OfferStatus.cancelled, DocumentStatus.cancelled);
	public static final Map<SaleStatus, DocumentStatus> MAP_SALE_STATUS = Map.of(SaleStatus.draft, DocumentStatus.draft, SaleStatus.open, DocumentStatus.open, SaleStatus.processing, DocumentStatus.processing, SaleStatus.partly, DocumentStatus.partly, SaleStatus.closed, DocumentStatus.closed, SaleStatus.cancelled, DocumentStatus.cancelled);
	public static final Map<InvoiceStatus, DocumentStatus> MAP_INVOICE_STATUS = Map.of(InvoiceStatus.open, DocumentStatus.open, InvoiceStatus.paid, DocumentStatus.paid, InvoiceStatus.partly, DocumentStatus.partly, InvoiceStatus.cancelled, DocumentStatus.cancelled, InvoiceStatus.replaced, DocumentStatus.replaced);
	public static final Map<PurchaseStatus, DocumentStatus> MAP_PURCHASE_STATUS = Map.of(PurchaseStatus.draft, DocumentStatus.draft, PurchaseStatus.open, DocumentStatus.open, PurchaseStatus.partly, DocumentStatus.partly, PurchaseStatus.closed, DocumentStatus.closed, PurchaseStatus.rejected, DocumentStatus.rejected, PurchaseStatus.cancelled, DocumentStatus.cancelled);
	public static final Map<DeliveryStatus, DocumentStatus> MAP_DELIVERY_STATUS = Map.of(DeliveryStatus.draft, DocumentStatus.draft, DeliveryStatus.open, DocumentStatus.open, DeliveryStatus.processing, DocumentStatus.processing, DeliveryStatus.closed, DocumentStatus.closed, DeliveryStatus.cancelled, DocumentStatus.cancelled);
	public static final Map<IntakeStatus, DocumentStatus> MAP_INTAKE_STATUS = Map.of(IntakeStatus.open, DocumentStatus.open, IntakeStatus.avi, DocumentStatus.avi, IntakeStatus.closed, DocumentStatus.closed, IntakeStatus.cancelled, DocumentStatus.cancelled);
	public static final Map<RelocationStatus, DocumentStatus> MAP_RELOCATION_STATUS = Map.of(RelocationStatus.open, DocumentStatus.open, RelocationStatus.processing, DocumentStatus.processing, RelocationStatus.closed, DocumentStatus.closed);
	public static final Map<ReminderStatus, DocumentStatus> MAP_REMINDER_STATUS = Map.of(ReminderStatus.draft, DocumentStatus.draft, ReminderStatus.open, DocumentStatus.open, ReminderStatus.replaced, DocumentStatus.replaced, ReminderStatus.paid, DocumentStatus.paid, ReminderStatus.cancelled, DocumentStatus.cancelled);

	/**
	 * Keyed by enum class rather than by constant, so get can find the right map through
	 * value.getClass().
	 */
	public static final Map<Class<? extends Enum<?>>, Map<? extends Enum<?>, DocumentStatus>> MAPS = Map.of(OfferStatus.class, MAP_OFFER_STATUS, SaleStatus.class, MAP_SALE_STATUS, InvoiceStatus.class, MAP_INVOICE_STATUS, PurchaseStatus.class, MAP_PURCHASE_STATUS, DeliveryStatus.class, MAP_DELIVERY_STATUS, IntakeStatus.class, MAP_INTAKE_STATUS, RelocationStatus.class, MAP_RELOCATION_STATUS, ReminderStatus.class, MAP_REMINDER_STATUS); 
			
	/**
	 * Two lookups: the class picks the map and the constant picks the entry. A status missing from
	 * its map yields null. An object whose class is not a key of MAPS makes the first lookup
	 * return null, so the second one throws NullPointerException.
	 */
	public static DocumentStatus get(Object value) {
		if (value != null) {
			return MAPS.get(value.getClass()).get(value);
		} else {
			return null;
		}
	}
	
	/**
	 * Reverse of get for a caller-chosen map: returns the key whose value is the given constant.
	 * For example, set(DocumentStatus.closed, MAP_SALE_STATUS) returns SaleStatus.closed, while
	 * set(DocumentStatus.paid, MAP_SALE_STATUS) finds no entry and throws IllegalArgumentException
	 * with message "paid". Null passes through as null.
	 */
	public static <T> T set(DocumentStatus value, Map<T, DocumentStatus> map) {
		if (value != null) {
			for (Entry<T, DocumentStatus> entry : map.entrySet()) {
				if (entry.getValue() == value) return entry.getKey();
			}
			throw new IllegalArgumentException(value.name());
		} else {
			return null;
		}
	}
	
	/**
	 * Compares with ==, which suits enum constants, and passes when both are null. On a mismatch,
	 * the German message says the named objects must have the expected status, not the actual one.
	 */
	public static void assertStatus(String objects, Object expectedStatus, Object realStatus) {
		if (realStatus != expectedStatus) {
			throw new IllegalArgumentException(objects + " müssen Status " + expectedStatus + " haben, nicht: " + realStatus);
		}
	}

	
	/**
	 * Classes are compared by identity, so a subclass or any unlisted class ends in
	 * IllegalArgumentException naming the class. Invoice and Bill share InvoiceStatus. A new array
	 * is built on each call.
	 */
	public static Object[] getNotDoneStatusArray(Class<? extends Document<?, ?>> dboClass) {
	    if (dboClass == Offer.class) return new Object[]{OfferStatus.accepted, OfferStatus.rejected, OfferStatus.replaced, OfferStatus.cancelled};
	    else if (dboClass == Sale.class) return new Object[]{SaleStatus.closed, SaleStatus.cancelled};
	    else if (dboClass == Invoice.class || dboClass == Bill.class) return new Object[]{InvoiceStatus.paid, InvoiceStatus.cancelled};
	    else if (dboClass == Purchase.class) return new Object[]{PurchaseStatus.rejected, PurchaseStatus.closed, PurchaseStatus.cancelled};
	    else if (dboClass == Delivery.class) return new Object[]{DeliveryStatus.draft, DeliveryStatus.closed, DeliveryStatus.cancelled};
	    else if (dboClass == Intake.class) return new Object[]{IntakeStatus.closed};
	    else if (dboClass == Reminder.class) return new Object[]{ReminderStatus.cancelled, ReminderStatus.paid, ReminderStatus.replaced};
		else throw new IllegalArgumentException(dboClass.getSimpleName());
	}
}
