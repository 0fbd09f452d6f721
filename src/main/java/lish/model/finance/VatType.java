package lish.model.finance;

/**
 * Whether a price includes the VAT or not.
 */
public enum VatType {
	included, excluded;
}
