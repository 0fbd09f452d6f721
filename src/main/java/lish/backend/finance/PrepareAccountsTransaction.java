/*
 * Seeds the books of an empty firm in four independent steps: chart of accounts, role
 * configuration, VAT categories and VAT rates. Each step checks only its own table, so running it
 * again adds nothing that exists already. The configuration step looks its accounts up by number,
 * so it relies on the chart step having run first in the same call. Rates are tied to the VAT
 * category objects that the third step ensures exist.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Set;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.Vat;
import lish.model.finance.VatValue;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Creates what a fresh firm needs for its books when it is missing: the Swiss KMU chart of
 * accounts (groups and accounts), the accounts of the fixed booking roles and the Swiss VAT
 * categories with their rates. Called by LisheaneRepository.PrepareDataTransaction.
 */
public class PrepareAccountsTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	// number, name; numbers below 1000 are groups
	private static final String[][] CHART = {
			{ "1", "Aktiven" }, { "10", "Flüssige Mittel" }, { "1000", "Kasse" }, { "1010", "Post" }, { "1020", "Bank" },
			{ "11", "Forderungen" }, { "1100", "Forderungen aus Lieferungen und Leistungen" }, { "1170", "Vorsteuer MWST Material, Waren, DL" }, { "1171", "Vorsteuer MWST Investitionen" },
			{ "12", "Vorräte" }, { "1200", "Handelswaren" }, { "13", "Aktive Rechnungsabgrenzungen" }, { "1300", "Aktive Rechnungsabgrenzungen" },
			{ "15", "Mobile Sachanlagen" }, { "1500", "Maschinen und Apparate" }, { "1510", "Mobiliar und Einrichtungen" }, { "1520", "Büromaschinen, Informatik" }, { "1530", "Fahrzeuge" },
			{ "2", "Passiven" }, { "20", "Kurzfristige Verbindlichkeiten" }, { "2000", "Verbindlichkeiten aus Lieferungen und Leistungen" }, { "2100", "Bankverbindlichkeiten" },
			{ "22", "Übrige kurzfristige Verbindlichkeiten" }, { "2200", "Geschuldete MWST" }, { "2270", "Sozialversicherungen" },
			{ "23", "Passive Rechnungsabgrenzungen" }, { "2300", "Passive Rechnungsabgrenzungen" },
			{ "24", "Langfristige Verbindlichkeiten" }, { "2400", "Darlehen" },
			{ "28", "Eigenkapital" }, { "2800", "Eigenkapital" }, { "2850", "Privat" }, { "29", "Gewinn/Verlust" }, { "2970", "Gewinn-/Verlustvortrag" }, { "2979", "Jahresgewinn/-verlust" },
			{ "3", "Betriebsertrag aus Lieferungen und Leistungen" }, { "3000", "Produktionserlöse" }, { "3200", "Handelserlöse" }, { "3400", "Dienstleistungserlöse" }, { "3600", "Übrige Erlöse" }, { "3800", "Erlösminderungen" },
			{ "4", "Aufwand für Material, Waren und Dienstleistungen" }, { "4000", "Materialaufwand" }, { "4200", "Handelswarenaufwand" }, { "4400", "Aufwand für bezogene Dienstleistungen" },
			{ "5", "Personalaufwand" }, { "5000", "Lohnaufwand" }, { "5700", "Sozialversicherungsaufwand" }, { "5800", "Übriger Personalaufwand" },
			{ "6", "Übriger betrieblicher Aufwand" }, { "6000", "Raumaufwand" }, { "6100", "Unterhalt, Reparaturen" }, { "6200", "Fahrzeugaufwand" }, { "6300", "Versicherungen" },
			{ "6400", "Energie- und Entsorgungsaufwand" }, { "6500", "Verwaltungsaufwand" }, { "6570", "Informatikaufwand" }, { "6600", "Werbeaufwand" }, { "6700", "Sonstiger betrieblicher Aufwand" },
			{ "6800", "Abschreibungen" }, { "6900", "Finanzaufwand" }, { "6950", "Finanzertrag" },
			{ "8", "Betriebsfremder und ausserordentlicher Erfolg" }, { "8000", "Betriebsfremder Aufwand" }, { "8100", "Betriebsfremder Ertrag" }, { "8900", "Direkte Steuern" },
			{ "9", "Abschluss" }, { "9100", "Eröffnungsbilanz" }, { "9200", "Gewinn/Verlust" } };

	// the accounts of the fixed booking roles, they can't be deactivated
	private static final Set<Integer> ESSENTIAL = Set.of(1000, 1020, 1100, 1170, 2000, 2200, 2800, 2979, 3200, 3400, 3600, 4200, 4400, 9100, 9200);

	@Override
	public Void execute() {
		// The check is on the whole table, so a chart that already holds any account is left as it
		// is and never completed.
		if (count(Account.class, By.ALL) == 0) {
			String currency = Settings.get().currency;
			for (String[] line : CHART) {
				Account account = new Account();
				account.number = Integer.valueOf(line[0]);
				account.name = line[1];
				// Whether an entry is a group follows from its number alone, so CHART needs no
				// flag of its own.
				account.isGroup = account.number < Account.NON_GROUP_ACCOUNT_NUMBER_START;
				// Every seeded account gets the tenant currency from Settings, so none starts as a
				// foreign currency account.
				account.currency = currency;
				account.essential = ESSENTIAL.contains(account.number);
				insert(account);
			}
		}
		if (count(AccountConfiguration.class, By.ALL) == 0) {
			AccountConfiguration configuration = new AccountConfiguration();
			// Each role is looked up by the number it has in CHART. If the chart was not seeded by
			// this code and lacks that number, the role stays null.
			configuration.cash = account(1000);
			configuration.bank = account(1020);
			configuration.debtor = account(1100);
			configuration.vatInput = account(1170);
			configuration.creditor = account(2000);
			configuration.vatOwed = account(2200);
			configuration.equity = account(2800);
			configuration.profitLossBalance = account(2979);
			configuration.revenueArticle = account(3200);
			configuration.revenueService = account(3400);
			configuration.revenueUnspecified = account(3600);
			configuration.expenseArticle = account(4200);
			configuration.expenseService = account(4400);
			configuration.opening = account(9100);
			configuration.profitLoss = account(9200);
			insert(configuration);
		}
		// Unlike the other steps, each category is checked by its own id, so a missing one is
		// added even when others exist.
		for (Vat vat : new Vat[] { Vat.CH_Normalsatz, Vat.CH_Reduziert, Vat.CH_Sondersatz, Vat.CH_Befreit }) {
			if (read(Vat.class, vat.id) == null) {
				insert(vat);
			}
		}
		// Rates go in only when no rate exists at all. Each earlier rate ends on the day before
		// the next one starts, so the spans don't overlap. The exempt rate has neither start nor
		// end and so holds at every date.
		if (count(VatValue.class, By.ALL) == 0) {
			LocalDate from2018 = LocalDate.of(2018, 1, 1), to2023 = LocalDate.of(2023, 12, 31), from2024 = LocalDate.of(2024, 1, 1);
			insertVatValue(Vat.CH_Normalsatz, from2018, to2023, "7.7");
			insertVatValue(Vat.CH_Normalsatz, from2024, null, "8.1");
			insertVatValue(Vat.CH_Reduziert, from2018, to2023, "2.5");
			insertVatValue(Vat.CH_Reduziert, from2024, null, "2.6");
			insertVatValue(Vat.CH_Sondersatz, from2018, to2023, "3.7");
			insertVatValue(Vat.CH_Sondersatz, from2024, null, "3.8");
			insertVatValue(Vat.CH_Befreit, null, null, "0");
		}
		return null;
	}

	/**
	 * Takes the first account with the number, or null when none exists.
	 */
	private Account account(int number) {
		return find(Account.class, By.field(Account.$.number, number)).stream().findFirst().orElse(null);
	}

	private void insertVatValue(Vat vat, LocalDate from, LocalDate to, String percent) {
		VatValue vatValue = new VatValue();
		vatValue.vat = vat;
		vatValue.from = from;
		vatValue.to = to;
		// The percent comes in as a string so that a value like "7.7" is stored exactly and not as
		// a rounded binary double.
		vatValue.percent = new BigDecimal(percent);
		insert(vatValue);
	}
}
