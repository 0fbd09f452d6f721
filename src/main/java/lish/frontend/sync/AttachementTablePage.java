/*
 * Collects the files attached to documents by walking the file storage. For each document type
 * with a class it lists that type's directory, treats each subdirectory name as a document number,
 * and adds the related files of the first document found with that number. All files are then
 * sorted newest first. One column opens the document's page, and the other opens the file through
 * the same showFile used by FileTablePage.
 */
package lish.frontend.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.document.Document.RelatedFile;
import lish.model.document.DocumentView;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

/**
 * The files stored with the documents (e.g. the printed PDFs), each with a link to the file and to
 * its document.
 */
public class AttachementTablePage extends TablePage<RelatedFile> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { new DocumentColumn(), new AttachementColumn(), RelatedFile.$.date, RelatedFile.$.size };
	}

	@Override
	protected List<RelatedFile> load() {
		List<RelatedFile> files = new ArrayList<>();
		for (DocumentView.DocumentType documentType : DocumentView.DocumentType.values()) {
			Class<? extends Document<?, ?>> clazz = documentType.getClazz();
			// Types without a class, and types without a directory, are skipped.
			Optional<File> classDirectory = clazz != null ? FileUtil.getDirectory(documentType.name(), false) : Optional.empty();
			if (classDirectory.isPresent()) {
				Document<?, ?> keys = Keys.of(clazz);
				// Only subdirectories count, and their names are searched as document numbers.
				for (File numberDirectory : classDirectory.get().listFiles(File::isDirectory)) {
					List<? extends Document<?, ?>> documents = Backend.find(clazz, By.field(keys.number, numberDirectory.getName()));
					// A directory with no matching document adds nothing; with several matches
					// only the first document's files are taken.
					if (!documents.isEmpty()) {
						files.addAll(documents.get(0).getRelatedFiles());
					}
				}
			}
		}
		// Sorted by date, newest first.
		files.sort(Comparator.comparing((RelatedFile f) -> f.date).reversed());
		return files;
	}

	private static class DocumentColumn extends Column<RelatedFile, String> {

		public DocumentColumn() {
			super(RelatedFile.$.name);
		}

		@Override
		public String getHeader() {
			return Resources.getString("Document");
		}

		@Override
		public CharSequence render(RelatedFile rowObject, String value) {
			Document<?, ?> document = rowObject.getDocument();
			// Shows the localized document class name followed by its number, not the file name
			// value.
			return Resources.getString(document.getClass()) + " " + document.number;
		}

		@Override
		public boolean isLink(RelatedFile rowObject, String value) {
			return true;
		}

		@Override
		public void run(RelatedFile rowObject) {
			Frontend.show(rowObject.getDocument().createPage(null));
		}
	}

	private static class AttachementColumn extends Column<RelatedFile, String> {

		public AttachementColumn() {
			super(RelatedFile.$.name);
		}

		@Override
		public boolean isLink(RelatedFile rowObject, String value) {
			return true;
		}

		@Override
		public void run(RelatedFile rowObject) {
			Document<?, ?> document = rowObject.getDocument();
			DocumentView.DocumentType documentType = DocumentView.DocumentType.valueOf(document.getClass());
			// The download path is built for the current user.
			String path = LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), documentType, document.number, rowObject.name);
			// The local file is looked up in the document's directory.
			FileTablePage.showFile(path, new File(document.getDirectory(false).get(), rowObject.name));
		}
	}
}
