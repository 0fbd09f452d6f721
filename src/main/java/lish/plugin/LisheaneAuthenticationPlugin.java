package lish.plugin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.minimalj.frontend.action.Action;
import org.minimalj.security.Authentication;

/**
 * A plugin that gives the program its login. The first plugin that gives one counts.
 */
public interface LisheaneAuthenticationPlugin extends LisheanePlugin {

	public Authentication getAuthentication();

	/**
	 * @return the action that creates a new firm before login (multi-tenant mode) or null
	 */
	public default Action getTenantCreator() {
		return null;
	}

	public static Optional<Authentication> getAuthentication(List<LisheanePlugin> plugins) {
		return plugins.stream().filter(LisheaneAuthenticationPlugin.class::isInstance).map(p -> ((LisheaneAuthenticationPlugin) p).getAuthentication())
				.filter(Objects::nonNull).findFirst();
	}

	public static Optional<Action> getTenantCreator(List<LisheanePlugin> plugins) {
		return plugins.stream().filter(LisheaneAuthenticationPlugin.class::isInstance).map(p -> ((LisheaneAuthenticationPlugin) p).getTenantCreator())
				.filter(Objects::nonNull).findFirst();
	}
}
