/*
 * Supplies the program's own login and, when the repository runs in multi-tenant mode, an editor
 * that creates a new firm before login. The editor collects name, login and password in a
 * NewTenant and rejects a login that is already taken. It then runs CreateFirmTransaction in the
 * backend, which picks the next tenant number, creates the tenant, prepares its data and inserts
 * the admin user inside that tenant.
 */
package lish.plugin;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.common.CreateTenantTransaction;
import lish.model.admin.Department;
import lish.model.admin.User;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.PasswordFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.Authentication;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

/**
 * The plugin the program ships: the login with the program's users and, in multi-tenant mode, the
 * creation of a new firm before login.
 */
public class LisheaneDefaultPlugin implements LisheaneAuthenticationPlugin {

	@Override
	public Authentication getAuthentication() {
		return new LisheaneAuthentication();
	}

	@Override
	public Action getTenantCreator() {
		// Returning null outside multi-tenant mode makes
		// LisheaneAuthenticationPlugin.getTenantCreator skip this plugin.
		return LisheaneRepository.isMultiTenant() ? new TenantCreator() : null;
	}

	public static class NewTenant {
		public static final NewTenant $ = Keys.of(NewTenant.class);

		@NotEmpty
		@Size(255)
		public String name;

		@NotEmpty
		@Size(255)
		public String login;

		/**
		 * Kept as a char array and passed on to the user's password setter.
		 */
		@NotEmpty
		@Size(32)
		public char[] password;
	}

	public static class TenantCreator extends Editor<NewTenant, Integer> {

		@Override
		protected NewTenant createObject() {
			return new NewTenant();
		}

		@Override
		protected Form<NewTenant> createForm() {
			Form<NewTenant> form = new Form<>();
			form.line(NewTenant.$.name);
			form.line(NewTenant.$.login);
			form.line(new PasswordFormElement(NewTenant.$.password));
			return form;
		}

		@Override
		protected void validate(NewTenant newTenant, List<ValidationMessage> validationMessages) {
			// Both the demo login and any login that an existing user already has are refused; a
			// null login is left to the NotEmpty check.
			if (newTenant.login != null && (LisheaneAuthentication.DEMO_LOGIN.equals(newTenant.login) || Backend.execute(new LisheaneAuthentication.FindUserTransaction(newTenant.login)) != null)) {
				validationMessages.add(new ValidationMessage(NewTenant.$.login, Resources.getString("TenantCreator.loginExists")));
			}
		}

		@Override
		protected Integer save(NewTenant newTenant) {
			// The result is the number of the new tenant, which is handed on to finished.
			return Backend.execute(new CreateFirmTransaction(newTenant));
		}

		@Override
		protected void finished(Integer tenant) {
			Frontend.showMessage(Resources.getString("TenantCreator.created"));
		}
	}

	/**
	 * Stores the new tenant with its settings, the prepared data and its admin user. Gives back
	 * the tenant.
	 */
	public static class CreateFirmTransaction implements Transaction<Integer> {
		private static final long serialVersionUID = 1L;

		public static final int FIRST_TENANT = 100;

		private final NewTenant newTenant;

		public CreateFirmTransaction(NewTenant newTenant) {
			this.newTenant = newTenant;
		}

		@Override
		public Integer execute() {
			LisheaneRepository repository = (LisheaneRepository) repository();
			// Locking on the class keeps two creations in this JVM from reading the same tenant
			// list and choosing the same number.
			synchronized (LisheaneRepository.class) {
				List<Integer> tenants = repository.getTenants();
				// The new number is one more than the last listed tenant, or 100 when there is
				// none; for example, tenants 100 and 101 give 102.
				int tenant = new CreateTenantTransaction(tenants.isEmpty() ? FIRST_TENANT : tenants.get(tenants.size() - 1) + 1, newTenant.name).execute();
				// Data preparation and the user insert run in the new tenant, so they land in its
				// data and not in the caller's.
				repository.executeAsTenant(() -> {
					LisheaneRepository.PrepareDataTransaction.prepare();

					User user = new User();
					user.login = newTenant.login;
					user.password.setPassword(newTenant.password);
					user.roles.add(new UserRole("admin"));
					// The admin gets all Department codes along with the admin role.
					user.departments = Codes.get(Department.class);
					user.passwordChanged = true;
					user.tenant = tenant;
					insert(user);
				}, tenant);
				return tenant;
			}
		}
	}
}
