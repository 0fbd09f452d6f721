package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A bank account of the firm and the account of the books it is kept on.
 */
public class BankAccount implements Rendering {
	public static final BankAccount $ = Keys.of(BankAccount.class);

	public Integer id;

	@NotEmpty
	@Size(34)
	public String iban;

	@Size(60)
	public String name;

	@NotEmpty
	public Account account;

	@Override
	public CharSequence render() {
		return name != null ? name : iban;
	}
}
