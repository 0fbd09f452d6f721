/*
 * Tests the article imports as a user with the admin and stock roles: a wine list as CSV, an xlsx
 * sheet and the JSON written by EntityJsonWriter for exported articles. Each test imports a file,
 * finds the article by name (exactly one must exist) and compares its fields and stock. stockQty
 * adds the StockQty rows of all stocks, so the stock is checked apart from the article's own qty.
 * The wine and JSON tests import the same file twice to show that nothing is added.
 */
package lish.backend.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import lish.LisheaneTestSupport;
import lish.backend.common.EntityJsonWriter;
import lish.frontend.article.ArticleTablePage.ExportArticlesAction.ArticlesDto;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.stock.StockQty;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.repository.query.By;

public class ArticleImportsTest {

	private static <T> T run(Callable<T> callable) {
		return LisheaneTestSupport.callAs(callable, "admin", "stock");
	}

	private static NamedFile file(String name, byte[] content) {
		NamedFile file = new NamedFile();
		file.name = name;
		file.content = content;
		return file;
	}

	private static Article find(String name) {
		List<Article> articles = Backend.find(Article.class, By.field(Article.$.name, name));
		// Exactly one match is required, which also proves that a repeated import created no
		// duplicate.
		assertEquals(1, articles.size());
		return articles.get(0);
	}

	private static BigDecimal stockQty(Article article) {
		// An article without StockQty rows gives zero.
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id)).stream().map(sq -> sq.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	@Test
	public void wineImport() {
		run(() -> {
			String csv = "Jahrgang,Wein Name,Anzahl,Farbe,Land,Beschreibung\n2015 Reserve,Merlot Test,12,Rot,Italien,fruchtig\n";
			NamedFile file = file("keller.csv", csv.getBytes(StandardCharsets.UTF_8));
			WineImport wineImport = new WineImport();
			// The file name together with the header line gives the highest relevance.
			assertEquals(100, wineImport.relevance(file.name, "Jahrgang,Wein Name"));
			wineImport.imprt(file);
			// a second import of the same file adds nothing
			wineImport.imprt(file);
			Article article = find("Merlot Test");
			// Only the year of the vintage column is kept as the variant.
			assertEquals("2015", article.variant);
			assertEquals("Rot", article.articleBase.articleGroup.name);
			assertEquals(0, new BigDecimal("12").compareTo(stockQty(article)));
			// Both the stock rows and the article's qty are 12 after two imports, so the second
			// import did not add stock.
			assertEquals(0, new BigDecimal("12").compareTo(article.qty));
			return null;
		});
	}

	@Test
	public void xlsxImport() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			String[] titles = { "Nummer", "Name", "Preis", "Bestand", "Marke" };
			for (int i = 0; i < titles.length; i++) {
				header.createCell(i).setCellValue(titles[i]);
			}
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("X-100");
			row.createCell(1).setCellValue("Xlsx Kerze");
			row.createCell(2).setCellValue(4.5);
			row.createCell(3).setCellValue(8);
			row.createCell(4).setCellValue("Lumen");
			Row row2 = sheet.createRow(2);
			// This row has only a name: no number, price or stock, for the cases checked on the
			// wick.
			row2.createCell(1).setCellValue("Xlsx Docht");
			workbook.write(out);
		}
		run(() -> {
			NamedFile file = file("artikel.xlsx", out.toByteArray());
			new ArticleXlsxImport().imprt(file);
			Article candle = find("Xlsx Kerze");
			assertEquals("X-100", candle.number);
			assertEquals(0, new BigDecimal("4.5").compareTo(candle.price));
			assertEquals("Lumen", candle.articleBase.articleBrand.name);
			assertEquals(0, new BigDecimal("8").compareTo(stockQty(candle)));
			// without number the next article number is given, without stock no stock handling
			Article wick = find("Xlsx Docht");
			assertTrue(wick.number != null && !wick.number.isEmpty());
			assertEquals(ArticleBase.StockHandling.none, wick.articleBase.stockHandling);
			return null;
		});
	}

	@Test
	public void jsonExportReadBack() {
		run(() -> {
			// an exported article that is not in the repository (yet): the number is new
			ArticleBase base = new ArticleBase();
			// These ids are not in the repository, so the import must store the base and the
			// article as new.
			base.id = 9001;
			base.stockHandling = ArticleBase.StockHandling.qty;
			base.articleUnit = lish.model.article.ArticleUnit.piece();
			base.vat = lish.model.finance.Vat.CH_Normalsatz;
			base.accountRevenue = base.type.getRevenueAccount();
			base.accountExpense = base.type.getExpenseAccount();
			Article article = new Article();
			article.id = 9002;
			article.number = "JSON-1";
			article.name = "Json Becher";
			article.articleBase = base;
			article.qty = new BigDecimal("3");
			ArticlesDto dto = new ArticlesDto();
			dto.articleBaseList = List.of(base);
			dto.articleList = List.of(article);
			String json = EntityJsonWriter.write(dto, true);

			NamedFile file = file("articles_2026-01-01T10_00_00.000.json", json.getBytes(StandardCharsets.UTF_8));
			ArticleImport articleImport = new ArticleImport();
			// The relevance is judged from the file name and the first line of the JSON.
			assertEquals(100, articleImport.relevance(file.name, json.lines().findFirst().get()));
			articleImport.imprt(file);
			Article imported = find("Json Becher");
			assertEquals("JSON-1", imported.number);
			assertEquals(ArticleBase.StockHandling.qty, imported.articleBase.stockHandling);
			assertEquals(0, new BigDecimal("3").compareTo(stockQty(imported)));
			// read back again: the article exists, nothing is added
			long bases = Backend.count(ArticleBase.class, By.ALL);
			articleImport.imprt(file);
			find("Json Becher");
			// The number of article bases is unchanged after the second import.
			assertEquals(bases, Backend.count(ArticleBase.class, By.ALL));
			return null;
		});
	}
}
