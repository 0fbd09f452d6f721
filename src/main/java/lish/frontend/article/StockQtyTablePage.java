/*
 * Shows stock quantities as a table whose rows come from StockQtyViewLoader, driven by one
 * StockQtyFilter that the overview form, the column choice and the load all share. The form edits
 * that filter in place, and every change calls refresh, so load runs with the edited filter. The
 * charges flag picks between two column sets: the longer one adds charge number, serial number and
 * expiry date.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockQtyView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * The stock list: the quantities per stock and place, filtered by article text and stock, with one
 * row per charge or summed.
 */
public class StockQtyTablePage extends TablePage<StockQtyView> {

	/**
	 * The single filter object that the form writes into and the loader reads; it lives as long as
	 * the page, so the choice stays in place across refreshes.
	 */
	private final StockQtyFilter filter = new StockQtyFilter();

	@Override
	protected FormContent getOverview() {
		Form<StockQtyFilter> form = new Form<>(3);
		// Only active stocks of type stock are offered in the combo box.
		List<StockRef> stocks = StockRef.getActives(StockType.stock);
		form.line(StockQtyFilter.$.article, new ComboBoxFormElement<>(StockQtyFilter.$.stock, stocks), StockQtyFilter.$.charges);
		// Any change to a field reloads the table.
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		// Switches the column set on the charges flag.
		if (filter.charges) {
			return new Object[] { StockQtyView.$.stockName, StockQtyView.$.stockPlaceName, StockQtyView.$.number, StockQtyView.$.name, StockQtyView.$.variant, StockQtyView.$.chargeNumber, StockQtyView.$.serialNumber, StockQtyView.$.expiryDate, StockQtyView.$.qty, StockQtyView.$.getUnit() };
		} else {
			return new Object[] { StockQtyView.$.stockName, StockQtyView.$.stockPlaceName, StockQtyView.$.number, StockQtyView.$.name, StockQtyView.$.variant, StockQtyView.$.qty, StockQtyView.$.getUnit() };
		}
	}

	@Override
	protected List<StockQtyView> load() {
		return Backend.execute(new StockQtyViewLoader(filter));
	}

	public static class StockQtyFilter {
		public static final StockQtyFilter $ = Keys.of(StockQtyFilter.class);

		@Size(255)
		public String article;

		public StockRef stock;

		/**
		 * Starts false, so the page first shows the shorter column set without charge details.
		 */
		public Boolean charges = false;
	}
}
