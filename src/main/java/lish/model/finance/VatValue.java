package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * The percent of a VAT category from a date (inclusive) to a date (inclusive, open if empty).
 */
public class VatValue implements Code {
	public static final VatValue $ = Keys.of(VatValue.class);

	public Integer id;

	@NotEmpty
	public Vat vat;

	public LocalDate from;

	public LocalDate to;

	@NotEmpty
	@Decimal(2)
	public BigDecimal percent;

	// only for the selection of a new value's vat by country
	@Size(2)
	public transient String country;
	public transient Selection<Vat> vatSelection;
}
