/*
 * Reads the first sheet of an .xlsx workbook and turns each data row into a stored article, all
 * inside one transaction started from imprt. The header row is mapped to column indexes once, and
 * every row is then read through string and decimal using that map. For each row, importRow
 * inserts an ArticleBase, then the Article that points to it, and books an initial inventory when
 * a quantity is given. Groups and brands are looked up by name and created when missing, and
 * execute returns how many rows became articles.
 */
package lish.backend.sync;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.common.Code;
import lish.model.common.Numbering;
import lish.model.stock.Stock;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Imports an .xlsx list of articles. The first row holds the column titles (Nummer, Name,
 * Variante, Barcode, Beschreibung, Einheit, Artikelgruppe, Marke, Einkaufspreis, Preis, Bestand);
 * only Name is required. Articles whose number and variant exist already are skipped.
 */
public class ArticleXlsxImport implements FileImport {

	/**
	 * Canonical titles: header cells are matched against these ignoring case, and the canonical
	 * spelling becomes the map key, so a sheet header "preis" is stored under "Preis".
	 */
	private static final List<String> COLUMNS = List.of("Nummer", "Name", "Variante", "Barcode", "Beschreibung", "Einheit", "Artikelgruppe", "Marke", "Einkaufspreis", "Preis", "Bestand");

	@Override
	public int relevance(String fileName, String headline) {
		// The headline is ignored here, and the name is lowercased so ".XLSX" also scores 50.
		return fileName.toLowerCase().endsWith(".xlsx") ? 50 : 0;
	}

	@Override
	public CharSequence render() {
		return "Artikel (Excel)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		// The whole import runs as one Transaction, so repository() in the record refers to the
		// transaction's repository.
		Backend.execute(new ArticleXlsxImportTransaction(file));
	}

