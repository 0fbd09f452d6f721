/*
 * Assortment code of supplier articles, with name and active flag inherited from Code.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class Assortment extends Code {

	public static final Assortment $ = Keys.of(Assortment.class);

	public Integer id;
}
