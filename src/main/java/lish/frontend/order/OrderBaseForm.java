/*
 * Builds a form for an order-like object lazily: the first call to getContent or getProperties
 * runs buildForm once, which lays out the base group (editable or read-only), the subject group
 * when editable, hooks for subclass positions and totals, and, when read-only, related files and
 * orders. The key object $ names properties, while order holds the value passed to setObject. In
 * the editable layout, picking a person fills email (and tariff for an Order) through dependencies
 * and passes the person to every address element that exists. The nested editor action creates or
 * edits a person and returns the result through newPerson.
 */
package lish.frontend.order;

import java.util.Collection;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm.PersonFormType;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LinkFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.common.Numbering.NumberType;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderBase.OrderWithTexts;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.util.resources.Resources;

public class OrderBaseForm<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> extends LisheaneForm<ORDER> {

	/**
	 * Key object used only to name properties in the layout and in dependencies; the edited value
	 * lives in order.
	 */
	protected final ORDER $;
	/**
	 * Set by setObject and read by the editor action and the related-table suppliers, so those
	 * only work after setObject has been called.
	 */
	protected ORDER order;

	protected PersonFormElement personFormElement;
	
	protected OrderAddressFormElement addressFormElement;
	/**
	 * Not assigned in this class; personChanged skips these while they are null, so subclasses may
	 * create them.
	 */
	protected OrderAddressFormElement delAddressFormElement;
	protected OrderAddressFormElement invAddressFormElement;

	/**
	 * Becomes true when buildForm finishes; from then on any further call to buildForm throws.
	 */
	private boolean built = false;


	public OrderBaseForm(ORDER keys, boolean editable) {
		// Uses a default column width of 20.
		this(keys, editable, 20);
	}
	
	public OrderBaseForm(ORDER keys, boolean editable, int columnWidth) {
		super(editable, 24, columnWidth);
		this.$ = keys;
	}

	@Override
	public void setObject(ORDER order) {
		this.order = order;
		super.setObject(order);
	}

	private void assertNotBuild() {
		if (built) throw new IllegalStateException("Form cannot be changed");
	}

	@Override
	public FormContent getContent() {
		// Building here rather than in the constructor means the layout runs only after every
		// subclass constructor has finished.
		if (!built) buildForm();
		return super.getContent();
	}
	
	@Override
	public Collection<Property> getProperties() {
		if (!built) buildForm();
		return super.getProperties();
	}
	
	/**
	 * Read-only mode skips the subject group because buildGroupBaseReadOnly already shows the note
	 * in its third row.
	 */
	protected void buildForm() {
		assertNotBuild();
		buildGroupBase();
		if (editable) {
			buildGroupSubject();
		}
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
		buildRelatedOrders();

		built = true;
	}

