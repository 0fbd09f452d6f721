/*
 * Models a business year as an inclusive date range with a short name and an optional closing
 * profit/loss transaction; once that transaction is set, bookings are no longer allowed for the
 * year. Transient fields carry editing state: the VAT setup, the account list, the edit mode and
 * the opening balance. getAccountPairs and getSaldo read those accounts to lay out and total a
 * balance sheet. Static helpers find the year for a date, build query criteria for a year's range,
 * and decide whether a date still lies after the last closing. The natural ordering is newest
 * start first, and getAt relies on it.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.DboBase;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYear extends DboBase implements Code, Rendering, Validation, Comparable<BusinessYear> {
	public static final BusinessYear $ = Keys.of(BusinessYear.class);

	public Integer id;

	@NotEmpty
	@Comment("Startdatum, inklusive. Beispiel 1.1.2025")
	public LocalDate start;
	@NotEmpty
	@Comment("Enddatum, inklusive. Beispiel 31.12.2025")
	public LocalDate end;
	@Comment("2025 oder 2025/26")
	@Size(7)
	@NotEmpty
	public String name;
	@Comment("Abschliessende Gewinn-/Verlustbuchung. Nur falls leer dürfen für dieses Jahr noch Buchungen getätigt werden")
	public AccountTrx.AccountTrxRef closeTrx;
	
	/**
	 * Transient fields are editing state only and are not stored with the year.
	 */
	public transient VatMethod.VatMethodType vatMethodType;
	@Size(20)
	@Comment("Erforderlich falls MwSt")
	@Visible("hasVatMethod")
	public transient String uid;
	
	public transient List<Account> accounts;
	public transient List<AccountPair> accountPairs;
	public transient BusinessYearEditMode businessYearEditMode;
	public transient Boolean showDelimitations;
	
	public transient BigDecimal saldoOpening;

	public static class AccountPair {
		public static final AccountPair $ = Keys.of(AccountPair.class);
		
		public Account left, right;
	}
	
	/**
	 * Lays out a two-column balance sheet, with asset accounts (first digit 1) on the left and
	 * liability accounts (first digit 2) on the right. A new row is added when either column runs
	 * past the current size. Example: visible accounts 1000, 1020 and 2000 give the rows (1000,
	 * 2000) and (1020, null). When showPassive is false the right column stays empty.
	 */
	public List<AccountPair> getAccountPairs() {
		int countActive = 0, countPassive = 0;
		ArrayList<AccountPair> accountPairs = new ArrayList<>();
		for (Account account : accounts) {
			// A group is shown in the reduced modes only if some account in its number range would
			// itself be shown.
			if (businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account) || (account.isGroup && containsVisibleAccount(account))) {
				if (account.getFirstDigit() == 1) {
					if (countActive >= accountPairs.size()) {
						accountPairs.add(new AccountPair());
					}
					accountPairs.get(countActive++).left = account;
				} else if (businessYearEditMode.showPassive() && account.getFirstDigit() == 2) {
					if (countPassive >= accountPairs.size()) {
						accountPairs.add(new AccountPair());
					}
					accountPairs.get(countPassive++).right = account;
				}
			}
		}
		return accountPairs;
  	}
	
	private boolean containsVisibleAccount(Account group) {
		Account.AccountRange accountRange = Account.getRange(group.number);
		for (Account account : accounts) {
			// The group's range is half-open, so an account numbered exactly at endExclusive
			// belongs to the next range.
			if ((businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account)) && account.number >= accountRange.start() && account.number < accountRange.endExclusive()) {
				return true;
			}
		}
		return false;
	}
	
	public enum BusinessYearEditMode {
		einzelfirmaVereinfacht, kompletterKontoRahmen;
		
		public boolean showPassive() { return this != einzelfirmaVereinfacht; }
		public boolean showAll() { return this == kompletterKontoRahmen; }
	}
	
	/**
	 * Hidden in the simplified sole-proprietor mode and until an end date is set.
	 */
	public boolean saldoVisible() { 
			return businessYearEditMode != BusinessYearEditMode.einzelfirmaVereinfacht && end != null;
	}
	
	@Visible("saldoVisible")
	@Decimal(2)
	public BigDecimal getSaldo() {
		// Called on the key object, this returns a method key that depends on accounts and
		// accountPairs instead of a value.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saldo", accounts, accountPairs);
		// Sums only balance accounts and skips groups, because a group's saldo would count its
		// member accounts twice.
		return LisheaneRepository.sum(accounts.stream().filter(a -> a.isBalance() && !Boolean.TRUE.equals(a.isGroup)), a -> a.saldo);
	}
	
	public LocalDate getCreateDate() { 
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "createDate", createDate);
		return createDate.toLocalDate();
	}
	
	public LocalDate getClosingDate() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "closingDate", closeTrx);
		return closeTrx != null ? closeTrx.createDate.toLocalDate() : null;
	}
	
    @Decimal(2)
    public BigDecimal getProfitLoss() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "profitLoss", closeTrx);
    	if (closeTrx == null) return null;
    	// The closing amount is positive when the profit/loss account is on the debit side and
    	// negated when it is the credit (haben) account, so the sign gives profit versus loss.
    	return EqualsHelper.equalsById(Account.get().profitLoss, closeTrx.habenAccount) ? closeTrx.amount.negate() : closeTrx.amount;
    }
    
    public boolean hasVatMethod() {
    	return vatMethodType != null && vatMethodType != VatMethod.VatMethodType.none;
    }
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> ret = new ArrayList<>();
		if (InvalidValues.isValid(start) && InvalidValues.isValid(end)) {
			// The end must lie strictly after the start.
			if (end.compareTo(start) <= 0) {
				ret.add(Validation.createInvalidValidationMessage($.end));
			} else if (ChronoUnit.YEARS.between(start, end) > 1) {
				ret.add(Validation.createInvalidValidationMessage($.end));
			} else if (ChronoUnit.MONTHS.between(start, end) < 3) {
				ret.add(Validation.createInvalidValidationMessage($.end));
			}
		}
		// Only the two forms produced by getStandardName are accepted: "2025" with 4 characters or
		// "2025/26" with 7.
		if (name != null && name.length() != 4 && name.length() != 7) {
			ret.add(Validation.createInvalidValidationMessage($.name));
		}
		return ret;
	}
	
	@Override
	public CharSequence render() {
		return name;
	}

	@Override
	public int compareTo(BusinessYear businessYear) {
		// Negated, so sorting puts the latest start first.
		return -this.start.compareTo(businessYear.start);
	}
	
	public boolean contains(@NotNull LocalDate date) {
		return !this.start.isAfter(date) && !this.end.isBefore(date);
	}
	
	/**
	 * dateKey must be a key object such as another entity's $.date field. An open year has no
	 * upper bound, so its criteria match every date from the start onward.
	 */
	public Criteria criteria(LocalDate dateKey) {
		if (!Keys.isKeyObject(dateKey)) throw new IllegalArgumentException();
		Criteria businessYearCriteria = By.field(dateKey, FieldOperator.greaterOrEqual, this.start);
		if (this.closeTrx != null) {
			businessYearCriteria = businessYearCriteria.and(By.field(dateKey, FieldOperator.lessOrEqual, this.closeTrx.date));
		}
		return businessYearCriteria;
	}
	
	public static String getStandardName(@NotNull LocalDate start, @Nullable LocalDate end) {
		String name = String.valueOf(start.getYear());
		if (end != null) {
			boolean isCalendarYear = start.getYear() == end.getYear();
			if (!isCalendarYear) {
				String year = String.valueOf(end.getYear());
				// Only the last two digits of the end year are appended. Example: 1.7.2025 to
				// 30.6.2026 gives "2025/26".
				name += "/" + year.substring(year.length() - 2, year.length());
			} 	
		}
		return name;
	}
	
	public static BusinessYear getAt(LocalDate date) {
		// If several years contain the date, any one of them may be returned.
		Optional<BusinessYear> containingYear = Codes.get(BusinessYear.class).stream().filter(y -> !y.start.isAfter(date) && !y.end.isBefore(date)).findAny();
		if (containingYear.isPresent()) {
			return containingYear.get();
		} else {
			// With no containing year, the descending sort means findFirst returns the latest year
			// that started on or before the date. It returns null if every year starts after it.
			Optional<BusinessYear> startedYear = Codes.get(BusinessYear.class).stream().sorted().filter(y -> !y.start.isAfter(date)).findFirst();
			return startedYear.orElse(null);
		}
	}
	
	/**
	 * A date is open only if it lies strictly after the closing transaction's date of the last
	 * closed year. With no closed year, every date is open.
	 */
	public static boolean openAt(@NotNull LocalDate date) {
		BusinessYear lastClosedBusinessYear = Backend.execute(new GetLastClosedBusinessYear(), true);
		if (lastClosedBusinessYear != null) {
			return lastClosedBusinessYear.closeTrx.date.isBefore(date);
		} else {
			return true;
		}
	}
	
	private static class GetLastClosedBusinessYear implements Transaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		@Override
		public BusinessYear execute() {List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));
			return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
		}
	}

	public static class GetLastOpenBusinessYear implements Transaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		@Override
		public BusinessYear execute() {
			// Finds the open year (no closeTrx) with the latest end, or returns null if none
			// exists.
			List<BusinessYear> openBusinessYears = repository().find(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null).order(BusinessYear.$.end, false).limit(1));
			return openBusinessYears.isEmpty() ? null : openBusinessYears.get(0);
		}
	}
}
