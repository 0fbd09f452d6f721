/*
 * A web application that sets up a bookkeeping, sales, stock and purchase system and lets plugins,
 * found through Java's ServiceLoader, extend or override most of its hooks. The plugin list is
 * filled once in the constructor and then consulted by nearly every method. Some hooks chain
 * through all plugins (HTTP handler, navigation groups, resource bundles, file imports), and
 * others stop at the first plugin that answers (repository, search, print), with a built-in
 * fallback. At backend start, plugins initialise first, then a single-tenant installation gets its
 * tenant and users, then data preparation runs, and finally plugins load their data.
 */
package lish;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import lish.backend.common.CreateTenantTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.VcardImport;
import lish.backend.sync.WineImport;
import lish.backend.sync.finance.Camt53Import;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.DocumentPrintFormatEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.finance.AccountTrxTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.AttachementTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Assortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.common.Tag;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.document.Document;
import lish.model.document.Email;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.person.Contact;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.stock.Charge;
import lish.model.stock.Relocation;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheaneDefaultPlugin.CreateFirmTransaction;
import lish.plugin.LisheanePlugin;
import lish.report.DocumentPdfGenerator;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.impl.web.WebApplication;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.MultiResourceBundle;
import org.minimalj.util.resources.Resources;

public class Lisheane extends WebApplication {

	/**
	 * Filled only by the constructor, in ServiceLoader discovery order; that order decides which
	 * plugin wraps or wins in every hook below.
	 */
	protected final List<LisheanePlugin> plugins = new ArrayList<>();
	
	public Lisheane() {
		// Set before the plugins are loaded, so any locale-dependent setup they run while being
		// constructed already sees Swiss German.
		Locale.setDefault(new Locale("de", "CH"));
		ServiceLoader.load(LisheanePlugin.class).iterator().forEachRemaining(plugins::add);
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		// The application's own bundles come first and plugin bundles are appended after them, so
		// the combined bundle searches them in that order.
		List<ResourceBundle> resourceBundles = loadResourceBundles(locale, getClass());
		plugins.forEach(plugin -> resourceBundles.addAll(plugin.getResourceBundle(locale)));
		return new MultiResourceBundle(resourceBundles);
	}

	@Override
	public InputStream getIcon() {
		return getClass().getResourceAsStream("/lisheane_icon.png");
	}

	@Override
	public Class<?>[] getEntityClasses() {
		return new Class<?>[] { //
				Article.class, BusinessYear.class, AccountTrx.class, AccountStornoTrx.class, AccountTrxText.class, BankAccount.class, AccountConfiguration.class, //
				Stock.class, StockQty.class, StockTrx.class, Delivery.class, StockItem.class, Charge.class, //
				Purchase.class, Offer.class, Relocation.class, //
				Settings.class, VatValue.class, VatMethod.class, //
				Contact.class, TextTemplate.class, PersonRelation.class, PersonRelationType.class, //
				Numbering.class, Assortment.class, ExchangeRate.class, Sync.class, SyncSimple.class, ArticlePriceReduction.class, SupplierAssortmentArticle.class, //
				Intake.class, Relocation.class, Invoice.class, Bill.class, Employee.class, Reminder.class, Salutation.class, Title.class, //
				DocumentPrintFormat.class, Email.class, //
				User.Favorite.class, Tag.class };
	}

	@Override
	protected MjHttpHandler createHttpHandler() {
		// Each plugin receives the handler built so far and returns its wrapper, so the last
		// discovered plugin ends up outermost. With two plugins A and B the result is B(A(document
		// handler)).
		MjHttpHandler httpHandler = new LisheaneDocumentHttpHandler();
		for (LisheanePlugin plugin : plugins) {
			httpHandler = plugin.createHttpHandler(httpHandler);
		}
		return httpHandler;
	}

	@Override
	public void transactionCompleted(Transaction<?> transaction) {
		plugins.forEach(plugin -> plugin.transactionCompleted(transaction));
	}

	@Override
	public Application.AuthenticatonMode getAuthenticatonMode() {
		return Application.AuthenticatonMode.REQUIRED;
	}

	@Override
	public Authentication createAuthentication() {
		// Authentication must come from a plugin; with none configured, startup fails here instead
		// of running without login.
		return LisheaneAuthenticationPlugin.getAuthentication(plugins).orElseThrow(() -> new IllegalStateException("Keine Authentication konfiguriert"));
	}

	@Override
	public Page createDefaultPage() {
		return new LisheaneStartPage();
	}

	@Override
	public boolean hasSearch() {
		// Search is offered only once someone is logged in.
		return Subject.getCurrent() != null;
	}

	@Override
	public void search(String query) {
		// The first plugin that returns true has handled the query, and the remaining plugins and
		// the built-in search are skipped.
		for (LisheanePlugin plugin : plugins) {
			if (plugin.search(query)) {
				return;
			}
		}
		new LisheaneSearchPage(query).showTableOrDetail(true);
	}

