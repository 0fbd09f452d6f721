/*
 * Imports a wine-collection CSV as articles, and relevance() lets the import chooser prefer it for
 * ".csv" files whose headline mentions wine. imprt() hands the file to WineImportTransaction,
 * which reads the header to find the column positions and then processes every data row in one
 * backend transaction. For each wine not yet present as an active article with the same name and
 * vintage, it inserts an ArticleBase, then an Article, then books the bottle count into the first
 * stock as an inventory transaction. Country codes and article groups (one per wine colour) are
 * resolved or created on the way.
 */
package lish.backend.sync;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.CsvReader;
import org.minimalj.util.StringUtils;

public class WineImport implements FileImport {

	public WineImport() {
		// nothing to do
	}
	
	/**
	 * The check is case-sensitive, so a file ending in ".CSV" or a headline with "wein" scores 0.
	 */
	@Override
	public int relevance(String fileName, String headline) {
		if (fileName.endsWith(".csv") && headline.contains("Wein")) {
			return 100;
		} else {
			return 0;
		}
	}
	
	@Override
	public CharSequence render() {
		return "Weinsammlung";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new WineImportTransaction(file));
	}

	/**
	 * Runs the whole import inside a single backend transaction, so the repository() lookups and
	 * inserts for all rows share that transaction.
	 */
	public record WineImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		public WineImportTransaction(Frontend.NamedFile file) {
			this.file = file;
		}
		
		public Class<?> getClazz() {
			return Article.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.article;
		}

		@Override
		public Integer execute() {
			CsvReader csvReader = new CsvReader(file.getInputStream());
			List<String> headline = csvReader.readRecord();
			if (headline == null) {
				return null;
			}
			// The column positions are taken once from the header. A missing column gives -1, and
			// values.get(-1) then throws for the first data row.
			int iJahrgang = headline.indexOf("Jahrgang");
			int iName = headline.indexOf("Wein Name");
			int iAnzahl = headline.indexOf("Anzahl");
			int iFarbe = headline.indexOf("Farbe");
			int iLand = headline.indexOf("Land");
			int iDescription = headline.indexOf("Beschreibung");
			
			csvReader.readValues(values -> {
				String jahrgang = values.get(iJahrgang).trim();
				// Keeps at most the first four characters of the trimmed vintage, so "2015
				// Reserve" becomes "2015" and "98" stays "98". That value is both the lookup key
				// and the stored variant.
				jahrgang = jahrgang.substring(0,Math.min(jahrgang.length(), 4));
				String name = values.get(iName);
				
				List<Article> articles = repository().find(Article.class, Article.$.active().and(By.field(Article.$.name, name)).and(By.field(Article.$.variant, jahrgang)));
				
				// Rows whose name and vintage already match an active article are skipped
				// entirely, so importing the same file again creates nothing new and does not
				// change quantities.
				if (articles.isEmpty()) {
					ArticleBase articleBase = new ArticleBase();
					articleBase.type = ArticleBase.ArticleType.article;
					articleBase.countryOfOrigin = getCountry(values.get(iLand));
					articleBase.description = values.get(iDescription);
					articleBase.stockHandling = ArticleBase.StockHandling.qty;
					articleBase.articleGroup = getOrCreateArticleGroup(values.get(iFarbe));
					articleBase.vatType = VatType.included;
					articleBase.vat = Vat.CH_Normalsatz;
					articleBase.accountRevenue = ArticleBase.ArticleType.article.getRevenueAccount();
					articleBase.accountExpense = ArticleBase.ArticleType.article.getExpenseAccount();
					articleBase.articleUnit = Codes.get(ArticleUnit.class, "BO");
					// The base is inserted first because the Article below references it by id.
					articleBase.id = (Integer) repository().insert(articleBase);
					
					Article article = new Article();
					article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
					article.articleBase = articleBase;
					article.name = name;
					article.variant = jahrgang;
					// The count must be a plain number: a blank cell or text such as "6 Fl." makes
					// BigDecimal throw and aborts the import.
					article.qty = new BigDecimal(values.get(iAnzahl));
					article.volume = 750;

					article.id = (Integer) repository().insert(article);
					
					// Books the opening stock as an inventory movement from 0 to the imported
					// count on the same article. The first stock ordered by id is both source and
					// target, and get(0) throws if no stock exists.
					StockTrxTransaction trx = new StockTrxTransaction();
					trx.type = StockTrxType.inventory;
					trx.fromArticle = trx.toArticle = Article.ArticleRef.of(article);
					trx.stockItem = new StockItem();
					trx.stockItem.article = Article.ArticleRef.of(article);
					trx.toStock = trx.fromStock = repository().find(Stock.StockRef.class, By.all().order(Stock.$.id)).get(0);
					trx.fromQty = BigDecimal.ZERO;
					trx.toQty = article.qty;
					trx.execute();
				}
			});
			return null;
		}

		/**
		 * A blank colour leaves the article without a group. Otherwise the first group with that
		 * exact name is reused, so "Rot" is created once and shared by all red wines.
		 */
		private ArticleGroup getOrCreateArticleGroup(String color) {
			if (StringUtils.isBlank(color)) return null;
			List<ArticleGroup> list = repository().find(ArticleGroup.class, Article.$.active().and(By.field(ArticleGroup.$.name, color)));
			if (!list.isEmpty()) return list.get(0);
			
			ArticleGroup newArticleGroup = new ArticleGroup();
			newArticleGroup.name = color;
			newArticleGroup.id = (Integer) repository().insert(newArticleGroup);
			return newArticleGroup;
		}


		/**
		 * Maps the four German country names to two-letter codes after trimming, for example
		 * "Spanien " to "ES". Any other name, such as "Deutschland", leaves the origin empty.
		 */
		private String getCountry(String country) {
			if (StringUtils.isBlank(country)) return null;

			switch (country.trim()) {
			case "Frankreich":
				return "FR";
			case "Spanien":
				return "ES";
			case "Italien":
				return "IT";
			case "Schweiz":
				return "CH";
			default:
				return null;
			}
		}
		
	}
	
	private static Integer parseJahrgang(String jahrgang) {
	    if (StringUtils.isBlank(jahrgang)) return null;
	    
	    Pattern pattern = Pattern.compile("^(\\d{4}).*");
	    Matcher matcher = pattern.matcher(jahrgang.trim());
	    
	    if (matcher.matches()) {
	        String jahrgangString = matcher.group(1);
	        try {
	            return Integer.valueOf(jahrgangString);
	        } catch (NumberFormatException e) {
	            return null;
	        }
	    }
		
		return null;

	}

}
