/*
 * Lists the files of the output directory newest first, each linking to a per-user download path,
 * and offers an upload editor. showFile opens that path in the browser for the web frontend and
 * the local file for the Swing frontend. On upload, every import the application knows scores the
 * file's name and first line. Validation rejects a file that no import takes, and save hands the
 * file to the highest-scoring import.
 */
package lish.frontend.sync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lish.Lisheane;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil.FileCategory;
import lish.model.admin.User;
import lish.model.document.Document.RelatedFile;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

/**
 * The files in the output directory (e.g. article exports) with signed download links, and the
 * upload of a file into the import that takes it.
 */
public class FileTablePage extends TablePage<RelatedFile> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { new FileColumn(), RelatedFile.$.date, RelatedFile.$.size };
	}

	@Override
	protected List<RelatedFile> load() {
		List<RelatedFile> files = new ArrayList<>();
		// Without an output directory the list stays empty.
		Optional<File> directory = FileCategory.out.getDirectory(false);
		if (directory.isPresent()) {
			for (File file : directory.get().listFiles(File::isFile)) {
				RelatedFile relatedFile = new RelatedFile();
				relatedFile.name = file.getName();
				relatedFile.size = file.length();
				// The last-modified time is converted to a local date and time in the system time
				// zone.
				relatedFile.date = Instant.ofEpochMilli(file.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime();
				files.add(relatedFile);
			}
		}
		files.sort(Comparator.comparing((RelatedFile f) -> f.date).reversed());
		return files;
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new FileImportEditor());
	}

	private static class FileColumn extends Column<RelatedFile, String> {

		public FileColumn() {
			super(RelatedFile.$.name);
		}

		@Override
		public boolean isLink(RelatedFile rowObject, String value) {
			return true;
		}

		@Override
		public void run(RelatedFile rowObject) {
			String path = LisheaneDocumentHttpHandler.filePath((User) Subject.getCurrent().getUser(), rowObject.name);
			showFile(path, new File(FileCategory.out.getDirectory(false).get(), rowObject.name));
		}
	}

	static void showFile(String path, File file) {
		// Any other frontend gets no reaction.
		if (Frontend.getInstance() instanceof JsonFrontend) {
			((JsonFrontend) Frontend.getInstance()).showBrowser(path);
		} else if (Frontend.getInstance() instanceof SwingFrontend) {
			((SwingFrontend) Frontend.getInstance()).show(file);
		}
	}

	/**
	 * The import with the highest relevance for the file name and the first line of the file, if
	 * any import takes the file at all.
	 */
	public static Optional<FileImport> findImport(List<FileImport> fileImports, Frontend.NamedFile file) {
		// The content is decoded as UTF-8 to read its first line.
		String content = new String(file.content, StandardCharsets.UTF_8);
		// An empty file gives an empty headline, and U+FEFF byte order marks are removed so they
		// do not disturb matching the headline.
		String headline = content.lines().findFirst().orElse("").replace("\uFEFF", "");
		FileImport bestImport = null;
		int bestRelevance = 0;
		for (FileImport fileImport : fileImports) {
			int relevance = fileImport.relevance(file.name, headline);
			// Strictly greater, so a relevance of 0 never selects and on a tie the earlier import
			// wins; with scores 0, 3, 3 the second import is picked.
			if (relevance > bestRelevance) {
				bestImport = fileImport;
				bestRelevance = relevance;
			}
		}
		return Optional.ofNullable(bestImport);
	}

	/**
	 * Holds the single uploaded file that the import editor's form edits.
	 */
	public static class FileUpload {
		public static final FileUpload $ = Keys.of(FileUpload.class);

		public Frontend.NamedFile file;
	}

	public static class FileImportEditor extends Editor<FileUpload, Void> {

		@Override
		protected FileUpload createObject() {
			return new FileUpload();
		}

		@Override
		protected Form<FileUpload> createForm() {
			Form<FileUpload> form = new Form<>();
			form.line(new UploadFormElement(FileUpload.$.file, true));
			return form;
		}

		@Override
		protected void validate(FileUpload upload, List<ValidationMessage> validationMessages) {
			if (upload.file == null) {
				// A missing file is reported as an empty field, and a file no import takes gets
				// its own message.
				validationMessages.add(Validation.createEmptyValidationMessage(FileUpload.$.file));
			} else if (findImport(getFileImports(), upload.file).isEmpty()) {
				validationMessages.add(new ValidationMessage(FileUpload.$.file, Resources.getString("FileImportEditor.noImport")));
			}
		}

		@Override
		protected Void save(FileUpload upload) {
			// Repeats the search done in validate, which has already ensured that an import
			// exists.
			findImport(getFileImports(), upload.file).orElseThrow().imprt(upload.file);
			return null;
		}

		private static List<FileImport> getFileImports() {
			// The cast requires the running application to be a Lisheane.
			return ((Lisheane) Application.getInstance()).getFileImports();
		}
	}
}
