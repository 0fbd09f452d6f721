package lish.backend.common;

import org.minimalj.transaction.Transaction;

/**
 * Reads an entity with its own values only: referenced entities hold just their id.
 */
public class ReadShallowTransaction<T> implements Transaction<T> {
	private static final long serialVersionUID = 1L;

	private final Class<T> clazz;
	private final Object id;

	public ReadShallowTransaction(Class<T> clazz, Object id) {
		this.clazz = clazz;
		this.id = id;
	}

	@Override
	public T execute() {
		return sqlRepository().getTable(clazz).readDontLoadReferences(id);
	}
}
