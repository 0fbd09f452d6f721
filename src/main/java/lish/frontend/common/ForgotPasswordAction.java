/*
 * Resets a password through an editor. The form takes a login, validate rejects a login that
 * FindUserTransaction cannot find, and save runs ResetPasswordTransaction in the backend. That
 * transaction generates a new password, stores it on the user and mails it to the login as the
 * address. Its Boolean result chooses the message shown at the end.
 */
package lish.frontend.common;

import java.util.List;

import lish.LisheaneAuthentication.FindUserTransaction;
import lish.backend.common.MailServer;
import lish.model.admin.User;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.model.Password;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

/**
 * Asks for the login and sets a new password for it. The password is mailed to the login.
 */
public class ForgotPasswordAction extends Editor<ForgotPasswordAction.ForgotPassword, Boolean> {

	public static class ForgotPassword {
		public static final ForgotPassword $ = Keys.of(ForgotPassword.class);

		@NotEmpty
		@Size(255)
		public String login;
	}

	@Override
	protected ForgotPassword createObject() {
		return new ForgotPassword();
	}

	@Override
	protected Form<ForgotPassword> createForm() {
		Form<ForgotPassword> form = new Form<>();
		form.line(ForgotPassword.$.login);
		return form;
	}

	@Override
	protected void validate(ForgotPassword forgotPassword, List<ValidationMessage> validationMessages) {
		// A null login is left to the NotEmpty check; only a filled login is looked up, and if no
		// user is found, saving is blocked.
		if (forgotPassword.login != null && Backend.execute(new FindUserTransaction(forgotPassword.login)) == null) {
			validationMessages.add(new ValidationMessage(ForgotPassword.$.login, Resources.getString("ForgotPasswordAction.unknownLogin")));
		}
	}

	@Override
	protected Boolean save(ForgotPassword forgotPassword) {
		return Backend.execute(new ResetPasswordTransaction(forgotPassword.login));
	}

	@Override
	protected void finished(Boolean reset) {
		// A false or null result shows the unknown-login message, for example when the transaction
		// no longer finds the user.
		Frontend.showMessage(Resources.getString(Boolean.TRUE.equals(reset) ? "ForgotPasswordAction.sent" : "ForgotPasswordAction.unknownLogin"));
	}

	/**
	 * Sets a new password for the login and mails it. False if there is no such login.
	 */
	public static class ResetPasswordTransaction implements Transaction<Boolean> {
		private static final long serialVersionUID = 1L;

		private final String login;

		public ResetPasswordTransaction(String login) {
			this.login = login;
		}

		@Override
		public Boolean execute() {
			// The user is looked up again inside the transaction, because nothing from the
			// validation is carried over.
			User user = new FindUserTransaction(login).execute();
			if (user == null) {
				return false;
			}
			// Generates a new ten-character password; the same characters are stored and then
			// mailed.
			char[] password = Password.generatePassword(10);
			user.password.setPassword(password);
			user.passwordChanged = false;
			Runnable update = () -> update(user);
			// A user with a tenant is saved through the repository as that tenant; a user without
			// one is updated directly.
			if (user.tenant != null) {
				((LisheaneRepository) repository()).executeAsTenant(update, user.tenant);
			} else {
				update.run();
			}
			// The mail is sent only after the update has run, and the login serves as the
			// recipient address.
			MailServer.send(login, Resources.getString("ForgotPasswordAction.mail.subject"),
					Resources.getString("ForgotPasswordAction.mail.text") + " " + new String(password));
			return true;
		}
	}
}
