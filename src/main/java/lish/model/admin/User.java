/*
 * Login account that serves as UserData: id, login as name, the password object and the role list.
 * It also holds departments and an optional tenant. The nested Favorite stores a named route for
 * one user.
 */
package lish.model.admin;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;

public class User implements UserData {
	public static final User $ = Keys.of(User.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	public String login;

	/**
	 * Final and created with the user, so getPassword never returns null.
	 */
	public final Password password = new Password();

	public List<UserRole> roles = new ArrayList<>();

	public List<Department> departments = new ArrayList<>();

	public Boolean passwordChanged;

	/**
	 * The firm the user belongs to (multi-tenant mode), null for the single firm.
	 */
	public Integer tenant;

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String getName() {
		// The login doubles as the user's name for UserData.
		return login;
	}

	@Override
	public Password getPassword() {
		return password;
	}

	@Override
	public List<UserRole> getRoles() {
		return roles;
	}

	public static class Favorite {
		public static final Favorite $ = Keys.of(Favorite.class);

		public Integer id;

		@NotEmpty
		public User user;

		@NotEmpty
		@Size(255)
		public String name;

		@NotEmpty
		@Size(255)
		public String route;
	}
}
