/*
 * Editor for an intake, created from a selected purchase that is open or partly delivered.
 * initializeObject copies the purchase into the intake and proposes the first active stock,
 * validation requires a target stock, and saving runs IntakeTransaction in the backend. That
 * transaction drops empty positions and stores the intake as closed. It then books each remaining
 * quantity into the target stock, adds it to the matching purchase position, and updates and
 * stores the purchase so its status follows the received quantities.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.ProcessDeliveryTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.DocumentForm;
import lish.frontend.util.LisheaneForm;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

/**
 * Takes the open quantities of the selected purchase into a stock.
 */
public class IntakeEditor extends DocumentEditor<Intake, IntakePosition> {

	public IntakeEditor() {
		super(Intake.$, IntakePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only purchases still waiting for goods are accepted; draft or closed purchases are not.
		return clazz == Purchase.class && (status == DocumentStatus.open || status == DocumentStatus.partly);
	}

	@Override
	protected void initializeObject(Intake intake, boolean isNew) {
		super.initializeObject(intake, isNew);
		// The cast relies on accept admitting only Purchase documents.
		intake.from((Purchase) getSelectedDocument());
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		// With no active stock or intake stock the field stays null, and validateDocument then
		// reports it as empty.
		intake.toStock = stocks.isEmpty() ? null : stocks.get(0);
	}

	@Override
	protected void validateDocument(Intake intake, List<ValidationMessage> validationMessages) {
		super.validateDocument(intake, validationMessages);
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.toStock);
	}

	@Override
	protected Form<Intake> createForm() {
		return new IntakeForm();
	}

	@Override
	protected Intake save(Intake intake) {
		return Backend.execute(new IntakeTransaction(intake));
	}

	private static class IntakeForm extends DocumentForm<Intake, IntakePosition> {

		public IntakeForm() {
			super(Intake.$, true);
		}

		@Override
		public void buildGroupBaseEditable() {
			TextFormElement supplier = new TextFormElement($.getPerson());
			ComboBoxFormElement<Stock.StockRef> toStock = new ComboBoxFormElement<>($.toStock, Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake));
			// The twelve cells give the supplier six columns, the date three and the stock three.
			line(supplier, supplier, supplier, supplier, supplier, supplier, $.date, $.date, $.date, toStock, toStock, toStock);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			line(new TableFormElement<>($.positions, (IntakePosition position, int row, boolean editable) -> {
				// Each position row gets its own form, and only the first row shows captions.
				Form<IntakePosition> form = new LisheaneForm<>(editable, 12, 60);
				form.setIgnoreCaption(row > 0);
				IntakePosition p = IntakePosition.$;
				TextFormElement number = new TextFormElement(p.purchasePosition.article.number);
				TextFormElement text = new TextFormElement(p.purchasePosition.text);
				TextFormElement ordered = new TextFormElement(p.purchasePosition.qty);
				// Article number, text and ordered quantity come from the purchase position and
				// are only displayed; p.qty is the received quantity entered per row.
				form.line(number, number, text, text, text, text, text, text, ordered, ordered, p.qty, p.qty);
				return form;
			}, true));
		}
	}

	/**
	 * Stores the intake closed, books its quantities into the stock and adds them to the
	 * purchase, whose status then follows.
	 */
	public static class IntakeTransaction extends SaveDocumentTransaction<Intake, IntakePosition> {
		private static final long serialVersionUID = 1L;

		public IntakeTransaction(Intake intake) {
			super(intake);
		}

		@Override
		protected void preProcess(Intake intake) {
			// Positions with no quantity or a zero quantity are removed before anything is stored,
			// so they neither book stock nor change the purchase.
			intake.positions.removeIf(p -> p.qty == null || p.qty.signum() == 0);
			// The positions list is replaced by what preProcessStockItem returns, before the base
			// class processes the intake.
			intake.positions = ProcessDeliveryTransaction.preProcessStockItem(repository(), intake.positions);
			super.preProcess(intake);
			// Set last, so this value wins over any status set by the base preprocessing.
			intake.status = Intake.IntakeStatus.closed;
		}

		@Override
		protected Intake postProcess(Intake intake, Object id) {
			// The purchase is read inside the transaction, so the quantities are added to its
			// stored state.
			Purchase purchase = repository().read(Purchase.class, intake.purchase.id);
			for (IntakePosition position : intake.positions) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.intake;
				// Stock is booked on the unpacked article of the position.
				stockTrxTransaction.toArticle = position.getArticle().getUnpackedArticle();
				stockTrxTransaction.toQty = position.qty;
				stockTrxTransaction.toStock = intake.toStock;
				stockTrxTransaction.stockItem = position.stockItem;
				stockTrxTransaction.intakePosition = position;
				stockTrxTransaction.execute();
				for (PurchasePosition purchasePosition : purchase.positions) {
					// Matched by id; for example a position with 4 already received and 3 in this
					// intake ends with qtyIntake 7.
					if (EqualsHelper.equalsById(purchasePosition, position.purchasePosition)) {
						purchasePosition.qtyIntake = Calculation.add(purchasePosition.qtyIntake, position.qty);
					}
				}
			}
			// updateStatus runs once, after all quantities are added, and the purchase is then
			// written back in the same transaction.
			purchase.updateStatus();
			repository().update(purchase);
			return intake;
		}
	}
}
