/*
 * Builds the dashboard shown after login, choosing which tiles appear from the user's roles and
 * from what data already exists. The tile list is rebuilt on every content request, after the
 * search tile has been refreshed. The nested action page places the quick-create actions and hooks
 * their finished listeners back into this page, so that a new business year rebuilds the tiles and
 * a manual booking refreshes the balance tile.
 */
package lish;

import java.util.ArrayList;
import java.util.function.Consumer;

import lish.frontend.LiquidityInOutPage;
import lish.frontend.LiquiditySaldoPage;
import lish.frontend.LisheaneBeginnerPage;
import lish.frontend.LisheaneHintPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.finance.BalanceDash;
import lish.frontend.finance.BillCreator;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm.PersonFormType;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.model.article.ArticleBase;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;

public class LisheaneStartPage extends DashboardPage {
	
	private final LisheaneSearchPage searchPage;
	private final BalanceDash balanceDash;
	private final Page liquidityInOutPage;
	private final Page liquiditySaldoPage;
	private final Page inboxPage;

	public LisheaneStartPage() {
		// The default wiring has no inbox tile, because a null inbox page is skipped when the
		// tiles are built.
		this(new LisheaneSearchPage(), null, new BalanceDash(), new LiquidityInOutPage(), new LiquiditySaldoPage());
	}

	public LisheaneStartPage(LisheaneSearchPage searchPage, Page inboxPage, BalanceDash balanceDash, Page liquidityInOutPage, Page liquiditySaldoPage) {
		this.searchPage = searchPage;
		this.inboxPage = inboxPage;
		this.balanceDash = balanceDash;
		this.liquidityInOutPage = liquidityInOutPage;
		this.liquiditySaldoPage = liquiditySaldoPage;
	}

	private void updateDashes() {
		// A business year is detected through the cached Codes list, not through a repository
		// count.
		boolean hasBusinessYear = !Codes.get(BusinessYear.class).isEmpty();

		ArrayList<Page> dashes = new ArrayList<>();
		dashes.add(new LisheaneActionPage());
		// The roles tile is shown in a multi-tenant installation, in the Swing frontend, or to
		// admins.
		if (LisheaneRepository.isMultiTenant() || Frontend.getInstance() instanceof SwingFrontend || Subject.currentHasRole("admin")) {
			dashes.add(new RolesPage());
		}
		if (LisheaneBeginnerPage.showBeginnerPage()) {
			dashes.add(new LisheaneBeginnerPage());
		}
		if (inboxPage != null) {
			dashes.add(inboxPage);
		}
		dashes.add(searchPage);
		// The balance and liquidity in/out tiles need at least one account transaction; the
		// liquidity balance tile needs only a business year.
		if (Backend.count(AccountTrx.class, By.ALL) > 0) {
			dashes.add(balanceDash);
			dashes.add(liquidityInOutPage);
		}
		if (hasBusinessYear) {
			dashes.add(liquiditySaldoPage);
		}
		// The reports tile needs both the sale role and at least one article.
		if (Subject.currentHasRole("sale") && Backend.count(ArticleBase.class, By.ALL) > 0) {
			dashes.add(new LisheaneReportsPage());
		}
		dashes.add(new LisheaneHintPage());
		setDashes(dashes);
	}
	
	@Override
	public Frontend.IContent getContent() {
		// The search page is refreshed first, then the tile list is rebuilt, and the superclass
		// renders the resulting list.
		searchPage.refresh();
		updateDashes();
		return super.getContent();
	}
	
	public class LisheaneActionPage implements Page {
		/**
		 * A new action page is created each time the tiles are rebuilt, so this edit model does
		 * not outlive one rendering.
		 */
		private final LisheaneActionPageEditModel editModel = new LisheaneActionPageEditModel();
		
		@Override
		public Frontend.IContent getContent() {
			// Two columns, so each line pairs two action buttons; a single action takes one line
			// on its own.
			Form<LisheaneActionPageEditModel> form = new Form<>(2);
			form.group("actions");
			if (Subject.currentHasRole("accounting")) {
				form.line(new ActionFormElement(new DirectSaleCreator.InvoiceCreator()), new ActionFormElement(new DirectSaleCreator.ReceiptCreator()));
				form.line(new ActionFormElement(new DirectSaleCreator.IncomeCreator()), new ActionFormElement(new BillCreator(BillCreator.BillCreatorType.niu)));
			}
			form.line(new ActionFormElement(new LisheaneStartPage.NewCustomerStartAction()), new ActionFormElement(new NewArticleMenu(r -> Frontend.show(new ArticleTablePage()))));
			if (Subject.currentHasRole("sale")) {
				form.line(new ActionFormElement(new NewSaleMenu()), new ActionFormElement(new NewOfferMenu()));
			}
			if (Subject.currentHasRole("purchase")) {
			}
			if (Subject.currentHasRole("accounting")) {
				BusinessYearCreator businessYearCreator = new BusinessYearCreator();
				if (businessYearCreator.isEnabled()) {
					// Creating a business year can make the liquidity balance tile appear, so all
					// tiles are rebuilt.
					businessYearCreator.setFinishedListener(r ->  updateDashes());
					form.line(new ActionFormElement(businessYearCreator));
				} else {
					// Once a business year exists, the manual booking editor takes the business
					// year creator's place, and only the balance tile is refreshed after a
					// booking.
					Consumer<Long> finishedListener = r -> balanceDash.refresh();
					
					ManualAccountTransactionEditor manualAccountTransactionEditor = new ManualAccountTransactionEditor();
					manualAccountTransactionEditor.setFinishedListener(finishedListener);
					form.line(new ActionFormElement(manualAccountTransactionEditor));
				}
			}
			
			return form.getContent();
		}
	}
	
	public static class LisheaneActionPageEditModel {
		/**
		 * The key instance that framework code uses to refer to this model's fields.
		 */
		public static final LisheaneActionPageEditModel $ = Keys.of(LisheaneActionPageEditModel.class);
		
		public Frontend.NamedFile file;
	}

	public class LisheaneReportsPage implements Page {

		@Override
		public Frontend.IContent getContent() {
			Form<Object> dialog = new Form<>(2);
			// The empty string fills the second column, so each report stands on its own line.
			dialog.line(new ActionFormElement(new PageAction(new SaleReportPage())), "");
			dialog.line(new ActionFormElement(new PageAction(new SaleAbcReportPage())), "");
			dialog.line(new ActionFormElement(new PageAction(new StockAbcReportPage())), "");
			return dialog.getContent();
		}
	}

	/**
	 * Stores a new customer, numbered with the next person number, and shows its page.
	 */
	public static class NewCustomerStartAction extends PersonEditor {

		public NewCustomerStartAction() {
			super(PersonFormType.NEW_CUSTOMER);
		}

		@Override
		protected void finished(Person customer) {
			super.finished(customer);
			// The saved customer is converted to a PersonView before its page is opened.
			Frontend.show(new PersonPage(ViewUtils.view(customer, new PersonView())));
		}
	}
}
