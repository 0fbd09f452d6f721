package lish.frontend.finance;

import java.util.Locale;

import lish.backend.sync.ExpenseImport;
import lish.model.purchase.Bill;

import org.minimalj.frontend.Frontend;

/**
 * New bill for an imported file: the file is attached to the bill, shown beside it if it is an
 * image, and the extracted data (if any) prefills it.
 */
public class BillImportCreator extends BillCreator {

	final Frontend.NamedFile file;
	ExpenseImport.ExpenseImportExtract expenseImportExtract;

	public BillImportCreator(Frontend.NamedFile file, ExpenseImport.ExpenseImportExtract expenseImportExtract) {
		super(BillCreatorType.imprt, null);
		this.file = file;
		this.expenseImportExtract = expenseImportExtract;
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		bill.file = file;
		String name = file.name.toLowerCase(Locale.ROOT);
		if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
			bill.preview = file.content;
		}
		if (expenseImportExtract != null) {
			if (expenseImportExtract.date != null) {
				bill.date = expenseImportExtract.date;
			}
			bill.dueDate = expenseImportExtract.dueDate;
		}
		bill.initTotalPosition();
	}
}
