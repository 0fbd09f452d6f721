/*
 * Lists the code tables by their localized names and opens the matching page when one is chosen.
 * The constructor fills an ordered map from each name to a page supplier. load turns the keys into
 * CodeTable rows, and getDetailPage looks up the row's name again, so a page is created only on
 * selection, and anew each time. The eleven plain Code classes share CodeTablePage, while the two
 * VAT tables have their own page classes.
 */
package lish.frontend.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lish.frontend.finance.VatMethodTablePage;
import lish.frontend.finance.VatValueTablePage;
import lish.model.admin.Department;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.article.Assortment;
import lish.model.article.SalesCategory;
import lish.model.common.Code;
import lish.model.common.Salutation;
import lish.model.common.Tag;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.Discount;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;

import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.resources.Resources;

/**
 * The code tables of the program. Each opens in its own table page.
 */
public class CodesTablePage extends TableDetailPage<CodesTablePage.CodeTable> {

	/**
	 * Insertion order gives the row order. If two classes have the same localized name, the entry
	 * keeps the first position but holds the later supplier.
	 */
	private final Map<String, Supplier<Page>> pages = new LinkedHashMap<>();

	public CodesTablePage() {
		for (Class<? extends Code> clazz : List.of(Department.class, ArticleGroup.class, ArticleBrand.class, ArticleUnit.class, SalesCategory.class, Assortment.class, Discount.class, Salutation.class, Title.class, Tag.class, TextTemplate.class)) {
			// Each lambda captures its own clazz, so every name opens the page of its own class.
			pages.put(Resources.getString(clazz), () -> new CodeTablePage<>(clazz));
		}
		pages.put(Resources.getString(VatMethod.class), VatMethodTablePage::new);
		pages.put(Resources.getString(VatValue.class), VatValueTablePage::new);
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { CodeTable.$.name };
	}

	@Override
	protected List<CodeTable> load() {
		return pages.keySet().stream().map(CodeTable::new).toList();
	}

	@Override
	protected Page getDetailPage(CodeTable codeTable) {
		// The row name is the map key, so only rows produced by load find a page.
		return pages.get(codeTable.name).get();
	}

	public static class CodeTable {
		public static final CodeTable $ = Keys.of(CodeTable.class);

		@Size(255)
		public String name;

		public CodeTable() {
			// for Keys
		}

		public CodeTable(String name) {
			this.name = name;
		}
	}
}
