/*
 * Tests three jobs of FileTablePage: picking a FileImport by relevance, validating and saving an
 * upload through FileImportEditor, and listing files in the output directory. The file helper
 * builds a NamedFile from UTF-8 text. The fileImport helper builds a FileImport whose relevance is
 * fixed, so a test can decide which import wins.
 */
package lish.frontend.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.LisheaneTestSupport;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil.FileCategory;
import lish.model.article.Article;

import org.junit.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class FileTablePageTest {

	@Test
	public void importWithHighestRelevanceRuns() {
		FileImport low = fileImport(10);
		FileImport high = fileImport(50);
		// The highest relevance (50) sits in the middle of the list, so the test expects the
		// highest relevance to win, not the list order.
		assertSame(high, FileTablePage.findImport(List.of(low, high, fileImport(0)), file("a.csv", "x")).get());
		// When the only import has relevance 0, the expected result is empty, so zero means no
		// import takes the file.
		assertEquals(Optional.empty(), FileTablePage.findImport(List.of(fileImport(0)), file("a.csv", "x")));
	}

	@Test
	public void uploadRunsTheImportThatTakesTheFile() {
		LisheaneTestSupport.runAs(() -> {
			FileTablePage.FileImportEditor editor = new FileTablePage.FileImportEditor();
			FileTablePage.FileUpload upload = new FileTablePage.FileUpload();
			// The CSV headline has wine columns. No validation message is expected, so some import
			// must accept this file.
			upload.file = file("weine.csv", "Jahrgang,Wein Name,Anzahl,Farbe,Land,Beschreibung\n2019,Chasselas Test,6,Weiss,Schweiz,Trocken\n");
			assertTrue(validate(editor, upload).isEmpty());
			editor.save(upload);
			// Saving must run the import: exactly one article with the CSV's wine name is expected
			// afterwards.
			assertEquals(1, Backend.count(Article.class, By.field(Article.$.name, "Chasselas Test")));

			// The same upload object is reused with a plain text file, and exactly one validation
			// message is expected for it.
			upload.file = file("notizen.txt", "nur Text");
			List<ValidationMessage> messages = validate(editor, upload);
			assertEquals(1, messages.size());
		}, "admin", "stock");
	}

	@Test
	public void listsTheFilesOfTheOutputDirectory() throws Exception {
		// The files root is pointed at a fresh temporary directory before runAs, so the first load
		// sees no files.
		Configuration.set("LisheaneFiles", Files.createTempDirectory("lisheane").toString());
		LisheaneTestSupport.runAs(() -> {
			assertTrue(new FileTablePage().load().isEmpty());
			try {
				// Files.writeString throws the checked IOException, so it is wrapped in an
				// unchecked exception inside the lambda.
				Files.writeString(new File(FileCategory.out.getDirectory(true).get(), "articles_1.json").toPath(), "{}");
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
			assertEquals("articles_1.json", new FileTablePage().load().get(0).name);
		}, "admin");
	}

	/**
	 * editor.validate fills the list it is given, so each call gets a new list and earlier
	 * messages never carry over.
	 */
	private static List<ValidationMessage> validate(FileTablePage.FileImportEditor editor, FileTablePage.FileUpload upload) {
		List<ValidationMessage> messages = new ArrayList<>();
		editor.validate(upload, messages);
		return messages;
	}

	private static NamedFile file(String name, String content) {
		NamedFile file = new NamedFile();
		file.name = name;
		file.content = content.getBytes(StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * The relevance ignores the file name and headline, imprt does nothing, and render shows the
	 * relevance so each import can be told apart.
	 */
	private static FileImport fileImport(int relevance) {
		return new FileImport() {
			@Override
			public int relevance(String fileName, String headline) {
				return relevance;
			}

			@Override
			public void imprt(NamedFile file) {
			}

			@Override
			public CharSequence render() {
				return "Test " + relevance;
			}
		};
	}
}
