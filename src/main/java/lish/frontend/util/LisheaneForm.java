/*
 * Form that replaces the default element of editable Code properties with a combo box able to
 * create new codes, and supplies helpers for money fields, a stock chooser and an always read-only
 * decimal field. LisheaneCodeFormElement lists the active codes of the property's class in a combo
 * box held by a switch component and, for brands, article groups and sales categories, appends a
 * CodeCreator action as the last entry. Picking that entry runs the editor, whose finished
 * listener selects and reports the saved code.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.article.ArticleGroupTablePage.ParentArticleGroupFormElement;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;
import lish.model.common.Code;
import lish.model.common.Dbo;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.LookupFormElement.LookupSearchFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.IdUtils;
import org.minimalj.util.resources.Resources;

public class LisheaneForm<T> extends Form<T> {

	public LisheaneForm() {
		super();
	}

	public LisheaneForm(boolean editable, int columns, int columnWidth) {
		super(editable, columns, columnWidth);
	}

	public LisheaneForm(boolean editable, int columns) {
		super(editable, columns);
	}

	public LisheaneForm(boolean editable) {
		super(editable);
	}

	public LisheaneForm(int columns) {
		super(columns);
	}

	@Override
	protected FormElement<?> createElement(Property property, boolean editable) {
		// Read-only Code properties keep the base form's element.
		if (Code.class.isAssignableFrom(property.getClazz()) && editable) {
			return new LisheaneCodeFormElement<>(property);
		}
		return super.createElement(property, editable);
	}

	public static MoneyFormElement money(BigDecimal key) {
		return new MoneyFormElement(key, false);
	}

	public static MoneyFormElement moneyRight(BigDecimal key) {
		MoneyFormElement element = new MoneyFormElement(key, false);
		LisheaneFrontend.setCssClass(element.getComponent(), "textAlignRight");
		return element;
	}

	public static Object stock(StockRef key) {
		return stock(key, null);
	}

	/**
	 * Below two stocks a read-only display, two or three a combo box without an empty choice, four
	 * or more a search field; e.g. one active stock plus an inactive current stock gives two
	 * entries and so a combo box.
	 */
	public static Object stock(StockRef key, StockRef currentStock) {
		List<StockRef> stocks = StockRef.getActives(StockType.stock);
		// A current stock that is no longer active is added so a record that points to it can
		// still show it; the list is copied before adding.
		if (currentStock != null && !stocks.stream().anyMatch(s -> currentStock.id.equals(s.id))) {
			stocks = new ArrayList<>(stocks);
			stocks.add(currentStock);
		}
		Object stockFormElement;
		if (stocks.size() < 2) {
			stockFormElement = Form.readonly(key);
		} else if (stocks.size() < 4) {
			stockFormElement = new ComboBoxFormElement<>(key, stocks, ComboBoxFormElement.NO_NULL_STRING);
		} else {
			stockFormElement = new LookupSearchFormElement<StockRef>(key, new Object[] { StockRef.$.name }) {
				@Override
				public List<StockRef> search(String query) {
					// Finds active stocks of type stock whose name matches the typed query.
					return Backend.find(StockRef.class, StockRef.$.active().and(By.field(StockRef.$.type, StockType.stock)).and(By.field(StockRef.$.name, query)));
				}
	
				@Override
				protected List<Action> createAdditionalActions() {
					return List.of();
				}
			};
		}
		return stockFormElement;
	}

	public static class LisheaneCodeFormElement<T extends Code> extends AbstractFormElement<T> implements Enable, InputComponentListener {

		/**
		 * Holds the combo box so it can be swapped for a rebuilt one when the list of choices
		 * grows.
		 */
		private final SwitchComponent component;
		private Input<Object> input;
		private List<T> values;
		/**
		 * Last code chosen or set; while the create entry is selected getValue returns this
		 * instead.
		 */
		private T lastValue;
		/**
		 * Null unless the code is an ArticleBrand, ArticleGroup or SalesCategory; then it is the
		 * create entry.
		 */
		private CodeCreator editor;
		private final String nullText;
		private boolean enabled = true;

		public LisheaneCodeFormElement(T key) {
			this(key, "");
		}

		public LisheaneCodeFormElement(T key, String nullText) {
			this(Keys.getProperty(key), nullText);
		}

		public LisheaneCodeFormElement(Property property) {
			this(property, "");
		}

		@SuppressWarnings("unchecked")
		public LisheaneCodeFormElement(Property property, String nullText) {
			super(property);
			this.nullText = nullText;
			component = Frontend.getInstance().createSwitchComponent();
			Code key = (Code) Keys.of(property.getClazz());
			// Inactive codes are left out; setValue adds one back when a record holds it.
			values = (List<T>) Codes.get(key.getClass()).stream().filter(Dbo::isActive).toList();
			if (key instanceof ArticleBrand || key instanceof ArticleGroup || key instanceof SalesCategory) {
				editor = new CodeCreator(key);
				editor.setFinishedListener(newCode -> { this.setValue((T) newCode); fireChange(); });
			}
			input = Frontend.getInstance().createComboBox(addEditor(values, editor), nullText, listener());
			component.show(input);
		}

	    private static List<Object> addEditor(List<?> values, Action editor) {
	    	List<Object> result = new ArrayList<>(values.size() + 1);
	    	result.addAll(values);
	    	if (editor != null) {
	    		result.add(editor);
	    	}
	    	return result;
	    }
		
		@Override
		public IComponent getComponent() {
			return component;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValue(T value) {
			if (value != null) {
				Object id = IdUtils.getId(value);
				// Matched by id, so a freshly loaded copy of a listed code adds no duplicate
				// entry.
				if (values.stream().noneMatch(c -> Objects.equals(id, IdUtils.getId(c)))) {
					// neuer Wert, noch nicht in der Liste
					values = new ArrayList<>(values);
					values.add(value);
					// The choices of the combo box cannot be extended here, so a new one is built
					// with the extended list, the same null text and enabled state, and shown in
					// the switch component.
					input = Frontend.getInstance().createComboBox(addEditor(values, editor), nullText, listener());
					input.setEditable(enabled);
					component.show(input);
				}
			}
			input.setValue(value);
			lastValue = value;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// Kept so a combo box rebuilt in setValue gets the same editable state.
			this.enabled = enabled;
			input.setEditable(enabled);
		}

		@Override
		protected InputComponentListener listener() {
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getValue() {
			Object value = input.getValue();
			// The input holds an Action, not a code, while the create entry is selected.
			if (value != null && !getProperty().getClazz().isAssignableFrom(value.getClass())) {
				return lastValue;
			}
			return (T) value;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void changed(IComponent source) {
			Object value = input.getValue();
			// The previous code is put back first so the combo box does not keep showing the
			// action, and no change is fired here; the finished listener fires one once a code is
			// saved.
			if (value instanceof Action) {
				setValue(lastValue);
				((Action) value).run();
			} else {
				lastValue = (T) value;
				super.fireChange();
			}
		}

		/**
		 * Asks for the name and, for article groups, a parent, rejects a name that a visible code
		 * of the same class already has, and saves through the backend.
		 */
		public static class CodeCreator extends SimpleEditor<Code> {
			private final Code key;

			public CodeCreator(Code key) {
				this.key = key;
			}

			@Override
			protected Class<?> getEditedClass() { return key.getClass(); }

			@Override
			protected Code createObject() {
				return CloneHelper.newInstance(key.getClass());
			}

			@Override
			protected Form<Code> createForm() {
				Form<Code> form = new Form<>();
				form.line(key.name);
				if (key.getClass() == ArticleGroup.class) {
					// The parent field is shown only when at least one visible article group
					// exists.
					if (Backend.count(ArticleGroup.class, ArticleGroup.$.visible()) > 0) {
						form.line(new ParentArticleGroupFormElement(ArticleGroup.$.parent));
					}
				}
				return form;
			}

			@Override
			protected void validate(Code object, List<ValidationMessage> validationMessages) {
				String value = (String) Keys.getProperty(key.name).getValue(object);
				// Any visible code of the same class with the entered name adds a message on the
				// name field.
				Criteria criteria = By.field(key.name, value).and(key.visible());
				if (Backend.count(key.getClass(), criteria) > 0) {
					validationMessages.add(new ValidationMessage(key.name, Resources.getString("Code.invalid.existingValue")));
				}
			}
			
			@Override
			protected Code save(Code object) {
				return Backend.save(object);
			}
		}

	}
	
	/**
	 * The input is made non-editable whenever the component is fetched and setEnabled does
	 * nothing, so the form cannot make it editable.
	 */
	public static class ReadOnlyBigDecimalTextFormElement extends BigDecimalFormElement {
		
		public ReadOnlyBigDecimalTextFormElement(BigDecimal key) {
			super(key, true);
		}
	
		@Override
		public IComponent getComponent() {
			IComponent component = super.getComponent();
			((Input<? extends Object>) component).setEditable(false);
			return component;
		}
		
		@Override
		public void setEnabled(boolean enabled) {
		}
	}


}
