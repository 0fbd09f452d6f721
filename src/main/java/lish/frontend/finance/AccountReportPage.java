/*
 * Shows an account report as two tables side by side on the JSON and Swing frontends, and falls
 * back to the single table of TableDetailPage on any other frontend. getContent builds a
 * DoubleTable from the subclass's overview form and the filter's columns, then refresh loads the
 * items once and splits them between the left and right table with the abstract isAccountLeft. The
 * shared AccountReportFilter decides the columns: number, name and currency, optionally the saldo
 * at a reference date with absolute and relative change, and the current saldo in one of three
 * display forms. Selecting a row opens one reused AccountTrxTablePage for that row's account.
 */
package lish.frontend.finance;

import java.awt.Component;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonTable;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingTable;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.resources.Resources;

public abstract class AccountReportPage extends TableDetailPage<AccountReportPage.AccountReportItem> {
	
	/**
	 * Filter state shared with subclasses: their overview form edits it, their load reads it, and
	 * getColumns derives the columns from it on every refresh.
	 */
	protected AccountReportFilter filter = new AccountReportFilter();

	private AccountTrxTablePage detailPage;
	private DoubleTable<AccountReportItem> doubleTable;
	
	/**
	 * Report mit 2 Spalten.
	 */
	@Override
	public Frontend.IContent getContent() {
		// Rebuilt on each getContent call. Passing this as the listener routes row selection to
		// TableDetailPage, and this::refresh is what the refresh action runs.
		doubleTable = new DoubleTable<AccountReportItem>(this.getOverview(), this.getColumns(), this, this::refresh);

		// content is null on frontends other than JSON and Swing. In that case the inherited
		// single-table content is used, and refresh takes its super branch.
		if (doubleTable.content != null) {
			// Fills both tables before the content is returned.
			this.refresh();
			return doubleTable.content;
		} else {
			return super.getContent();
		}
	}
	
	/**
	 * Two tables with the same columns and listener, plus a frontend-specific container that puts
	 * them next to each other under the overview form and a refresh action.
	 */
	public static class DoubleTable<T> {
		public Frontend.ITable<T> tableLeft, tableRight;
		
		public final Frontend.IContent content;
		
		public DoubleTable(Frontend.FormContent overview, Object[] columns, Frontend.TableActionListener<T> listener, Runnable refresh) {
			tableLeft = Frontend.getInstance().createTable(columns, false, listener);
			tableRight = Frontend.getInstance().createTable(columns, false, listener);
			Action refreshAction = new Action(Resources.getString("RefreshAction")) {
				@Override
				public void run() {
					refresh.run();
				}
			};
			
			// The JsonTable and SwingTable casts are made only after the matching frontend check.
			// On both frontends the per-table filter is hidden.
			if (Frontend.getInstance() instanceof JsonFrontend) {
				JsonFrontend jsonFrontend = (JsonFrontend) Frontend.getInstance();
				((JsonTable<T>)tableLeft).setFilterVisible(false);
				((JsonTable<T>)tableRight).setFilterVisible(false);
				Frontend.IComponent bothTable = jsonFrontend.createHorizontalGroup((JsonTable<T>)tableLeft, (JsonTable<T>)tableRight);
				content = jsonFrontend.createFilteredTable(overview, bothTable, refreshAction, null);
			} else if (Frontend.getInstance() instanceof SwingFrontend) {
				SwingFrontend swingFrontend = (SwingFrontend) Frontend.getInstance();
				((SwingTable<T>)tableLeft).setFilterVisible(false);
				((SwingTable<T>)tableRight).setFilterVisible(false);
				SwingDoubleTablePanel bothTable = new SwingDoubleTablePanel(tableLeft, tableRight);
				content = swingFrontend.createFilteredTable(overview, bothTable, refreshAction, null);
			} else {
				// Callers must check content for null before using this double table.
				content = null;
			}
		}
	}
	

