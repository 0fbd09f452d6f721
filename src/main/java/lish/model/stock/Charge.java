/*
 * A production batch of an article, identified by a number usually set by the manufacturer. It
 * renders as its number and sorts by it.
 */
package lish.model.stock;

import java.time.LocalDate;

import lish.model.article.Article;
import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

public class Charge extends DboBase implements Rendering, Comparable<Charge> {

	public static final Charge $ = Keys.of(Charge.class);

	public Long id;

	@NotEmpty
	@Comment("Bei einer Verpackungseinheit muss hier auf den Artikel verwiesen werden aus dem die VE besteht")
	public Article.ArticleRef article;

	@Size(255)
	@Width(150)
	@Comment("Bezeichnung der Charge. Meistens vom Hersteller vergeben")
	@NotEmpty
	public String number;
	
	public LocalDate productionDate;

	@Override
	public CharSequence render() {
		return number;
	}

	@Override
	public int compareTo(Charge o) {
		// Number comparison is plain string order, so "B10" sorts before "B9".
		return number.compareTo(o.number);
	}

}
