/*
 * Models a supplier's bill. Its value comes from total rows per expense account and VAT rate, and
 * optional purchases carry goods to stock. from(Purchase) rebuilds the rows from a purchase's
 * positions. calcValues sums the rows, filling a missing excl or incl value from each row's VAT
 * percent; getTotal and getTotalLines report the incl-VAT sum. The init methods create a first
 * purchase or total row, and the overrides map the bill onto a generic document: supplier as
 * person, invoice status as document status, and no visible positions.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentPage;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.stock.Stock.StockRef;

import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

/**
 * Bill of a supplier: its total rows per expense account and VAT rate give the value, its
 * purchases (if any) the goods that go to stock.
 */
public class Bill extends BusinessDocument<Bill, BillPosition> {
	public static final Bill $ = Keys.of(Bill.class);

	/**
	 * Uses the invoice statuses; init sets it to open.
	 */
	@NotEmpty
	public InvoiceStatus status;

	@NotEmpty
	public PersonView supplier;

	public LocalDate dueDate;

	// the liquid account a paid bill was paid from
	public Account account;

	@Decimal(2)
	public BigDecimal vatPercent;

	/**
	 * Together with purchases, decides hasIntake.
	 */
	public StockRef toStock;

	/**
	 * Set by from(Purchase) to the incl-VAT sum; calcValues and getTotal do not update it.
	 */
	@Decimal(2)
	public BigDecimal value;

	public List<BillPurchase> purchases = new ArrayList<>();

	public List<BillTotalPosition> totalPositions = new ArrayList<>();

	public transient byte[] preview;

	public transient Frontend.NamedFile file;

	public static class BillPurchase {
		public static final BillPurchase $ = Keys.of(BillPurchase.class);

		public Purchase purchase;

		/**
		 * A new purchase with one empty article position.
		 */
		public void createFirstPurchasePosition() {
			// The purchase is created closed, with one article line at the purchase's default VAT
			// percent.
			purchase = new Purchase();
			purchase.init();
			purchase.status = Purchase.PurchaseStatus.closed;
			PurchasePosition position = new PurchasePosition();
			// The document is set before addPosition, so the line knows its purchase; addPosition
			// then numbers it 1 in the empty list.
			position.setDocument(purchase);
			position.type = PurchasePosition.PositionType.article;
			position.vatPercent = purchase.getDefaultVatPercent();
			PurchasePosition.addPosition(purchase.positions, position);
		}
	}

	public record BillValues(BigDecimal valueExclVat, BigDecimal valueInclVat) {
	}

	@Override
	public void init() {
		// The status is set after super.init, so open is what a new bill ends with.
		super.init();
		status = InvoiceStatus.open;
	}

	public void initPurchases() {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.createFirstPurchasePosition();
		purchases.add(billPurchase);
	}

	/**
	 * Wraps an existing purchase as it is, without adding lines.
	 */
	public void initPurchases(Purchase purchase) {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.purchase = purchase;
		purchases.add(billPurchase);
	}

	public void initTotalPosition() {
		BillTotalPosition totalPosition = new BillTotalPosition();
		// Links the row back to this bill.
		totalPosition.bill = this;
		totalPositions.add(totalPosition);
	}

	/**
	 * Takes the supplier and, as total rows, the purchase's position values (with or without VAT
	 * as the purchase's prices are) summed per expense account and VAT rate.
	 */
	public void from(Purchase purchase) {
		super.from(purchase);
		// Takes the bill year if the date is valid and set, otherwise the current year; the VAT
		// percent of new rows comes from it.
		int year = InvalidValues.isValid(date) && date != null ? date.getYear() : Year.now().getValue();
		// Old rows are dropped, so calling this twice does not double the sums.
		totalPositions.clear();
		for (PurchasePosition position : purchase.positions) {
			// Reuses the first row that suitableFor accepts for this article, so lines sharing
			// account and rate add up in one row.
			BillTotalPosition totalPosition = totalPositions.stream().filter(p -> p.suitableFor(this, position.article)).findFirst().orElse(null);
			if (totalPosition == null) {
				totalPosition = new BillTotalPosition();
				totalPosition.bill = this;
				// Lines without an article go to the configured expenseArticle account at the
				// default VAT percent.
				totalPosition.account = position.article != null ? position.article.articleBase.accountExpense : Account.get().expenseArticle;
				totalPosition.vatPercent = position.article != null ? position.article.articleBase.vat.getVatPercent(year) : Settings.get().getDefaultVatPercent(year);
				totalPositions.add(totalPosition);
			}
			// Only an explicit FALSE treats the line values as excl VAT; null counts as incl VAT.
			if (Boolean.FALSE.equals(purchase.pricesInclVat)) {
				totalPosition.valueExclVat = Calculation.add(totalPosition.valueExclVat, position.value);
				totalPosition.valueInclVat = Calculation.add(totalPosition.valueInclVat, Calculation.calcPriceIncl(position.value, totalPosition.vatPercent));
			} else {
				totalPosition.valueInclVat = Calculation.add(totalPosition.valueInclVat, position.value);
				totalPosition.valueExclVat = Calculation.add(totalPosition.valueExclVat, Calculation.calcPriceExcl(position.value, totalPosition.vatPercent));
			}
		}
		value = calcValues().valueInclVat();
	}

