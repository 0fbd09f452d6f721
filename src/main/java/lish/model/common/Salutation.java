/*
 * Salutation code, with name and active flag inherited from Code.
 */
package lish.model.common;

import org.minimalj.model.Keys;

public class Salutation extends Code {
	public static final Salutation $ = Keys.of(Salutation.class);

	public Integer id;
}
