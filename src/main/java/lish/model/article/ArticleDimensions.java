/*
 * Length, width and height of an article, rendered as one text with a dash for each missing value.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;

@Comment("Masse in mm")
public class ArticleDimensions implements Rendering {

	public static final ArticleDimensions $ = Keys.of(ArticleDimensions.class);

	public Integer length;

	public Integer width;

	public Integer height;

	/**
	 * Example: "300 x 200 x 10"; empty when no value is set.
	 */
	@Override
	public CharSequence render() {
		// All three null give an empty string; length 300 and height 10 without width give "300 x
		// - x 10".
		if (length == null && width == null && height == null) {
			return "";
		}
		return value(length) + " x " + value(width) + " x " + value(height);
	}

	private static String value(Integer value) {
		return value != null ? value.toString() : "-";
	}
}
