package lish.model.person;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A kind of relation between two persons, e.g. employee of, member of.
 */
public class PersonRelationType implements Code, Rendering {
	public static final PersonRelationType $ = Keys.of(PersonRelationType.class);

	public Integer id;

	@Size(100)
	@NotEmpty
	public String name;

	@Override
	public String render() {
		return name;
	}
}