	/**
	 * Declaration order is the order in which the groups appear in the navigation.
	 */
	public static enum NavigationGroup {
		accounting, sale, stock, purchase, hr, admin, user;
	}

	@Override
	public List<Action> getNavigation() {
		ActionGroup actions = new ActionGroup(null);
		// Before login, the menu holds only entry actions, and only in a multi-tenant
		// installation; a single-tenant installation returns an empty list here.
		if (Subject.getCurrent() == null) {
			if (LisheaneRepository.isMultiTenant()) {
				actions.add(Backend.getInstance().getAuthentication().getLoginAction());
				LisheaneAuthenticationPlugin.getTenantCreator(plugins).ifPresent(actions::add);
				actions.add(new ForgotPasswordAction());
				// The cast requires the configured authentication to be a LisheaneAuthentication.
				// A null demo action means no demo login is offered, and then the separator is
				// also left out.
				Action demoLoginAction = ((LisheaneAuthentication) Backend.getInstance().getAuthentication()).getDemoLoginAction();
				if (demoLoginAction != null) {
					actions.addSeparator();
					actions.add(demoLoginAction);
				}
			}
			return actions.getItems();
		}
		actions.add(new PageAction(createDefaultPage(), Resources.getString("Start")));
		actions.add(new ArticleTablePage());
		for (NavigationGroup navigationGroup : NavigationGroup.values()) {
			createNavigationGroup(actions, navigationGroup);
		}
		return actions.getItems();
	}

	private void createNavigationGroup(ActionGroup navigation, NavigationGroup navigationGroup) {
		// The group title is the localized text of the enum constant.
		String actionGroupName = EnumUtils.getText(navigationGroup);
		ActionGroup actions = new ActionGroup(actionGroupName);
		
		switch (navigationGroup) {
		case accounting:
			addNavigationAccountingActions(actions);
			break;
		case sale:
			addNavigationSaleActions(actions);
			break;
		case stock:
			addNavigationStockActions(actions);
			break;
		case purchase:
			addNavigationPurchaseActions(actions);
			break;
		case hr:
			// The hr group has no built-in actions, so it appears only if a plugin adds something
			// to it.
			break;
		case admin:
			addNavigationAdminActions(actions);
			break;
		case user:
			addNavigationUserActions(actions);
			break;
		}
			
		for (LisheanePlugin plugin : plugins) {
			// A plugin may return a different group than the one it was given, so the result is
			// reassigned and passed on to the next plugin.
			actions = plugin.addNavigationActions(navigationGroup, actions);
		}
		
		// Groups that end up empty, for example because the user lacks the role, are left out of
		// the navigation entirely.
		if (!actions.getItems().isEmpty()) {
			navigation.add(actions);
		}
	}
	
