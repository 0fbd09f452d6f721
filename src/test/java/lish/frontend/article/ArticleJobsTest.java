/*
 * Runs the article jobs end to end: creating articles with numbers and opening stock, name
 * validation, saving variants, repeating a failed variant save, unique articles, stock bookings
 * with charges, the list loaders and a few model edge cases. Most tests run through run with the
 * admin, sale, purchase and stock roles, and build their article with newArticle, which saves
 * through ArticleCreator. Tests that insert a Stock set it inactive again at their end, because
 * other tests expect one active stock.
 */
package lish.frontend.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lish.LisheaneTestSupport;
import lish.backend.article.ArticleLoader;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.stock.StockQtyViewLoader;
import lish.backend.stock.StockTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleView;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class ArticleJobsTest {

	/**
	 * Runs the callable as a user with the four roles and hands back its result; the tests return
	 * null.
	 */
	private static <T> T run(Callable<T> callable) {
		return LisheaneTestSupport.callAs(callable, "admin", "sale", "purchase", "stock");
	}

	/**
	 * Saves a new plain article priced 10.00. With a quantity, the article switches to quantity
	 * stock handling and gets one StockQty of that amount on the root stock. With null, it keeps
	 * the stock handling createObject gave it.
	 */
	private static ArticleView newArticle(String name, BigDecimal qty) {
		ArticleCreator creator = new ArticleCreator(ArticleType.article);
		ArticleView view = creator.createObject();
		Article article = view.articles.get(0);
		article.name = name;
		article.price = new BigDecimal("10.00");
		if (qty != null) {
			view.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			StockQty stockQty = new StockQty();
			stockQty.stock = Settings.get().rootStock;
			stockQty.qty = qty;
			article.stockQty.setStockQtys(new ArrayList<>(List.of(stockQty)));
		}
		// The returned view is the saved one, with the number, article id and quantity that the
		// tests read.
		return creator.save(view);
	}

	@Test
	public void newArticleGetsNextNumberAndInitialStock() {
		run(() -> {
			ArticleView a = newArticle("Tasse", new BigDecimal("5"));
			ArticleView b = newArticle("Teller", null);
			// Numbers are numeric strings given out in order: if the first article gets 100, the
			// next one gets 101.
			assertEquals(Integer.parseInt(a.number) + 1, Integer.parseInt(b.number));
			// compareTo ignores the scale, so 5 and 5.00 compare equal.
			assertEquals(0, new BigDecimal("5").compareTo(a.qty));
			// The opening quantity is booked as one inventory transaction and stored as one
			// StockQty row.
			List<StockTrx> trxs = Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, a.articleId));
			assertEquals(1, trxs.size());
			assertEquals(StockTrxType.inventory, trxs.get(0).type);
			assertEquals(1, Backend.find(StockQty.class, By.field(StockQty.$.article.id, a.articleId)).size());
			return null;
		});
	}

	@Test
	public void articleWithEmptyNameIsRefused() {
		run(() -> {
			ArticleView view = new ArticleCreator(ArticleType.article).createObject();
			// Messages are matched by their property path, which writes the list index in
			// brackets; messages without a property are skipped.
			assertTrue(Validator.validate(view).stream().anyMatch(m -> m.getProperty() != null && m.getProperty().getPath().equals("articles.[0].name")));
			view.articles.get(0).name = "Krug";
			assertFalse(Validator.validate(view).stream().anyMatch(m -> m.getProperty() != null && m.getProperty().getPath().equals("articles.[0].name")));
			return null;
		});
	}

	@Test
	public void saveWithVariants() {
		run(() -> {
			ArticleView view = new ArticleCreator(ArticleType.article).createObject();
			Article red = view.articles.get(0);
			red.name = "Shirt";
			red.variant = "rot";
			Article blue = new Article();
			// The new, unsaved variant takes its id by counting the shared NEXT_TEMP_ID down.
			blue.id = Article.NEXT_TEMP_ID.getAndDecrement();
			// Variant and prototype share number, name and article base; only the variant text
			// tells them apart.
			blue.number = red.number;
			blue.name = "Shirt";
			blue.variant = "blau";
			blue.articleBase = view.articleBase;
			blue.setPrototype(red);
			view.articles.add(blue);
			// The price is set on the prototype only after blue was linked, so blue has no price
			// of its own before the save.
			red.price = new BigDecimal("25.00");

			ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(view));
			List<Article> articles = Backend.find(Article.class, By.field(Article.$.articleBase, Backend.read(ArticleBase.class, saved.articleBaseId)));
			assertEquals(2, articles.size());
			Article savedBlue = articles.stream().filter(a -> "blau".equals(a.variant)).findFirst().get();
			// the prototype's price, set after the variant was added, is copied on save
			assertEquals(0, new BigDecimal("25.00").compareTo(savedBlue.price));
			// The saved variant's prototype is the stored red article, found by its id.
			assertEquals(articles.stream().filter(a -> "rot".equals(a.variant)).findFirst().get().id, savedBlue.prototype.id);
			return null;
		});
	}

	@Test
	public void failedSaveOfNewVariantCanBeRepeated() {
		run(() -> {
			// Starts from a stored article with 2 on the root stock, plus a second, new stock.
			ArticleView saved = newArticle("Hemd", new BigDecimal("2"));
			Stock shop = new Stock();
			shop.name = "Filiale";
			Stock.StockRef shopRef = Backend.read(Stock.StockRef.class, Backend.insert(shop));

			ArticleView view = Backend.execute(new ArticleLoader(saved.articleId)).get(0);
			// The loaded view gets its article base read here, because the new variant below
			// refers to it.
			view.articleBase = Backend.read(ArticleBase.class, view.articleBaseId);
			Article existing = Backend.read(Article.class, saved.articleId);
			// An ArticleStockQty built on the stored article gives its stored quantities for
			// editing.
			existing.stockQty = new Article.ArticleStockQty(existing);
			Article large = new Article();
			large.id = Article.NEXT_TEMP_ID.getAndDecrement();
			large.number = existing.number;
			large.name = "Hemd";
			large.variant = "gross";
			large.articleBase = view.articleBase;
			// The new variant goes first, so the refused quantity change of the existing article
			// comes after the variant's insert.
			view.articles.clear();
			view.articles.add(large);
			view.articles.add(existing);
			// quantity and stock both changed is refused after the new variant was inserted
			StockQty stockQty = existing.stockQty.getStockQtys().get(0);
			stockQty.qty = new BigDecimal("3");
			stockQty.stock = shopRef;
			Integer temporaryId = large.id;
			assertThrows(RuntimeException.class, () -> Backend.execute(new SaveArticleWithVariantsTransaction(view)));
			// After the failed transaction the new variant still carries its temporary id, so the
			// same view can be saved again.
			assertEquals(temporaryId, large.id);

			// Back on the root stock, only the quantity changes from 2 to 3, which is accepted:
			// both articles are stored and the existing one has 3.
			stockQty.stock = Settings.get().rootStock;
			Backend.execute(new SaveArticleWithVariantsTransaction(view));
			assertEquals(2, Backend.count(Article.class, By.field(Article.$.articleBase, view.articleBase)));
			assertEquals(0, new BigDecimal("3").compareTo(Backend.read(Article.class, saved.articleId).qty));
			shop = Backend.read(Stock.class, shopRef.id);
			shop.active = false;
			Backend.update(shop);
			return null;
		});
	}

	@Test
	public void uniqueArticleIsCreatedInStockAndRelocated() {
		run(() -> {
			// A unique article is saved with quantity 1 without any stock being set in the view.
			ArticleCreator creator = new ArticleCreator(ArticleType.uniqueArticle);
			ArticleView view = creator.createObject();
			view.articles.get(0).name = "Unikat";
			ArticleView saved = creator.save(view);
			assertEquals(0, BigDecimal.ONE.compareTo(saved.qty));

			Stock shop = new Stock();
			shop.name = "Laden";
			Stock.StockRef shopRef = Backend.read(Stock.StockRef.class, Backend.insert(shop));
			// The editor works on the stored article and its stock quantities. Its object is the
			// current StockQty, and saving it with another stock moves the piece there.
			ArticleTablePage.UniqueArticleStockQtyEditor editor = new ArticleTablePage.UniqueArticleStockQtyEditor(Backend.read(Article.class, saved.articleId), new Article.ArticleStockQty(saved));
			StockQty stockQty = editor.createObject();
			stockQty.stock = shopRef;
			editor.save(stockQty);

			List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, saved.articleId));
			// There is still one row, now on the new stock, and the article quantity stays 1.
			assertEquals(1, stockQtys.size());
			assertEquals(shopRef.id, stockQtys.get(0).stock.id);
			assertEquals(0, BigDecimal.ONE.compareTo(Backend.read(Article.class, saved.articleId).qty));
			// the other tests expect one active stock
			shop = Backend.read(Stock.class, shopRef.id);
			shop.active = false;
			Backend.update(shop);
			return null;
		});
	}

	@Test
	public void stockBookingUpdatesStockQty() {
		run(() -> {
			ArticleView view = newArticle("Wein", null);
			Article.ArticleRef ref = Backend.read(Article.ArticleRef.class, view.articleId);
			Stock.StockRef stock = Settings.get().rootStock;

			// An intake of 10 of charge C1 to the root stock, then a delivery of 3 from it, gives
			// 10 - 3 = 7 in a single row that also keeps the charge.
			StockTrxTransaction intake = new StockTrxTransaction();
			intake.type = StockTrxType.intake;
			intake.toArticle = ref;
			intake.toQty = new BigDecimal("10");
			intake.toStock = stock;
			intake.stockItem = StockItem.createChargeItem(ref, "C1");
			Backend.execute(intake);

			StockTrxTransaction delivery = new StockTrxTransaction();
			delivery.type = StockTrxType.delivery;
			delivery.fromArticle = ref;
			delivery.fromQty = new BigDecimal("3");
			delivery.fromStock = stock;
			// A newly created charge item with the same charge number reaches the row booked by
			// the intake.
			delivery.stockItem = StockItem.createChargeItem(ref, "C1");
			Backend.execute(delivery);

			List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, view.articleId));
			assertEquals(1, stockQtys.size());
			assertEquals(0, new BigDecimal("7").compareTo(stockQtys.get(0).qty));
			assertNotNull(stockQtys.get(0).stockItem);
			assertEquals("C1", stockQtys.get(0).getChargeNumber());
			assertEquals(0, new BigDecimal("7").compareTo(Backend.read(Article.class, view.articleId).qty));

			// a second charge from another day: the stock list without charges sums both in one row
			intake.stockItem = StockItem.createChargeItem(ref, "C2");
			intake.toQty = new BigDecimal("5");
			Backend.execute(intake);
			stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, view.articleId));
			// Each row gets its own entry date, one day apart in list order, so the summed row can
			// be checked for the earliest one.
			for (int i = 0; i < stockQtys.size(); i++) {
				stockQtys.get(i).entryDate = LocalDate.of(2026, 3, 1 + i);
				Backend.update(stockQtys.get(i));
			}
			StockQtyTablePage.StockQtyFilter filter = new StockQtyTablePage.StockQtyFilter();
			filter.article = view.number;
			StockQtyView row = Backend.execute(new StockQtyViewLoader(filter)).stream().filter(r -> r.articleId.equals(view.articleId)).findFirst().get();
			// 7 + 5 = 12 in one row for the article.
			assertEquals(0, new BigDecimal("12").compareTo(row.qty));
			assertEquals(LocalDate.of(2026, 3, 1), row.entryDate);
			return null;
		});
	}

	@Test
	public void emptyStockValuesChangeNothing() {
		Article.ArticleStockQty unique = new Article.ArticleStockQty();
		unique.setStockQtys(new ArrayList<>(List.of(new StockQty())));
		// A null unique quantity leaves the list as it was.
		unique.setUniqueQty(null);
		assertEquals(1, unique.getStockQtys().size());

		// an item with a serial number only keeps it when the charge number is cleared
		StockQty serial = new StockQty();
		serial.stockItem = new StockItem();
		serial.stockItem.serialNumber = "S-1";
		serial.setChargeNumber(null);
		assertEquals("S-1", serial.stockItem.serialNumber);

		// a first entry without quantity takes the quantity of the next one
		StockQty empty = new StockQty(), two = new StockQty();
		// Both entries share one StockRef, and neither has an article or a charge.
		empty.stock = two.stock = new Stock.StockRef();
		empty.stock.id = 1;
		two.qty = new BigDecimal("2");
		List<StockQty> grouped = StockQty.groupByArticleAndCharge(new ArrayList<>(List.of(empty, two)));
		assertEquals(1, grouped.size());
		assertEquals(0, new BigDecimal("2").compareTo(grouped.get(0).qty));
	}

	@Test
	public void articleListAndStockListFilters() {
		run(() -> {
			ArticleView active = newArticle("Listenartikel", new BigDecimal("2"));
			ArticleView inactive = newArticle("Listenartikel alt", null);
			Article article = Backend.read(Article.class, inactive.articleId);
			// The article is saved inactive, so the default filter must hide it.
			article.active = false;
			Backend.save(article);

			ArticleTablePage.ArticleFilter filter = new ArticleTablePage.ArticleFilter();
			List<ArticleView> rows = Backend.execute(new ArticleLoader(filter));
			// The default filter lists the active article with its quantity sum of 2 and leaves
			// out the inactive one.
			assertTrue(rows.stream().anyMatch(r -> r.articleId.equals(active.articleId) && new BigDecimal("2").compareTo(r.qtySum) == 0));
			assertFalse(rows.stream().anyMatch(r -> r.articleId.equals(inactive.articleId)));
			filter.showInactive = true;
			assertTrue(Backend.execute(new ArticleLoader(filter)).stream().anyMatch(r -> r.articleId.equals(inactive.articleId)));
			// one row per stock quantity
			filter.byStock = true;
			// In stock mode, a row's stockIdOrStockCount holds the id of its stock.
			assertTrue(Backend.execute(new ArticleLoader(filter)).stream().anyMatch(r -> r.articleId.equals(active.articleId) && Settings.get().rootStock.id.equals(r.stockIdOrStockCount) && new BigDecimal("2").compareTo(r.qty) == 0));

			// the quantity is booked on the stock itself (not on a place of it)
			StockQtyTablePage.StockQtyFilter stockFilter = new StockQtyTablePage.StockQtyFilter();
			stockFilter.stock = Settings.get().rootStock;
			List<StockQtyView> stockRows = Backend.execute(new StockQtyViewLoader(stockFilter));
			assertTrue(stockRows.stream().anyMatch(r -> r.articleId.equals(active.articleId)));
			return null;
		});
	}

	@Test
	public void intakeWithoutChargeIsBookedAndOffered() {
		run(() -> {
			ArticleView view = Backend.execute(new ArticleLoader(newArticle("Krug", new BigDecimal("3")).articleId)).get(0);
			ProductionsEditor editor = new ProductionsEditor(List.of(view), StockTrxType.intake);
			// The editor builds one position per given view; the test fills in the quantity and
			// stock of that one.
			ProductionsEditor.ProductionEditModel model = editor.createObject();
			model.positions.get(0).qty = new BigDecimal("10");
			model.positions.get(0).stock = Settings.get().rootStock;
			// the charge number is optional for an article without charges
			List<ValidationMessage> messages = new ArrayList<>(Validator.validate(model));
			editor.validate(model, messages);
			// Passing the list as the assertion message shows any refusal.
			assertTrue(messages.toString(), messages.isEmpty());
			editor.save(model);
			// 3 from newArticle plus the 10 booked gives 13.
			assertEquals(0, new BigDecimal("13").compareTo(Backend.read(Article.class, view.articleId).qty));
			// the consumation editor offers the quantity by stock and quantity
			StockQtySelection selection = StockQtySelection.of(Backend.read(PositionArticle.class, view.articleId), null, null);
			// The first offered value renders as the stock name followed by an opening bracket.
			assertTrue(selection.values.get(0).render().toString().startsWith(Settings.get().rootStock.name + " ("));
			return null;
		});
	}
}
