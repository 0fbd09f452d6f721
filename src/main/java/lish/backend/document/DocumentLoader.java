/*
 * Builds list rows of one document class as DocumentView objects: load picks the documents and
 * view copies the common columns. Without a related document, every document of the class is
 * returned, highest id first. With one, only the documents tied to it are returned, and any other
 * combination of class and relation gives an empty list.
 */
package lish.backend.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.properties.FlatProperties;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Loads the documents of a class as rows: all of them, or those related to a given document
 * (the deliveries and invoices of a sale, the sale and invoices of a delivery, the sales of an
 * invoice).
 */
public class DocumentLoader<DOC extends Document<?, ?>> implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	private final ClassHolder<DOC> clazz;
	private final Document<?, ?> relatedTo;

	public DocumentLoader(Class<DOC> clazz, Document<?, ?> relatedTo) {
		this.clazz = new ClassHolder<>(clazz);
		this.relatedTo = relatedTo;
	}

	public DocumentLoader(Class<DOC> clazz) {
		this(clazz, null);
	}

	@Override
	public List<DocumentView> execute() {
		List<DocumentView> result = new ArrayList<>();
		for (Document<?, ?> document : load()) {
			result.add(view(document));
		}
		return result;
	}

	private List<? extends Document<?, ?>> load() {
		Class<DOC> c = clazz.getClazz();
		if (relatedTo == null) {
			List<DOC> documents = new ArrayList<>(repository().find(c, By.ALL));
			// Sorting by descending id puts the latest inserted documents first: ids 5, 9, 7
			// become 9, 7, 5.
			documents.sort((a, b) -> Integer.compare(b.id, a.id));
			return documents;
		}
		// A delivery stands for its sale here, so deliveries and invoices are found the same way
		// from a sale or from one of its deliveries.
		Sale sale = relatedTo instanceof Sale s ? s : relatedTo instanceof Delivery d ? d.sale : null;
		if (c == Delivery.class && sale != null) {
			return repository().find(Delivery.class, By.field(Delivery.$.sale, sale));
		} else if (c == Invoice.class && sale != null) {
			// This filter runs in memory: every invoice is loaded and kept only if one of its sale
			// links points at the sale's id.
			return repository().find(Invoice.class, By.ALL).stream().filter(i -> i.sales.stream().anyMatch(s -> s.sale != null && Objects.equals(s.sale.id, sale.id))).toList();
		} else if (c == Sale.class && relatedTo instanceof Delivery) {
			return List.of(repository().read(Sale.class, sale.id));
		} else if (c == Sale.class && relatedTo instanceof Invoice invoice) {
			// Invoice links without a sale are skipped, and each sale is read fresh by its id.
			return invoice.sales.stream().filter(s -> s.sale != null).map(s -> repository().read(Sale.class, s.sale.id)).toList();
		}
		return List.of();
	}

	/**
	 * The row of a document with the columns it has.
	 */
	public static DocumentView view(Document<?, ?> document) {
		DocumentView view = new DocumentView();
		view.id = document.id;
		view.documentType = DocumentView.DocumentType.valueOf(document.getClass());
		view.number = document.number;
		view.status = document.getDocumentStatus();
		PersonView person = document.getPerson();
		if (person != null) {
			// Purchase-side documents fill the supplier column and all others fill the customer
			// column, both with the person's id.
			if (document instanceof Purchase || document instanceof Bill || document instanceof Intake) {
				view.supplier = person.id;
			} else {
				view.customer = person.id;
			}
		}
		view.lastUpdate = document.lastUpdate;
		view.date = document.date;
		view.address = document.address;
		view.user = document.lastChangeUser;
		view.note = document.note;
		if (document instanceof Sale sale) {
			view.saleType = sale.saleType;
			view.subject = sale.documentTexts.subject;
		}
		if (document instanceof BusinessDocument<?, ?> businessDocument) {
			view.currency = businessDocument.currency;
		}
		// Only some document classes have these four columns, so value reads them by property name
		// and gives null where the class lacks the property.
		view.dueDate = (java.time.LocalDate) value(document, "dueDate");
		view.value = (java.math.BigDecimal) value(document, "value");
		view.valueInvoiced = (java.math.BigDecimal) value(document, "valueInvoiced");
		view.valuePaid = (java.math.BigDecimal) value(document, "valuePaid");
		return view;
	}

	private static Object value(Object object, String fieldName) {
		return FlatProperties.hasProperty(object.getClass(), fieldName) ? FlatProperties.getValue(object, fieldName) : null;
	}
}
