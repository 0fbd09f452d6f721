/*
 * Lists and edits VAT methods, newest start date first, through the table editor base class, which
 * calls getColumns and load for the table and createForm, validate and save for the editors. A
 * form dependency empties the rate when the chosen method type has no rate. Validation rejects a
 * start date that another method already uses. Each save is followed by a separate backend
 * transaction that re-accounts every invoice and bill dated on or after the start date read before
 * saving.
 */
package lish.frontend.finance;

import static lish.model.finance.VatMethod.$;
import static org.minimalj.model.validation.Validation.createInvalidValidationMessage;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

public class VatMethodTablePage extends SimpleTableEditorPage<VatMethod> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { $.from, $.vatMethodType, $.rate };
	}

	@Override
	protected List<VatMethod> load() {
		// The false flag sorts by from descending, so the latest method is the first row.
		return Backend.find(VatMethod.class, By.all().order($.from, false));
	}

	@Override
	public List<Action> getTableActions() {
		return Arrays.asList(new TableNewObjectEditor(), new TableEditor());
	}

	@Override
	protected Form<VatMethod> createForm(boolean editable, boolean newObject) {
		Form<VatMethod> form = new Form<>(editable, 1, 100);
		form.line($.from);
		form.line($.vatMethodType);
		form.line($.rate);
		// Runs when the type changes: types none and effectiveReporting reset the rate to null, so
		// a rate of 5 entered earlier is dropped; any other type keeps the current rate.
		form.addDependency($.vatMethodType, (type, vatMethod) -> {
			if (type == VatMethodType.none || type == VatMethodType.effectiveReporting) {
				return null;
			} else {
				return vatMethod.rate;
			}
		}, $.rate);
		return form;
	}

	@Override
	protected void validate(VatMethod vatMethod, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(vatMethod, newObject, validationMessages);
		// Compares against the cached code list of all methods. Two null dates count as equal, and
		// the id check skips the edited object itself, so saving a method unchanged is not flagged
		// as its own duplicate.
		boolean duplicateFrom = Codes.get(VatMethod.class).stream().anyMatch(vm -> 
			(vm.from != null && vm.from.equals(vatMethod.from) || vm.from == null && vatMethod.from == null)
			&& !Objects.equals(vm.id, vatMethod.id)
		);
		if (duplicateFrom) {
			validationMessages.add(createInvalidValidationMessage($.from));
		}
	}

	@Override
	protected VatMethod save(VatMethod vatMethod) {
		// Both the new object editor and the table editor save through here. Read before the
		// save, while the stored from date is still the old one. After every save, invoices and
		// bills from this date onward are accounted again, so they pick up the changed method.
		LocalDate from = vatMethod.getUpdateDate();
		VatMethod newMethod = super.save(vatMethod);
		Backend.execute(new UpdateInvoiceAndBillTransaction(from));
		return newMethod;
	}

	/**
	 * With a null from date every invoice and bill is re-accounted; otherwise only those dated on
	 * or after it.
	 */
	public record UpdateInvoiceAndBillTransaction(LocalDate from) implements Transaction<Void> {

		@Override
		public Void execute() {
			var invoices = find(Invoice.class, from != null ? By.field(Invoice.$.date, FieldOperator.greaterOrEqual, from) : By.ALL);
			for (var invoice : invoices) {
				// Each accounting transaction is executed directly inside this one instead of
				// through Backend.execute.
				new AccountInvoiceTransaction<>(invoice, true).execute();
			}

			var bills = find(Bill.class, from != null ? By.field(Bill.$.date, FieldOperator.greaterOrEqual, from) : By.ALL);
			for (var bill : bills) {
				new AccountInvoiceTransaction<>(bill, true).execute();
			}
			return null;
		}
	}
}
