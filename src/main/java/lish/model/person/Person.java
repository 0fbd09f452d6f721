package lish.model.person;

import lish.model.address.Address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * A customer or supplier (or both), a firm or a natural person.
 */
public class Person implements Rendering {
	public static final Person $ = Keys.of(Person.class);

	public static final Criteria CUSTOMER = By.field($.isCustomer, Boolean.TRUE);
	public static final Criteria SUPPLIER = By.field($.isSupplier, Boolean.TRUE);

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	public Boolean isCompany;
	public Boolean isCustomer;
	public Boolean isSupplier;

	@Size(100)
	@Searched
	public String firstName;

	@Size(100)
	@Searched
	@NotEmpty
	public String name;

	public final Address address = new Address();

	@Size(255)
	@Searched
	public String email;

	@Size(50)
	public String phone;

	public PaymentType paymentType;

	@Size(3)
	public Integer paymentInDays;

	@Size(1023)
	public String note;

	public enum PaymentType {
		checkout, invoice, prepayment;
	}

	/**
	 * A firm's name or first name and name of a natural person.
	 */
	public static String getName(Boolean isCompany, String firstName, String name) {
		if (Boolean.TRUE.equals(isCompany) || StringUtils.isBlank(firstName)) {
			return name;
		} else if (StringUtils.isBlank(name)) {
			return firstName;
		} else {
			return firstName + " " + name;
		}
	}

	/**
	 * Without name lines of its own the address gets the person's name.
	 */
	public void fillAddressNames() {
		if (StringUtils.isBlank(address.names)) {
			address.names = getName(isCompany, firstName, name);
		}
	}

	@Override
	public String render() {
		return getName(isCompany, firstName, name);
	}
}
