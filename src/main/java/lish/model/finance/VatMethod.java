/*
 * Records which VAT method applies from a given date, optionally per department, and resolves the
 * method in effect for a date. get walks the declarations in ascending from-date order and keeps
 * the last match, with "none" as the fallback. hasVat uses that result to decide whether a
 * business document carries VAT. getUpdateDate and getUpdateCount report how many invoices and
 * bills fall on or after the earliest date affected by an edit.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.document.BusinessDocument;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;

public class VatMethod extends DboBase implements Code, Validation, Rendering {
	public static final VatMethod $ = Keys.of(VatMethod.class);

	public Integer id;
	@NotEmpty
	public VatMethodType vatMethodType;
	public LocalDate from;
	/**
	 * Transient and never stored. render shows it as the end of the period when something sets it.
	 */
	public transient LocalDate to;
	public Department department;
	@Enabled("isRateEnabled")
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal rate;
	
	public enum VatMethodType {
		none, effectiveReporting, netTaxRate, flatTaxRate;
	}
	
	
	/**
	 * Returns the earlier of the stored from-date and the edited one, so moving the start earlier
	 * counts from the new date. Example: stored 1.1.2025 and edited 1.7.2024 give 1.7.2024. A new
	 * declaration (id null) uses only its own valid from-date.
	 */
	public LocalDate getUpdateDate() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "updateDate", $.from);
		LocalDate updateDate = null;
		if (id != null) {
			updateDate = Codes.get(VatMethod.class, id).from;
		}
		if (InvalidValues.isValid(from) && (updateDate == null || updateDate.isAfter(from))) {
			updateDate = from;
		}
		return updateDate;
	}
	
	public Long getUpdateCount() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "updateCount", $.from);
		LocalDate updateDate = getUpdateDate();
		// With no update date, every invoice and bill is counted.
		long count = Backend.count(Invoice.class, 
				updateDate != null ? By.field(Invoice.$.date, FieldOperator.greaterOrEqual, updateDate) : By.ALL);
		count += Backend.count(Bill.class, 
				updateDate != null ? By.field(Bill.$.date, FieldOperator.greaterOrEqual, updateDate) : By.ALL);
		return count;
	}
	
	public boolean isRateEnabled() {
		return vatMethodType == VatMethodType.netTaxRate || vatMethodType == VatMethodType.flatTaxRate;
	}

	@NotNull
	public static VatMethod get(LocalDate date, Department department) {
		VatMethod result = new VatMethod();
		result.vatMethodType = VatMethodType.none;
		List<VatMethod> list = new ArrayList<>(Codes.get(VatMethod.class));
		// Declarations without a from-date sort first, so they act as the oldest fallback.
		list.sort(Comparator.comparing(d -> d.from, Comparator.nullsFirst(Comparator.naturalOrder())));
		for (VatMethod vatMethodDeclaration : list) {
			// Because the loop keeps overwriting, the match with the latest from-date on or before
			// the date wins. A null department on either side matches any department. Example:
			// "none" with no date and effectiveReporting from 1.1.2024 resolve 1.3.2025 to
			// effectiveReporting.
			if ((vatMethodDeclaration.from == null || vatMethodDeclaration.from.compareTo(date) <= 0) &&
					(department == null || vatMethodDeclaration.department == null || EqualsHelper.equalsById(vatMethodDeclaration.department, department))) {
				result = vatMethodDeclaration;
			}
		}
		return result;
	}
	
	public static boolean hasVat(BusinessDocument<?, ?> document) {
		// A document without a valid date never has VAT.
		if (!InvalidValues.isValid(document.date)) return false;
		VatMethod vatMethod = VatMethod.get(document.date, document.department);
		// Bills and purchases count as having VAT only under effective reporting; other documents
		// count under any method except "none".
		if (document instanceof Bill || document instanceof Purchase) {
			return vatMethod.vatMethodType == VatMethodType.effectiveReporting;
		} else {
			return vatMethod.vatMethodType != VatMethodType.none;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		// The rate is required only for net or flat tax rates, and it must be greater than 0 and
		// below 100.
		if (isRateEnabled()) {
			if (EmptyObjects.isEmpty(rate)) {
				return List.of(Validation.createEmptyValidationMessage($.rate));
			} else if (rate.signum() <= 0 || rate.compareTo(Calculation.HUNDRED) >= 0) {
				return List.of(Validation.createInvalidValidationMessage($.rate));
			}
		}
		return null;
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(EnumUtils.getText(vatMethodType));
		if (!EmptyObjects.isEmpty(rate)) {
			s.append(": ").append(Rendering.render(rate, Keys.getProperty($.rate))).append("%");
		}
		// Output looks like "type: rate%  (seit from)" for an open-ended period or "(from bis to)"
		// when an end date is set.
		s.append("  (");
		if (to == null) {
			s.append("seit ");
		}
		s.append(DateUtils.format(from));
		if (to != null) {
			s.append(" bis ").append(DateUtils.format(to));
		}
		s.append(")");
		return s;
	}
	
}
