/*
 * Accepts receipts and bills as PDF or image files and hands them, together with any extracted
 * data, to BillImportCreator, which builds the bill. When a key is configured, extract sends the
 * file with a fixed prompt to GeminiClient and parse turns the returned JSON into an
 * ExpenseImportExtract. map then converts that extract into a closed Purchase with positions, and
 * ExpenseImportSupplier.mapTo fills a supplier Person. Fields that cannot be parsed become null,
 * so a poor extraction leaves gaps instead of failing the import.
 */
package lish.backend.sync;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lish.frontend.finance.BillImportCreator;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.util.StringUtils;

/**
 * Import of a receipt or supplier bill (PDF or image): the file is attached to a new bill. With
 * an extraction service configured, its data prefills the bill.
 */
public class ExpenseImport implements FileImport {

	/**
	 * Name of the configuration entry that holds the key; the key itself is read from
	 * Configuration when needed.
	 */
	public static final String GEMINI_API_KEY = "GeminiApiKey";

	public static boolean hasGeminiApiKey() {
		// An absent or empty setting turns extraction off, and the import then proceeds without
		// prefilled data.
		return !StringUtils.isEmpty(Configuration.get(GEMINI_API_KEY, null));
	}

	@Override
	public int relevance(String fileName, String headline) {
		String name = fileName.toLowerCase(Locale.ROOT);
		// The low score of 10 lets any other import that claims the same file name with a higher
		// relevance win; the headline is not considered.
		return name.endsWith(".pdf") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ? 10 : 0;
	}

	@Override
	public CharSequence render() {
		return "Beleg / Eingangsrechnung";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		// Extraction completes before BillImportCreator runs; without a key the creator receives
		// null.
		new BillImportCreator(file, hasGeminiApiKey() ? ExpenseImportExtract.extract(file) : null).run();
	}

	/**
	 * The data the extraction service found on the bill.
	 */
	public static class ExpenseImportExtract {
		/**
		 * The prompt asks for yyyy-mm-dd dates because date() parses them with LocalDate.parse,
		 * which expects ISO format.
		 */
		static final String PROMPT = "Extrahiere aus dieser Rechnung ein JSON-Objekt mit: supplier {name, street, zip, city, email}, "
				+ "date und dueDate (yyyy-mm-dd), total, positions [{text, qty, price, value}]. Fehlende Angaben weglassen.";

		public ExpenseImportSupplier supplier;
		public LocalDate date, dueDate;
		public BigDecimal total;
		/**
		 * Starts empty, so map() can iterate even when no positions were parsed.
		 */
		public final List<ExpenseImportPosition> positions = new ArrayList<>();

		public static ExpenseImportExtract extract(Frontend.NamedFile file) {
			String json = GeminiClient.generateContent(Configuration.get(GEMINI_API_KEY, null), PROMPT, mimeType(file.name), file.content);
			return parse(json);
		}

		static String mimeType(String fileName) {
			String name = fileName.toLowerCase(Locale.ROOT);
			// Any name that does not end in .pdf or .png is sent as JPEG, which covers .jpg and
			// .jpeg, the other endings relevance accepts.
			return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "image/jpeg";
		}

		@SuppressWarnings("unchecked")
		static ExpenseImportExtract parse(String json) {
			ExpenseImportExtract extract = new ExpenseImportExtract();
			// An empty response, or JSON that is not an object, yields an extract with all fields
			// null and no positions instead of an exception.
			Object read = !StringUtils.isEmpty(json) ? JsonReader.read(json) : null;
			if (!(read instanceof Map)) {
				return extract;
			}
			Map<String, Object> values = (Map<String, Object>) read;
			// The supplier is created only when the JSON holds a supplier object; otherwise it
			// stays null.
			if (values.get("supplier") instanceof Map) {
				Map<String, Object> s = (Map<String, Object>) values.get("supplier");
				extract.supplier = new ExpenseImportSupplier();
				extract.supplier.name = string(s.get("name"));
				extract.supplier.street = string(s.get("street"));
				extract.supplier.zip = string(s.get("zip"));
				extract.supplier.city = string(s.get("city"));
				extract.supplier.email = string(s.get("email"));
			}
			extract.date = date(values.get("date"));
			extract.dueDate = date(values.get("dueDate"));
			extract.total = decimal(values.get("total"));
			if (values.get("positions") instanceof List) {
				for (Object p : (List<Object>) values.get("positions")) {
					// Entries in positions that are not objects are skipped.
					if (p instanceof Map) {
						Map<String, Object> pv = (Map<String, Object>) p;
						ExpenseImportPosition position = new ExpenseImportPosition();
						position.text = string(pv.get("text"));
						position.qty = decimal(pv.get("qty"));
						position.price = decimal(pv.get("price"));
						position.value = decimal(pv.get("value"));
						extract.positions.add(position);
					}
				}
			}
			return extract;
		}

		private static String string(Object o) {
			return o != null ? o.toString() : null;
		}

		private static BigDecimal decimal(Object o) {
			try {
				// Numbers and numeric strings are parsed through toString, so 12.5 and "12.50"
				// both work, while text such as "CHF 12" gives null.
				return o != null ? new BigDecimal(o.toString()) : null;
			} catch (NumberFormatException x) {
				return null;
			}
		}

		private static LocalDate date(Object o) {
			try {
				return o != null ? LocalDate.parse(o.toString()) : null;
			} catch (RuntimeException x) {
				return null;
			}
		}

		/**
		 * A new purchase with the extracted positions, as the bill's positions.
		 */
		public Purchase map() {
			Purchase purchase = new Purchase();
			// init sets the purchase defaults first; the extracted date overrides the default only
			// when present.
			purchase.init();
			purchase.status = Purchase.PurchaseStatus.closed;
			if (date != null) {
				purchase.date = date;
			}
			for (ExpenseImportPosition p : positions) {
				PurchasePosition position = new PurchasePosition();
				position.setDocument(purchase);
				position.type = PurchasePosition.PositionType.article;
				// Every position takes the purchase's default VAT percent; the extraction supplies
				// no rates.
				position.vatPercent = purchase.getDefaultVatPercent();
				position.text = p.text;
				position.qty = p.qty;
				position.price = p.price;
				position.value = p.value;
				PurchasePosition.addPosition(purchase.positions, position);
			}
			// When nothing was extracted, one position carries only the total as its value (null
			// if no total was found), so the bill still has an amount line.
			if (purchase.positions.isEmpty()) {
				PurchasePosition position = new PurchasePosition();
				position.setDocument(purchase);
				position.type = PurchasePosition.PositionType.article;
				position.vatPercent = purchase.getDefaultVatPercent();
				position.value = total;
				PurchasePosition.addPosition(purchase.positions, position);
			}
			return purchase;
		}
	}

	public static class ExpenseImportSupplier {
		public String name, street, zip, city, email;

		public void mapTo(Person person) {
			// Marks the person as a supplier company and overwrites name, address and email,
			// including with null values.
			person.isCompany = true;
			person.isSupplier = true;
			person.name = name;
			person.address.street = street;
			person.address.zip = zip;
			person.address.city = city;
			person.email = email;
		}
	}

	public static class ExpenseImportPosition {
		public String text;
		public BigDecimal qty, price, value;
	}
}
