/*
 * Builds one four-column form per bill total row and keeps the two values in step through form
 * dependencies that compute with the row's VAT rate. Every change in a row first calls the
 * positions listener given to the constructor, then the listener set through setChangeListener, if
 * any. The footer stacks the given actions above a switch component whose text updateTotal
 * replaces.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;

/**
 * Rows of a bill's totals: expense account, VAT rate, value without and with VAT. Each of the two
 * values follows the other at the row's rate.
 */
public class BillTotalPositionFormFactory implements TableFormElement.TableRowFormFactory<BillTotalPosition> {
	private static final BillTotalPosition $ = BillTotalPosition.$;

	private final Runnable positionsChangeListener;
	private final boolean editable;
	private final List<Action> actions;
	/**
	 * One switch component per factory, shared between the footer and updateTotal.
	 */
	private final Frontend.SwitchComponent totalComponent = Frontend.getInstance().createSwitchComponent();
	private Runnable changeListener;

	public BillTotalPositionFormFactory(Runnable positionsChangeListener, BillPosition positionKeys, boolean editable, List<Action> actions) {
		this.positionsChangeListener = positionsChangeListener;
		this.editable = editable;
		this.actions = actions;
	}

	@Override
	public Form<BillTotalPosition> create(BillTotalPosition position, int row, boolean editable) {
		// A row is editable only when both the factory and the caller allow it.
		Form<BillTotalPosition> form = new Form<>(editable && this.editable, 4, 150);
		form.setIgnoreCaption(row > 0);
		// The account choices are limited to expense accounts.
		form.line(new ComboBoxFormElement<>($.account, Account.get().expense(), ""), $.vatPercent, $.valueExclVat, $.valueInclVat);
		// A new value without VAT recomputes the value with VAT only when both it and the rate are
		// valid; otherwise the value with VAT stays as it was.
		form.addDependency($.valueExclVat, (BigDecimal excl, BillTotalPosition p) -> valid(excl) && valid(p.vatPercent) ? Calculation.calcPriceIncl(excl, p.vatPercent) : p.valueInclVat, $.valueInclVat);
		form.addDependency($.valueInclVat, (BigDecimal incl, BillTotalPosition p) -> valid(incl) && valid(p.vatPercent) ? Calculation.calcPriceExcl(incl, p.vatPercent) : p.valueExclVat, $.valueExclVat);
		// A new rate recomputes the value without VAT from the value with VAT, so the value with
		// VAT is kept fixed.
		form.addDependency($.vatPercent, (BigDecimal vat, BillTotalPosition p) -> valid(vat) && valid(p.valueInclVat) ? Calculation.calcPriceExcl(p.valueInclVat, vat) : p.valueExclVat, $.valueExclVat);
		form.setChangeListener(f -> {
			positionsChangeListener.run();
			if (changeListener != null) {
				changeListener.run();
			}
		});
		return form;
	}

	private static boolean valid(BigDecimal value) {
		// Null values, and values that InvalidValues flags as invalid, are not used in
		// calculations.
		return value != null && InvalidValues.isValid(value);
	}

	@Override
	public void setChangeListener(Runnable changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public IComponent createFooter() {
		IComponent actionsComponent = TableFormElement.TableRowFormFactory.createFooter(actions, 4, 150);
		return Frontend.getInstance().createVerticalGroup(actionsComponent, totalComponent);
	}

	public void updateTotal(BigDecimal total) {
		// The amount is formatted like the bill's value property.
		totalComponent.show(Frontend.getInstance().createText("Total inkl. MWST " + Rendering.toString(total, Keys.getProperty(Bill.$.value))));
	}
}
