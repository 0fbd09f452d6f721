/*
 * Lists transaction rows loaded by AccountTrxViewLoader for the current account, which may be
 * null, and for the business year and storno choice in the overview form; each change in that form
 * reloads the table. setObjects accepts an Account or an AccountReportItem, which is how
 * AccountTablePage and AccountReportPage both use this page as their detail page. A non-group
 * account gets the other account, a signed amount and its own saldo as columns; a group account or
 * no account gets both booking accounts with their saldos. The document, person and attachment
 * columns are links that open a DocumentPage, a PersonPage or the first attached file.
 */
package lish.frontend.finance;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.finance.AccountTrxViewLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.document.DocumentPage;
import lish.frontend.person.PersonPage;
import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.security.Subject;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AccountTrxTablePage extends TablePage<AccountTrxView> implements TableDetailPage.ChangeableDetailPage<Account> {

	/**
	 * Null until setObjects receives an Account or report item, and null again after an empty
	 * selection. getColumns, load and getTableActions all branch on it.
	 */
	private Account account;
	
	/**
	 * Shared by the overview form and load; starts with the business year that contains today.
	 */
	private AccountTrxOverview overview = new AccountTrxOverview();

	private static final Column<AccountTrxView, LocalDate> dateColumn = new Column<AccountTrxView, LocalDate>(AccountTrxView.$.date) {
		@Override
		public String getHeader() {
			return Resources.getString("date");
		}
		
		@Override
		public ColumnAlignment getAlignment() {
			return ColumnAlignment.center;
		}

		@Override
		public CharSequence render(AccountTrxView rowObject, LocalDate value) {
			return value != null ? DateUtils.format(value) : null;
		};
	};

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountTrxOverview> form = new Form<>(true, 2, 100);
		form.line(AccountTrxOverview.$.businessYear, AccountTrxOverview.$.showStorno);
		// Any change in the form reloads the table with the new year or storno choice.
		form.setChangeListener(changed -> refresh());
		form.setObject(overview);
		return form.getContent();
	}
	
	private final Column<AccountTrxView, String> linkColumn = new Column<AccountTrxView, String>(AccountTrxView.$.getDocumentNumber()) {
		@Override
		public boolean isLink(AccountTrxView accountTrx, String document) {
			// A row links to its document only if it has one; otherwise the cell shows at most 20
			// characters of the description.
			return accountTrx.hasDocument();
		}

		@Override
		public void run(AccountTrxView accountTrx) {
			if (accountTrx.hasDocument()) {
				Document<? extends Document<?,? extends DocumentPosition<?,?>>,? extends DocumentPosition<?,? extends Document<?,?>>> document = accountTrx.getDocument();
				Frontend.show(new DocumentPage<>(document, null));
			}
		}
		
		@Override
		public CharSequence render(AccountTrxView accountTrx, String value) {
			if (accountTrx.hasDocument()) {
				return accountTrx.getDocumentNumber();
			} else {
				return StringUtils.take(accountTrx.description, 20, true);
			}
		}
	};

	private static final Column<AccountTrxView, String> linkContact = new Column<AccountTrxView, String>(AccountTrxView.$.getPerson()) {
		
		@Override
		public String getHeader() {
			return Resources.getString(Person.class);
		}

		@Override
		public boolean isLink(AccountTrxView accountTrx, String person) {
			// The link depends only on the person text, so run checks again that the document and
			// its person exist.
			return !StringUtils.isEmpty(person);
		}

		@Override
		public void run(AccountTrxView accountTrx) {
			if (accountTrx.getDocument() != null && accountTrx.getDocument().getPerson() != null) {
				Frontend.show(new PersonPage(accountTrx.getDocument().getPerson()));
			}
		}
	};

	@Override
	public Integer getHeightBasis() {
		return 120;
	}
	
	@Override
	public float getHeightGrow() {
		return 0.35f;
	}
	
	@Override
	public void setObjects(List objects) {
		if (objects.isEmpty()) {
			account = null;
		} else if (objects.get(0) instanceof Account) {
			account = (Account) objects.get(0);
		} else if (objects.get(0) instanceof AccountReportPage.AccountReportItem) {
			account = ((AccountReportPage.AccountReportItem)objects.get(0)).account;
		}
		refresh();
	}
	
	@Override
	protected Object[] getColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(dateColumn);
		columns.add(AccountTrxView.$.type);
		// Non-group accounts show only the counter account; groups and the no-account case need
		// both the soll and haben account.
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.getOtherAccount());
			columns.add(linkColumn);
			columns.add(linkContact);
		} else {
			columns.add(AccountTrxView.$.sollAccount);
			columns.add(AccountTrxView.$.habenAccount);
			columns.add(linkColumn);
		}

		columns.add(AccountTrxView.$.currency);
		
		// The amount and saldo columns follow the same split: a signed amount and one saldo, or an
		// unsigned amount with the saldos of both sides.
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.signedAmount);
			columns.add(AccountTrxView.$.accountSaldo);
		} else {
			columns.add(AccountTrxView.$.amount);
			columns.add(AccountTrxView.$.sollAccountSaldo);
			columns.add(AccountTrxView.$.habenAccountSaldo);
		}
		
		columns.add(AccountTrxView.$.storno);
		columns.add(AccountTrxView.$.getVatPercent());
		columns.add(AccountTrxView.$.id);
		columns.add(AccountTrxView.$.createDate);
		columns.add(new AccountTrxFilesColumn(AccountTrxView.$.files));
		return columns.toArray();
	}
	
	static class AccountTrxFilesColumn extends Column<AccountTrxView, String[]> {

		public AccountTrxFilesColumn(String[] key) {
			super(key);
		}

		@Override
		public CharSequence render(AccountTrxView rowObject, String[] value) {
			// One file shows its name, several show a count such as "3 Dateien"; an empty array
			// would show "0 Dateien" but is not a link.
			if (value != null) {
				if (value.length == 1) {
					return value[0];
				} else {
					return value.length + " Dateien";
				}
			} else {
				return null;
			}
		}

		@Override
		public boolean isLink(AccountTrxView accountTrx, String[] value) {
			// Files can only be opened on the JSON and Swing frontends, and only when there is at
			// least one file.
			return value != null && value.length > 0 && (Frontend.getInstance() instanceof JsonFrontend
					|| Frontend.getInstance() instanceof SwingFrontend);
		}
		
		@Override
		public void run(AccountTrxView accountTrxView) {
			if (Frontend.getInstance() instanceof JsonFrontend) {
				JsonFrontend jsonFrontend = (JsonFrontend) Frontend.getInstance();
				// JSON opens the route of the first file in the browser.
				jsonFrontend.showBrowser(getRoute(accountTrxView, accountTrxView.files[0]));
			} else if (Frontend.getInstance() instanceof SwingFrontend) {
				SwingFrontend swingFrontend = (SwingFrontend) Frontend.getInstance();
				// Swing builds the path from the AccountTrx class directory and a subdirectory
				// named after the row id. get() assumes that directory exists.
				Optional<File> classDirectory = FileUtil.getDirectory( AccountTrx.class.getSimpleName(), false);
				String path = FileUtil.getDirectory(classDirectory, Long.toString(accountTrxView.id), true).get().getPath();
				File file = new File(path, accountTrxView.files[0]);
				String fileName = file.getName();
				// andere Dateitypen werden ueber ihr Verzeichnis geoeffnet
				if (!fileName.endsWith(".pdf") && !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
					file = file.getParentFile();
				}
				swingFrontend.show(file);
			}
		}

		@Override
		public String getRoute(AccountTrxView accountTrx, String[] fileNames) {
			// Only the first file gets a route; null or empty gives null.
			if (fileNames != null && fileNames.length > 0) {
				return getRoute(accountTrx, fileNames[0]);
			} else {
				return null;
			}
		}
		
		private String getRoute(AccountTrxView accountTrx, String fileName) {
			// The route is built from the current user, the AccountTrx document type, the row id
			// and the file name.
			return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), DocumentView.DocumentType.AccountTrx, String.valueOf(accountTrx.id), fileName);
		}
	}
	
	@Override
	protected List<AccountTrxView> load() {
		// The account, the business year and the storno flag are passed as they stand, so a null
		// account reaches the loader unchanged.
		return Backend.execute(new AccountTrxViewLoader(account, overview.businessYear, overview.showStorno));
	}
	
	@Override
	public List<Action> getTableActions() {
		// Without an account the actions are a manual transaction editor and a link to the account
		// list; with one, the inherited actions apply.
		if (account == null) {
			return List.of(new ManualAccountTransactionEditor(), new PageAction(new AccountTablePage()));
		} else {
			return super.getTableActions();

		}
	}
	
	public static class AccountTrxOverview {
		public static final AccountTrxOverview $ = Keys.of(AccountTrxOverview.class);
					
		public BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		public Boolean showStorno = false;
	}
}