	public void buildGroupBase() {
		group("base");
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBaseReadOnly();
		}
	}

	protected void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		// The callback receives the chosen view and routes it through personChanged, which updates
		// the address elements.
		this.personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (personView) -> { personChanged((PersonView) personView); });
		b.add(this.personFormElement, 3);
		b.add(new ActionFormElement(new PersonEditorAction()));
		// Email follows the selected person, and clearing the person clears the email.
		addDependency($.getPerson(), (personView, orderBase) -> { return personView != null ? personView.getEmail() : null; }, $.email);
		if ($ instanceof Order) {
			Order<?, ?> order = (Order<?, ?>) $;
			// Tariff copies the person's tariff; when the person is cleared, it keeps the order's
			// current tariff.
			addDependency(order.getPerson(), (personView, orderBase) -> { return personView != null ? personView.tariff : ((Order) orderBase).tariff; }, order.tariff);
		}
		b.add("", 4);
		// The department picker appears only with more than one department; otherwise a blank cell
		// keeps the following columns aligned.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new LisheaneCodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		b.add(createStatusElement());
		line(b.toArray());

		b = new FormElementList();
		b.add($.email, 4);
		b.add("", 8);
		line(b.toArray());

		b = new FormElementList();
		this.addressFormElement = new OrderAddressFormElement($.address);
		// The address is marked as required, so the form treats an empty address as invalid.
		b.add(Form.notEmpty(addressFormElement));
		b.add("", 2);
		line(b.toArray());
	}

	protected Object createStatusElement() {
		Object statusElement = $.getOrderStatus();
		return statusElement;
	}

	public final void buildGroupBaseReadOnly() {
		FormElementList b = new FormElementList();		
		b = new FormElementList();
		b.add(new LinkFormElement($.getPerson(), $.getPersonCriteria()), 4);
		b.add("");
		if ($ instanceof Order) {
			Order<?, ?> order = (Order<?, ?>) $;
			b.add(order.yourReference);
			b.add(order.ourReference);
		} else {
			b.add("", 2);
		}
		b.add(LisheaneAuthentication.getDepartments().size() > 1 ? $.department : "", 2);
		// Invoices show the due date after the date; other types put a blank first, so the date
		// stays in the same column.
		if ($ instanceof Invoice) {
			Invoice invoice = (Invoice) $;
			b.add($.date);
			b.add(invoice.dueDate);
		} else {
			b.add("");
			b.add($.date);			
		}
		b.add(createStatusElement());
		line(b.toArray());		
		
		// Every branch fills the row to 12 units, for example Sale with 4+4+1+1+1+1 and Intake
		// with 4+3+3+2.
		b = new FormElementList();
		b.add($.email, 4);
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			b.add("", 4);
			b.add(sale.paymentType, 1);
			b.add(sale.paymentInDays, 1);
			b.add(money(sale.valueInvoiced), 1);
			b.add(money(sale.valuePaid), 1);
		} else if ($ instanceof Delivery) {
			b.add("", 5);
			b.add("", 3);
		} else if ($ instanceof Intake) {
			Intake intake = (Intake) $;
			b.add("", 3);
			b.add(intake.toStock, 3);
			b.add("", 2);
		} else if ($ instanceof AbstractInvoiceOrBill) {
			AbstractInvoiceOrBill<?, ?> invoice = (AbstractInvoiceOrBill<?, ?>) $;
			b.add("", 5);
			b.add(money(invoice.value), 1);
			b.add(money(invoice.valuePaid), 1);
			b.add(money(invoice.getValueOpen()), 1);
		} else {
			b.add("", 8);
		}
		line(b.toArray());

		b = new FormElementList();
		b.add(new AddressReadOnlyFormElement($.getAddressDisplay()), 2);
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			AddressReadOnlyFormElement delAdress = new AddressReadOnlyFormElement(sale.getDeliveryAddress());
			b.add(delAdress, 2);
			b.add(new AddressReadOnlyFormElement(sale.invAddress), 2);
		} else {
			b.add("", 4);
		}
		// Only a Delivery shows its source stock; other types get a blank of the same width.
		b.add(($ instanceof Delivery) ? (((Delivery) $).fromStock) : (""), 2);
		b.add($.note, 4);
		line(b.toArray());
	}
	
	protected void buildGroupSubject() {
		group("subject");
		line("", "", $.note);
	}

	protected void buildGroupPositionOptions() {
	}

	protected void buildGroupPositions() {
		group("positions");
	}
	
	protected void buildTotals() {}
	
	protected void buildGroupFooter() {
		// Runs only for orders with texts; the footer is a string field when editable and plain
		// text when read-only.
		if ($ instanceof OrderWithTexts) {
			group("footer");
			String footer = ((OrderWithTexts) $).getOrderTexts().footer;
			line(editable ? new StringFormElement(footer, 3) : new TextFormElement(footer), "");
		}
	}
	
	protected void buildRelatedOrders() {
		if (!editable) {
			setIgnoreCaption(true);
			group("relatedOrders");
			// The suppliers read order when they are called rather than when they are built, so
			// they see the object set later through setObject.
			RelatedFilesTableFormFactory relatedFilesTableFormFactory = new RelatedFilesTableFormFactory(null, () -> order.relatedFiles);
			line(new TableFormElement($.getRelatedFiles(), relatedFilesTableFormFactory, false));
			RelatedOrderTableFormFactory relatedOrderTableFormFactory = new RelatedOrderTableFormFactory(null, () -> order.relatedOrders);
			line(new TableFormElement($.getRelatedOrders(), relatedOrderTableFormFactory, false));
		}
	}

	private String getPersonEditorActionName(ORDER $) {
		String text = Resources.getString("person");
		// Compares against the Person.CUSTOMER and Person.SUPPLIER constants by identity; any
		// other criteria keeps the generic label. The result always ends with "...".
		if ($.getPersonCriteria() == Person.CUSTOMER) {
			text = Resources.getString("customer");
		} else if ($.getPersonCriteria() == Person.SUPPLIER) {
			text = Resources.getString("supplier");
		}
		return text + "...";
	}

	/**
	 * Callback from PersonEditor: puts the saved person into the picker and then refreshes the
	 * address elements.
	 */
	protected void newPerson(Person person) {
		personFormElement.setPerson(person);
		personChanged(person);
	}
	
	protected void personChanged(PersonView personView) {
		// Unwraps the view into a Person so that the same overload handles both the picker and the
		// editor.
		personChanged((Person)ViewUtils.viewed(personView));
	}
	
	protected void personChanged(Person person) {
		if(addressFormElement!=null) {
			addressFormElement.setPerson(person);
		}
		if(delAddressFormElement!=null) {
			delAddressFormElement.setPerson(person);
		}
		if(invAddressFormElement!=null) {
			invAddressFormElement.setPerson(person);
		}
	}

	public class PersonEditorAction extends Action {

		public PersonEditorAction() {
			super(getPersonEditorActionName($));
		}

		@Override
		public void run() {
			// With no person yet, a new one gets the next person number from the backend before
			// the editor opens.
			if (order.getPerson() == null) {
				Person person = new Person();
				person.number = (String) Backend.execute(new NextNumberTransaction(NumberType.person));
				init(person);
				boolean addressNotEmpty = true;
				PersonFormType personFormType = PersonFormType.NEW_PERSON;
				if ($.getPersonCriteria() == Person.CUSTOMER) {
					personFormType = PersonFormType.NEW_CUSTOMER;
				} else if ($.getPersonCriteria() == Person.SUPPLIER) {
					personFormType = PersonFormType.NEW_SUPPLIER;
				}
				// For a Sale, the address is required when the setting demands it or the sale is
				// not direct. For example, a direct sale with the setting off opens NEW_CUSTOMER
				// without an address.
				if (order instanceof Sale) {
					Sale sale = ((Sale) order);
					addressNotEmpty = Settings.get().saleCustomerAddressNotEmpty || sale.saleType != SaleType.direct;
					personFormType = addressNotEmpty ? PersonFormType.NEW_CUSTOMER_WITH_ADDRESS : PersonFormType.NEW_CUSTOMER;
					person.isCustomer = true;
				} else if (order instanceof Bill) {
					Bill bill = ((Bill) order);
					// A paid bill does not require a supplier address; any other status opens the
					// form with an address.
					addressNotEmpty = bill.status != InvoiceStatus.paid;
					personFormType = addressNotEmpty ? PersonFormType.NEW_SUPPLIER_WITH_ADDRESS : PersonFormType.NEW_SUPPLIER;
					person.isSupplier = true;
				}
				new PersonEditor(person, personFormType).run(OrderBaseForm.this::newPerson);
			} else {
				// An existing person is loaded from its view and edited with the plain person
				// form.
				new PersonEditor((Person) ViewUtils.viewed(order.getPerson()), PersonFormType.PERSON).run(OrderBaseForm.this::newPerson);
			}
		}

		/**
		 * Every criteria other than customer marks the person as a supplier, and purchases and
		 * bills also mark the person as a company.
		 */
		protected void init(Person person) {
			person.address.country = Settings.get().country;
			if ($.getPersonCriteria() == Person.CUSTOMER) {
				person.isCustomer = true;
			} else {
				person.isSupplier = true;
			}
			if ($ instanceof Purchase || $ instanceof Bill) {
				person.isCompany = true;
			}
		}

	}

}
