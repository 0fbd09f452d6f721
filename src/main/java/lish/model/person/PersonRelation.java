package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * The relation of one person to another, e.g. a contact person of a firm.
 */
public class PersonRelation {
	public static final PersonRelation $ = Keys.of(PersonRelation.class);

	public Integer id;

	@NotEmpty
	public PersonView person;

	@NotEmpty
	public PersonRelationType type;

	@NotEmpty
	public PersonView relatedPerson;
}
