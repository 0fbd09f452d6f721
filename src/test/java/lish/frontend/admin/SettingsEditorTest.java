/*
 * Edits the shared Settings and DocumentPrintFormat through their editors and checks that saving
 * stores the new value. It then saves the former value back, so later tests read unchanged
 * settings.
 */
package lish.frontend.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;

import org.junit.Test;
import org.minimalj.model.validation.ValidationMessage;

public class SettingsEditorTest {

	@Test
	public void settingsAndPrintFormatAreEditedAndStored() {
		LisheaneTestSupport.runAs(() -> {
			SettingsEditor editor = new SettingsEditor();
			Settings settings = editor.createObject();
			// This UID is refused with exactly one message; the one set below passes.
			settings.uid = "CHE-123.456.789";
			List<ValidationMessage> messages = new ArrayList<>();
			editor.validate(settings, messages);
			assertEquals(1, messages.size());

			// The stored UID is kept so it can be saved again at the end of the test.
			String uid = Settings.get().uid;
			settings.uid = "CHE-116.281.710";
			messages.clear();
			editor.validate(settings, messages);
			assertTrue(messages.isEmpty());
			editor.save(settings);
			assertEquals("CHE-116.281.710", Settings.get().uid);
			settings = editor.createObject();
			settings.uid = uid;
			editor.save(settings);

			DocumentPrintFormatEditor formatEditor = new DocumentPrintFormatEditor();
			DocumentPrintFormat format = formatEditor.createObject();
			// The footer is kept the same way and restored after the check.
			String footer = format.footer;
			format.footer = "Danke für Ihren Einkauf";
			formatEditor.save(format);
			assertEquals("Danke für Ihren Einkauf", DocumentPrintFormat.get().footer);
			format = formatEditor.createObject();
			format.footer = footer;
			formatEditor.save(format);
		}, "admin");
	}
}
