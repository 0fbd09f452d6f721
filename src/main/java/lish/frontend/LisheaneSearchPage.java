/*
 * Runs one search over articles, persons and documents, merges the hits into SearchResult rows,
 * and createDetailPage opens the page that fits the object kept in each row. With a query, each
 * type is searched with By.search and the rows stay in type order: articles, persons, then each
 * document type. In recent mode persons are skipped, each type is limited and ordered by
 * lastUpdate, and the merged list is sorted again and cut.
 */
package lish.frontend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.article.Article;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SearchPage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * Finds articles, persons and documents by number or name. Without a query (the dash on the start
 * page) it lists the articles and documents changed last.
 */
public class LisheaneSearchPage extends SearchPage<LisheaneSearchPage.SearchResult> {

	/**
	 * Caps each query in recent mode and also the merged list.
	 */
	private static final int RECENT_COUNT = 10;

	private final String query;

	public LisheaneSearchPage() {
		this(null);
	}

	public LisheaneSearchPage(String query) {
		super(query, new Object[] { SearchResult.$.type, SearchResult.$.number, SearchResult.$.name, SearchResult.$.date });
		this.query = query;
	}

	@Override
	public String getName() {
		return Resources.getString(LisheaneSearchPage.class);
	}

	@Override
	public String getTitle() {
		// The recent title depends only on a null query, while load also treats a blank query as
		// recent.
		return query != null ? super.getTitle() : Resources.getString("LisheaneSearchPage.recent");
	}

	@Override
	protected List<SearchResult> load(String query) {
		boolean recent = query == null || query.isBlank();
		List<SearchResult> results = new ArrayList<>();
		// In recent mode this takes the 10 articles changed last; with a query it takes every
		// match without a limit.
		for (Article article : Backend.find(Article.class, recent ? By.all().order(Article.$.lastUpdate, false).limit(RECENT_COUNT) : By.search(query))) {
			results.add(new SearchResult(article, article.number, article.name, null, article.lastUpdate));
		}
		if (!recent) {
			for (Person person : Backend.find(Person.class, By.search(query))) {
				results.add(new SearchResult(person, person.number, person.render().toString(), null, null));
			}
		}
		for (DocumentView.DocumentType documentType : DocumentView.DocumentType.values()) {
			Class<? extends Document<?, ?>> clazz = documentType.getClazz();
			if (clazz != null) {
				// The key object of the concrete document class supplies that class's lastUpdate
				// field for ordering.
				Document<?, ?> keys = Keys.of(clazz);
				for (Document<?, ?> document : Backend.find(clazz, recent ? By.all().order(keys.lastUpdate, false).limit(RECENT_COUNT) : By.search(query))) {
					String name = document.getPerson() != null ? document.getPerson().getName() : null;
					results.add(new SearchResult(document, document.number, name, document.date, document.lastUpdate));
				}
			}
		}
		if (recent) {
			// Sorts newest first, with rows lacking lastUpdate at the end. For example, 10
			// articles and 10 rows of each document type are sorted together and only the first 10
			// are kept.
			results.sort(Comparator.comparing((SearchResult r) -> r.lastUpdate, Comparator.nullsLast(Comparator.reverseOrder())));
			// Math.min covers the case of fewer than 10 rows; subList returns a view of the sorted
			// list.
			return results.subList(0, Math.min(RECENT_COUNT, results.size()));
		}
		return results;
	}

	@Override
	protected Page createDetailPage(SearchResult result) {
		if (result.object instanceof Article) {
			return new ArticlePage((Article) result.object);
		} else if (result.object instanceof Person) {
			return new PersonPage(ViewUtils.view((Person) result.object, new PersonView()));
		} else {
			// Any object that is neither an article nor a person was added in the document loop,
			// so the cast holds.
			return ((Document<?, ?>) result.object).createPage(null);
		}
	}

	public static class SearchResult {
		public static final SearchResult $ = Keys.of(SearchResult.class);

		@Size(30)
		public String type;
		@Size(32)
		public String number;
		@Size(255)
		public String name;
		public LocalDate date;

		/**
		 * Private and transient, so neither is a column: object serves the detail page and
		 * lastUpdate only the sort.
		 */
		private transient Object object;
		private transient LocalDateTime lastUpdate;

		public SearchResult() {
			// for Keys
		}

		public SearchResult(Object object, String number, String name, LocalDate date, LocalDateTime lastUpdate) {
			this.object = object;
			// The type column shows the resource text of the object's class.
			this.type = Resources.getString(object.getClass());
			this.number = number;
			this.name = name;
			this.date = date;
			this.lastUpdate = lastUpdate;
		}
	}
}
