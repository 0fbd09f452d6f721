/*
 * Base class for business documents that carry a number, date, address, email, note, department
 * and a list of positions; each subclass supplies its keys, status, person, editor and page. init
 * fills in defaults for a new document, and from copies header data over from another document.
 * getRelatedDocuments and getRelatedFiles load their lists on first use into transient fields,
 * which stay cached until the field is set back to null. A document's files live in a directory
 * named first by the class and then by the document number; getFiles, writeFile and the PDF action
 * all use that directory. Nested actions open the PDF or the person, or delete a draft through
 * DeleteDocumentTransaction on the backend.
 */
package lish.model.document;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.filechooser.FileSystemView;

import lish.LisheaneAuthentication;
import lish.backend.document.DocumentVariationsTransaction;
import lish.backend.sync.FileUtil;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.person.PersonPage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.common.DboBase;
import lish.model.common.TextTemplate;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.DocumentPdfGenerator;
import lish.report.DocumentPdfPage;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;
import org.minimalj.util.Codes;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class Document<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends DboBase {
	
	/**
	 * Number held until a real one is assigned; because getDirectory names the file directory
	 * after the number, files stored before numbering land in a folder of this name.
	 */
	public static final String NUMBER_UNSET = "UNSET";

	public Integer id;
	
	@Size(32)
	@Searched
	@NotEmpty
	@Width(value=70, maxWidth=70)
	public String number = NUMBER_UNSET;

	@Visible("positionsVisible")
	public List<POS> positions = new ArrayList<>();
	
	@NotEmpty
	public LocalDate date;

	@Size(1023)
	@Searched
	public String address;

	@Size(255)
	public String email;
	
	@Size(1023)
	@Searched
	public String note;
	
	@NotEmpty
	public Department department;
	
	public abstract DOC getKeys();
	
	public abstract POS getPositionKeys();

	public abstract Object getStatusKey();
	
	public abstract DocumentStatus getDocumentStatus();
	
	public abstract void setDocumentStatus(DocumentStatus status);
	
	public abstract PersonView getPerson();
	
	public abstract void setPerson(PersonView person);
	
	public abstract Criteria getPersonCriteria();
	
	public transient DocumentStatus oldStatus;
	
	public transient Boolean sendMail;
	
	/**
	 * Sets today's date and the logged-in user's department. For documents with texts, it copies
	 * header and footer from the first active TextTemplate whose document type matches this class
	 * and whose language equals the configured language. If no template matches, the texts stay as
	 * they are.
	 */
	public void init() {
		date = LocalDate.now();
		department = LisheaneAuthentication.getDepartment();
		
		if (this instanceof DocumentWithTexts) {
			DocumentWithTexts documentWithTexts = (DocumentWithTexts) this;

			DocumentView.DocumentType documentType = DocumentView.DocumentType.valueOf(getClass());
			Optional<TextTemplate> textTemplate = Codes.get(TextTemplate.class).stream().filter(t ->
				t.isActive() && t.documentType == documentType && StringUtils.equals(t.language, Settings.get().language)).findFirst();
			
			textTemplate.ifPresent(t -> {
				documentWithTexts.getDocumentTexts().header = t.header;
				documentWithTexts.getDocumentTexts().footer = t.footer;
			});
		}
	}
	
	/**
	 * Copies only department, person, address, note and email; number, date, positions and status
	 * keep their own values.
	 */
	public void from(Document<?, ?> document) {
		this.department = document.department;
		this.setPerson(document.getPerson());
		this.address = document.address;
		this.note = document.note;
		this.email = document.email;
	}
	
	/**
	 * A subclass that returns no editor gets no action added.
	 */
	public void getActions(ActionGroup actions) {
		AbstractDocumentEditor editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}
	
	public void getDetailActions(ActionGroup actions) {
		// for subclasses to override
	}

	/**
	 * isEnabled is checked only after selectionChanged(this) has been called. The method returns
	 * false without running anything when there is no editor or the editor is disabled, and in
	 * that case the finished listener is never called.
	 */
	public final boolean showEditor(Consumer<DOC> finishedListener) {
		AbstractDocumentEditor editor = createEditor();
		if (editor != null) {
			editor.selectionChanged(this);
			if (editor.isEnabled()) {
				editor.setFinishedListener(finishedListener);
				editor.run();
				return true;
			}
		}
		return false;
	}
	
	public abstract AbstractDocumentEditor createEditor();
	
	public abstract DocumentPage<DOC, POS> createPage(List<DocumentView> relatedDocuments);
	
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// for subclasses to override
	}
	
	public transient ArrayList<DocumentView> relatedDocuments;
	
	/**
	 * On a key object this returns what Keys.methodOf gives for the property, so nothing is
	 * loaded. Otherwise the list is filled once by the subclass hook, sorted by date ascending and
	 * then reversed so the newest comes first; days 1, 5 and 3 end up as 5, 3, 1. Entries with
	 * equal dates come out in reverse of their loaded order.
	 */
	public List<DocumentView> getRelatedDocuments() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "relatedDocuments");
		}
		if (relatedDocuments == null) {
			relatedDocuments = new ArrayList<DocumentView>();
			loadRelatedDocuments(relatedDocuments);
			relatedDocuments.sort(Comparator.comparing(o -> o.date));
			Collections.reverse(relatedDocuments);
		}
		return relatedDocuments;
	}
	
	/**
	 * One file from the document's directory. document is set only by loadRelatedFiles and has no
	 * setter.
	 */
	public static class RelatedFile {
		public static final RelatedFile $ = Keys.of(RelatedFile.class);

		private Document<?, ?> document;
		
		@Size(10000)
		public String name;
		
		@Size(8)
		public LocalDateTime date;
		
		public Long size;
		
		public Document<?, ?> getDocument() {
			return document;
		}
	}
	
	public transient List<RelatedFile> relatedFiles;

	/**
	 * The cached list is refilled only after relatedFiles is reset to null, as DocumentPdfAction
	 * does after writing a new PDF.
	 */
	public List<RelatedFile> getRelatedFiles() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "relatedFiles");
		}
		if (relatedFiles == null) {
			relatedFiles = loadRelatedFiles();
		}
		return relatedFiles;
	}

	/**
	 * On a key object, the address is passed on to Keys.methodOf; otherwise the stored address is
	 * returned unchanged.
	 */
	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "addressDisplay", address);
		}
		return this.address;
	}

	public boolean positionsVisible() {
		return true;
	}

	public void setPerson(Person person) {
		setPerson(ViewUtils.view(person, new PersonView()));
	}

	/**
	 * True for a document not yet saved (no id) and for one still in draft status.
	 */
	public boolean isNewOrDraft() {
		return id == null || getDocumentStatus() == DocumentStatus.draft;
	}
	
	/**
	 * Compares the position's grouping value with the previous position's value using
	 * Objects.equals. A position not in the list throws IllegalArgumentException. For example,
	 * groups A, A, B give true, false, true.
	 */
	public boolean isFirstPositionOfGroup(POS position, Function<POS, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) {
			throw new IllegalArgumentException();
		} else if (index == 0) {
			return true;
		} else {
			POS previousPosition = positions.get(index - 1);
			Object groupingValue = groupFunction.apply(position);
			Object previousGroupingValue = groupFunction.apply(previousPosition);
			return !Objects.equals(groupingValue, previousGroupingValue);
		}
	}

	/**
	 * Mirror of isFirstPositionOfGroup that compares with the next position; groups A, A, B give
	 * false, true, true.
	 */
	public boolean isLastPositionOfGroup(POS position, Function<POS, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) {
			throw new IllegalArgumentException();
		} else if (index == positions.size() - 1) {
			return true;
		} else {
			POS nextPosition = positions.get(index + 1);
			Object groupingValue = groupFunction.apply(position);
			Object nextGroupingValue = groupFunction.apply(nextPosition);
			return !Objects.equals(groupingValue, nextGroupingValue);
		}
	}

	/**
	 * Backend answer for a saved document, set once for each instance.
	 */
	private transient Boolean hasVariations;
	
	/**
	 * For a saved document, the backend is asked once through DocumentVariationsTransaction with
	 * the class and the id. For an unsaved document, the positions in memory are checked instead,
	 * and positions without an article are skipped.
	 */
	public boolean hasVariations() {
		if (id != null) {
			if (hasVariations == null) {
				hasVariations = Backend.execute(new DocumentVariationsTransaction(new ClassHolder(getClass()), this.id));
			}
			return hasVariations;
		} else {
			return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().hasVariations());
		}
	}
	
	/**
	 * Positions without an article are ignored.
	 */
	public boolean hasCharges() {
		return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().articleBase.hasCharges());
	}
	
	/**
	 * With atIntake true, only articles whose serial numbers are handled inStock count; with
	 * false, any handling other than none counts.
	 */
	public boolean hasSerialNumbers(boolean atIntake) {
		Predicate<BusinessPosition.PositionArticle> predicate = atIntake ? 
				a -> a.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock : 
				a -> a.articleBase.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
		return positions.stream().map(p -> p.getArticle()).filter(a -> a != null).anyMatch(predicate);
	}

	/**
	 * Sums the amount of the account transactions linked to this document's id that have the given
	 * type.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type) {
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.document, id).and(By.field(AccountTrx.$.type, type)));
	}

	/**
	 * Same sum, but counting transactions of either of the two types.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type, AccountTrx.AccountTrxType type2) {
		Criteria typeCriteria = By.field(AccountTrx.$.type, type).or(By.field(AccountTrx.$.type, type2));
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.document, id).and(typeCriteria));
	}
	
	/**
	 * Subject, header and footer texts of a document; init fills header and footer from a
	 * template.
	 */
	public static class DocumentTexts {
		public static final DocumentTexts $ = Keys.of(DocumentTexts.class);

		@Size(32)
		public String subject;
		
		@Size(1023)
		public String header;

		@Size(1023)
		public String footer;
	}

	public interface DocumentWithTexts {

		DocumentTexts getDocumentTexts();
		
	}
	
	/**
	 * Finds the directory named after the class's simple name, then the subdirectory named after
	 * the number, passing create on to both lookups.
	 */
	public Optional<File> getDirectory(boolean create) {
		Optional<File> classDirectory = FileUtil.getDirectory(getClass().getSimpleName(), create);
		return FileUtil.getDirectory(classDirectory, this.number, create);
	}

	/**
	 * Also yields an empty array when listFiles returns null, because Optional.map turns a null
	 * result into an empty Optional.
	 */
	public File[] getFiles() {
		Optional<File> directory = getDirectory(false);
		return directory.map(d -> d.listFiles()).orElse(new File[0]);
	}

	/**
	 * Normalizes the target path and rejects names that resolve outside the document directory or
	 * to the directory itself, such as "../x.pdf" or ".". An existing file with the same name is
	 * truncated and overwritten. When there is no directory, an error is shown instead of
	 * throwing.
	 */
	public void writeFile(Frontend.NamedFile namedFile) throws IOException {
		Optional<File> directory = getDirectory(true);
		if (directory.isPresent()) {
			Path directoryPath = directory.get().toPath().toAbsolutePath().normalize();
			Path filePath = directoryPath.resolve(namedFile.name).normalize();
			if (!filePath.startsWith(directoryPath) || filePath.equals(directoryPath)) {
				throw new IOException("Ungültiger Dateiname: " + namedFile.name);
			}
			Files.write(filePath, namedFile.content, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} else {
			Frontend.showError("Konnte Datei nicht in Archiv kopieren");
		}
	}
	
	/**
	 * Builds one RelatedFile per file, converting the modification time to a local date-time in
	 * the system default zone.
	 */
	public List<RelatedFile> loadRelatedFiles() {
		List<RelatedFile> relatedFiles = new ArrayList<>();
		for (File file : getFiles()) {
			RelatedFile relatedFile = new RelatedFile();
			relatedFile.document = this;
			relatedFile.name = file.getName();
			relatedFile.size = file.length();
			relatedFile.date = Instant.ofEpochMilli(file.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime();
			relatedFiles.add(relatedFile);
		}
		return relatedFiles;
	}

	/**
	 * Writes and shows a PDF, then clears the cached file list so the new PDF appears on the next
	 * getRelatedFiles call, and then notifies the finished listener.
	 */
	public static class DocumentPdfAction extends DocumentPage.DocumentAction {

		public final Page mainPage;

		public DocumentPdfAction(Page mainPage) {
			this.mainPage = mainPage;
		}
		
		@Override
		public void run() {
			Document selectedObject = getSelectedObject();
			show(selectedObject, mainPage);
			selectedObject.relatedFiles = null;
			this.getFinishedListener().accept(selectedObject);
		}
		
		public static void show(Document<?, ?> document) {
			show(document, null);
		}
		
		/**
		 * The file name is the number, an underscore, the date and time as yyyy-MM-dd, a literal T
		 * and HHmmss without separators, then .pdf. When the document directory is not available,
		 * the system default directory is used. An IOException shows the error and stops before
		 * anything is displayed. On Swing the file itself is opened; other frontends show a
		 * DocumentPdfPage, as a detail of mainPage when one is given.
		 */
		public static void show(Document<?, ?> document, Page mainPage) {
			File file = null;
			String fileName = null;
			try {
				byte[] fileContent = new DocumentPdfGenerator().print(document);

				File directory = document.getDirectory(true).orElse(FileSystemView.getFileSystemView().getDefaultDirectory());
				String localDateTime = String.format("%tFT%<tH%<tM%<tS", LocalDateTime.now());
				fileName = document.number + "_" + localDateTime + ".pdf";
				file = new File(directory, fileName);
				Files.write(file.toPath(), fileContent);
			} catch (IOException e) {
				Frontend.showError(e.getLocalizedMessage());
				return;
			}
			if (Frontend.getInstance() instanceof SwingFrontend) {
				SwingFrontend swingFrontend = (SwingFrontend) Frontend.getInstance();
				swingFrontend.show(file);
			} else if (mainPage != null) {
				Frontend.showDetail(mainPage, new DocumentPdfPage(document, fileName), true);
			} else {
				Frontend.show(new DocumentPdfPage(document, fileName));
			}
		}

		/**
		 * Offered for every status.
		 */
		@Override
		public boolean accept(DocumentStatus status) {
			return true;
		}

	}
	
	public static class DocumentPersonAction extends DocumentPage.DocumentAction {
		
		private final Document<?, ?> document;

		public DocumentPersonAction(Document<?, ?> document) {
			this.document = document;
		}

		/**
		 * Label argument by document type: Customer for sale, delivery, invoice, offer and
		 * reminder; Supplier for purchase, intake and bill; Person for any other type.
		 */
		protected Object[] getNameArguments() {
			if (document instanceof Sale || document instanceof Delivery || document instanceof Invoice || document instanceof Offer || document instanceof Reminder) {
				return new Object[] { Resources.getString("Customer") };
			} else if (document instanceof Purchase || document instanceof Intake || document instanceof Bill) {
				return new Object[] { Resources.getString("Supplier") };
			} else {
				return new Object[] { Resources.getString("Person") };
			}
		}

		/**
		 * Disabled when a view has neither a customer nor a supplier, or a document has no person;
		 * in all other cases the base class decides.
		 */
		@Override
		protected void updateEnabled(Object object) {
			if (object instanceof DocumentView) {
				DocumentView documentView = (DocumentView) object;
				if (documentView.customer == null && documentView.supplier == null) {
					setEnabled(false);
					return;
				}
			} else if (object instanceof Document<?, ?>) {
				Document<?, ?> document = (Document<?, ?>) object;
				if (document.getPerson() == null) {
					setEnabled(false);
					return;
				}
			}
			super.updateEnabled(object);
		}

		@Override
		public void run() {
			PersonView person = getSelectedObject().getPerson();
			Frontend.show(new PersonPage(person));
		}

		@Override
		public boolean accept(DocumentStatus status) {
			return true;
		}
	}
	
	public static class DocumentDeleteAction extends DocumentPage.DocumentAction {

		public DocumentDeleteAction() {
			// nothing more
		}

		/**
		 * After the backend deletion, status and id are cleared on the local object so that it
		 * reads as new before it is handed to the finished listener.
		 */
		@Override
		public void run() {
			Document document = getSelectedObject();
			Backend.execute(new DeleteDocumentTransaction(document));
			document.setDocumentStatus(null);
			document.id = null;
			this.getFinishedListener().accept(document);
		}

		/**
		 * Only drafts can be deleted.
		 */
		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.draft;
		}

	}

	/**
	 * Rereads the document by id, so the draft check uses the stored status and not the passed
	 * object. For a sale it deletes the linked deliveries, and for a purchase the linked intakes,
	 * before deleting the document itself. If the document is no longer stored, nothing happens.
	 */
	public record DeleteDocumentTransaction(Document<?, ?> document) implements Transaction<Void> {
		@Override
		public Void execute() {
			Document readDocument = read(document.getClass(), IdUtils.getId(document));
			if (readDocument != null) {
				if (readDocument.getDocumentStatus() != DocumentStatus.draft) {
					throw new IllegalArgumentException("Nur Entwürfe können gelöscht werden");
				}
				if (readDocument instanceof Sale) {
					Sale sale = (Sale) readDocument;
					sale.deliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale));
					sale.deliveries.forEach(repository()::delete);
				} else if (readDocument instanceof Purchase) {
					Purchase purchase = (Purchase) readDocument;
					purchase.intakes = repository().find(Intake.class, By.field(Intake.$.purchase, purchase));
					purchase.intakes.forEach(repository()::delete);
				} 
				repository().delete(readDocument);
			}
			return null;
		}
	}

}
