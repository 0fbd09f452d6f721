package lish.model.finance;

/**
 * The VAT report position a document is counted to where it is not the normal one.
 */
public enum VatSpeciality {
	inputTaxMaterialAndServices, inputTaxInvestments, export, exempt;
}
