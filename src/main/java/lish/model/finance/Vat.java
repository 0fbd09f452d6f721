package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

/**
 * A VAT rate category of a country. Its percent in force at a date comes from VatValue.
 */
public class Vat implements Code, Rendering {
	public static final Vat $ = Keys.of(Vat.class);

	public static final Vat CH_Normalsatz = new Vat("CH_Normalsatz", "CH", "Normalsatz");
	public static final Vat CH_Reduziert = new Vat("CH_Reduziert", "CH", "Reduzierter Satz");
	public static final Vat CH_Sondersatz = new Vat("CH_Sondersatz", "CH", "Sondersatz Beherbergung");
	public static final Vat CH_Befreit = new Vat("CH_Befreit", "CH", "Befreit");

	@Size(20)
	public String id;

	@NotEmpty
	@Size(2)
	public String country;

	@NotEmpty
	@Size(40)
	public String name;

	public Vat() {
		// for persistence
	}

	private Vat(String id, String country, String name) {
		this.id = id;
		this.country = country;
		this.name = name;
	}

	public static List<Vat> getVats() {
		return Codes.get(Vat.class);
	}

	/**
	 * The percent in force at the date, or zero if no value covers it.
	 */
	public BigDecimal getVatPercent(LocalDate date) {
		for (VatValue vatValue : Codes.get(VatValue.class)) {
			if (EqualsHelper.equalsById(this, vatValue.vat) && (vatValue.from == null || !vatValue.from.isAfter(date))
					&& (vatValue.to == null || !vatValue.to.isBefore(date))) {
				return vatValue.percent;
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * The percent in force in the middle of the year.
	 */
	public BigDecimal getVatPercent(int year) {
		return getVatPercent(LocalDate.of(year, 7, 1));
	}

	@Override
	public CharSequence render() {
		return name;
	}
}