	/**
	 * Swing container that lays out the given tables in one row with 10 pixel gaps. Each table
	 * must be a Component, or the cast below fails.
	 */
	private static class SwingDoubleTablePanel extends JPanel implements Frontend.IContent {
		private static final long serialVersionUID = 1L;

		public SwingDoubleTablePanel(Frontend.ITable<?>... tables) {
			super(new GridLayout(1, tables.length, 10, 10));
			for (Frontend.ITable<?> c : tables) {
				add((Component) c);
			}
			// Lets a popup menu set on a parent container also appear over this panel.
			setInheritsPopupMenu(true);
		}
	}    

	/**
	 * Bei doppelter Tabelle werden beide Tabellen direkt mit den geladenen Objekten befüllt.
	 */
	@Override
	public void refresh() {
		// Both checks are needed: doubleTable is null until getContent runs, and its content is
		// null on other frontends.
		if (this.doubleTable != null && this.doubleTable.content != null) {
			// Columns are set again on every refresh because they depend on the filter's current
			// changeType, referenceDate and saldoDisplay.
			Object[] newColumns = this.getColumns();
			this.doubleTable.tableLeft.setColumns(newColumns);
			this.doubleTable.tableRight.setColumns(newColumns);
			
			// load runs once and its list is filtered twice, so each item goes into exactly one of
			// the two tables.
			List<AccountReportItem> items = this.load();
			this.doubleTable.tableLeft.setObjects(items.stream().filter(item -> isAccountLeft(item.account)).toList());
			this.doubleTable.tableRight.setObjects(items.stream().filter(item -> !isAccountLeft(item.account)).toList());
		} else {
			super.refresh();
		}
	}
	
	/**
	 * Chooses the table side for an account; BalanceReportPage, for example, puts accounts whose
	 * first digit is 1 on the left.
	 */
	protected abstract boolean isAccountLeft(Account account);
	
	protected boolean immediateRefresh() {
		return false;
	}

	protected Object[] getColumns() {
		return filter.getColumns();
	}

	@Override
	protected Page getDetailPage(AccountReportItem item) {
		// Created on first use and kept; each later selection only swaps the account, and
		// setObjects then reloads it.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(item.account));
		return detailPage;
	}

	/**
	 * Gives the start of a period that ends at a given date. Each constant subtracts one week,
	 * month or year; minusMonths clamps the day to the end of a shorter month.
	 */
	public enum AccountReportPeriod {
		week {
			@Override
			public LocalDate startDate(LocalDate endDate) {
				return endDate.minusWeeks(1);
			}
		},
		month {
			@Override
			public LocalDate startDate(LocalDate endDate) {
				return endDate.minusMonths(1);
			}
		},
		year {
			@Override
			public LocalDate startDate(LocalDate endDate) {
				return endDate.minusYears(1);
			}
		};

		// not abstract: Keys can't make the key object of an abstract enum
		public LocalDate startDate(LocalDate endDate) {
			// Only reached if a constant does not override it, and then the period has no length.
			return endDate;
		}
	}

	public static class AccountReportFilter {
		/**
		 * Key object whose fields serve as form keys, as in createSaldoDisplayFormElement.
		 */
		public static final AccountReportFilter $ = Keys.of(AccountReportFilter.class);

		public boolean isProfitLoss;

		@Visible("referenceDateVisible")
		public LocalDate referenceDate;

		@NotEmpty
		public AccountReportPeriod period = AccountReportPeriod.year;

		@NotEmpty
		public LocalDate date = LocalDate.now();

		public boolean referenceDateVisible() {
			return isProfitLoss || changeType != null;
		}

		public enum AccountReportChangeType {
			absolute, relative, absoluteAndRelative
		}

		public enum SaldoDisplay {
			SOLL_HABEN, PLUS_MINUS, AMOUNT
		};
		
		public AccountReportChangeType changeType;

		public SaldoDisplay saldoDisplay = SaldoDisplay.AMOUNT;

