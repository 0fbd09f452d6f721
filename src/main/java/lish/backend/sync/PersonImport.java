/*
 * Reads a UTF-8 CSV of contacts into Person objects on the calling side, then stores them in
 * StoreCustomersTransaction, which VcardImport also reuses. read removes a byte order mark, picks
 * the separator from the first line, and looks up each value by its header title. The transaction
 * skips persons already stored, gives each new one the next person number and marks it as a
 * customer.
 */
package lish.backend.sync;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;
import org.minimalj.util.StringUtils;

/**
 * A CSV list of persons (columns Firma, Vorname, Name, Strasse, PLZ, Ort, E-Mail, Telefon; comma
 * or semicolon separated). Each person becomes a customer.
 */
public class PersonImport implements FileImport {

	@Override
	public int relevance(String fileName, String headline) {
		// Scores 100 only for .csv files whose first line contains both Name and Vorname, matched
		// case-sensitively as substrings.
		if (fileName.toLowerCase().endsWith(".csv") && headline.contains("Name") && headline.contains("Vorname")) {
			return 100;
		} else {
			return 0;
		}
	}

	@Override
	public CharSequence render() {
		return "Personen";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		// Parsing happens here, outside the transaction, and only storing runs through Backend.
		Backend.execute(new StoreCustomersTransaction(read(file)));
	}

	static List<Person> read(Frontend.NamedFile file) {
		// The byte order mark is removed so the first header title matches; the text is then
		// re-encoded because CsvReader takes a stream.
		String content = new String(file.content, StandardCharsets.UTF_8).replace("\uFEFF", "");
		CsvReader reader = new CsvReader(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		String firstLine = content.lines().findFirst().orElse("");
		// A semicolon is used only when the first line has semicolons and no comma, so
		// "Name;Vorname" switches to ';' while "Name,Vorname;x" stays comma-separated.
		if (firstLine.indexOf(';') >= 0 && firstLine.indexOf(',') < 0) {
			reader.setSeparator(';');
		}
		List<String> headline = reader.readRecord();
		List<Person> persons = new ArrayList<>();
		// An empty file gives an empty list.
		if (headline == null) {
			return persons;
		}
		// Header titles are trimmed so " Name" still matches the column lookup.
		headline.replaceAll(String::trim);
		reader.readValues(values -> {
			String company = value(values, headline, "Firma");
			String firstName = value(values, headline, "Vorname");
			String name = value(values, headline, "Name");
			Person person = new Person();
			// A non-blank Firma makes a company: the company becomes the name, and the contact's
			// names go on a second line of the address names.
			person.isCompany = !StringUtils.isBlank(company);
			if (person.isCompany) {
				person.name = company;
				String contactName = Person.getName(false, firstName, name);
				person.address.names = StringUtils.isBlank(contactName) ? company : company + "\n" + contactName;
			} else {
				person.firstName = firstName;
				person.name = name;
			}
			person.address.street = value(values, headline, "Strasse");
			person.address.zip = value(values, headline, "PLZ");
			person.address.city = value(values, headline, "Ort");
			person.email = value(values, headline, "E-Mail");
			person.phone = value(values, headline, "Telefon");
			// Rows with neither a company nor a name are dropped.
			if (!StringUtils.isBlank(person.name)) {
				persons.add(person);
			}
		});
		return persons;
	}

	private static String value(List<String> values, List<String> headline, String column) {
		int index = headline.indexOf(column);
		// A missing column, a row shorter than the header, or a blank cell all give null.
		if (index < 0 || index >= values.size() || StringUtils.isBlank(values.get(index))) {
			return null;
		}
		return values.get(index).trim();
	}

	/**
	 * Stores the persons as customers with the next person numbers. A person with the same name,
	 * first name and zip as one already stored is left out. Returns the number of new customers.
	 */
	public record StoreCustomersTransaction(List<Person> persons) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			int count = 0;
			for (Person person : persons) {
				// Duplicates are checked against stored persons, and persons inserted earlier in
				// this loop are checked too, so a repeated row in the same file is also skipped.
				List<Person> sameName = repository().find(Person.class, By.field(Person.$.name, person.name));
				if (sameName.stream().anyMatch(p -> Objects.equals(p.firstName, person.firstName) && Objects.equals(p.address.zip, person.address.zip))) {
					continue;
				}
				person.isCustomer = true;
				// A number is drawn only for persons that are actually inserted.
				person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
				person.fillAddressNames();
				repository().insert(person);
				count++;
			}
			return count;
		}
	}
}
