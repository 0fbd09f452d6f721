package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.finance.BusinessYearCreator.OpenBusinessYearTransaction;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * Form of a business year with the opening saldi of its balance accounts, in two columns
 * (assets left, liabilities right).
 */
public abstract class BusinessYearEditor extends Editor.ObjectEditor<BusinessYear> {

	protected BusinessYear businessYear;
	protected LocalDate lastBusinessYearEnd;

	protected abstract void initLastBusinessYearEnd();

	/**
	 * Fills the active balance accounts (no groups) into the year.
	 */
	protected void init(BusinessYear businessYear) {
		businessYear.accounts = Backend.find(Account.class, OpenBusinessYearTransaction.BALANCE_ACCOUNTS.and(By.field(Account.$.isGroup, false)).and(Account.$.active()).order(Account.$.number));
		businessYear.accountPairs = businessYear.getAccountPairs();
	}

	@Override
	protected Form<BusinessYear> createForm() {
		// 22 narrow columns: the VAT line of the creator spans 4, 2, 4 and 12 of them
		Form<BusinessYear> form = new Form<>(true, 22, 18);
		form.line(BusinessYear.$.start, BusinessYear.$.end);
		form.line(BusinessYear.$.name, Form.noNull(BusinessYear.$.businessYearEditMode));
		form.group("accounts");
		form.line(new TableFormElement<>(BusinessYear.$.accountPairs, this::createAccountPairForm, true));
		form.line(BusinessYear.$.getSaldo(), "");
		form.addDependency(BusinessYear.$.businessYearEditMode, (mode, copy) -> {
			businessYear.businessYearEditMode = mode;
			return businessYear.getAccountPairs();
		}, BusinessYear.$.accountPairs);
		buildVat(form);
		return form;
	}

	private Form<AccountPair> createAccountPairForm(AccountPair pair, int row, boolean editable) {
		boolean twoColumns = businessYear.businessYearEditMode.showPassive();
		Form<AccountPair> form = new Form<>(editable, twoColumns ? 4 : 2);
		form.setIgnoreCaption(true);
		Object leftName = pair.left != null ? Rendering.toString(pair.left) : "";
		Object leftSaldo = pair.left != null ? AccountPair.$.left.saldo : "";
		if (twoColumns) {
			Object rightName = pair.right != null ? Rendering.toString(pair.right) : "";
			Object rightSaldo = pair.right != null ? AccountPair.$.right.saldo : "";
			form.line(leftName, leftSaldo, rightName, rightSaldo);
		} else {
			form.line(leftName, leftSaldo);
		}
		return form;
	}

	/**
	 * Place for the VAT fields of the first year.
	 */
	protected void buildVat(Form<BusinessYear> form) {
		// none by default
	}

	/**
	 * In the simplified mode the equity takes the difference of the shown accounts, otherwise
	 * the saldi must add up to zero.
	 */
	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		if (businessYear.accounts == null) return;
		if (businessYear.businessYearEditMode == BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht) {
			Account equity = Account.get().equity;
			if (equity != null) {
				BigDecimal sum = BigDecimal.ZERO;
				Account equityAccount = null;
				for (Account account : businessYear.accounts) {
					if (EqualsHelper.equalsById(account, equity)) {
						equityAccount = account;
					} else if (account.saldo != null) {
						sum = sum.add(account.saldo);
					}
				}
				if (equityAccount != null) {
					equityAccount.saldo = sum.negate();
				}
			}
		} else {
			BigDecimal saldo = businessYear.getSaldo();
			if (saldo != null && saldo.signum() != 0) {
				validationMessages.add(new ValidationMessage(BusinessYear.$.getSaldo(), Resources.getString("BusinessYearEditor.invalid.saldo")));
			}
		}
	}
}
