/*
 * Imports an article export file in one transaction, in dependency order. Codes come first, then
 * article bases, then articles. Along the way a map per class records each old id and the new one.
 * Articles are inserted without parts and prototype, and a second pass links those, because a
 * reference may point to an article that comes later in the file. Bases left without articles are
 * deleted, and the stored quantities become initial inventory.
 */
package lish.backend.sync;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.frontend.article.ArticleTablePage.ExportArticlesAction.ArticlesDto;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.common.Code;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.GenericUtils;
import org.minimalj.util.IdUtils;

/**
 * Reads back the articles_*.json that the article list exports. Codes are matched by name, article
 * bases and articles get new ids, articles whose number and variant exist already are skipped and
 * the quantity of an article goes in as initial inventory.
 */
public class ArticleImport implements FileImport {

	@Override
	public int relevance(String fileName, String headline) {
		// Example: "articles_1.json" scores 100, while "articles.json" or "articles_1.csv" score
		// 0.
		return fileName.startsWith("articles_") && fileName.endsWith(".json") ? 100 : 0;
	}

	@Override
	public CharSequence render() {
		return "Artikel (Export)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		// The whole import runs as one backend transaction.
		Backend.execute(new ArticleImportTransaction(file));
	}

	public record ArticleImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		@Override
		@SuppressWarnings("unchecked")
		public Integer execute() {
			Map<String, Object> json = (Map<String, Object>) JsonReader.read(file.getInputStream());
			// old id -> new id, per class
			Map<Class<?>, Map<Object, Object>> ids = new HashMap<>();

			// Each name is both a key in the JSON and a list field of ArticlesDto, and the generic
			// element type of that field gives the code class.
			for (String codeList : List.of("articleBrandList", "articleGroupList", "salesCategoryList")) {
				Class<? extends Code> clazz = (Class<? extends Code>) GenericUtils.getGenericClass(field(ArticlesDto.class, codeList));
				for (Object value : list(json, codeList)) {
					Code code = (Code) create((Map<String, Object>) value, clazz, ids);
					Object oldId = IdUtils.getId(code);
					// A code with the same name is reused and keeps its id. Only unknown names are
					// inserted.
					List<? extends Code> existing = repository().find(clazz, By.field(((Code) Keys.of(clazz)).name, code.name));
					// The id is cleared so that the insert creates a new one. The old id was read
					// beforehand for the map.
					IdUtils.setId(code, null);
					Object newId = existing.isEmpty() ? repository().insert(code) : IdUtils.getId(existing.get(0));
					ids.computeIfAbsent(clazz, c -> new HashMap<>()).put(oldId, newId);
				}
				// The cache is cleared so that Codes.get in convert finds the codes just inserted.
				Codes.invalidateCodeCache(clazz);
			}

			// Bases are always inserted as new, even when an equal one exists, and their new ids
			// replace the old ones for the articles that follow.
			for (Object value : list(json, "articleBaseList")) {
				ArticleBase articleBase = (ArticleBase) create((Map<String, Object>) value, ArticleBase.class, ids);
				Object oldId = articleBase.id;
				articleBase.id = null;
				ids.computeIfAbsent(ArticleBase.class, c -> new HashMap<>()).put(oldId, repository().insert(articleBase));
			}

			List<Article> articles = new ArrayList<>();
			List<List<ArticlePart>> parts = new ArrayList<>();
			List<Integer> prototypeIds = new ArrayList<>();
			for (Object value : list(json, "articleList")) {
				Article article = (Article) create((Map<String, Object>) value, Article.class, ids);
				// An article whose base did not convert, or whose number and variant are taken
				// already, is skipped and gets no entry in the id map.
				if (article.articleBase == null || repository().count(Article.class, By.field(Article.$.number, article.number).and(By.field(Article.$.variant, article.variant))) > 0) {
					continue;
				}
				Integer oldId = article.id;
				BigDecimal qty = article.qty;
				// Parts and the prototype id are set aside at the same index as the article, so
				// the second pass can match them by position.
				parts.add(new ArrayList<>(article.parts));
				prototypeIds.add(article.prototype != null ? article.prototype.id : null);
				article.parts.clear();
				article.prototype = null;
				article.id = null;
				article.qty = null;
				// The quantity is cleared before the insert and put back afterwards, so it enters
				// the stock only through the initial inventory below.
				article.stockIdOrStockCount = null;
				article.id = (Integer) repository().insert(article);
				ids.computeIfAbsent(Article.class, c -> new HashMap<>()).put(oldId, article.id);
				article.qty = qty;
				articles.add(article);
			}

			// bases of skipped articles only are not kept
			for (Object baseId : ids.getOrDefault(ArticleBase.class, Map.of()).values()) {
				// The ids in this map are new ids, so this counts articles on the bases just
				// inserted.
				if (repository().count(Article.class, By.field(Article.$.articleBase.id, baseId)) == 0) {
					repository().delete(repository().read(ArticleBase.class, baseId));
				}
			}

			// parts and prototypes may name articles that came later in the file
			Map<Object, Object> articleIds = ids.getOrDefault(Article.class, Map.of());
			for (int i = 0; i < articles.size(); i++) {
				Article article = repository().read(Article.class, articles.get(i).id);
				boolean changed = false;
				// Only parts whose article was inserted by this import are put back. Parts that
				// point to any other article are dropped.
				for (ArticlePart part : parts.get(i)) {
					if (part.part != null && articleIds.containsKey(part.part.id)) {
						part.part = Article.ArticleRef.of(repository().read(Article.class, articleIds.get(part.part.id)));
						article.parts.add(part);
						changed = true;
					}
				}
				// The prototype is likewise set only when it was inserted here. It is then stored
				// as a view of the stored article.
				if (prototypeIds.get(i) != null && articleIds.containsKey(prototypeIds.get(i))) {
					article.prototype = ViewUtils.view(repository().read(Article.class, articleIds.get(prototypeIds.get(i))), new Article.ArticlePrototype());
					changed = true;
				}
				if (changed) {
					repository().update(article);
				}
			}

			for (Article article : articles) {
				// Only stockable bases with a non-zero quantity get inventory, always in the stock
				// with the lowest id.
				if (article.qty != null && article.qty.signum() != 0 && article.articleBase.stockable()) {
					InitialInventoryTrxTransaction inventory = new InitialInventoryTrxTransaction();
					inventory.article = Article.ArticleRef.of(article);
					inventory.qty = article.qty;
					inventory.stock = repository().find(Stock.StockRef.class, By.all().order(Stock.$.id)).get(0);
					inventory.execute();
				}
			}
			// The result counts the inserted articles, not the skipped ones.
			return articles.size();
		}

