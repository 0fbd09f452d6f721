package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Size;

/**
 * The description of a booking, stored with the id of its AccountTrx.
 */
public class AccountTrxText {
	public static final AccountTrxText $ = Keys.of(AccountTrxText.class);

	@AutoIncrement(false)
	public Long id;

	@Size(255)
	public String description;
}
