package lish.model.person;

import java.time.LocalDate;

import lish.model.common.Tag;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * A contact with a person: a call, a meeting, a letter, with an optional reminder.
 */
public class Contact {
	public static final Contact $ = Keys.of(Contact.class);

	public Integer id;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public PersonView person;

	public ContactType type;

	@Size(1)
	public Integer priority;

	public Boolean todo;

	public LocalDate reminder;

	public Tag tag;

	@Size(4000)
	@Searched
	public String text;

	public enum ContactType {
		phone, email, meeting, letter, other;
	}
}
