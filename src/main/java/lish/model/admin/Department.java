package lish.model.admin;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * A part of the firm (e.g. a second shop) that documents and VAT declarations belong to.
 */
public class Department extends Code {
	public static final Department $ = Keys.of(Department.class);

	public Integer id;
}
