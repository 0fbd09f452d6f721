/*
 * Creates a new business year from the UI and opens it in the backend. The creator is enabled only
 * while every existing business year has a close transaction. createObject proposes dates starting
 * the day after the latest stored year end and preloads each account's saldo as of the day before
 * that start. When no VAT method exists yet, the form gains a VAT group and validation requires a
 * method type and UID. save hands the year to OpenBusinessYearTransaction, which inserts it, books
 * one opening transaction per non-zero balance account against the opening account, optionally
 * creates the first VAT method and stores the UID, then refreshes profit/loss saldos and
 * recalculates all saldos.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoSumTransaction;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.UidFormElement;
import lish.model.admin.Settings;
import lish.model.admin.UidUtils;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.SaveTransaction;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class BusinessYearCreator extends BusinessYearEditor {
	/**
	 * Set in run before super.run, so createObject, buildVat and validate all see the VAT state
	 * captured when the dialog opened.
	 */
	private boolean noExistingVatMethod;
	
	public BusinessYearCreator() {
		// Sets the enabled state as soon as the creator exists; the selection argument is ignored.
		selectionChanged(null);
	}

	@Override
	public void selectionChanged(BusinessYear selectedObject) {
		setEnabled(noOpenBusinessYear());
	}
	
	private boolean noOpenBusinessYear() {
		// A business year counts as open while its closeTrx is null, so a single unclosed year
		// disables creation.
		return !Codes.get(BusinessYear.class).stream().anyMatch(businessYear -> businessYear.closeTrx == null);
	}

	@Override
	public void run() {
		// Checked again at run time because years may have been opened since the enabled state was
		// last set.
		if (noOpenBusinessYear()) {
			noExistingVatMethod = Codes.get(VatMethod.class).isEmpty();
			super.run();
		} else {
			Frontend.showMessage("Es existiert bereits ein laufendes Geschäftsjahr");
			setEnabled(false);
		}
	}
	
	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		businessYear = new BusinessYear();
		// With no stored year the proposal is January 1 of the current year; otherwise, a year
		// ending on 31 December yields a start of 1 January of the following year.
		businessYear.start = lastBusinessYearEnd != null ? lastBusinessYearEnd.plusDays(1) : LocalDate.of(Year.now().getValue(), 1, 1);
		// plusYears(1).minusDays(1) makes the year end the day before the anniversary of its
		// start, so a start on 1 March ends on the last day of February, leap year or not.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		businessYear.name = getName(businessYear.start, businessYear.end, "");
		businessYear.closeTrx = null;
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		init(businessYear);

		// Saldos at the day before the start become the proposed opening saldos the user can edit.
		setSaldoFrom(businessYear.accounts, businessYear.start);
		
		if (noExistingVatMethod) {
			businessYear.uid = Settings.get().uid;
		}
		
		return businessYear;
	}

	@Override
	protected void initLastBusinessYearEnd() {
		// Sorted by end descending, so the first result is the latest-ending year, closed or not;
		// null when no year exists.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.all().order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}

	public static void setSaldoFrom(List<Account> accounts, LocalDate date) {
		accounts.stream().forEach(account -> {
			// The day before the start is used so bookings dated on the opening day are excluded;
			// the true flag produces the value kept in saldoCcy for accounts not in the tenant
			// currency.
			account.saldo = Backend.execute(new AccountSaldoTransaction(account, date.minusDays(1), false));
			if (!account.isTenantCurrency()) {
				account.saldoCcy = Backend.execute(new AccountSaldoTransaction(account, date.minusDays(1), true));
			}
		});
	}

	@SuppressWarnings("unused")
	private List<AccountTrx> getLastClosingTrxs() {
		BusinessYear lastClosedBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));
		if (lastClosedBusinessYear != null) {
			// requireNonNull fails immediately if the latest closed year's close transaction has
			// no date.
			LocalDate closingDate = Objects.requireNonNull(lastClosedBusinessYear.closeTrx.date);
			List<AccountTrx> closingTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closingDate)));
			
			// nur Schlussbuchungen ohne Storno
			return closingTrxs.stream().filter(trx -> Backend.count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) == 0).toList();
		} else {
			// Returns null, not an empty list, when no year has been closed.
			return null;
		}
	}

	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = super.createForm();
		// When start or end changes, the name is regenerated, but getName keeps the typed name
		// while a date is not usable.
		form.addDependency(BusinessYear.$.start, (start, businessYear) -> getName(start, businessYear.end, businessYear.name), BusinessYear.$.name);
		form.addDependency(BusinessYear.$.end, (end, businessYear) -> getName(businessYear.start, end, businessYear.name), BusinessYear.$.name);
		return form;
	}
	
	private String getName(LocalDate start, LocalDate end, String name) {
		if (InvalidValues.isValid(start) && !InvalidValues.isInvalid(end)) {
			return BusinessYear.getStandardName(start, end);
		} else {
			return name;
		}
	}

	@Override
	protected void buildVat(Form<BusinessYear> form) {
		// The VAT group appears only when there is no business year yet and no VAT method exists.
		boolean firstBusinessYear = Codes.get(BusinessYear.class).isEmpty();
		if (firstBusinessYear && noExistingVatMethod) {
			form.group("vat");
			form.setIgnoreCaption(false);
			
			FormElementList line = new FormElementList();
			line.add(BusinessYear.$.vatMethodType, 4).add("", 2).add(new UidFormElement(BusinessYear.$.uid), 4).add("", 12);
			form.line(line.toArray());
		}
	}

	@Override
	protected void validate(BusinessYear newBusinessYear, List<ValidationMessage> validationMessages) {
		super.validate(newBusinessYear, validationMessages);
		
		if (noExistingVatMethod) {
			Validation.validateNotEmpty(newBusinessYear, validationMessages, BusinessYear.$.vatMethodType);
			if (newBusinessYear.hasVatMethod()) {
				Validation.validateNotEmpty(newBusinessYear, validationMessages, BusinessYear.$.uid);
				// The UID format check runs only on a non-empty value, so an empty UID yields only
				// the not-empty message.
				if (!StringUtils.isEmpty(newBusinessYear.uid)) {
					UidUtils.validate(BusinessYear.$.uid, newBusinessYear.uid, true, validationMessages);
				}
			}
		}
	}

	@Override
	protected BusinessYear save(BusinessYear newBusinessYear) {
		return Backend.execute(new OpenBusinessYearTransaction(newBusinessYear));
	}
	
	@Override
	protected void finished(BusinessYear result) {
		super.finished(result);
		// Listeners are notified after the base class has handled the result, so they see the
		// newly opened year.
		fireChange();
	}

	/**
	 * For example, a saldo of -500 books 500 with the opening account as debit; a saldo of zero
	 * books a zero amount the same way.
	 */
	public static void createOpening(BusinessYear businessYear, Account account, BigDecimal saldo, Account openingAccount, boolean active) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.opening;
		accountTrx.date = businessYear.start;
		// The debit or credit side follows the sign of the entered saldo. A non-positive saldo
		// books the negated amount.
		if (saldo.signum() > 0) {
			accountTrx.amount = saldo;
			accountTrx.sollAccount = account;
			accountTrx.habenAccount = openingAccount;
		} else {
			accountTrx.amount = saldo.negate();
			accountTrx.sollAccount = openingAccount;
			accountTrx.habenAccount = account;
		}
		new AccountTransaction(accountTrx).execute();
	}
	
	public static class OpenBusinessYearTransaction extends SaveTransaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		public OpenBusinessYearTransaction(BusinessYear businessYear) {
			super(businessYear);
		}

		/**
		 * With n as the non-group account number start, balance accounts are numbered from n up to
		 * but excluding 3n, and profit/loss accounts from 3n upward; for n = 1000 that is 1000 to
		 * 2999 and 3000 onward.
		 */
		public static final Criteria BALANCE_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart()).and(By.field(Account.$.number, FieldOperator.less, Account.get().getNonGroupAccountNumberStart()*3));
		public static final Criteria PROFIT_LOSS_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart()*3);
		
		@Override
		public BusinessYear execute() {
			// Repeated on the backend because the UI check may be stale by the time the
			// transaction runs.
			if (repository().count(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null)) > 0) {
				throw new IllegalStateException("Es existiert bereits ein nicht abgeschlossenes Geschäftsjahr");
			}
			
			BusinessYear businessYear = getUnwrapped();
			if (businessYear.closeTrx != null) {
				throw new IllegalArgumentException("Bei Geschäftsjahr Eröffnung darf Abschlussbuchung nicht gesetzt sein: " + businessYear.closeTrx.id + " / " + DateUtils.format(businessYear.closeTrx.date));
			}
			// Inserted first so the year has an id before any opening bookings are written.
			businessYear.id = (Integer) insert(businessYear);
			
			Account openingAccount = Account.get().opening;
			if (businessYear.accounts != null) {
				// Saldos must net to zero: assets of 1000 against liabilities of -1000 pass, while
				// a difference of 50 aborts with 50 in the message.
				BigDecimal sum = BigDecimal.ZERO;
				for (Account account : businessYear.accounts) {
					sum = sum.add(account.saldo);
				}
				if (sum.signum() != 0) {
					throw new IllegalArgumentException("Aktiven/Passiven müssen sich bei Geschäftsjahreröffnung ausgleichen. Abweichung: " + sum);
				}
				
				for (Account account : businessYear.accounts) {
					// The stored account, not the submitted one, decides whether it is a group or
					// balance account, so client-side flags cannot change the check.
					Account balanceAccount = read(Account.class, account.id);
					if (balanceAccount != null) {
						if (balanceAccount.isGroup) {
							continue;
						} else if (!balanceAccount.isBalance()) {
							throw new IllegalStateException("Eröffnungssaldo kann nur für Bilanzkonten gesetzt werden, nicht für id:" + account.id + " / nr:" + account.number);
						} else if (account.saldo.signum() == 0 && balanceAccount.saldo.signum() == 0) {
							continue;
						}
						BusinessYearCreator.createOpening(businessYear, balanceAccount, account.saldo, openingAccount, balanceAccount.getFirstDigit() == 1);
					} else {
						throw new IllegalArgumentException("Unbekanntes Konto id:" + account.id + " / nr:" + account.number);
					}
				}
			}

			// After every opening booking the opening account must be back at zero, otherwise the
			// whole transaction fails.
			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			if (saldo.signum() != 0) {
				throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}

			// The first VAT method is created only when none exists at all; it applies from the
			// year's start, and invoices and bills from that date are then updated.
			if (businessYear.hasVatMethod() && count(VatMethod.class, By.ALL) == 0) {
				VatMethod vatMethod = new VatMethod();
				vatMethod.vatMethodType = businessYear.vatMethodType;
				vatMethod.from = businessYear.start;
				insert(vatMethod);

				new VatMethodTablePage.UpdateInvoiceAndBillTransaction(vatMethod.from).execute();
			}
			if (!StringUtils.isEmpty(businessYear.uid)) {
				Settings settings = Settings.get();
				settings.uid = businessYear.uid;
				update(settings);
			}
			
			// Profit/loss accounts are recomputed from the new year's start so their saldos count
			// only bookings from that date on.
			updateProfitLossAccounts(repository(), businessYear.start);

			new RecalculateSaldosTransaction().execute();

			return businessYear;
		}

		public static void updateProfitLossAccounts(Repository repository, LocalDate from) {
			for (Account account : repository.find(Account.class, PROFIT_LOSS_ACCOUNTS)) {
				// The clone lets the loop detect a real change, so only changed accounts are
				// written and their group saldos refreshed.
				Account accountUnchanged = CloneHelper.clone(account);
				account.saldo = new AccountSaldoSumTransaction(account, from, null, false).execute();
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					account.saldoCcy = new AccountSaldoSumTransaction(account, from, null, true).execute();
				}
				if (!EqualsHelper.equals(account, accountUnchanged)) {
					repository.update(account);
					// The group is found by dropping the last digit, so account 3400 updates group
					// 340.
					AccountTransaction.updateGroupSaldo(repository, account.number / 10);
				}
			} 
		}

	}
		
}
