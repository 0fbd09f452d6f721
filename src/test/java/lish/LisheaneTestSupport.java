package lish;

import java.util.concurrent.Callable;

import lish.model.admin.User;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

/**
 * Starts the program's backend once per test JVM the way the program does: Application is a new
 * Lisheane, the Backend creates its LisheaneRepository (H2 in memory) and runs initBackend (first
 * tenant, Admin, prepared data). Then runs code as a subject with given roles.
 */
public class LisheaneTestSupport {

	private static Lisheane application;

	public static synchronized Lisheane init() {
		if (application == null) {
			application = new Lisheane();
			Application.setInstance(application);
			Backend.getInstance();
		}
		return application;
	}

	/**
	 * A user (not stored) with the roles, of the single firm.
	 */
	public static User user(String... roles) {
		User user = new User();
		user.login = "test";
		for (String role : roles) {
			user.roles.add(new UserRole(role));
		}
		return user;
	}

	public static void runAs(User user, Runnable runnable) {
		callAs(user, () -> {
			runnable.run();
			return null;
		});
	}

	public static void runAs(Runnable runnable, String... roles) {
		runAs(user(roles), runnable);
	}

	public static <T> T callAs(User user, Callable<T> callable) {
		init();
		Subject subject = Subject.getCurrent();
		Subject.setCurrent(new Subject(user));
		try {
			return callable.call();
		} catch (RuntimeException x) {
			throw x;
		} catch (Exception x) {
			throw new RuntimeException(x);
		} finally {
			Subject.setCurrent(subject);
		}
	}

	public static <T> T callAs(Callable<T> callable, String... roles) {
		return callAs(user(roles), callable);
	}
}
