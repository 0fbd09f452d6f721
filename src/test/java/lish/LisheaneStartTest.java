/*
 * Checks the program's start against the backend that LisheaneTestSupport starts once per JVM. The
 * firm, Admin user and prepared data must exist exactly once, even after initBackend runs a second
 * time on the same database. Login must need the right password, and the navigation must follow
 * the subject's roles. The audit trigger, the SQL sum and a restart on a file database must work.
 */
package lish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.Lisheane.NavigationGroup;
import lish.frontend.article.ArticleTablePage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Numbering;
import lish.model.common.Tag;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.stock.Stock;
import lish.repository.LisheaneRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

public class LisheaneStartTest {

	@BeforeClass
	public static void start() {
		LisheaneTestSupport.init();
	}

	@Test
	public void firstStartCreatesTheFirmOnce() {
		assertEquals(1, Backend.count(User.class, By.field(User.$.login, "Admin")));
		assertEquals("Firma", Settings.get().name);
		assertFalse(Codes.get(Department.class).isEmpty());
		// prepared data the jobs need
		assertNotNull(Settings.get().rootStock);
		assertTrue(Backend.count(Account.class, By.ALL) > 0);
		assertTrue(Backend.count(Numbering.class, By.ALL) > 0);

		// a second start with the same database
		LisheaneTestSupport.init().initBackend();
		// These counts are unchanged after the second initBackend, so a restart must not insert
		// the Admin, the settings or account 1000 again.
		assertEquals(1, Backend.count(User.class, By.field(User.$.login, "Admin")));
		assertEquals(1, Backend.count(Settings.class, By.ALL));
		assertEquals(1, Backend.count(Account.class, By.field(Account.$.number, 1000)));
	}

	@Test
	public void login() {
		UserData admin = retrieve("Admin", "123456");
		assertNotNull(admin);
		assertTrue(admin.getRoleNames().contains("admin"));
		assertFalse(((User) admin).departments.isEmpty());

		// Both a wrong password and an unknown login yield null rather than an exception.
		assertNull(retrieve("Admin", "654321"));
		assertNull(retrieve("Nobody", "123456"));
	}

	@Test
	public void navigationShowsTheGroupsOfTheRoles() {
		assertEquals(expected(NavigationGroup.admin), navigation("admin"));
		// The roles are passed in another order than the expected groups, so the navigation order
		// comes from the program, not from the role order.
		assertEquals(expected(NavigationGroup.accounting, NavigationGroup.sale, NavigationGroup.stock, NavigationGroup.purchase, NavigationGroup.admin),
				navigation("admin", "accounting", "sale", "purchase", "stock"));
	}

	private static List<String> navigation(String... roles) {
		// callAs installs a subject with only these roles while the navigation is built, then
		// restores the previous subject.
		return LisheaneTestSupport.callAs(() -> LisheaneTestSupport.init().getNavigation().stream().map(Action::getName).toList(), roles);
	}

	private static List<String> expected(NavigationGroup... groups) {
		// Every navigation starts with the Start entry and the article table, whatever the roles.
		List<String> names = new ArrayList<>(List.of(Resources.getString("Start"), new ArticleTablePage().getTitle()));
		Arrays.stream(groups).map(EnumUtils::getText).forEach(names::add);
		return names;
	}

	@Test
	public void repositoryAuditsChangesAndSumsToZero() {
		// No transaction belongs to document -1. SUM over no rows is SQL NULL, which sum turns
		// into zero. compareTo is used because BigDecimal.equals also compares the scale.
		assertEquals(0, BigDecimal.ZERO.compareTo(LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.document, -1))));

		long audits = auditCount();
		Tag tag = new Tag();
		tag.name = "audited";
		tag = Backend.save(tag);
		Backend.delete(tag);
		// The save and the delete each fire the row trigger on the Tag table once, so exactly two
		// audit rows are added.
		assertEquals(audits + 2, auditCount());
	}

	@Test
	public void restartWithSameDatabaseKeepsTheColumns() throws Exception {
		File directory = Files.createTempDirectory("lisheane").toFile();
		// A file database in a fresh temporary directory lets the second repository open the data
		// written by the first.
		System.setProperty("MjSqlDatabase", "jdbc:h2:" + new File(directory, "db").getAbsolutePath());
		try {
			LisheaneRepository first = new LisheaneRepository(LisheaneTestSupport.init());
			Stock stock = new Stock();
			stock.name = "Neustart";
			Object id = first.insert(stock);
			first.closeAllConnections();

			LisheaneRepository second = new LisheaneRepository(LisheaneTestSupport.init());
			Stock read = second.read(Stock.class, id);
			assertEquals("Neustart", read.name);
			// createDate has a capital letter, and the repository's special column names keep such
			// columns when an existing database is updated.
			assertNotNull(read.createDate);
			second.closeAllConnections();
		} finally {
			// Cleared so that repositories created later fall back to the in-memory database.
			System.clearProperty("MjSqlDatabase");
		}
	}

	private static long auditCount() {
		return Backend.execute(new Transaction<Long>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Long execute() {
				// Both sides are upper-cased because the case of the stored table name may differ
				// from the one $(Tag.class) returns.
				return sqlRepository().execute(Long.class, "SELECT COUNT(*) FROM audt WHERE UPPER(table_) = UPPER(?)", $(Tag.class));
			}
		});
	}

	static UserData retrieve(String login, String password) {
		UserPassword userPassword = new UserPassword();
		userPassword.user = login;
		userPassword.password = password.toCharArray();
		return Backend.execute(new RetrieveUserTransaction(userPassword));
	}
}
