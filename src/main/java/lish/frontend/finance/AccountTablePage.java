/*
 * Lists all accounts sorted by number string, with actions to create, edit, activate and
 * deactivate them, and shows the selected account's transactions in a reused AccountTrxTablePage.
 * Create and edit share one two-column form in which number and group flag can only be set on a
 * new account, and only creation runs validateAccount. The foreign-currency saldo column appears
 * only when at least one account's currency differs from the settings currency, which needs a
 * count query on each getColumns call. In dev mode a fifth action recalculates the saldos.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.finance.Account;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor.NewObjectEditor;
import org.minimalj.frontend.editor.Editor.ObjectEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Column;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class AccountTablePage extends TableDetailPage<Account> {
    private AccountTrxTablePage detailPage;

    @Override
    public List<Action> getTableActions() {
        if (Configuration.isDevModeActive()) {
            return Arrays.asList(new AccountCreator(), new AccountEditor(), new CodeTablePage.ActivateTableAction<>(), new AccountDeactivateTableAction(), new RecalculateSaldosAction());
        } else {
            return Arrays.asList(new AccountCreator(), new AccountEditor(), new CodeTablePage.ActivateTableAction<>(), new AccountDeactivateTableAction());
        }
    }

    @Override
    protected boolean allowMultiselect() {
        // Multiselect lets the activate and deactivate actions work on several accounts at once.
        return true;
    }

    @Override
    protected Page getDetailPage(Account account) {
        // Created once; each selection replaces the shown account and reloads it.
        if (detailPage == null) {
            detailPage = new AccountTrxTablePage();
        }
        detailPage.setObjects(List.of(account));
        return detailPage;
    }

    @Override
    protected Object[] getColumns() {
        // Counts the accounts whose currency differs from the currency in Settings; any such
        // account adds the saldoCcy column.
        long accountForeignCurrencyCount = Backend.count(Account.class, By.field(Account.$.currency, FieldOperator.notEqual, Settings.get().currency));
        if (accountForeignCurrencyCount > 0) {
            return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.saldo, Account.$.saldoCcy, new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential) };
        } else {
            return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.saldo, new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential) };
        }
    }

    public static class AccountActiveColumn extends Dbo.ActiveColumn {

        public AccountActiveColumn(Boolean key) {
            super(key);
        }

        @Override
        public CharSequence render(Object row, Boolean value) {
            // Group accounts get an empty active cell. The instanceof check is needed because row
            // is typed Object here.
            if (row instanceof Account && ((Account) row).isGroup) {
                return null;
            } else {
                return super.render(row, value);
            }
        }

    }

    public static class AccountEssentialColumn extends Column<Account, Boolean> {

        public AccountEssentialColumn(Boolean key) {
            super(key);
        }

        @Override
        public CharSequence render(Account row, Boolean value) {
            // Only true shows the check mark; false and null leave the cell empty.
            if (Boolean.TRUE.equals(value)) {
                return "✓";
            } else {
                return null;
            }
        }

    }

    @Override
    protected List<Account> load() {
        List<Account> accountList = Backend.find(Account.class, By.all());
        // Compared as strings, so the order follows the text of getNumberString rather than its
        // numeric value.
        accountList.sort(Comparator.comparing(Account::getNumberString));
        return accountList;
    }

    private static class AccountDeactivateTableAction extends CodeTablePage.DeactivateTableAction<Account> {
        @Override
        public void selectionChanged(List<Account> selectedObjects) {
            super.selectionChanged(selectedObjects);
            // Runs after super and overrides its enabling: an empty selection, or any group,
            // essential or inactive account, disables the action.
            setEnabled(!selectedObjects.isEmpty() && selectedObjects.stream().noneMatch(o -> o.isGroup || o.essential || !o.isActive()));
        }
    }

    private static Form<Account> createAccountForm(boolean newObject) {
        Form<Account> form = new Form<>(2);
        // Number and group flag are read-only when editing. AccountEditor overrides no validate,
        // so the number rules below are applied only by AccountCreator.
        form.line(newObject ? Account.$.number : Form.readonly(Account.$.number), Account.$.name);
        form.line(Account.$.currency, newObject ? Account.$.isGroup : Form.readonly(Account.$.isGroup));
        return form;
    }

    /**
     * Group numbers have less than 4 digits, booking accounts at least 4. A number is used once.
     */
    private static void validateAccount(Account account, List<ValidationMessage> validationMessages) {
        // A null number is not checked here.
        if (account.number != null) {
            boolean group = Boolean.TRUE.equals(account.isGroup);
            // The number must be positive, and the group flag must match its range: a non-group
            // account below NON_GROUP_ACCOUNT_NUMBER_START, or a group at or above it, is
            // rejected.
            if (account.number <= 0 || group != (account.number < Account.NON_GROUP_ACCOUNT_NUMBER_START)) {
                validationMessages.add(Validation.createInvalidValidationMessage(Account.$.number));
            } else if (Backend.count(Account.class, By.field(Account.$.number, account.number)) > 0) {
                validationMessages.add(new ValidationMessage(Account.$.number, Resources.getString("AccountTablePage.invalid.existingNumber")));
            }
        }
    }

    public static class AccountCreator extends NewObjectEditor<Account> {

        @Override
        protected Account createObject() {
            Account account = new Account();
            // New accounts start in the currency from Settings.
            account.currency = Settings.get().currency;
            return account;
        }

        @Override
        protected Form<Account> createForm() {
            return createAccountForm(true);
        }

        @Override
        protected void validate(Account account, List<ValidationMessage> validationMessages) {
            validateAccount(account, validationMessages);
        }

        @Override
        protected Account save(Account account) {
            return Backend.save(account);
        }
    }

    public static class AccountEditor extends ObjectEditor<Account> {

        @Override
        protected Account createObject() {
            // The form edits a clone, so the selected row object stays untouched until save.
            return CloneHelper.clone(getSelectedObject());
        }

        @Override
        protected Form<Account> createForm() {
            return createAccountForm(false);
        }

        @Override
        protected Account save(Account account) {
            return Backend.save(account);
        }
    }

    private static class RecalculateSaldosAction extends Action {
        @Override
        public void run() {
            // Runs the recalculation as a backend transaction.
            Backend.execute(new RecalculateSaldosTransaction());
        }
    }
}
