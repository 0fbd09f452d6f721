/*
 * Tag code, with name and active flag inherited from Code.
 */
package lish.model.common;

import org.minimalj.model.Keys;

public class Tag extends Code {
	public static final Tag $ = Keys.of(Tag.class);

	public Integer id;
}
