/*
 * Loads invoices whose due date is before today and whose status is open or partly paid, ordered
 * by due date, and turns each one into an OverdueInvoice row. Each row counts the positions of
 * non-cancelled reminders that point to the invoice and keeps the highest dunning level among
 * them. Running the action on a row reads the invoice again and shows its page.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.finance.DunningLevel;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.EqualsHelper;

/**
 * The open invoices past their due date, with the reminders sent for them.
 */
public class ReminderTablePage extends TablePage<ReminderTablePage.OverdueInvoice> {

	/**
	 * Row type filled in load; it is only displayed.
	 */
	public static class OverdueInvoice {
		public static final OverdueInvoice $ = Keys.of(OverdueInvoice.class);

		public Integer id;
		@Size(20)
		public String number;
		public PersonView customer;
		public LocalDate date;
		public LocalDate dueDate;
		@Decimal(2)
		public BigDecimal valueOpen;
		/**
		 * Counts reminder positions, not reminders, so a reminder that lists the same invoice
		 * twice counts twice.
		 */
		public Integer reminders;
		public DunningLevel dunningLevel;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { OverdueInvoice.$.number, OverdueInvoice.$.customer, OverdueInvoice.$.date, OverdueInvoice.$.dueDate, OverdueInvoice.$.valueOpen,
				OverdueInvoice.$.reminders, OverdueInvoice.$.dunningLevel };
	}

	@Override
	protected List<OverdueInvoice> load() {
		List<Invoice> invoices = Backend.find(Invoice.class, By.field(Invoice.$.dueDate, FieldOperator.less, LocalDate.now())
				.and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open).or(By.field(Invoice.$.status, Invoice.InvoiceStatus.partly))).order(Invoice.$.dueDate));
		// All non-cancelled reminders are loaded once and scanned again for each invoice.
		List<Reminder> reminders = Backend.find(Reminder.class, By.field(Reminder.$.status, FieldOperator.notEqual, Reminder.ReminderStatus.cancelled));
		List<OverdueInvoice> result = new ArrayList<>();
		for (Invoice invoice : invoices) {
			OverdueInvoice overdue = new OverdueInvoice();
			overdue.id = invoice.id;
			overdue.number = invoice.number;
			overdue.customer = invoice.customer;
			overdue.date = invoice.date;
			overdue.dueDate = invoice.dueDate;
			// The open value is the invoice value minus the amount paid.
			overdue.valueOpen = Calculation.subtract(invoice.value, invoice.valuePaid);
			overdue.reminders = 0;
			for (Reminder reminder : reminders) {
				for (ReminderPosition position : reminder.positions) {
					if (position.invoice != null && EqualsHelper.equals(position.invoice.id, invoice.id)) {
						overdue.reminders++;
						// The first matching position takes its level even when that level is
						// null; later matches replace it only with a non-null level that compares
						// higher. For example, levels first, third, second end with the third.
						if (overdue.dunningLevel == null || reminder.dunningLevel != null && reminder.dunningLevel.compareTo(overdue.dunningLevel) > 0) {
							overdue.dunningLevel = reminder.dunningLevel;
						}
					}
				}
			}
			result.add(overdue);
		}
		return result;
	}

	@Override
	public void action(OverdueInvoice overdue) {
		Invoice invoice = Backend.read(Invoice.class, overdue.id);
		// An invoice that can no longer be read opens nothing.
		if (invoice != null) {
			Frontend.show(invoice.createPage(List.of()));
		}
	}
}