	public record ArticleXlsxImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			// Both the stream and the workbook are closed even when a row throws; the IOException
			// is rethrown unchecked because execute cannot declare it.
			try (InputStream inputStream = file.getInputStream(); Workbook workbook = new XSSFWorkbook(inputStream)) {
				Sheet sheet = workbook.getSheetAt(0);
				DataFormatter formatter = new DataFormatter();
				Map<String, Integer> columns = new HashMap<>();
				// The header is the first row present in the sheet, and data rows start directly
				// after it.
				Row headerRow = sheet.getRow(sheet.getFirstRowNum());
				for (Cell cell : headerRow) {
					String title = formatter.formatCellValue(cell).trim();
					// Titles not in COLUMNS are ignored; if two cells carry the same title, the
					// later cell's index wins because put overwrites.
					COLUMNS.stream().filter(title::equalsIgnoreCase).findFirst().ifPresent(c -> columns.put(c, cell.getColumnIndex()));
				}
				// A file without a Name column is rejected before any row is stored.
				if (!columns.containsKey("Name")) {
					throw new IllegalArgumentException("Spalte 'Name' fehlt");
				}
				int count = 0;
				// getLastRowNum is inclusive; rows absent from the sheet come back null and are
				// skipped.
				for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					if (row != null && importRow(row, columns, formatter)) {
						count++;
					}
				}
				return count;
			} catch (IOException x) {
				throw new RuntimeException(x);
			}
		}

		/**
		 * Returns true only when a new article was inserted, and false for a row without a name or
		 * with an existing number and variant.
		 */
		private boolean importRow(Row row, Map<String, Integer> columns, DataFormatter formatter) {
			String name = string(row, columns, "Name", formatter);
			if (name == null) {
				return false;
			}
			String number = string(row, columns, "Nummer", formatter);
			String variant = string(row, columns, "Variante", formatter);
			// Only rows that carry a number are checked against existing articles; rows without
			// one get a fresh number below and always count as new.
			if (number != null && repository().count(Article.class, By.field(Article.$.number, number).and(By.field(Article.$.variant, variant))) > 0) {
				return false;
			}
			// The quantity is read first because it decides stock handling: any Bestand value,
			// even 0, selects qty handling, but only a non-zero value is booked below.
			BigDecimal qty = decimal(row, columns, "Bestand", formatter);

			ArticleBase articleBase = new ArticleBase();
			articleBase.type = ArticleBase.ArticleType.article;
			articleBase.description = string(row, columns, "Beschreibung", formatter);
			articleBase.stockHandling = qty != null ? ArticleBase.StockHandling.qty : ArticleBase.StockHandling.none;
			// An empty cell gives null, so the article is left without a group or brand.
			articleBase.articleGroup = getOrCreate(ArticleGroup.class, string(row, columns, "Artikelgruppe", formatter));
			articleBase.articleBrand = getOrCreate(ArticleBrand.class, string(row, columns, "Marke", formatter));
			articleBase.vatType = Settings.get().defaultVatType;
			articleBase.vat = Settings.get().defaultVat;
			articleBase.accountRevenue = articleBase.type.getRevenueAccount();
			articleBase.accountExpense = articleBase.type.getExpenseAccount();
			String unit = string(row, columns, "Einheit", formatter);
			// The unit cell is compared with each unit's id or name, ignoring case; an empty or
			// unknown unit falls back to piece.
			articleBase.articleUnit = Codes.get(ArticleUnit.class).stream().filter(u -> unit != null && (unit.equalsIgnoreCase(u.id) || unit.equalsIgnoreCase(u.name))).findFirst().orElse(ArticleUnit.piece());
			// The base is inserted first so that it has an id before the article that references
			// it is inserted.
			articleBase.id = (Integer) repository().insert(articleBase);

			Article article = new Article();
			// The next article number is drawn inside this transaction, and only for rows without
			// their own number.
			article.number = number != null ? number : new NextNumberTransaction(Numbering.NumberType.article).execute();
			article.name = name;
			article.variant = variant;
			article.barcode = string(row, columns, "Barcode", formatter);
			article.purchasePrice = decimal(row, columns, "Einkaufspreis", formatter);
			article.price = decimal(row, columns, "Preis", formatter);
			article.articleBase = articleBase;
			article.id = (Integer) repository().insert(article);

			// For example, Bestand 5 books an initial inventory of 5, while Bestand 0 sets qty
			// handling but books nothing.
			if (qty != null && qty.signum() != 0) {
				InitialInventoryTrxTransaction inventory = new InitialInventoryTrxTransaction();
				inventory.article = Article.ArticleRef.of(article);
				inventory.qty = qty;
				// The quantity goes to the stock with the lowest id, so at least one stock must
				// exist.
				inventory.stock = repository().find(Stock.StockRef.class, By.all().order(Stock.$.id)).get(0);
				inventory.execute();
			}
			return true;
		}

		/**
		 * Returns the first code with this name, or inserts a new one that has only its name set;
		 * an empty name yields null.
		 */
		private <T extends Code> T getOrCreate(Class<T> clazz, String name) {
			if (name == null) {
				return null;
			}
			List<T> list = repository().find(clazz, By.field(Keys.of(clazz).name, name));
			if (!list.isEmpty()) {
				return list.get(0);
			}
			T code = CloneHelper.newInstance(clazz);
			code.name = name;
			Object id = repository().insert(code);
			// The code cache is cleared so that later Codes lookups include the new entry, and
			// re-reading returns the stored object with its id.
			Codes.invalidateCodeCache(clazz);
			return repository().read(clazz, id);
		}

		/**
		 * DataFormatter renders the cell as the sheet displays it, so a numeric 12 becomes "12";
		 * the text is trimmed, and empty text becomes null.
		 */
		private static String string(Row row, Map<String, Integer> columns, String column, DataFormatter formatter) {
			Integer index = columns.get(column);
			Cell cell = index != null ? row.getCell(index) : null;
			String value = cell != null ? formatter.formatCellValue(cell).trim() : null;
			return StringUtils.isEmpty(value) ? null : value;
		}

		private static BigDecimal decimal(Row row, Map<String, Integer> columns, String column, DataFormatter formatter) {
			Integer index = columns.get(column);
			Cell cell = index != null ? row.getCell(index) : null;
			if (cell == null) {
				return null;
			} else if (cell.getCellType() == CellType.NUMERIC) {
				// BigDecimal.valueOf uses the double's shortest decimal form, so 12.5 stays 12.5,
				// while 10.0 becomes 1E+1 after stripping zeros, which is numerically equal.
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
			} else {
				String value = string(row, columns, column, formatter);
				// Text cells are parsed with the BigDecimal constructor, so text such as "12,50"
				// throws NumberFormatException and aborts the whole import.
				return value != null ? new BigDecimal(value) : null;
			}
		}
	}
}
