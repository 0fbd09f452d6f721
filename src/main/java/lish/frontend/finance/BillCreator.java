/*
 * Creates supplier bills in one of the modes basedOnPurchase, imprt, niu and niuWithPositions, and
 * the mode shapes the form, the starting values, the title and the resource name. The form comes
 * from BillForm, which reads the mode from this editor. Saving sends the bill to the backend in
 * BillCreatorTransaction. That transaction first stores purchases entered with the bill, then
 * accounts the bill, books stock intake and writes an attached file into the bill's directory. An
 * extra upload action closes this editor and passes the chosen file, with an optional OCR extract,
 * to BillImportCreator.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneForm;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.VatSpeciality;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class BillCreator extends DocumentEditor<Bill, BillPosition> {

	public static enum BillCreatorType { basedOnPurchase, imprt, niu, niuWithPositions }
	
	/**
	 * Protected so BillForm can read it and lay out its groups for the same mode.
	 */
	protected final BillCreatorType billCreatorType;
	/**
	 * May be null; initializeObject then leaves supplier, address and email empty.
	 */
	private final PersonView supplier;
	
	protected BillCreator(BillCreatorType billCreatorType, PersonView supplier) {
		super(Bill.$, BillPosition.$);
		// Every mode-dependent branch below compares against this value, so it must be set.
		this.billCreatorType = Objects.requireNonNull(billCreatorType);
		this.supplier = supplier;
	}

	public BillCreator(BillCreatorType billCreatorType) {
		this(billCreatorType, null);
	}

	public BillCreator(PersonView supplier) {
		this(BillCreatorType.niu, supplier);
	}

	@Override
	public int getHeight() {
		return 700;
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only purchases past draft and not cancelled can be picked as the source of a bill.
		if (clazz == Purchase.class) {
			return status != DocumentStatus.draft && status != DocumentStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Modes other than basedOnPurchase need no selected document, so they are enabled in any
		// case.
		return billCreatorType != BillCreatorType.basedOnPurchase || super.isEnabled();
	}
	
	@Override
	public Document<?, ?> getSelectedDocument() {
		// Outside basedOnPurchase any selection is hidden, so the new bill is not tied to a
		// document.
		if (billCreatorType != BillCreatorType.basedOnPurchase) {
			return null;
		} else {
			return super.getSelectedDocument();
		}
	}
	
	@Override
	protected String getResourceName() {
		// For example the niu mode looks up "BillCreator.niu" and falls back to the inherited name
		// when that key is missing.
		String resourceName = "BillCreator." + billCreatorType.name();
		if (Resources.isAvailable(resourceName)) {
			return Resources.getString(resourceName);
		} else {
			return super.getResourceName();
		}		
	}
	
	@Override
	public String getTitle() {
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			// The selected purchase's number fills the placeholder of the title text.
			return MessageFormat.format(Resources.getString("BillCreator.basedOnPurchase.title"), getSelectedDocument().number);
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Bill> createForm() {
		return new BillForm(this);
	}

	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		// Overwrites whatever the inherited initialization set, so the supplier given to the
		// constructor always wins.
		bill.supplier = supplier;
		bill.address = supplier != null ? supplier.address.toLine() : null;
		bill.email = supplier != null ? supplier.getEmail() : null;
		bill.pricesInclVat = true;
		bill.vatPercent = null;
		bill.vatSpeciality = VatSpeciality.inputTaxMaterialAndServices;
		bill.purchases = new ArrayList<>();
		// With exactly one active stock the form offers no empty choice: that stock takes the goods in.
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		if (billCreatorType != BillCreatorType.basedOnPurchase && stocks.size() == 1) bill.toStock = stocks.get(0);
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			Object selectedDocument = super.getSelectedDocument();
			// A selected purchase seeds the bill's purchases and copies its data into the bill;
			// otherwise the purchase list starts empty.
			if (selectedDocument instanceof Purchase purchase) {
				bill.initPurchases(purchase);
				bill.from(purchase);
			} else {
				bill.initPurchases();
			}
		} else if (billCreatorType == BillCreatorType.niu || billCreatorType == BillCreatorType.niuWithPositions) {
			// niu and niuWithPositions start with a total row, but only niuWithPositions also gets
			// purchases; imprt gets neither here.
			bill.initTotalPosition();
			if (billCreatorType == BillCreatorType.niuWithPositions) {
				bill.initPurchases();
			}
		}
	}

	@Override
	protected void initializePositions(Bill bill, boolean isNew) {
		// do nothing because done through Bill.initPurchases()
	}
	
	protected List<Action> createAdditionalActions() {
		// The file import action is offered in every mode except imprt.
		if (this.billCreatorType != BillCreatorType.imprt) {
			return List.of(new ImportBillFileCreator());
		} else {
			return List.of();
		}
	}

	@Override
	protected void validateDocument(Bill object, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getDocumentStatus());
		validatePersonNotEmpty(object, validationMessages);
		validateDate(object, validationMessages);
		// A bill marked paid must also name the account it was paid from.
		if (object.status == Invoice.InvoiceStatus.paid) {
			Validation.validateNotEmpty(object, validationMessages, Bill.$.account);
		}
	}

	@Override
	protected Bill save(Bill bill) {
		return Backend.execute(new BillCreatorTransaction(bill));
	}

	@Override
	protected void finished(Bill bill) {
		// After saving, the stored bill opens in its own page.
		Frontend.show(new BusinessDocumentPage<>(bill, List.of()));
	}

	public static class BillCreatorTransaction extends SaveDocumentTransaction<Bill, BillPosition> {
		private static final long serialVersionUID = 1L;

		public BillCreatorTransaction(Bill bill) {
			super(bill);
		}

		@Override
		protected void preProcess(Bill bill) {
			super.preProcess(bill);
			// a purchase entered with the bill is stored as a purchase of the supplier
			for (Bill.BillPurchase billPurchase : bill.purchases) {
				// Only purchases without an id are new; each takes the bill's data, is saved and
				// is swapped for the saved instance, so the bill refers to the stored purchase.
				if (billPurchase.purchase != null && billPurchase.purchase.id == null) {
					billPurchase.purchase.from(bill);
					billPurchase.purchase = new SaveDocumentTransaction<Purchase, PurchasePosition>(billPurchase.purchase).execute();
				}
			}
		}
		
		@Override
		protected Bill postProcess(Bill savedBill, Object id) {
			// dbo is the bill as submitted; its account is carried onto the saved bill before
			// accounting runs.
			savedBill.account = dbo.account;
			savedBill = new AccountInvoiceTransaction<Bill>(savedBill).execute();
			
			// Intake is booked only from the first purchase's positions: each position with an
			// article and a non-empty qtyIntake becomes one purchase stock transaction into the
			// bill's toStock.
			if (dbo.hasIntake()) {
				for (PurchasePosition purchasePosition : dbo.purchases.get(0).purchase.positions) {
					if (purchasePosition.article != null && !EmptyObjects.isEmpty(purchasePosition.qtyIntake)) {
						StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
						stockTrxTransaction.type = StockTrxType.purchase;
						stockTrxTransaction.toArticle = purchasePosition.article;
						stockTrxTransaction.toQty = purchasePosition.qtyIntake;
						stockTrxTransaction.toStock = dbo.toStock;
						stockTrxTransaction.stockItem = purchasePosition.stockItem;
						stockTrxTransaction.purchasePosition = purchasePosition;
						stockTrxTransaction.execute();
					}
				}
			}
			
			if (dbo.file != null) {
				// The directory is created when needed, because the flag passed is true.
				savedBill.getDirectory(true).ifPresent(directory -> {
					File file = new File(directory, dbo.file.name);
					Path directoryPath = new File(directory, ".").toPath().toAbsolutePath().normalize();
					Path filePath = file.toPath().toAbsolutePath().normalize();
					// Names that resolve outside the bill directory, such as "../x.pdf", or to the
					// directory itself, such as ".", are refused.
					if (!filePath.startsWith(directoryPath) || filePath.equals(directoryPath)) {
						throw new IllegalArgumentException("Invalid file name: " + dbo.file.name);
					}
					try {
						Files.write(filePath, dbo.file.content);
					} catch (IOException e) {
						// The lambda cannot throw checked exceptions, so the IOException is
						// rethrown unchecked.
						throw new RuntimeException(e);
					}
				});
			}
			
			return savedBill;
		}
	}

		
	public static class ImportBillFileEditModel {
		public static final ImportBillFileEditModel $ = Keys.of(ImportBillFileEditModel.class);
		
		public Frontend.NamedFile file;
		
		@NotEmpty
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();
		
		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}
	}
	
	private class ImportBillFileCreator extends Editor.NewObjectEditor<ImportBillFileEditModel> {

		@Override
		protected Form<ImportBillFileEditModel> createForm() {
			LisheaneForm<ImportBillFileEditModel> form = new LisheaneForm<>(true, 1, 200);
			form.line(new UploadFormElement(ImportBillFileEditModel.$.file, true));
			form.line(ImportBillFileEditModel.$.ocr);
			return form;
		}

		@Override
		protected ImportBillFileEditModel save(ImportBillFileEditModel result) {
			ExpenseImport.ExpenseImportExtract expenseImportExtract = null;
			// The extract is made only when OCR is ticked; otherwise null is handed to the import
			// creator.
			if (result.ocr) {
				expenseImportExtract = ExpenseImport.ExpenseImportExtract.extract(result.file);
				
			}
			
			// This editor is cancelled before the import creator starts, so the plain bill is
			// never saved.
			BillCreator.this.cancel();
			
			new BillImportCreator(result.file, expenseImportExtract).run();
			return result;
		}
	}

}
