package lish.frontend.admin;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.util.resources.Resources;

/**
 * Shows the name and the version of the program.
 */
public class AboutAction extends Action {

	@Override
	public void run() {
		Frontend.showMessage(Application.getInstance().getName() + " " + Resources.getString("AboutAction.version"));
	}
}
