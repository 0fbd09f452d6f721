/*
 * Firm settings row. Field initializers supply the defaults of a new instance, get takes the first
 * stored Settings code, and getDefaultVatPercent turns the default VAT into a rate for a year.
 */
package lish.model.admin;

import java.math.BigDecimal;
import java.util.List;

import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock.StockRef;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * The settings of the firm (one row per tenant).
 */
public class Settings implements Code {
	public static final Settings $ = Keys.of(Settings.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	public String name;

	@Size(20)
	public String uid;

	@NotEmpty
	@Size(3)
	public String currency = "CHF";

	@Size(2)
	public String country = "CH";

	@Size(2)
	public String language = "de";

	public VatType defaultVatType = VatType.included;

	public Vat defaultVat;

	public StockRef rootStock;

	public SaleCreateStatus saleCreateStatus = SaleCreateStatus.proposeOpen;

	/**
	 * These flags start as FALSE rather than null, so a new instance never leaves them unset.
	 */
	public Boolean barcodeNotEmpty = Boolean.FALSE;

	public Boolean saleCustomerAddressNotEmpty = Boolean.FALSE;

	public Boolean salePositionArticleNotEmpty = Boolean.FALSE;

	public static enum SaleCreateStatus {
		proposeOpen, proposeDraft, startDraft;
	}

	/**
	 * Without a default VAT this returns zero, not null, so callers can compute with it. Otherwise
	 * Vat.getVatPercent gives the rate valid in the given year.
	 */
	public BigDecimal getDefaultVatPercent(int year) {
		return defaultVat != null ? defaultVat.getVatPercent(year) : BigDecimal.ZERO;
	}

	/**
	 * The settings of the current tenant. Before its first start (or without a logged in tenant)
	 * the defaults.
	 */
	public static Settings get() {
		List<Settings> settings = Codes.get(Settings.class);
		// With no stored row, a new unsaved instance comes back with CHF, CH, de and VAT included
		// as defaults.
		return !settings.isEmpty() ? settings.get(0) : new Settings();
	}
}
