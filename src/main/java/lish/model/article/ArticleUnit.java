/*
 * Article units as codes with a string id. The constants carry only id and name, and piece() reads
 * the stored PIECE row through Codes by that id.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * Unit of an article. The constants are inserted when the repository is created.
 */
public class ArticleUnit extends Code {

	public static final ArticleUnit $ = Keys.of(ArticleUnit.class);

	/**
	 * The constants are not repository rows; use piece() or Codes.get for the stored instance.
	 */
	public static final ArticleUnit PIECE = new ArticleUnit("STK", "Stück");
	public static final ArticleUnit BOTTLE = new ArticleUnit("BO", "Flasche");
	public static final ArticleUnit HOUR = new ArticleUnit("H", "Stunde");
	public static final ArticleUnit KILOGRAM = new ArticleUnit("KG", "kg");
	public static final ArticleUnit METER = new ArticleUnit("M", "m");
	public static final ArticleUnit LITER = new ArticleUnit("L", "l");

	@Size(8)
	public String id;

	/**
	 * The public constructor is for the repository; the private one builds only the constants.
	 */
	public ArticleUnit() {
		// for the repository
	}

	private ArticleUnit(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static ArticleUnit piece() {
		return Codes.get(ArticleUnit.class, PIECE.id);
	}
}
