/*
 * Edits and books one manual transaction between sollAccount and habenAccount. The editor creates
 * a fresh AccountTrxEditModel and lays it out in a form whose dependencies keep the offered
 * currencies, the exchange rate and the other-currency amount in step. The model's getters show
 * each account's balance before and after the booking, in the main currency and in the account's
 * own currency. On save, the model is turned into an AccountTrx and executed through the backend
 * as an AccountTransaction. Any uploaded files are then written into a directory named after the
 * returned id.
 */
package lish.frontend.finance;

import static lish.frontend.finance.ManualAccountTransactionEditor.AccountTrxEditModel.$;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.finance.AccountTransaction;
import lish.backend.sync.FileUtil;
import lish.frontend.document.Calculation;
import lish.frontend.finance.ManualAccountTransactionEditor.AccountTrxEditModel;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.UploadsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ManualAccountTransactionEditor extends Editor<AccountTrxEditModel, Long> {
	
	/**
	 * Form model that holds one amount in the selected currency and, at most, one amount in a
	 * single other currency. Every booked figure is taken from these two amounts by getAmount.
	 */
	public static class AccountTrxEditModel implements Validation {
		
		/**
		 * Key instance used to name fields and getters in the form layout and its dependencies.
		 * Getters check Keys.isKeyObject(this) so that, when called on this instance, they return
		 * a method key instead of computing a value.
		 */
		public static final AccountTrxEditModel $ = Keys.of(AccountTrxEditModel.class);

		@NotEmpty
		public LocalDate date = LocalDate.now();

		@Visible("!isMainCurrency")
		@Size(3)
		public final String mainCurrency =  Settings.get().currency;

		@Size(3)
		@NotEmpty
		public Selection<String> currency = new Selection<>(mainCurrency, List.of(mainCurrency));
		
		@NotEmpty
		@Decimal(2)
		public BigDecimal amount;
				
		@Visible("hasOtherCurrency")
		@NotEmpty
		@Decimal(6)
		public BigDecimal exchangeRate = BigDecimal.ONE;
		
		@Visible("hasOtherCurrency")
		@Decimal(2)
		public BigDecimal amountOtherCcy;
		
		@NotEmpty
		public Account sollAccount;
		
		@NotEmpty
		public Account habenAccount;
		
		@Size(255)
		public String description;
		
		/**
		 * Not part of the booked transaction; save writes these files to disk after the
		 * transaction has been executed.
		 */
		public transient NamedFile[] files;
		
		/**
		 * Divides by the rate when the main currency is selected and multiplies otherwise. With
		 * amount 100 and rate 2, that gives 50 when the main currency is selected and 200 when a
		 * foreign one is. A null or zero input yields zero instead of dividing by zero.
		 */
		public BigDecimal calculateAmountOtherCcy(BigDecimal amount, BigDecimal exchangeRate) {
			if (amount == null || exchangeRate == null || amount.signum() == 0 || exchangeRate.signum() == 0) {
				return BigDecimal.ZERO;
			}
			if (isMainCurrency()) {
				return Calculation.divide(amount, exchangeRate);
			} else {
				return Calculation.multiply(amount, exchangeRate);
			}
		}

		@Visible("hasOtherCurrency")
		@Size(3)
		public String getOtherCurrency() {
			// The key branch passes the properties the result depends on: currency and both
			// accounts.
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "otherCurrency", currency, sollAccount, habenAccount);
			// If a foreign currency is selected, the other currency is the main one. If the main
			// currency is selected, it is the first account currency that differs from it, checked
			// on sollAccount before habenAccount. Otherwise it is null.
			if (!isMainCurrency()) {
				return mainCurrency;
			} else if (hasOtherCurrency()) {
				if (sollAccount != null && !currency.selectedValue.equals(sollAccount.currency)) {
					return sollAccount.currency;
				} else if (habenAccount != null && !currency.selectedValue.equals(habenAccount.currency)) {
					return habenAccount.currency;
				}
			}
			return null;
		}
		
		/**
		 * True if a foreign currency is selected or if either chosen account is not kept in the
		 * main currency.
		 */
		public boolean hasOtherCurrency() {
			if (currency != null) {
				if (!isMainCurrency())
					return true;
	
				return (sollAccount != null && !mainCurrency.equals(sollAccount.currency)) ||
						(habenAccount != null && !mainCurrency.equals(habenAccount.currency));
			} else
				return false;
		}

		@Visible("!isSollAccountMainOrTrxCurrency")
		@Size(3)
		public String getSollAccountCcy() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "sollAccountCcy", $.sollAccount);
			return sollAccount != null ? sollAccount.currency : null;
		}

		@Visible("!isSollAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getAmountSollCcy() {
			if (sollAccount != null) {
				return getAmount(sollAccount.currency);
			} else {
				return BigDecimal.ZERO;
			}
		}

		@Visible("!isHabenAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getAmountHabenCcy() {
			if (habenAccount != null) {
				return getAmount(habenAccount.currency);
			} else {
				return BigDecimal.ZERO;
			}
		}
		
		/**
		 * Picks whichever entered figure is in ccy: amount if ccy is the selected currency,
		 * amountOtherCcy if it is the other currency, and zero for any other currency or for null.
		 */
		private BigDecimal getAmount(String ccy) {
			if (ccy != null) {
				if (StringUtils.equals(this.currency.selectedValue, ccy)) {
					return this.amount;
				} else if (StringUtils.equals(this.getOtherCurrency(), ccy)) {
					return this.amountOtherCcy;
				}
			}
			return BigDecimal.ZERO;
		}

		@Decimal(2)
		public BigDecimal getSaldoSollAccountBefore() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoSollAccountBefore", $.sollAccount);
			return sollAccount != null ? sollAccount.saldo : null;
		}

		@Decimal(2)
		public BigDecimal getSaldoSollAccountAfter() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoSollAccountAfter", $.sollAccount, $.amount, $.amountOtherCcy);
			// Debiting adds the main-currency figure; for example, a balance of 500 with 100
			// booked shows 600 here, while the haben side in the same case shows 400.
			return sollAccount != null ? Calculation.add(sollAccount.saldo, getAmount(mainCurrency)) : null;
		}

		@Visible("!isSollAccountMainCurrency")
		@Size(3)
		public String getSaldoSollAccountCcy() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoSollAccountCcy", $.sollAccount);
			return sollAccount != null ? sollAccount.currency : null;
		}

		@Visible("!isSollAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoSollAccountCcyBefore() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoSollAccountCcyBefore", $.sollAccount);
			// Unlike the main-currency balance, a missing account balance in the account's
			// currency reads as zero.
			return sollAccount != null && sollAccount.saldoCcy != null ? sollAccount.saldoCcy : BigDecimal.ZERO;
		}

		@Visible("!isSollAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoSollAccountCcyAfter() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoSollAccountCcyAfter", $.sollAccount, $.amount, $.amountOtherCcy);
			// Uses the figure in the account's own currency, so this works whether that currency
			// was entered as amount or as amountOtherCcy.
			return sollAccount != null ? Calculation.add(sollAccount.saldoCcy, getAmount(sollAccount.currency)) : null;
		}
		
		@Decimal(2)
		public BigDecimal getSaldoHabenAccountBefore() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoHabenAccountBefore", $.habenAccount);
			return habenAccount != null ? habenAccount.saldo : null;
		}

		@Decimal(2)
		public BigDecimal getSaldoHabenAccountAfter() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoHabenAccountAfter", $.habenAccount, $.amount, $.amountOtherCcy);
			return habenAccount != null ? Calculation.subtract(habenAccount.saldo, getAmount(mainCurrency)) : null;
		}

		@Visible("!isHabenAccountMainCurrency")
		@Size(3)
		public String getSaldoHabenAccountCcy() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoHabenAccountCcy", $.habenAccount);
			return habenAccount != null ? habenAccount.currency : null;
		}

		@Visible("!isHabenAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoHabenAccountCcyBefore() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoHabenAccountCcyBefore", $.habenAccount);
			return habenAccount != null && habenAccount.saldoCcy != null ? habenAccount.saldoCcy : BigDecimal.ZERO;
		}

		@Visible("!isHabenAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoHabenAccountCcyAfter() {
			if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldoHabenAccountCcyAfter", $.habenAccount, $.amount, $.amountOtherCcy);
			return habenAccount != null ? Calculation.subtract(habenAccount.saldoCcy, getAmount(habenAccount.currency)) : null;
		}

		public boolean isMainCurrency() {
			return StringUtils.equals(currency.selectedValue, mainCurrency);
		}

		public boolean isSollAccountMainCurrency() {
			// A missing account counts as main currency, so the foreign-currency balance fields
			// stay hidden until a foreign account is chosen.
			return sollAccount == null || StringUtils.equals(sollAccount.currency, mainCurrency);
		}
		
		public boolean isHabenAccountMainCurrency() {
			return habenAccount == null || StringUtils.equals(habenAccount.currency, mainCurrency);
		}
		
		public AccountTrx getAccountTrx() {
			AccountTrx trx = new AccountTrx();
			trx.date = date;
			trx.sollAccount = sollAccount;
			trx.habenAccount = habenAccount;
			trx.description = description;
			trx.amount = getAmount(mainCurrency);
			if (hasOtherCurrency()) {
				trx.accountTrxCcy = new AccountTrxCcy();
				trx.accountTrxCcy.amountSollAccountCcy = getAmount(trx.sollAccount.currency);
				trx.accountTrxCcy.amountHabenAccountCcy = getAmount(trx.habenAccount.currency);
			}
			
			return trx;
		}

		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			if (date == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.date));
			} else {
				BusinessYear businessYear = BusinessYear.getAt(date);
				// A business year with a closing transaction is treated as closed, so no booking
				// may be dated inside it.
				if (businessYear != null && businessYear.closeTrx != null) {
					validationMessages.add(new ValidationMessage($.date, MessageFormat.format(Resources.getString("AccountTrxEditModel.invalid.closedBusinessYear"), businessYear.name, DateUtils.format(businessYear.closeTrx.date), DateUtils.format(date))));					
				}
			}
			
			if (EqualsHelper.equalsById(sollAccount, habenAccount)) {
				String message = Resources.getString("AccountTrxEditModel.invalid.sollEqualsHabenAccount");
				validationMessages.add(new ValidationMessage($.sollAccount, message));
				validationMessages.add(new ValidationMessage($.habenAccount, message));
			} else if (sollAccount != null && habenAccount != null && 
						!StringUtils.equals(mainCurrency, sollAccount.currency) && !StringUtils.equals(mainCurrency, habenAccount.currency) &&
						!StringUtils.equals(sollAccount.currency, habenAccount.currency)) {
				String message = Resources.getString("AccountTrxEditModel.invalid.ccy");
				validationMessages.add(new ValidationMessage($.sollAccount, message));
				validationMessages.add(new ValidationMessage($.habenAccount, message));
			}
			
			return validationMessages;
		}
		
	}


	@Override
	protected AccountTrxEditModel createObject() {
		return new AccountTrxEditModel();
	}

	@Override
	protected Form<AccountTrxEditModel> createForm() {
		// Every line below adds up to eleven units. Repeating $.date gives the date field a span
		// of three.
		Form<AccountTrxEditModel> form = new Form<>(true, 11, 33);
		
		form.group("date");

		form.line($.date, $.date, $.date, "", "", "", "", "", "", "", "");
		
		form.group("amount");
		
		FormElementList line = new FormElementList();
		line.add(new CurrencyFormElement.CurrencySelectionFormElement($.currency), 1).add($.amount, 2).add($.exchangeRate, 2).add("", 1).add(Form.readonly($.getOtherCurrency()), 1).add($.amountOtherCcy, 2).add("", 2);
		form.line(line.toArray());

		form.group("accounts");
		
		// The same list of active, non-group accounts, ordered by number, feeds both account
		// boxes.
		List<Account> accounts = Backend.find(Account.class, Account.$.active().and(By.field(Account.$.isGroup, false)).order(Account.$.number));
		ComboBoxFormElement<Account> sollAccountFormElement = new ComboBoxFormElement<Account>($.sollAccount, accounts);
		ComboBoxFormElement<Account> habenAccountFormElement = new ComboBoxFormElement<Account>($.habenAccount, accounts);
		Action swapAccountAction = new Action(Resources.getString(AccountTrxEditModel.class.getSimpleName() + ".swapAccounts")) {
			@Override
			public void run() {
				AccountTrxEditModel editModel = getObject();
				// objectChanged makes the form show the swapped accounts.
				FieldUtils.swap(editModel, $.sollAccount, $.habenAccount);
				objectChanged();
			}
		};

		line = new FormElementList();
		line.add(sollAccountFormElement, 5).add(new ActionFormElement(swapAccountAction), 1).add(habenAccountFormElement, 5);
		form.line(line.toArray());

		form.group("saldo");
		
		line = new FormElementList();
		// The main-currency code appears as a plain text label in front of both balance pairs.
		line.add(new String(Settings.get().currency), 1).add($.getSaldoSollAccountBefore(), 2).add($.getSaldoSollAccountAfter(), 2).add("", 1);
		line.add(new String(Settings.get().currency), 1).add($.getSaldoHabenAccountBefore(), 2).add($.getSaldoHabenAccountAfter(), 2);
		form.line(line.toArray());

		line = new FormElementList();
		
		form.setIgnoreCaption(true);
		line.add(Form.readonly($.getSaldoSollAccountCcy()), 1).add($.getSaldoSollAccountCcyBefore(), 2).add($.getSaldoSollAccountCcyAfter(), 2).add("", 1);
		line.add(Form.readonly($.getSaldoHabenAccountCcy()), 1).add($.getSaldoHabenAccountCcyBefore(), 2).add($.getSaldoHabenAccountCcyAfter(), 2);
		form.line(line.toArray());

		form.group("description");
		
		form.setIgnoreCaption(false);
		form.line($.description, new UploadsFormElement($.files, true));
		
		// Changing either account rebuilds the currency list, which triggers a new exchange rate,
		// which in turn recomputes amountOtherCcy. Editing the amount recomputes it as well.
		form.addDependency($.sollAccount, (sollAccount, trx) -> getCurrencies(trx.currency.selectedValue, sollAccount, trx.habenAccount), $.currency);
		form.addDependency($.habenAccount, (haben, trx) -> getCurrencies(trx.currency.selectedValue, haben, trx.sollAccount), $.currency);

		form.addDependency($.currency, (currency, trx) -> getExchangeRate(currency), $.exchangeRate);
		form.addDependency($.exchangeRate, (exchangeRate, trx) -> trx.calculateAmountOtherCcy(trx.amount, exchangeRate), $.amountOtherCcy);
		form.addDependency($.amount, (amount, trx) -> trx.calculateAmountOtherCcy(amount, trx.exchangeRate), $.amountOtherCcy);
		
		return form;
	}

	/**
	 * Looks up a rate only when exactly two currencies are offered, always for the second one, the
	 * foreign one, whichever is selected. With only the main currency, or with two foreign
	 * accounts, the rate is one.
	 */
	public BigDecimal getExchangeRate(Selection<String> currencySelection) {
		List<String> currencies = currencySelection.values;
		if (currencies.size() == 2 && currencySelection.selectedValue != null) {
			return ExchangeRate.get(currencySelection.values.get(1));
		} else {
			return BigDecimal.ONE;
		}
	}
	
	/**
	 * Lists the main currency first, then each foreign account currency once. With sollAccount in
	 * a foreign currency and habenAccount in the main one, the list holds the main and that
	 * foreign currency. A previous selection that is no longer offered falls back to the main
	 * currency.
	 */
	public Selection<String> getCurrencies(String selectedCurrency, Account account1, Account account2) {
		ArrayList<String> currencies = new ArrayList<String>();
		String mainCurrency = Settings.get().currency;
		currencies.add(mainCurrency);
		if (account1 != null) {
			if (!mainCurrency.equals(account1.currency)) {
				currencies.add(account1.currency);
			}
		}
		if (account2 != null) {
			if (!mainCurrency.equals(account2.currency) && !currencies.contains(account2.currency)) {
				currencies.add(account2.currency);
			}
		}
		if (!currencies.contains(selectedCurrency)) {
			selectedCurrency = currencies.get(0);
		}
		return new Selection<>(selectedCurrency, currencies);
	}
	
	@Override
	public int getHeight() {
		return 430;
	}
	
	@Override
	protected Long save(AccountTrxEditModel editModel) {
		AccountTrx accountTrx = editModel.getAccountTrx();
		long accountTrxId = Backend.execute(new AccountTransaction(accountTrx, accountTrx.accountTrxCcy));
		if (editModel.files != null && editModel.files.length > 0) {
			storeFiles(accountTrxId, editModel.files);
		} 
		return accountTrxId;
	}

	/**
	 * Files go into a directory per transaction id, inside a directory named after AccountTrx, and
	 * both are created if missing. An IOException is shown to the user and not rethrown, so the
	 * transaction stays booked and files written before the failure remain.
	 */
	static void storeFiles(long accountTrxId, NamedFile[] files) {
		try {
			Optional<File> classDirectory = FileUtil.getDirectory(AccountTrx.class.getSimpleName(), true);
			Optional<File> directory = FileUtil.getDirectory(classDirectory, Long.toString(accountTrxId), true);

			Path base = directory.get().toPath().toAbsolutePath().normalize();
			for (NamedFile namedFile : files) {
				Path target = base.resolve(namedFile.name).normalize();
				// A name such as "../x", which after normalizing lies outside the id directory, or
				// one that resolves to the directory itself, ends the loop with an error.
				if (!target.startsWith(base) || target.equals(base)) {
					throw new IOException("Invalid file name: " + namedFile.name);
				}
				Files.write(target, namedFile.content);
			}
		} catch (IOException e) {
			Frontend.showError(e.getLocalizedMessage());
		}
	}
}
