/*
 * Checks the generic code table page on Salutation: an empty name and a repeated name are refused,
 * a saved entry shows up in load, and the deactivate and activate actions switch and store its
 * active flag. The second test loads the overview of code tables twice and opens each entry whose
 * detail page is itself a CodeTablePage. Both tests run as admin.
 */
package lish.frontend.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.common.Salutation;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public class CodeTablePageTest {

	@Test
	public void entryIsValidatedSavedDeactivatedAndActivated() {
		LisheaneTestSupport.runAs(() -> {
			CodeTablePage<Salutation> page = new CodeTablePage<>(Salutation.class);
			Salutation salutation = new Salutation();
			// A salutation without a name gives exactly one message.
			assertEquals(1, validate(page, salutation).size());

			salutation.name = "Frau Dr.";
			assertTrue(validate(page, salutation).isEmpty());
			Salutation saved = Backend.save(salutation);
			assertTrue(page.load().stream().anyMatch(s -> "Frau Dr.".equals(s.name)));

			// a second entry with the same name is refused
			Salutation second = new Salutation();
			second.name = "Frau Dr.";
			// The duplicate is validated as new, since its id is still null.
			assertEquals(1, validate(page, second).size());

			CodeTablePage.ActivateTableAction<Salutation> activate = new CodeTablePage.ActivateTableAction<>();
			activate.selectionChanged(List.of(saved));
			// Activate is disabled for the active entry, while deactivate is enabled.
			assertFalse(activate.isEnabled());

			CodeTablePage.DeactivateTableAction<Salutation> deactivate = new CodeTablePage.DeactivateTableAction<>();
			deactivate.selectionChanged(List.of(saved));
			assertTrue(deactivate.isEnabled());
			deactivate.run();
			// run stores the change, as shown by the entry read back from the backend being
			// inactive.
			Salutation deactivated = Backend.read(Salutation.class, saved.id);
			assertFalse(deactivated.isActive());

			activate.selectionChanged(List.of(deactivated));
			assertTrue(activate.isEnabled());
			activate.run();
			assertTrue(Backend.read(Salutation.class, saved.id).isActive());
		}, "admin");
	}

	@Test
	public void codesTablePageOpensEachCodeTable() {
		LisheaneTestSupport.runAs(() -> {
			CodesTablePage codesTablePage = new CodesTablePage();
			List<CodesTablePage.CodeTable> codeTables = codesTablePage.load();
			assertTrue(codeTables.size() > 10);
			// opened again, the page compares the rows as minimal-j's table does
			assertTrue(EqualsHelper.equals(codeTables, codesTablePage.load()));
			for (CodesTablePage.CodeTable codeTable : codeTables) {
				// Detail pages that are not a CodeTablePage are skipped; the others are loaded to
				// show that each one opens.
				if (codesTablePage.getDetailPage(codeTable) instanceof CodeTablePage<?> codeTablePage) {
					codeTablePage.load();
				}
			}
		}, "admin");
	}

	private static List<ValidationMessage> validate(CodeTablePage<Salutation> page, Salutation salutation) {
		List<ValidationMessage> messages = new ArrayList<>();
		// The second argument tells validate whether the entry is new, based on a null id.
		page.validate(salutation, salutation.id == null, messages);
		return messages;
	}
}
