/*
 * Extends the business document form with settings fixed at construction. The sale type decides
 * the name of the positions group and whether the invoice address and account are shown, the
 * status limits the status choices, and the presence of a stock is passed on to the position
 * forms. A change in the position table first goes to the listener and then updates the positions,
 * and choosing a person fills in the invoice address when that element exists.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PositionFormFactory;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;

/**
 * Form of a new sale: customer, status (draft or open unless the sale starts closed), address,
 * subject and the positions; a change of the positions is reported to the listener.
 */
public class SaleForm extends BusinessDocumentForm<Sale, SalePosition> {

	private final Sale.SaleType saleType;
	private final Sale.SaleStatus status;
	private final Stock.StockRef fromStock;
	private final Runnable positionsChangeListener;
	/**
	 * Created only for direct sales in buildGroupBaseEditable and null otherwise, which
	 * personChanged checks.
	 */
	private DocumentAddressFormElement invAddressFormElement;

	public SaleForm(boolean editable, Sale.SaleType saleType, Sale.SaleStatus status, Stock.StockRef fromStock, Runnable positionsChangeListener) {
		super(Sale.$, editable);
		this.saleType = saleType;
		this.status = status;
		this.fromStock = fromStock;
		this.positionsChangeListener = positionsChangeListener;
	}

	@Override
	protected List<DocumentStatus> getStatusValues() {
		List<DocumentStatus> values = new ArrayList<>();
		// A sale created closed can only stay closed; otherwise the choice is draft or open.
		if (status == Sale.SaleStatus.closed) {
			values.add(DocumentStatus.closed);
		} else {
			values.add(DocumentStatus.draft);
			values.add(DocumentStatus.open);
		}
		return values;
	}

	/**
	 * A direct sale shows its invoice address and the account a payment goes to.
	 */
	@Override
	public void buildGroupBaseEditable() {
		super.buildGroupBaseEditable();
		if (saleType == Sale.SaleType.direct) {
			invAddressFormElement = new DocumentAddressFormElement(Sale.$.invAddress);
			SelectionFormElement<Account> account = new SelectionFormElement<>(Sale.$.account);
			// The twelve cells give the address six columns, three empty cells and the account
			// three.
			line(invAddressFormElement, invAddressFormElement, invAddressFormElement, invAddressFormElement, invAddressFormElement, invAddressFormElement, "", "", "", account, account, account);
		}
	}

	@Override
	protected void personChanged(PersonView person) {
		super.personChanged(person);
		if (person != null && invAddressFormElement != null) {
			// setValueAndFireChange makes the form register the new address as a change too.
			invAddressFormElement.setValueAndFireChange(person.address.toLine());
		}
	}

	@Override
	protected void buildGroupPositions() {
		// The group is named after the sale type, or "positions" when there is no type.
		group(saleType != null ? saleType.name() : "positions");
		// The last argument tells the factory whether a source stock is set.
		PositionFormFactory<Sale, SalePosition> factory = new PositionFormFactory<Sale, SalePosition>(this::positionsChanged, $.getPositionKeys(), fromStock != null).document(document);
		positionsFormElement = new TableFormElement<>($.positions, factory, editable);
		line(positionsFormElement);
	}

	private void positionsChanged() {
		if (positionsChangeListener != null) {
			positionsChangeListener.run();
		}
		// The listener runs before updatePositions.
		updatePositions();
	}
}
