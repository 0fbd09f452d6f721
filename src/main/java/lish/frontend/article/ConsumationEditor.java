/*
 * Books one outgoing stock movement, either a consumation or a delivery, for the position article
 * the editor was built with. createObject seeds the model from that article, and createForm shows
 * the article read-only with a stock selection, a quantity and an optional project sale. The
 * model's validate rejects some quantities, and save turns the model into a StockTrxTransaction
 * run through the Backend. The single stockTrxType chosen in the constructor drives both the
 * resource key and the transaction type.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.sale.Sale;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class ConsumationEditor extends Editor<ConsumationEditor.ConsumationEditModel, StockTrx> {

	private final BusinessPosition.PositionArticle article;
	private final StockTrxType stockTrxType;
	
	public ConsumationEditor(BusinessPosition.PositionArticle article, StockTrxType stockTrxType) {
		this.article = article;
		// A null type fails both comparisons and is rejected here too, so stockTrxType is never
		// null afterwards.
		if (stockTrxType != StockTrxType.consumation && stockTrxType != StockTrxType.delivery) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}
	
	@Override
	protected String getResourceName() {
		// A delivery editor, for example, yields the key "StockTrxType.delivery".
		return "StockTrxType." + stockTrxType;
	}

	@Override
	public String getTitle() {
		return getName();
	}
	
	@Override
	protected List<Action> createAdditionalActions() {
		return List.of();
	}

	@Override
	protected ConsumationEditModel createObject() {
		ConsumationEditModel consumation = new ConsumationEditModel();
		consumation.article = article;
		// The selection starts from the article with no preselected values, and the quantity
		// defaults to one.
		consumation.stockQtySelection = StockQtySelection.of(article, null, null);
		consumation.qty = BigDecimal.ONE;
		return consumation;
	}
	
	@Override
	protected Form<ConsumationEditModel> createForm() {
		Form<ConsumationEditModel> form = new Form<>(true, 7, 50);

		
		// Column spans here are 1 + 3 + 2 + 1 = 7, which matches the 7 passed to the Form
		// constructor.
		FormElementList line = new FormElementList();
		line.add(Form.readonly(ConsumationEditModel.$.article.number));
		line.add(Form.readonly(ConsumationEditModel.$.article.name), 3);
		line.add(new PositionFormFactory.StockQtySelectionFormElement(ConsumationEditModel.$.stockQtySelection), 2);
		line.add(ConsumationEditModel.$.qty);
		form.line(line.toArray());
		
		form.group("project");
		ProjectFormElement projectFormElement = new ProjectFormElement(ConsumationEditModel.$.project);
		// Four empty strings come first, then the same element given three times, filling the last
		// three of the seven positions.
		form.line("", "", "", "", projectFormElement, projectFormElement, projectFormElement);
		
		return form;
	}

	/**
	 * A text field with suggestions that converts between a Sale and text starting with its
	 * number. Suggestions end in the person's name while setValue shows the subject, but both
	 * start with the number, which is all getValue reads back.
	 */
	private static class ProjectFormElement extends AbstractFormElement<Sale> implements Frontend.Search<String> {
		private final Frontend.Input<String> input;
		
		public ProjectFormElement(Sale sale) {
			super(sale);
			// The element itself serves as the suggestion search, and listener() reports edits to
			// the surrounding form.
			this.input = Frontend.getInstance().createTextField(1000, null, this, listener());
		}

		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}
		
		@Override
		public List<String> search(String string) {
			// Each call loads every project-type sale and filters in memory, ignoring case. An
			// empty search string returns all of them, and typing "4" keeps every entry whose text
			// contains a 4.
			List<Sale> sales = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.project));
			return sales.stream().map(s -> s.number + " - " + s.getPerson().getName()).filter(s -> StringUtils.isEmpty(string) || s.toLowerCase().contains(string.toLowerCase())).toList();
		}

		@Override
		public void setValue(Sale value) {
			if (value != null) {
				input.setValue(value.number +" - " + value.getDocumentTexts().subject);
			} else {
				input.setValue(null);
			}
		}

		@Override
		public Sale getValue() {
			String string = input.getValue();
			if (!StringUtils.isEmpty(string)) {
				// the sale number is the text before the first blank
				int index = string.indexOf(' ');
				// The index must be above 1, so at least two characters must come before the
				// blank. "1024 - x" gives index 4 and looks up "1024". A one-character number, or
				// text with no blank, returns null.
				if (index > 1) {
					string = string.substring(0, index);
					return Backend.findFirst(Sale.class, By.field(Sale.$.number, string));
				}
			}
			return null;
		}
	}

	@Override
    public int getHeight() {
    	return 250;
    }

	@Override
    public int getWidth() {
    	return 1000;
    }
	
	public static class ConsumationEditModel implements Validation {
		public static final ConsumationEditModel $ = Keys.of(ConsumationEditModel.class);
		
		public Article.ArticleRef article;
		@NotEmpty
		public StockQtySelection stockQtySelection;

		@NotEmpty
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;
		
		public Sale project;
		
		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			// A null qty is left to @NotEmpty. Zero passes, and so does a quantity equal to what
			// is available. With 5 available, entering 6 makes compareTo return a negative value
			// and marks qty invalid.
			if (qty != null) {
				if (qty.signum() < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				} else if (stockQtySelection != null && stockQtySelection.selectedValue != null
					&& stockQtySelection.selectedValue.qty != null 
					&&stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				}
			}
			return validationMessages;
		}
	}

	@Override
	protected StockTrx save(ConsumationEditModel consumation) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		transaction.fromArticle = consumation.article;
		transaction.stockItem = consumation.stockQtySelection.selectedValue.stockItem;
		transaction.fromQty = consumation.qty;
		transaction.fromStock = consumation.stockQtySelection.selectedValue.stock;
		transaction.project = consumation.project;
		return Backend.execute(transaction);
	}
}
