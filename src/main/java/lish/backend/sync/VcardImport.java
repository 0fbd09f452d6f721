/*
 * Parses every vCard in a UTF-8 .vcf file with ez-vcard and maps each card to a Person. Cards with
 * an organization become companies, with the contact's name as an extra address line, and only the
 * first address, email and phone are taken. The list is stored by
 * PersonImport.StoreCustomersTransaction, which applies its duplicate check and numbering.
 */
package lish.backend.sync;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.util.StringUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;

/**
 * A .vcf file with one or more vCards. Each card becomes a customer.
 */
public class VcardImport implements FileImport {

	@Override
	public int relevance(String fileName, String headline) {
		// Scores 100 for a .vcf name, or for a first line that is exactly BEGIN:VCARD, ignoring
		// case and surrounding spaces.
		if (fileName.toLowerCase().endsWith(".vcf") || headline.trim().equalsIgnoreCase("BEGIN:VCARD")) {
			return 100;
		} else {
			return 0;
		}
	}

	@Override
	public CharSequence render() {
		return "vCard";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new PersonImport.StoreCustomersTransaction(read(file)));
	}

	static List<Person> read(Frontend.NamedFile file) {
		List<Person> persons = new ArrayList<>();
		for (VCard vcard : Ezvcard.parse(new String(file.content, StandardCharsets.UTF_8)).all()) {
			Person person = new Person();
			StructuredName structuredName = vcard.getStructuredName();
			if (structuredName != null) {
				person.firstName = blankToNull(structuredName.getGiven());
				person.name = blankToNull(structuredName.getFamily());
			}
			// The formatted name is used only when the structured family name is missing or blank.
			if (person.name == null && vcard.getFormattedName() != null) {
				person.name = blankToNull(vcard.getFormattedName().getValue());
			}
			Organization organization = vcard.getOrganization();
			// A non-blank first organization value makes a company; the contact name is built
			// before firstName is cleared, so it survives in the address names.
			if (organization != null && !organization.getValues().isEmpty() && !StringUtils.isBlank(organization.getValues().get(0))) {
				String company = organization.getValues().get(0).trim();
				String contactName = Person.getName(false, person.firstName, person.name);
				person.isCompany = true;
				person.firstName = null;
				person.name = company;
				person.address.names = StringUtils.isBlank(contactName) ? company : company + "\n" + contactName;
			}
			if (!vcard.getAddresses().isEmpty()) {
				ezvcard.property.Address address = vcard.getAddresses().get(0);
				person.address.street = blankToNull(address.getStreetAddress());
				person.address.zip = blankToNull(address.getPostalCode());
				person.address.city = blankToNull(address.getLocality());
			}
			if (!vcard.getEmails().isEmpty()) {
				person.email = blankToNull(vcard.getEmails().get(0).getValue());
			}
			if (!vcard.getTelephoneNumbers().isEmpty()) {
				person.phone = blankToNull(vcard.getTelephoneNumbers().get(0).getText());
			}
			// Cards that end up without any name are skipped.
			if (person.name != null) {
				persons.add(person);
			}
		}
		return persons;
	}

	/**
	 * Also trims kept values, so " x " becomes "x".
	 */
	private static String blankToNull(String s) {
		return StringUtils.isBlank(s) ? null : s.trim();
	}
}