	/**
	 * Sums the total rows. A row with only one of the two values gets the other from its VAT rate.
	 */
	public BillValues calcValues() {
		BigDecimal exclVat = BigDecimal.ZERO, inclVat = BigDecimal.ZERO;
		for (BillTotalPosition p : totalPositions) {
			// An invalid or missing rate counts as zero, so the excl and incl values then come out
			// equal.
			BigDecimal vatPercent = InvalidValues.isValid(p.vatPercent) && p.vatPercent != null ? p.vatPercent : BigDecimal.ZERO;
			boolean hasExcl = InvalidValues.isValid(p.valueExclVat) && p.valueExclVat != null;
			boolean hasIncl = InvalidValues.isValid(p.valueInclVat) && p.valueInclVat != null;
			// Example: a row with only incl 108.10 at 8.1% adds 108.10 and its calcPriceExcl
			// value. A row with neither value adds nothing.
			if (hasIncl) {
				inclVat = inclVat.add(p.valueInclVat);
				exclVat = exclVat.add(hasExcl ? p.valueExclVat : Calculation.calcPriceExcl(p.valueInclVat, vatPercent));
			} else if (hasExcl) {
				exclVat = exclVat.add(p.valueExclVat);
				inclVat = inclVat.add(Calculation.calcPriceIncl(p.valueExclVat, vatPercent));
			}
		}
		return new BillValues(exclVat, inclVat);
	}

	/**
	 * One line per total row (account and VAT rate) and the total, all with VAT.
	 */
	@Override
	public List<TotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "totalLines", totalPositions);
		List<TotalLine> lines = new ArrayList<>();
		for (BillTotalPosition p : totalPositions) {
			// Label is the account and the rate with trailing zeros stripped, e.g. 8.10 gives
			// "8.1%". The amount is the row's incl value, which may be null.
			lines.add(new TotalLine(Rendering.toString(p.account) + (p.vatPercent != null ? " " + p.vatPercent.stripTrailingZeros().toPlainString() + "%" : ""), p.vatPercent, p.valueInclVat));
		}
		// The total line has no rate; its sum comes from calcValues, so rows holding only an excl
		// value still count.
		lines.add(new TotalLine(Resources.getString("TotalLine.total"), null, calcValues().valueInclVat()));
		return lines;
	}

	@Override
	public BigDecimal getTotal() {
		// Recomputed from the rows on each call, not taken from the value field.
		return calcValues().valueInclVat();
	}

	/**
	 * Goods go to stock only when a stock is chosen and the bill holds purchase positions.
	 */
	public boolean hasIntake() {
		// Only the first purchase is checked.
		return toStock != null && !purchases.isEmpty() && purchases.get(0).purchase != null;
	}

	@Override
	public Bill getKeys() {
		return $;
	}

	@Override
	public BillPosition getPositionKeys() {
		return BillPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus", $.status);
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// Maps the generic status through MAP_INVOICE_STATUS.
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_INVOICE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person", $.supplier);
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		supplier = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		// The person chooser offers only suppliers.
		return Person.SUPPLIER;
	}

	@Override
	public boolean positionsVisible() {
		// The content lives in purchases and total rows, not in a position list.
		return false;
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public DocumentPage<Bill, BillPosition> createPage(List<DocumentView> relatedDocuments) {
		return new BusinessDocumentPage<>(this, relatedDocuments);
	}
}
