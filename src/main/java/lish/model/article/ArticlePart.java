package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * A part of a bundle, or (isPackage) the article packed in a package.
 */
public class ArticlePart {

	public static final ArticlePart $ = Keys.of(ArticlePart.class);

	@NotEmpty
	public Boolean isPackage = false;

	@NotEmpty
	public Article.ArticleRef part;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	/**
	 * Example: "2 x A1"; without quantity only the number.
	 */
	public String renderNumber() {
		String number = part != null ? part.number : "";
		return qty != null ? Rendering.render(qty, Keys.getProperty($.qty)) + " x " + number : number;
	}
}
