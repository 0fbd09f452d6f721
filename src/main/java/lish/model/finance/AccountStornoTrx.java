package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;

/**
 * Marks the booking with this id as cancelled by the booking with the id storno.
 */
public class AccountStornoTrx {
	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	@AutoIncrement(false)
	public Long id;

	public Long storno;
}
