/*
 * Runs the shared backend in multi-tenant mode, where every firm has its own schema, chosen by the
 * tenant of the current subject's user. Firms are created through CreateFirmTransaction. The tests
 * check that logins find the users of every firm but that data and cached codes stay within one
 * firm. They also cover the reuse of the demo firm and the reset of a forgotten password.
 */
package lish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.MailServer;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.common.ForgotPasswordAction.ResetPasswordTransaction;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Tag;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheaneDefaultPlugin.CreateFirmTransaction;
import lish.plugin.LisheaneDefaultPlugin.NewTenant;
import lish.plugin.LisheaneDefaultPlugin.TenantCreator;
import lish.repository.LisheaneRepository;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

public class MultiTenantTest {

	@BeforeClass
	public static void multiTenant() {
		LisheaneTestSupport.init();
		// isMultiTenant reads the property on each call, so setting it after the backend has
		// started switches all later calls to tenant schemas.
		System.setProperty(LisheaneRepository.MULTI_TENANT, "true");
	}

	@AfterClass
	public static void singleTenant() {
		// Cleared so that other test classes in the same JVM run in single-tenant mode again.
		System.clearProperty(LisheaneRepository.MULTI_TENANT);
	}

	@Test
	public void beforeLoginTheFirmCreator() {
		// The firm creator is offered only while multi-tenant mode is on. The finally block
		// restores the mode for the following tests.
		assertTrue(LisheaneAuthenticationPlugin.getTenantCreator(LisheaneTestSupport.init().getPlugins()).isPresent());
		System.clearProperty(LisheaneRepository.MULTI_TENANT);
		try {
			assertFalse(LisheaneAuthenticationPlugin.getTenantCreator(LisheaneTestSupport.init().getPlugins()).isPresent());
		} finally {
			System.setProperty(LisheaneRepository.MULTI_TENANT, "true");
		}
	}

	private static int createFirm(String name, String login) {
		NewTenant newTenant = new NewTenant();
		newTenant.name = name;
		newTenant.login = login;
		newTenant.password = "secret".toCharArray();
		// The transaction returns the number of the new tenant, and the tests use it to compare
		// with the users' tenant field.
		return Backend.execute(new CreateFirmTransaction(newTenant));
	}

	@Test
	public void firmsStayApart() {
		int tenantA = createFirm("Firma A", "a@firma-a.ch");
		int tenantB = createFirm("Firma B", "b@firma-b.ch");
		assertNotEquals(tenantA, tenantB);

		// Logins are found across all firms, and each retrieved user carries the tenant of its
		// firm.
		User userA = (User) LisheaneStartTest.retrieve("a@firma-a.ch", "secret");
		User userB = (User) LisheaneStartTest.retrieve("b@firma-b.ch", "secret");
		assertEquals(Integer.valueOf(tenantA), userA.tenant);
		assertEquals(Integer.valueOf(tenantB), userB.tenant);
		assertNull(LisheaneStartTest.retrieve("a@firma-a.ch", "wrong"));

		// Running as userA makes the repository switch the connection to firm A's schema before
		// the insert.
		LisheaneTestSupport.runAs(userA, () -> {
			Tag tag = new Tag();
			tag.name = "nur A";
			Backend.insert(tag);
		});
		LisheaneTestSupport.runAs(userA, () -> {
			assertEquals("Firma A", Settings.get().name);
			// Department codes are cached per schema, so firm A never gets firm B's cached list.
			assertEquals(List.of("Firma A"), names(Codes.get(Department.class)));
			assertEquals(1, Backend.count(Tag.class, By.ALL));
			// Firm A's schema holds only its own user.
			assertEquals(1, Backend.count(User.class, By.ALL));
		});
		LisheaneTestSupport.runAs(userB, () -> {
			assertEquals("Firma B", Settings.get().name);
			assertEquals(List.of("Firma B"), names(Codes.get(Department.class)));
			assertEquals(0, Backend.count(Tag.class, By.ALL));
			// Firm B also has a root stock, although no code in this test ran as B before.
			assertFalse(Settings.get().rootStock == null);
		});
	}

	@Test
	public void demoLoginLandsInTheDemoFirm() {
		assertNotNull(((LisheaneAuthentication) Backend.getInstance().getAuthentication()).getDemoLoginAction());
		User demo = Backend.execute(new LisheaneAuthentication.DemoFirmTransaction());
		// A second demo login returns the same tenant, so the demo firm is reused, not created
		// again.
		assertEquals(demo.tenant, Backend.execute(new LisheaneAuthentication.DemoFirmTransaction()).tenant);
		assertTrue(demo.roles.containsAll(LisheaneAuthentication.ALL_USER_ROLES));
		LisheaneTestSupport.runAs(demo, () -> {
			assertEquals(1, Backend.count(Sale.class, By.ALL));
			assertTrue(Backend.count(Person.class, By.ALL) > 0);
		});
		int other = createFirm("Firma D", "d@firma-d.ch");
		assertNotEquals(demo.tenant.intValue(), other);
		// A firm created after the demo has no sales, so the demo sale stays in the demo schema.
		LisheaneTestSupport.runAs((User) LisheaneStartTest.retrieve("d@firma-d.ch", "secret"), () -> assertEquals(0, Backend.count(Sale.class, By.ALL)));

		// "Neue Firma" can't take the demo login
		NewTenant newTenant = new NewTenant();
		newTenant.login = LisheaneAuthentication.DEMO_LOGIN;
		List<ValidationMessage> messages = new ArrayList<>();
		// The anonymous subclass calls the protected validate from its instance initializer.
		new TenantCreator() {
			{
				validate(newTenant, messages);
			}
		};
		// The demo login yields exactly one validation message.
		assertEquals(1, messages.size());
	}

	private static List<String> names(List<Department> departments) {
		List<String> names = new ArrayList<>();
		departments.forEach(d -> names.add(d.name));
		return names;
	}

	@Test
	public void forgotPassword() {
		createFirm("Firma C", "c@firma-c.ch");

		List<ValidationMessage> messages = new ArrayList<>();
		ForgotPasswordAction.ForgotPassword unknown = new ForgotPasswordAction.ForgotPassword();
		unknown.login = "nobody@nowhere.ch";
		new ForgotPasswordAction() {
			{
				validate(unknown, messages);
			}
		};
		assertEquals(1, messages.size());
		// An unknown login gives both a validation message and a false result from the reset.
		assertFalse(Backend.execute(new ResetPasswordTransaction("nobody@nowhere.ch")));

		assertTrue(Backend.execute(new ResetPasswordTransaction("c@firma-c.ch")));
		MailServer.Mail mail = MailServer.getMails().get(MailServer.getMails().size() - 1);
		assertEquals("c@firma-c.ch", mail.to());
		// The test takes the new password to be the last space-separated word of the last mail
		// sent.
		String newPassword = mail.text().substring(mail.text().lastIndexOf(' ') + 1);
		// After the reset the old password no longer works, only the mailed one.
		assertNull(LisheaneStartTest.retrieve("c@firma-c.ch", "secret"));
		assertNotNull(LisheaneStartTest.retrieve("c@firma-c.ch", newPassword));
	}
}
