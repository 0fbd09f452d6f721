package lish;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lish.backend.dev.TanzshopDataCreator;
import lish.model.admin.Department;
import lish.model.admin.User;
import lish.plugin.LisheaneDefaultPlugin.CreateFirmTransaction;
import lish.plugin.LisheaneDefaultPlugin.NewTenant;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

/**
 * Login with the users stored in the repository ({@link User}, found by login). In multi-tenant
 * mode the login is looked up in all tenants and the user gets the tenant it was found in.
 */
public class LisheaneAuthentication extends UserPasswordAuthentication {
	private static final long serialVersionUID = 1L;

	public static final String DEMO_LOGIN = "Demo";

	public static final List<UserRole> ALL_USER_ROLES = List.of(new UserRole("admin"), new UserRole("accounting"), new UserRole("sale"), new UserRole("purchase"), new UserRole("stock"));

	@Override
	protected UserData retrieveUser(String login) {
		return Backend.execute(new FindUserTransaction(login), Transaction.PROPAGATE);
	}

	/**
	 * Logs the visitor into the demo firm, without a password.
	 */
	public Action getDemoLoginAction() {
		return new Action(Resources.getString("DemoLoginAction")) {
			@Override
			public void run() {
				Frontend.getInstance().login(createSubject(Backend.execute(new DemoFirmTransaction())));
			}
		};
	}

	/**
	 * The department new documents of the current user belong to.
	 */
	public static Department getDepartment() {
		List<Department> departments = getDepartments();
		return !departments.isEmpty() ? departments.get(0) : null;
	}

	/**
	 * The active departments of the current user, all active departments if the user has none.
	 */
	public static List<Department> getDepartments() {
		List<Department> departments = null;
		Subject subject = Subject.getCurrent();
		if (subject != null && subject.getUser() instanceof User user && user.departments != null && !user.departments.isEmpty()) {
			departments = user.departments;
		} else {
			departments = Codes.get(Department.class);
		}
		return departments.stream().filter(Department::isActive).toList();
	}

	/**
	 * Finds the user with the login, in multi-tenant mode in any tenant. Null if there is none.
	 */
	public static class FindUserTransaction implements Transaction<User> {
		private static final long serialVersionUID = 1L;

		private final String login;

		public FindUserTransaction(String login) {
			this.login = login;
		}

		@Override
		public User execute() {
			LisheaneRepository repository = (LisheaneRepository) repository();
			if (!LisheaneRepository.isMultiTenant()) {
				List<User> users = find(User.class, By.field(User.$.login, login));
				return !users.isEmpty() ? users.get(0) : null;
			}
			for (Integer tenant : repository.getTenants()) {
				List<User> users = new ArrayList<>();
				repository.executeAsTenant(() -> users.addAll(find(User.class, By.field(User.$.login, login))), tenant);
				if (!users.isEmpty()) {
					User user = users.get(0);
					user.tenant = tenant;
					return user;
				}
			}
			return null;
		}
	}

	/**
	 * Gives back the user of the demo firm. On first use the firm is created as "Neue Firma" does,
	 * with the demo data and a user with all roles.
	 */
	public static class DemoFirmTransaction implements Transaction<User> {
		private static final long serialVersionUID = 1L;

		@Override
		public User execute() {
			synchronized (LisheaneRepository.class) {
				User user = new FindUserTransaction(DEMO_LOGIN).execute();
				if (user == null) {
					NewTenant newTenant = new NewTenant();
					newTenant.name = "Demo";
					newTenant.login = DEMO_LOGIN;
					newTenant.password = UUID.randomUUID().toString().toCharArray();
					int tenant = new CreateFirmTransaction(newTenant).execute();
					User demoUser = new FindUserTransaction(DEMO_LOGIN).execute();
					demoUser.roles = ALL_USER_ROLES;
					((LisheaneRepository) repository()).executeAsTenant(() -> {
						new TanzshopDataCreator().execute();
						update(demoUser);
					}, tenant);
					user = demoUser;
				}
				return user;
			}
		}
	}
}
