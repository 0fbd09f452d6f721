/*
 * Builds the bill form for a BillCreator and shapes its groups by that creator's mode. Outside
 * basedOnPurchase, the header offers a supplier picker and a stock choice, and the positions group
 * shows an editable purchase table. In imprt mode an image preview sits beside that table. Each
 * change to the purchases is summed by BillTotalUpdater into total rows grouped by expense account
 * and VAT rate. Those rows form an editable table whose changes recompute the bill value. The add
 * and delete actions change the document's list directly and then refresh the table through
 * updateTotalPositions.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.InvalidValues;

public class BillForm extends BusinessDocumentForm<Bill, BillPosition> {

	private final BillCreator.BillCreatorType billCreatorType;
	private final BillCreator billCreator;
	/**
	 * Assigned in buildTotals; updateTotalPositions relies on it having run first.
	 */
	private TableFormElement<BillTotalPosition> totalPositionsFormElement;

	public BillForm(BillCreator billCreator) {
		super(Bill.$, true);
		this.billCreator = Objects.requireNonNull(billCreator);
		this.billCreatorType = billCreator.billCreatorType;
	}
	
	public void buildGroupBaseEditable() {
		FormElementList elements = new FormElementList();
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			// The supplier can be chosen only outside basedOnPurchase, and the email follows the
			// chosen person or becomes null when the person is cleared.
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			elements.add(personFormElement, 3);
			elements.add(personActions);
			addDependency($.getPerson(), (person, bill) -> (person != null) ? person.getEmail() : null, $.email);
		} else {
			// In basedOnPurchase the supplier comes from the purchase and is shown read-only.
			elements.add(new TextFormElement($.getPerson()), 4);
		}
		// Status is limited to open or paid and has no empty entry.
		ComboBoxFormElement<DocumentStatus> status = new ComboBoxFormElement<>($.getDocumentStatus(), List.of(DocumentStatus.open, DocumentStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
		// The empty strings pad the line so the dates and status fill the cells after them.
		elements.add("", "", "", "", "", $.dueDate, $.date, status);
		line(elements.toArray());

		elements = new FormElementList();
		addressFormElement = new DocumentAddressFormElement($.address);
		// The empty string keeps the column layout when basedOnPurchase shows no stock choice.
		Object stockFormElement = "";
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			// The empty choice is dropped only when there is exactly one stock, matching the
			// default BillCreator assigns in that case.
			stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
		}
		
		elements.add(addressFormElement, 4);
		elements.add(stockFormElement, 2);
		elements.add("", 2);
		StringFormElement noteFormElement = new StringFormElement($.note, 3) {
			
			@Override
			public FormElementConstraint getConstraint() {
				return new FormElementConstraint(4, 5);
			}
		};
		
		elements.add(noteFormElement, 4);
		line(elements.toArray());
	}

	@Override
	protected void init(Person person) {
		// An import creator prefills the person from the OCR supplier, if any; it never falls back
		// to the inherited init.
		if (billCreator instanceof BillImportCreator billImportCreator) {
			ExpenseImport.ExpenseImportExtract extract = billImportCreator.expenseImportExtract;
			if (extract != null && extract.supplier != null) {
				extract.supplier.mapTo(person);
			}
		} else {
			super.init(person);
		}
	}
	
	@Override
	protected void buildGroupSubject() {
		// no subject
	}

	@Override
	protected void buildGroupPositionOptions() {
		// no options
	}

	@Override
	protected void buildGroupPositions() {
		// A bill based on a purchase shows no positions group at all.
		if (billCreatorType == BillCreator.BillCreatorType.basedOnPurchase) return;

		group("positions");
		if (editable) {
			BillPurchaseFormElement purchases = new BillPurchaseFormElement($.purchases, 15, billCreator);
			if (billCreatorType == BillCreator.BillCreatorType.imprt) {
				ImageFormElement preview = new ImageFormElement($.preview, false, 15);
				// The purchase element is repeated so it fills the rest of the line next to the
				// preview.
				line(preview, purchases, purchases, purchases);
			} else {
				line(purchases);
			}
			// Each change to the purchases rebuilds the total rows through BillTotalUpdater.
			addDependency($.purchases, new BillTotalUpdater(), $.totalPositions);
		} else {
			super.buildGroupPositions();
		}
	}
	
	@Override
	protected void buildTotals() {
		group("totals");
		BillTotalPositionFormFactory totalPositionsFormFactory = new BillTotalPositionFormFactory(() -> { updatePositions(); }, $.getPositionKeys(), true, List.of(new AddTotalPositionAction(), new DeleteTotalPositionAction()));
		line(totalPositionsFormElement = new TableFormElement<>($.totalPositions, totalPositionsFormFactory, totalLinesEditable()));
		// The bill value is recomputed from the total rows, and the same figure is pushed to the
		// factory for display.
		addDependency($.totalPositions, (positions, bill) -> {
			BigDecimal total = bill.calcValues().valueInclVat();
			totalPositionsFormFactory.updateTotal(total);
			return total;
		}, $.value);
		
		// Account Leiste
		Object account = notEmpty(new ComboBoxFormElement<>($.account, Account.get().liquide(), ""));
		line("", "", account);
	}

	public Bill getBill() {
		return document;
	}

	public void updateTotalPositions() {
		// The list was changed in place, so the cached rows are cleared before the value is set
		// again and the change is fired.
		totalPositionsFormElement.clearFormCache();
		totalPositionsFormElement.setValueAndFireChange(document.totalPositions);
	}

	@Override
	protected TableFormElement<BusinessDocument.TotalLine> createTotalLine(List<BusinessDocument.TotalLine> key) {
		// we don't need the DocumentForms totalLine
		return null;
	}
	
	@Override
	protected boolean totalLinesEditable() {
		// Total rows stay editable in every mode, so amounts can be entered without positions.
		return true;
	}

	/**
	 * Sums purchase positions into total rows: each position goes to the first row suited to its
	 * article, or to a new or reused row that takes its account and VAT from the article.
	 */
	private static class BillTotalUpdater implements Form.PropertyUpdater<List<Bill.BillPurchase>, List<BillTotalPosition>, Bill> {
		@Override
		public List<BillTotalPosition> update(List<Bill.BillPurchase> billPurchases, Bill bill) {
			List<BillTotalPosition> totalPositions = bill.totalPositions;
			// Rows are kept but zeroed, so manually set accounts and VAT rates survive and only
			// the amounts are rebuilt.
			totalPositions.forEach(p -> p.valueInclVat = p.valueExclVat = BigDecimal.ZERO);
			
			for (Bill.BillPurchase billPurchase : billPurchases) {
				for (PurchasePosition position : billPurchase.purchase.positions) {
					BusinessPosition.PositionArticle article = position.article;
					Optional<BillTotalPosition> existingTotalPosition = bill.totalPositions.stream().filter(p -> p.suitableFor(bill, article)).findFirst();
					Consumer<BillTotalPosition> addValue = billTotalPosition -> {
						// Articles priced without VAT add to the excluding amount and derive the
						// including amount, but only when the row has a valid VAT rate.
						if (article != null && !article.articleBase.priceInclVat()) {
							billTotalPosition.valueExclVat = Calculation.add(billTotalPosition.valueExclVat, position.value);
							if (InvalidValues.isValid(billTotalPosition.vatPercent)) {
								billTotalPosition.valueInclVat = Calculation.add(billTotalPosition.valueInclVat, Calculation.calcPriceIncl(position.value, billTotalPosition.vatPercent));
							}
						} else {
							// artikel nicht vorhanden oder Preis inkl. MWST
							billTotalPosition.valueInclVat = Calculation.add(billTotalPosition.valueInclVat, position.value);
							// Without a valid VAT rate only the including amount grows and the
							// excluding amount stays as it was.
							if (InvalidValues.isValid(billTotalPosition.vatPercent)) {
								billTotalPosition.valueExclVat = Calculation.add(billTotalPosition.valueExclVat, Calculation.calcPriceExcl(position.value, billTotalPosition.vatPercent));
							}
						}
					};
					existingTotalPosition.ifPresentOrElse(addValue, () -> {
						BillTotalPosition billTotalPosition;
						// A first row without an account is filled in instead of adding another
						// row.
						if (!bill.totalPositions.isEmpty() && bill.totalPositions.get(0).account == null) {
							billTotalPosition = bill.totalPositions.get(0);
						} else {
							billTotalPosition = new BillTotalPosition();
							billTotalPosition.bill = bill;
							bill.totalPositions.add(billTotalPosition);
						}
						// The VAT rate is looked up for the bill's year, or the current year when
						// the date is invalid.
						int year = InvalidValues.isValid(bill.date) ? bill.date.getYear() : Year.now().getValue();
						if (article != null) {
							billTotalPosition.account = article.articleBase.accountExpense;
							billTotalPosition.vatPercent = article.articleBase.vat.getVatPercent(year);
						} else {
							// uebrige
							billTotalPosition.account = Account.get().expenseArticle;
							// Positions without an article fall back to the default expense
							// account and the default VAT rate.
							billTotalPosition.vatPercent = Settings.get().getDefaultVatPercent(year);
						}
						addValue.accept(billTotalPosition);
					});
				}
			}
			
			// The same list instance is returned after being changed in place.
			return totalPositions;
		}
	}

	protected class AddTotalPositionAction extends Action {

		@Override
		public void run() {
			BillTotalPosition newPosition = new BillTotalPosition();
			// New rows point back to the document before the table is refreshed.
			newPosition.bill = document;
			document.totalPositions.add(newPosition);
			updateTotalPositions();
		}
	}

	protected class DeleteTotalPositionAction extends Action {

		@Override
		public void run() {
			// Removes the last total row, if there is one.
			if (!document.totalPositions.isEmpty()) {
				document.totalPositions.remove(document.totalPositions.size() - 1);
				updateTotalPositions();
			}
		}
	}

}
