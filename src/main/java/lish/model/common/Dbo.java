package lish.model.common;

import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * An entity that is deactivated instead of deleted.
 */
public abstract class Dbo extends DboBase {

	public Boolean active = Boolean.TRUE;

	public boolean isActive() {
		return !Boolean.FALSE.equals(active);
	}

	/**
	 * Criteria for the active rows. Called on the key object ($) of the class.
	 */
	public Criteria active() {
		Dbo key = Keys.isKeyObject(this) ? this : Keys.of(getClass());
		return By.field(key.active, Boolean.TRUE);
	}

	public static class ActiveColumn extends Column<Object, Boolean> {

		public ActiveColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(Object row, Boolean value) {
			return !Boolean.FALSE.equals(value) ? "✓" : null;
		}
	}
}
