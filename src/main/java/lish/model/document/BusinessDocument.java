package lish.model.document;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.resources.Resources;

/**
 * Document with priced positions: currency, tariff, prices with or without VAT and the total
 * lines computed from the positions.
 */
public abstract class BusinessDocument<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> extends Document<DOC, POS> {

	@Size(3)
	public String currency;

	public Article.Tariff tariff;

	public Boolean pricesInclVat = Boolean.TRUE;

	public VatSpeciality vatSpeciality;

	@Override
	public void init() {
		super.init();
		currency = Settings.get().currency;
	}

	@Override
	public void from(Document<?, ?> document) {
		super.from(document);
		if (document instanceof BusinessDocument<?, ?> businessDocument) {
			currency = businessDocument.currency;
			tariff = businessDocument.tariff;
			pricesInclVat = businessDocument.pricesInclVat;
			vatSpeciality = businessDocument.vatSpeciality;
		}
	}

	/**
	 * One line with the sum of the positions, with VAT one line per VAT rate and, for prices
	 * without VAT, a last line with the total including VAT.
	 */
	public List<TotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "totalLines", positions);
		List<TotalLine> lines = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		Map<BigDecimal, BigDecimal> valueByVatPercent = new TreeMap<>();
		for (POS position : positions) {
			BigDecimal value = position.getDisplayValue();
			if (value != null) {
				total = Calculation.add(total, value);
				if (position.getVatPercent() != null && position.getVatPercent().signum() != 0) {
					valueByVatPercent.merge(position.getVatPercent(), value, Calculation::add);
				}
			}
		}
		lines.add(new TotalLine(Resources.getString("TotalLine.total"), null, total));
		if (date != null && VatMethod.hasVat(this)) {
			boolean inclVat = !Boolean.FALSE.equals(pricesInclVat);
			BigDecimal vatSum = BigDecimal.ZERO;
			for (Map.Entry<BigDecimal, BigDecimal> entry : valueByVatPercent.entrySet()) {
				BigDecimal vat = inclVat ? Calculation.calcIncludedVat(entry.getValue(), entry.getKey()) : Calculation.calcVat(entry.getValue(), entry.getKey());
				vatSum = Calculation.add(vatSum, vat);
				String text = MessageFormat.format(Resources.getString(inclVat ? "TotalLine.vatIncluded" : "TotalLine.vat"), entry.getKey().stripTrailingZeros().toPlainString());
				lines.add(new TotalLine(text, entry.getKey(), vat));
			}
			if (!inclVat) {
				lines.add(new TotalLine(Resources.getString("TotalLine.totalInclVat"), null, Calculation.add(total, vatSum)));
			}
		}
		return lines;
	}

	/**
	 * The total including VAT: the sum of the positions if their prices include VAT, else the last
	 * total line.
	 */
	public BigDecimal getTotal() {
		List<TotalLine> lines = getTotalLines();
		return lines.get(Boolean.FALSE.equals(pricesInclVat) ? lines.size() - 1 : 0).value;
	}

	public static class TotalLine {
		public static final TotalLine $ = Keys.of(TotalLine.class);

		@Size(255)
		public String text;

		@Decimal(2)
		public BigDecimal vatPercent;

		@Decimal(2)
		public BigDecimal value;

		public TotalLine() {
			// for the key object
		}

		public TotalLine(String text, BigDecimal vatPercent, BigDecimal value) {
			this.text = text;
			this.vatPercent = vatPercent;
			this.value = value;
		}
	}
}
