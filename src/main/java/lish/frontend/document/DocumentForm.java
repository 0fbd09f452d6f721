/*
 * Lays out a document form lazily. The first setObject stores the document and calls build once,
 * and nothing is laid out before that. build adds the base fields, subject, position options,
 * positions and totals in this order, each through a hook that subclasses can override.
 * getStatusValues reads the status key of the stored document, so it depends on setObject having
 * run first. In editable mode, choosing a person copies that person's address into the address
 * field through personChanged.
 */
package lish.frontend.document;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.util.LisheaneForm;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;

/**
 * Form of a document in twelve columns: person, status, date, address and note, subject,
 * positions and totals. The groups are built once the document is set.
 */
public class DocumentForm<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends LisheaneForm<DOC> {

	protected final DOC $;
	/**
	 * The document most recently set; subclasses read it while building.
	 */
	protected DOC document;
	protected PersonFormElement personFormElement;
	/**
	 * Placed in the sixth column of the editable person line; the empty string leaves that cell
	 * blank.
	 */
	protected Object personActions = "";
	protected DocumentAddressFormElement addressFormElement;
	private boolean built;

	public DocumentForm(DOC key, boolean editable) {
		super(editable, 12, 60);
		this.$ = key;
	}

	@Override
	public void setObject(DOC document) {
		this.document = document;
		// Later calls only replace the object; the layout stays as it was first built.
		if (!built) {
			built = true;
			build();
		}
		super.setObject(document);
	}

	protected void build() {
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBase();
		}
		buildGroupSubject();
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
	}

	public void buildGroupBase() {
		TextFormElement number = new TextFormElement($.number);
		TextFormElement date = new TextFormElement($.date);
		TextFormElement status = new TextFormElement($.getDocumentStatus());
		TextFormElement person = new TextFormElement($.getPerson());
		// Twelve cells per line: number, date and status take two each, and the person takes six.
		line(number, number, date, date, status, status, person, person, person, person, person, person);
		TextFormElement address = new TextFormElement($.address, 5);
		TextFormElement note = new TextFormElement($.note, 5);
		// Address and note each take six columns and five rows.
		line(address, address, address, address, address, address, note, note, note, note, note, note);
	}

	public void buildGroupBaseEditable() {
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), this::personChanged);
		ComboBoxFormElement<DocumentStatus> status = new ComboBoxFormElement<>($.getDocumentStatus(), getStatusValues(), ComboBoxFormElement.NO_NULL_STRING);
		// Person takes five columns, personActions one, status three and date three.
		line(personFormElement, personFormElement, personFormElement, personFormElement, personFormElement, personActions, status, status, status, $.date, $.date, $.date);
		addressFormElement = new DocumentAddressFormElement($.address);
		StringFormElement note = new StringFormElement($.note, 5);
		line(addressFormElement, addressFormElement, addressFormElement, addressFormElement, addressFormElement, addressFormElement, note, note, note, note, note, note);
	}

	/**
	 * The statuses the kind of document can have.
	 */
	protected List<DocumentStatus> getStatusValues() {
		// The status class is the type of the property behind the document's status key; its
		// values from DocumentStatus.MAPS are copied into a new list.
		Class<?> statusClass = Keys.getProperty(document.getStatusKey()).getClazz();
		return new ArrayList<>(DocumentStatus.MAPS.get(statusClass).values());
	}

	/**
	 * A new person's role follows the document: supplier for purchases, else customer.
	 */
	protected void init(Person person) {
		// Compared by identity with Person.SUPPLIER.
		if ($.getPersonCriteria() == Person.SUPPLIER) {
			person.isSupplier = Boolean.TRUE;
		} else {
			person.isCustomer = Boolean.TRUE;
		}
	}

	/**
	 * The address of a chosen person becomes the document address.
	 */
	protected void personChanged(PersonView person) {
		// addressFormElement exists only in editable mode; a null person leaves the address
		// unchanged.
		if (person != null && addressFormElement != null) {
			addressFormElement.setValueAndFireChange(person.address.toLine());
		}
	}

	protected void buildGroupSubject() {
		// Tested on the key object, so the class of the document decides whether the subject line
		// appears.
		if ($ instanceof Document.DocumentWithTexts documentWithTexts) {
			line(documentWithTexts.getDocumentTexts().subject);
		}
	}

	protected void buildGroupPositionOptions() {
		// for subclasses
	}

	protected void buildGroupPositions() {
		group("positions");
		line(new TableFormElement<>($.positions, new ReadOnlyPositionFormFactory<>(), false));
	}

	protected void buildTotals() {
		// for subclasses
	}
}
