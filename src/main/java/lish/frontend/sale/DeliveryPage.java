/*
 * Shows a delivery as a non-editable document page and offers an action that books a delivery out.
 * The page builds a DeliveryForm whose positions group uses DeliveryPositionFormFactory, which
 * reads the delivery's flags once and then lays out each row: article number and text only on the
 * first row of each sale position, variation, serial-number and charge columns only when the
 * delivery has any, and the picked quantity only while processing. initializeObject prepares
 * bundle parts and stock transactions on the loaded delivery before it is shown.
 * ProcessDeliveryAction fills in missing stock selections and hands the delivery to a backend
 * transaction.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.stock.ProcessDeliveryTransaction;
import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.LisheaneForm;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryPage extends DocumentPage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<DocumentView> allDeliveries) {
		super(delivery, allDeliveries);
	}

	@Override
	public String getTitle() {
		// The title is the localized name of the class of $ followed by the delivery number.
		return Resources.getString($.getClass()) + " " + document.number;
	}

	@Override
	protected Form<Delivery> createForm() {
		// Passing false makes the form non-editable, and the form hands that flag on to its
		// positions table.
		return new DeliveryForm(false);
	}

	@Override
	protected void initializeObject(Delivery delivery) {
		// The base page initializes the delivery first; the delivery-specific preparation then
		// runs on top of that state.
		super.initializeObject(delivery);
		delivery.updateBundleAndParts();
		delivery.findStockTrxs();
	}

	private class DeliveryForm extends DocumentForm<Delivery, DeliveryPosition> {

		public DeliveryForm(boolean editable) {
			super(Delivery.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets this page's document and the position key object used to address
			// the row properties.
			DeliveryPositionFormFactory positionFormFactory = new DeliveryPositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	/**
	 * The three flags are read once per factory, so every row adds the same columns in the same
	 * order and the rows stay aligned under the captions of row 0.
	 */
	private class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {
		private final lish.model.sale.DeliveryPosition $;
		private final Delivery delivery;
		private final boolean hasCharges, hasSerialNumbers, hasVariations;

		public DeliveryPositionFormFactory(Delivery delivery, lish.model.sale.DeliveryPosition keyObject) {
			this.$ = keyObject;
			this.delivery = delivery;
			this.hasCharges = delivery.hasCharges();
			this.hasSerialNumbers = delivery.hasSerialNumbers(false);
			this.hasVariations = delivery.hasVariations();
		}

		@Override
		public Form<lish.model.sale.DeliveryPosition> create(lish.model.sale.DeliveryPosition position, int row, boolean editable) {
			Form<lish.model.sale.DeliveryPosition> form = new LisheaneForm<>(editable, 24, 20);

			// Only row 0 shows captions, so the table has a single header.
			boolean showCaptions = row == 0;
			form.setIgnoreCaption(!showCaptions);

			boolean isSerialNumber = position.stockItem != null && position.stockItem.isSerialNumber();
			boolean isCharge = position.stockItem != null && position.stockItem.isCharge();

			// On the caption row, the serial-number cell becomes a real element whenever any
			// position has serial numbers, even if this row has none, so its caption appears.
			// Other rows without serial numbers get an empty string as a blank cell. The charge
			// cell follows the same rule.
			Object serialNumbers = (isSerialNumber || (showCaptions && hasSerialNumbers)) ? new TextFormElement($.stockItem.serialNumber) : "";
			Object charge = (isCharge || (showCaptions && hasCharges)) ? $.stockItem.charge : "";

			// A row starts a new article when it is row 0 or when its sale position differs by id
			// from that of the previous row. For example, if rows 0 to 2 belong to sale position A
			// and row 3 to B, then only rows 0 and 3 show the article.
			boolean firstRow = row == 0 || !EqualsHelper.equalsById(position.salePosition, document.positions.get(row - 1).salePosition);
			PositionFormFactory.ArticleRow articleRow;
			if (firstRow) {
				Object number = ReadOnlyPositionFormFactory.createArticleLink(position, delivery.positions, position.salePosition.article, $.salePosition.article.number, row, true);
				Object text = new TextFormElement($.name, 1);
				articleRow = new PositionFormFactory.ArticleRow($.salePosition.getPositionText(), number, text, form.columns);
			} else {
				// Continuation rows get blank cells so that the later columns stay under their
				// captions.
				articleRow = new PositionFormFactory.ArticleRow("", "", "", form.columns);
			}
			// Optional columns are added in a fixed order (variation, serial number, charge),
			// followed by the quantity unit and, while processing, the picked quantity, with
			// widths 3, 3, 2 and 2.
			if (hasVariations) {
				articleRow.addVariation(document);
			}
			if (hasSerialNumbers) {
				articleRow.add(serialNumbers, 3);
			}
			if (hasCharges) {
				articleRow.add(charge, 3);
			}
			articleRow.add($.getQtyUnit(), 2);
			if (delivery.status == Delivery.DeliveryStatus.processing) {
				// Wenn Seriennr. mehrere Zeilen haben, dann nur bei der ersten Zeile Menge darstellen
				articleRow.add(firstRow ? $.pickedQty : "", 2);
			}
			form.line(articleRow.toArray());
			return form;
		}
	}

	/**
	 * Delivers an open delivery: books its stock out (from the stock place chosen or found for
	 * each position) and updates the sale.
	 */
	public static class ProcessDeliveryAction extends DocumentPage.DocumentAction {

		@Override
		public void run() {
			Delivery delivery = (Delivery) getSelectedObject();
			for (DeliveryPosition position : delivery.positions) {
				// Only positions without a stock selection whose article is stockable get one,
				// taken from the delivery's source stock for the full position quantity. Positions
				// without an article, or that already have a selection, are left unchanged.
				if (position.stockQtySelection == null && position.getArticle() != null && position.getArticle().articleBase.stockable()) {
					position.stockQtySelection = StockQtySelection.of(position.getArticle(), delivery.fromStock, position.qty);
				}
			}
			// The transaction's result is handed to the finished listener.
			getFinishedListener().accept(Backend.execute(new ProcessDeliveryTransaction(delivery, false)));
		}

		@Override
		public boolean accept(DocumentStatus status) {
			// The action is offered only for open or processing documents.
			return status == DocumentStatus.open || status == DocumentStatus.processing;
		}
	}
}