		@SuppressWarnings("unchecked")
		private static List<Object> list(Map<String, Object> json, String name) {
			Object list = json.get(name);
			// A missing or non-list entry is treated as empty, so absent sections are simply
			// skipped.
			return list instanceof List ? (List<Object>) list : List.of();
		}

		private static Field field(Class<?> clazz, String name) {
			try {
				return clazz.getField(name);
			} catch (NoSuchFieldException x) {
				throw new IllegalArgumentException(x);
			}
		}

		/**
		 * Builds an object of the class from the read json value. References are looked up by
		 * their new id when they were imported, else by the same id.
		 */
		@SuppressWarnings("unchecked")
		private Object convert(Object value, Class<?> clazz, Map<Class<?>, Map<Object, Object>> ids) {
			if (value == null) {
				return null;
			} else if (clazz == String.class) {
				return value.toString();
			} else if (clazz == Integer.class) {
				// JSON numbers can come in as any Number type, or as text, and both forms are
				// accepted.
				return value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString());
			} else if (clazz == Long.class) {
				return value instanceof Number n ? n.longValue() : Long.valueOf(value.toString());
			} else if (clazz == BigDecimal.class) {
				return new BigDecimal(value.toString());
			} else if (clazz == Boolean.class) {
				return value instanceof Boolean b ? b : Boolean.valueOf(value.toString());
			} else if (clazz == LocalDate.class) {
				return LocalDate.parse(value.toString());
			} else if (clazz == LocalDateTime.class) {
				return LocalDateTime.parse(value.toString());
			} else if (Enum.class.isAssignableFrom(clazz)) {
				return Enum.valueOf((Class<Enum>) clazz, value.toString());
			} else if (value instanceof Map && !IdUtils.hasId(clazz)) {
				return create((Map<String, Object>) value, clazz, ids);
			} else {
				// a reference: by the new id if it was imported, else by the same id
				Class<?> entityClass = View.class.isAssignableFrom(clazz) ? ViewUtils.getViewedClass(clazz) : clazz;
				Object id = IdUtils.convertId(entityClass, value instanceof Map ? ((Map<String, Object>) value).get("id") : value);
				// Article references keep their old id here, and the second pass in execute maps
				// them through the article id map.
				if (entityClass == Article.class) {
					// articles are joined after all are imported
					Object reference = CloneHelper.newInstance(clazz);
					IdUtils.setId(reference, id);
					return reference;
				}
				// Example: a group with old id 7 that was mapped to 12 is read as 12. An id not in
				// the map is used unchanged.
				id = ids.getOrDefault(entityClass, Map.of()).getOrDefault(id, id);
				if (org.minimalj.model.Code.class.isAssignableFrom(clazz)) {
					return Codes.get((Class<org.minimalj.model.Code>) clazz, id);
				}
				return repository().read(clazz, id);
			}
		}

		private Object create(Map<String, Object> values, Class<?> clazz, Map<Class<?>, Map<Object, Object>> ids) {
			Object object = CloneHelper.newInstance(clazz);
			fill(object, values, ids);
			return object;
		}

		@SuppressWarnings("unchecked")
		private void fill(Object object, Map<String, Object> values, Map<Class<?>, Map<Object, Object>> ids) {
			// Only public fields are filled. Static and transient fields, and keys missing from
			// the JSON, leave the object's default in place.
			for (Field field : object.getClass().getFields()) {
				if (FieldUtils.isStatic(field) || FieldUtils.isTransient(field) || !values.containsKey(field.getName())) {
					continue;
				}
				try {
					Object value = values.get(field.getName());
					// List elements are appended to the list that exists, which is created first
					// if it is null.
					if (FieldUtils.isList(field)) {
						List<Object> list = (List<Object>) field.get(object);
						if (list == null) {
							list = new ArrayList<>();
							field.set(object, list);
						}
						if (value instanceof List) {
							Class<?> elementClass = GenericUtils.getGenericClass(field);
							for (Object element : (List<Object>) value) {
								list.add(convert(element, elementClass, ids));
							}
						}
					} else if (FieldUtils.isFinal(field)) {
						// A final field can't be set, so its object is filled in place from the
						// nested map.
						if (value instanceof Map) {
							fill(field.get(object), (Map<String, Object>) value, ids);
						}
					} else {
						field.set(object, convert(value, field.getType(), ids));
					}
				} catch (IllegalAccessException x) {
					throw new IllegalStateException(x);
				}
			}
		}
	}
}
