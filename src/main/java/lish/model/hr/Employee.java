package lish.model.hr;

import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * A person employed by the firm.
 */
public class Employee {
	public static final Employee $ = Keys.of(Employee.class);

	public Integer id;

	@NotEmpty
	public PersonView person;
}
