/*
 * Reads the document of the held class by id and answers true only if the document exists and one
 * of its positions has an article that reports variations. A missing document, or positions
 * without an article, give false.
 */
package lish.backend.document;

import lish.model.document.Document;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Tells whether a stored document has a position with an article variant.
 */
public class DocumentVariationsTransaction implements Transaction<Boolean> {
	private static final long serialVersionUID = 1L;

	private final ClassHolder<? extends Document<?, ?>> classHolder;
	private final Integer id;

	public DocumentVariationsTransaction(ClassHolder<? extends Document<?, ?>> classHolder, Integer id) {
		this.classHolder = classHolder;
		this.id = id;
	}

	@Override
	public Boolean execute() {
		Document<?, ?> document = repository().read(classHolder.getClazz(), id);
		return document != null && document.positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().hasVariations());
	}
}
