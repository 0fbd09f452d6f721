package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Remembers under which outside key an object was imported, so a second import finds it again.
 */
public class SyncSimple {
	public static final SyncSimple $ = Keys.of(SyncSimple.class);

	public Integer id;

	@NotEmpty
	public SyncClass syncClass;

	@NotEmpty
	@Size(255)
	public String externalId;

	public Integer objectId;

	public static enum SyncClass {
		article, person, accountTrx, bill;
	}
}
