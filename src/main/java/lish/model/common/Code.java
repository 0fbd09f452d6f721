package lish.model.common;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.Criteria;

/**
 * A code the user maintains (e.g. article group, department). Codes are deactivated, not
 * deleted, so the ones in use stay readable.
 */
public abstract class Code extends Dbo implements org.minimalj.model.Code, Rendering {

	@Size(255)
	@Searched
	public String name;

	/**
	 * Criteria for the codes offered for selection. Called on the key object ($) of the class.
	 */
	public Criteria visible() {
		return active();
	}

	@Override
	public CharSequence render() {
		return name;
	}
}
