/*
 * Checks that the CSV and vCard person imports each claim their file fully and create a customer
 * only once, even when the same file is imported twice. Each test builds its file in memory and
 * imports it through imported, which returns the single person found by name for the field checks.
 * Everything runs as admin.
 */
package lish.backend.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.person.Person;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

public class PersonImportsTest {

	/**
	 * Content is encoded as UTF-8, the same charset imported uses to read the headline back, so
	 * umlauts stay intact.
	 */
	private static Frontend.NamedFile file(String name, String content) {
		Frontend.NamedFile file = new Frontend.NamedFile();
		file.name = name;
		file.content = content.getBytes(StandardCharsets.UTF_8);
		return file;
	}

	private static Person imported(FileImport fileImport, Frontend.NamedFile file, String name) {
		// relevance gets the file name and only the first line, which is the CSV header or the
		// vCard BEGIN line, and must answer 100.
		String headline = new String(file.content, StandardCharsets.UTF_8).lines().findFirst().get();
		assertEquals(100, fileImport.relevance(file.name, headline));
		// The second import of the same file must not add a person, because the find below expects
		// exactly one match.
		fileImport.imprt(file);
		fileImport.imprt(file);
		List<Person> persons = Backend.find(Person.class, By.field(Person.$.name, name));
		assertEquals(1, persons.size());
		Person person = persons.get(0);
		assertTrue(person.isCustomer);
		assertTrue(person.number != null);
		return person;
	}

	@Test
	public void csvListGivesCustomersOnce() {
		LisheaneTestSupport.runAs(() -> {
			Frontend.NamedFile csv = file("kunden.csv", "Firma;Vorname;Name;Strasse;PLZ;Ort;E-Mail\n"
					+ ";Hans;Csvmann;Bahnhofstrasse 1;8000;Zürich;hans@example.ch\n"
					+ "Csv Handel AG;Eva;Meier;Weg 2;3000;Bern;info@example.ch\n");
			Person hans = imported(new PersonImport(), csv, "Csvmann");
			assertEquals("Hans", hans.firstName);
			assertEquals("Hans Csvmann\nBahnhofstrasse 1\n8000 Zürich", hans.address.toLine());
			assertEquals("hans@example.ch", hans.email);
			Person firm = imported(new PersonImport(), csv, "Csv Handel AG");
			assertTrue(firm.isCompany);
			assertEquals("Csv Handel AG\nEva Meier", firm.address.names);
		}, "admin");
	}

	@Test
	public void vcardGivesCustomerOnce() {
		LisheaneTestSupport.runAs(() -> {
			Frontend.NamedFile vcf = file("anna.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Vcardfrau;Anna;;;\r\nFN:Anna Vcardfrau\r\n"
					+ "ADR;TYPE=HOME:;;Seeweg 5;Luzern;;6000;Schweiz\r\nEMAIL:anna@example.ch\r\nEND:VCARD\r\n");
			Person anna = imported(new VcardImport(), vcf, "Vcardfrau");
			assertEquals("Anna Vcardfrau\nSeeweg 5\n6000 Luzern", anna.address.toLine());
			assertEquals("anna@example.ch", anna.email);
		}, "admin");
	}
}
