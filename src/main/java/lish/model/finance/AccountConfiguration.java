package lish.model.finance;

import java.util.List;
import java.util.function.Predicate;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

/**
 * The accounts that bookings of the program use for their fixed roles (one record per tenant).
 */
public class AccountConfiguration implements Code {
	public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);

	public static final int LIQUID_GROUP = 10;

	public Integer id;

	public Account cash, bank, debtor, vatInput, creditor, vatOwed, equity, profitLossBalance;
	public Account revenueArticle, revenueService, revenueUnspecified, expenseArticle, expenseService;
	public Account opening, profitLoss;

	public int getNonGroupAccountNumberStart() {
		return Account.NON_GROUP_ACCOUNT_NUMBER_START;
	}

	/**
	 * The accounts a simple one-man business sets at the start of its first business year.
	 */
	public boolean isFirstBusinessYearRelevant(Account account) {
		for (Account relevant : new Account[] { cash, bank, debtor, creditor, equity }) {
			if (relevant != null && EqualsHelper.equalsById(relevant, account)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Active booking accounts of the revenue class (3).
	 */
	public List<Account> revenue() {
		return accounts(3, 4);
	}

	/**
	 * Active booking accounts of the expense classes (4 to 6).
	 */
	public List<Account> expense() {
		return accounts(4, 7);
	}

	/**
	 * Active booking accounts of the liquid assets (group 10: cash, post, bank).
	 */
	public List<Account> liquide() {
		Account.AccountRange range = Account.getRange(LIQUID_GROUP);
		return accounts(a -> a.number >= range.start() && a.number < range.endExclusive());
	}

	private static List<Account> accounts(int fromDigit, int toDigitExclusive) {
		return accounts(a -> a.getFirstDigit() >= fromDigit && a.getFirstDigit() < toDigitExclusive);
	}

	private static List<Account> accounts(Predicate<Account> predicate) {
		return Codes.get(Account.class).stream()
				.filter(a -> !Boolean.TRUE.equals(a.isGroup) && a.isActive() && predicate.test(a))
				.sorted((a, b) -> a.number.compareTo(b.number)).toList();
	}
}