	protected void addNavigationSaleActions(ActionGroup actions) {
		// The role check controls only whether these entries are listed; it is made when the
		// navigation is built.
		if (Subject.currentHasRole("sale")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.customers));
			actions.add(new OfferTablePage());
			actions.add(new SaleTablePage());
		}
	}

	protected void addNavigationStockActions(ActionGroup actions) {
		if (Subject.currentHasRole("stock")) {
			actions.add(new StockQtyTablePage());
			actions.add(new DeliveryTablePage());
			actions.add(new IntakeTablePage());
		}
	}

	protected void addNavigationPurchaseActions(ActionGroup actions) {
		if (Subject.currentHasRole("purchase")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.suppliers));
			actions.add(new PurchaseTablePage());
		}
	}

	protected void addNavigationAccountingActions(ActionGroup actions) {
		if (Subject.currentHasRole("accounting")) {
			actions.add(new InvoiceTablePage());
			// Bills: Eingangsrechnungen
			actions.add(new BillTablePage(), Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
			actions.add(new BalanceReportPage());
			actions.add(new ProfitLossReportPage(false));
			actions.add(new AccountTrxTablePage());
			// Reminders are listed only in dev mode.
			if (Configuration.isDevModeActive()) {
				actions.add(new ReminderTablePage());
			}
		}
	}

	protected void addNavigationAdminActions(ActionGroup actions) {
		// Unlike the other groups, these actions are added with no role check in this method.
		actions.add(new SettingsEditor());
		actions.add(new DocumentPrintFormatEditor());
		actions.add(new CodesTablePage());
		actions.add(new AttachementTablePage());
		actions.add(new FileTablePage());
		actions.add(new AboutAction());

		if (Configuration.isDevModeActive()) {
			actions.add(new Action("Demo Daten") {
				@Override
				public void run() {
					// Fills the current repository with demo data through the backend.
					Backend.execute(new TanzshopDataCreator());
				}
			});
		}
	}

	protected void addNavigationUserActions(ActionGroup actions) {
	}

	@Override
	public Routing createRouting() {
		return new LisheaneRouting();
	}

	@Override
	public void initFrontend() {
		// Date handling is fixed to German regardless of the browser locale; plugins initialise
		// their frontend after this is set.
		Configuration.set("MjDateLocale", "DE");

		plugins.forEach(LisheanePlugin::initFrontend);
	}

	@Override
	public Repository createRepository() {
		// The first plugin that returns a non-null repository is used, and any later plugins are
		// not asked.
		for (LisheanePlugin plugin : plugins) {
			Repository repository = plugin.createRepository(this);
			if (repository != null) 
				return repository;
		}
		
		try {
			// The in-memory repository is looked up by name, so this code does not require that
			// class at compile time. If it is not on the classpath, the Lisheane repository is
			// used instead. Any other failure while constructing it aborts startup.
			Class<?> clazz = Class.forName("org.minimalj.repository.memory.InMemoryRepository");
			return (Repository) clazz.getConstructor(Model.class).newInstance(this);
		} catch (ClassNotFoundException e) {
			return new LisheaneRepository(this);
		} catch (Exception e) {
			throw new RuntimeException("Memory DB konnte nicht erzeugt werden", e);
		}
	}

	@Override
	public void initBackend() {
		plugins.forEach(LisheanePlugin::initBackend);
		
		if (!LisheaneRepository.isMultiTenant()) {
			// The intersection cast makes the method reference both a Transaction and
			// Serializable. In a multi-tenant installation, tenants are created through the tenant
			// creator action instead.
			Backend.execute((Transaction<Void> & Serializable) this::createTheTenant);
		}
		
		// Runs after the tenant step, so a freshly created single tenant is prepared as well;
		// plugin data comes last.
		Backend.execute(new LisheaneRepository.PrepareDataTransaction());

		plugins.forEach(LisheanePlugin::initData);
	}

	private Void createTheTenant() {
		// An empty Settings table is taken to mean first start. On later starts nothing is
		// created, so existing users are never duplicated.
		if (Backend.getInstance().getRepository().count(Settings.class, By.ALL) == 0) {
			int tenant = new CreateTenantTransaction(CreateFirmTransaction.FIRST_TENANT, "Firma").execute();
			((LisheaneRepository) Backend.getInstance().getRepository()).executeAsTenant(() -> {
				createTheUser();
				createDevUser();
			}, tenant);
		}
		return null;
	}

	protected void createTheUser() {
		User user = new User();
		user.login = "Admin";
		// The admin password comes from the configuration value LisheaneAdminPassword, with a
		// built-in default when it is not set. The admin receives every Department code.
		user.password.setPassword(Configuration.get("LisheaneAdminPassword", "123456").toCharArray());
		user.roles.add(new UserRole("admin"));
		user.departments = Codes.get(Department.class);
		// Marked as already changed, so the user is not made to change the password at first
		// login.
		user.passwordChanged = true;
		user.id = (Integer) Backend.getInstance().getRepository().insert(user);
	}

	protected void createDevUser() {
		if (Configuration.isDevModeActive()) {
			User user = new User();
			user.login = "Dev";
			// An unset MjSqlDatabase falls back to the H2 in-memory URL, so it counts as an
			// in-memory database. Only in that case is the password stored without salt.
			boolean isInMemoryDataBase = Configuration.get("MjSqlDatabase", "jdbc:h2:mem:").startsWith("jdbc:h2:mem:"); 
			if (isInMemoryDataBase) {
				user.password.setPasswordWithoutSalt("1234".toCharArray());
			} else {
				user.password.setPassword("1234".toCharArray());
			}
			user.roles = LisheaneAuthentication.ALL_USER_ROLES;
			user.departments = Codes.get(Department.class);
			user.passwordChanged = true;
			user.id = (Integer) Backend.getInstance().getRepository().insert(user);
		}
	}

	public byte[] print(Document<?, ?> document) {
		// The first plugin that returns bytes produces the print output; if none does, the
		// built-in PDF generator prints the document.
		for (LisheanePlugin plugin : plugins) {
			byte[] print = plugin.print(document);
			if (print != null)
				return print;
		}
		return new DocumentPdfGenerator().print(document);
	}

	public List<FileImport> getFileImports() {
		// A new list is built on each call: first the built-in imports in this fixed order, then
		// each plugin's imports appended in plugin order.
		ArrayList<FileImport> fileImports = new ArrayList<>();
		fileImports.add(new PersonImport());
		fileImports.add(new VcardImport());
		fileImports.add(new ArticleXlsxImport());
		fileImports.add(new ArticleImport());
		fileImports.add(new Camt53Import());
		fileImports.add(new ExpenseImport());
		fileImports.add(new WineImport());
		plugins.forEach(plugin -> fileImports.addAll(plugin.getFileImports()));
		return fileImports;
	}

	public List<LisheanePlugin> getPlugins() {
		// A read-only view; callers cannot add or remove plugins.
		return Collections.unmodifiableList(plugins);
	}
	
	public static void main(String[] args) {
		WebServer.start(new Lisheane());
	}
}
