/*
 * Asks for the kind of sale to create and then opens the matching document editor.
 * NewSaleEditModel holds the choices: sale type, customer, prepayment and closed-delivery flags,
 * direct payment type and optional preset positions. Its visibility methods hide the fields that
 * do not apply, and getDescription picks a localized long description. The menu edits the model
 * given to, or created by, its constructor, save returns it unchanged, and finished runs a
 * DirectSaleCreator for direct sales or a SaleCreator otherwise, passing the listener set through
 * setEditorFinishedListener.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.resources.Resources;

public class NewSaleMenu extends Editor.NewObjectEditor<NewSaleMenu.NewSaleEditModel> {

	// Model
	public static class NewSaleEditModel {
		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);

		/**
		 * New sales default to the delivery type.
		 */
		public Sale.SaleType newSaleType = Sale.SaleType.delivery;

		// Person
		public PersonView customer;

		// Prepayment or closed delivery
		@NotEmpty
		@Visible("isDocument")
		public Boolean prepayment = false;
		@NotEmpty
		@Visible("canBeClosed")
		public Boolean deliveryClosed = false;

		/**
		 * Prepayment is offered only for delivery sales.
		 */
		public boolean isDocument() {
			return newSaleType == Sale.SaleType.delivery;
		}

		/**
		 * A closed delivery can be chosen only for a delivery without prepayment.
		 */
		public boolean canBeClosed() {
			return isDocument() && !prepayment;
		}

		// Payment Type
		public static enum NewSalePaymentType {
			checkout(Person.PaymentType.checkout),
			invoice(Person.PaymentType.invoice),
			/**
			 * None maps to no payment type, which DirectSaleCreator validates like invoice
			 * payment, so a customer and an invoice address are required.
			 */
			none(null);

			private final Person.PaymentType paymentType;

			NewSalePaymentType(Person.PaymentType paymentType) {
				this.paymentType = paymentType;
			}

			public Person.PaymentType getPaymentType() {
				return paymentType;
			}

		};

		@Visible("isDirect")
		public NewSalePaymentType paymentType = NewSalePaymentType.checkout;

		// Positions
		public List<NewSalePosition> positions;

		public boolean isDirect() {
			return newSaleType == Sale.SaleType.direct;
		}

		public String getDescription() {
			// On the key object this registers description as a method property depending on
			// newSaleType, prepayment and paymentType, so the form can recompute it when any of
			// them changes.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "description", newSaleType, prepayment, paymentType);
			} else {
				// Resource keys are built from the type name. A delivery with prepayment gives
				// "SaleType.deliveryPrepayment.longDescription", a direct checkout gives
				// "SaleType.direct.checkout.longDescription", and a service gives
				// "SaleType.service.longDescription". A null type gives null.
				if (newSaleType == Sale.SaleType.delivery && prepayment) {
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "Prepayment" + ".longDescription");
				} else if (newSaleType == Sale.SaleType.direct) {
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "." + paymentType.name() + ".longDescription");
				} else {
					return newSaleType != null ? Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType + ".longDescription") : null;
				}
			}
		}

	}

	public static record NewSalePosition(BusinessPosition.PositionArticle article, BigDecimal qty) {
	}

	// Attributes
	private final NewSaleEditModel newSaleEditModel;
	/**
	 * Stays null unless setEditorFinishedListener is called before finished.
	 */
	private Consumer<BusinessDocument<?, ?>> finishedEditorListener;

	// Constructors

	public NewSaleMenu() {
		this.newSaleEditModel = new NewSaleEditModel();
	}

	public NewSaleMenu(NewSaleEditModel newSaleEditModel) {
		this.newSaleEditModel = newSaleEditModel;
	}

	public NewSaleMenu(PersonView person) {
		this();
		// Presets the customer for a sale started from a person.
		this.newSaleEditModel.customer = person;
	}

	@Override
	public String getTitle() {
		return Resources.getString("NewSaleMenu.title");
	}

	public int getHeight() {
		return 500;
	}

	@Override
	protected NewSaleEditModel createObject() {
		// Always the same instance, so the menu's edits land in the model passed to the
		// constructor.
		return newSaleEditModel;
	}

	public void setEditorFinishedListener(Consumer<BusinessDocument<?, ?>> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}

	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);

		RadioButtonsFormElement<Sale.SaleType> newSaleType = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType);
		form.line(Form.notEmpty(newSaleType, false));

		form.line(NewSaleEditModel.$.prepayment, NewSaleEditModel.$.deliveryClosed);

		RadioButtonsFormElement<NewSaleEditModel.NewSalePaymentType> payment = new RadioButtonsFormElement<>(NewSaleEditModel.$.paymentType,
				new NewSaleEditModel.NewSalePaymentType[] { NewSaleEditModel.NewSalePaymentType.checkout, NewSaleEditModel.NewSalePaymentType.invoice, NewSaleEditModel.NewSalePaymentType.none });
		form.line(Form.notEmpty(payment, false));

		form.group("description");
		// The description is shown as text with the multiline CSS class and follows the model
		// through its dependency keys.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel newSale) {
		// Nothing is stored here; the model is only handed on to finished.
		return newSale;
	}

	public DocumentEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		DocumentEditor<?, ?> editor;
		// Any type other than direct, such as delivery, project or service, gets a plain
		// SaleCreator.
		switch (newSale.newSaleType) {
		case direct:
			editor = new DirectSaleCreator(newSale);
			break;
		default:
			editor = new SaleCreator(newSale);
			break;
		}
		return editor;
	}

	@Override
	protected void finished(NewSaleEditModel newSale) {
		// The raw cast lets run accept the listener, whose type does not match the editor's
		// wildcard type parameters.
		DocumentEditor<?, ?> editor = createEditor(newSale);
		((DocumentEditor) editor).run(finishedEditorListener);
	}

}