		/**
		 * Example: changeType absoluteAndRelative, a valid referenceDate and SOLL_HABEN give nine
		 * columns (number, name, currency, reference soll and haben, absolute change, relative
		 * change, soll, haben). With changeType null and AMOUNT there are four.
		 */
		protected Object[] getColumns() {
			List<Object> columnList = new ArrayList<>();
			columnList.add(AccountReportItem.$.account.getNumberString());
			columnList.add(AccountReportItem.$.account.name);
			columnList.add(AccountReportItem.$.account.currency);
			// Reference columns need both a change type and a referenceDate that InvalidValues
			// accepts; otherwise only the current saldo columns follow.
			if (changeType != null && InvalidValues.isValid(referenceDate)) {
				addSaldoColumn(columnList, AccountReportItem.$.reference);
				if (changeType == AccountReportChangeType.absolute
						|| changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getAbsoluteChange());
				}
				if (changeType == AccountReportChangeType.relative
						|| changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getRelativeChange());
				}
			}
			addSaldoColumn(columnList, AccountReportItem.$.account);
			return columnList.toArray();
		}

		/**
		 * account is one of the key paths $.account or $.reference, so both saldo blocks use the
		 * same display choice. PLUS_MINUS and a null saldoDisplay both take the else branch with
		 * the raw saldo.
		 */
		private void addSaldoColumn(List<Object> columnList, Account account) {
			if (saldoDisplay == SaldoDisplay.SOLL_HABEN) {
				columnList.add(account.getSoll());
				columnList.add(account.getHaben());
			} else if (saldoDisplay == SaldoDisplay.AMOUNT) {
				columnList.add(account.getAmount());
			} else {
				columnList.add(account.saldo);
			}
		}

		public static FormElement<SaldoDisplay> createSaldoDisplayFormElement() {
			// Wrapped in Form.noNull so the choice offers no empty value.
			return Form.noNull($.saldoDisplay);
		}
	}

	/**
	 * One report row: account carries the row's saldo at the report date, and reference carries
	 * the saldo it is compared with.
	 */
	public static class AccountReportItem implements Rendering {
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);

		/**
		 * Final and created up front, so the key object has nested paths such as $.account.name,
		 * and code can fill the fields but never replace the objects.
		 */
		public final Account account = new Account();

		public final Account reference = new Account();

		@NotEmpty
		@Comment("true -> Das ist die Zusatzzeile, die bei Konten in Fremdwährung mit dem Betrag in Kontowährung angezeigt wird")
		public Boolean ccy = false;
		
		@Decimal(2)
		public BigDecimal getAbsoluteChange() {
			// On the key object the method returns a key for the absoluteChange property instead
			// of computing a value, which is what lets getColumns use it as a column.
			if (Keys.isKeyObject(this)) 
				return Keys.methodOf(this, "absoluteChange");
			// Null if either saldo is missing. Example: saldo 150 with reference 100 gives 50.
			return (account.saldo != null && reference.saldo != null) ? account.saldo.subtract(reference.saldo)
					: null;
		}

		@Decimal(1)
		public BigDecimal getRelativeChange() {
			if (Keys.isKeyObject(this)) 
				return Keys.methodOf(this, "relativeChange");
			// A zero or missing reference saldo gives null instead of dividing by zero. Example: a
			// change of 50 on a reference of 100 gives 50.000000, shown with one decimal.
			if (reference.saldo != null && reference.saldo.signum() != 0) {
				return Calculation.multiply(getAbsoluteChange(), Calculation.HUNDRED).divide(reference.saldo, 6, RoundingMode.HALF_UP);
			} else {
				return null;
			}
		}

		@Override
		public CharSequence render() {
			// Always empty text; Rendering is implemented for the getFontStyles and getColor hooks
			// below.
			return "";
		}

		public Collection<FontStyle> getFontStyles() {
			// Group accounts are shown in bold.
			return Boolean.TRUE.equals(account.isGroup) ? BOLD : null;
		}

		public ColorName getColor() {
			// Currency rows are shown in gray. ccy must not be null, or unboxing it throws; it
			// defaults to false.
			return ccy ? ColorName.GRAY : null;
		}
	}
}
