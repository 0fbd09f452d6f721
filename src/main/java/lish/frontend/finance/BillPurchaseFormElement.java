/*
 * Edits the list of purchases attached to a bill, drawing everything into one switch component
 * that update() rebuilds from scratch after each change. Unless the creator type is
 * niuWithPositions, a checkbox turns position entry on or off. Ticking it replaces the list with
 * one new purchase, taken from an expense-import extract when one exists, and sets the mode to
 * positions. The mode field picks the row factory for the embedded purchase table: editable rows
 * for new positions, or read-only rows for an existing purchase. The list passed to setValue is
 * kept and changed in place, only its first entry is shown, and its positions are renumbered after
 * each add.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.ExpenseImport;
import lish.backend.sync.ExpenseImport.ExpenseImportExtract;
import lish.frontend.article.ArticleCreator;
import lish.frontend.article.ServiceEditor;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.TableDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class BillPurchaseFormElement extends AbstractFormElement<List<Bill.BillPurchase>> {
	
	/**
	 * The one component handed out by getComponent; update replaces what it shows, so callers
	 * never need to fetch a new component.
	 */
	private final Frontend.SwitchComponent switchComponent;
	private final FormElementConstraint constraint;
	/**
	 * Its billCreatorType decides whether the checkbox appears and how wide the row columns are.
	 * When it is a BillImportCreator, its extract can prefill the purchase.
	 */
	private final BillCreator billCreator;
	
	/**
	 * The same list instance that setValue received. Methods clear it and add to it in place, so
	 * the bound bill sees the changes without a new list being set.
	 */
	private List<Bill.BillPurchase> billPurchases;
	/**
	 * null means no positions are being entered. update forces positions when the creator type is
	 * niuWithPositions.
	 */
	private BillPositionsMode mode = null;
	
	/**
	 * Recreated on every update and kept here so the mode editor's cancel can untick the current
	 * checkbox.
	 */
	private Frontend.Input<Boolean> createPositionsCheckBox;
	
	public BillPurchaseFormElement(List<Bill.BillPurchase> key, int size, BillCreator billCreator) {
		super(key);
		this.constraint = new FormElementConstraint(size, size);
		switchComponent = Frontend.getInstance().createSwitchComponent();
		this.billCreator = billCreator;
	}

	@Override
	public void setValue(List<Bill.BillPurchase> billPurchases) {
		// update runs at once. For a niuWithPositions creator it reads the first entry straight
		// away, so the list must then hold at least one purchase.
		this.billPurchases = billPurchases;
		update();
	}

	/**
	 * Renumbers pos as 1..n in list order, so rows added through the footer action get consecutive
	 * numbers. It then rebuilds the view.
	 */
	private void positionsChanged() {
		Purchase purchase = billPurchases.get(0).purchase;
		for (int i=0; i<purchase.positions.size(); i++) {
			purchase.positions.get(i).pos = i + 1;
		}
		update();
	}
	
	private void update() {
		List<Frontend.IComponent> components = new ArrayList<>();
		
		if (billCreator.billCreatorType != BillCreator.BillCreatorType.niuWithPositions) {
			// A new checkbox is made on each rebuild. Its state is taken from mode rather than
			// kept from the previous instance.
			createPositionsCheckBox = Frontend.getInstance().createCheckBox(this::createPositionsListener, Resources.getString("Bill.purchases.createPositions"));
			createPositionsCheckBox.setValue(mode != null);
			components.add(createPositionsCheckBox);
		} else {
			// niuWithPositions bills always enter positions, so there is no checkbox and the mode
			// is pinned here.
			mode = BillPositionsMode.positions;
		}
		
		if (mode != null) {
			Bill.BillPurchase billPurchase = billPurchases.get(0);
			LisheaneForm<Purchase> form = new LisheaneForm<>(true, 18, 20);
			// Edits inside the purchase form are passed on as changes of this element.
			form.setChangeListener(f -> fireChange());
			
			PositionFormFactory<Purchase, PurchasePosition> positionFormFactory = null;
			if (mode == BillPositionsMode.positions) {
				// Adding a row calls positionsChanged, which renumbers and rebuilds. Read-only
				// rows only need update.
				positionFormFactory = new BillNewPurchasePositionFormFactory(billPurchase.purchase, this::positionsChanged);
			} else if (mode == BillPositionsMode.purchase) {
				positionFormFactory = new BillExistingPurchasePositionFormFactory(this::update);
			} else if (mode == BillPositionsMode.purchases) {
				// todo
			}
			
			TableFormElement<PurchasePosition> positionsFormElement = new TableFormElement<>(Purchase.$.positions, positionFormFactory, true);
			form.line(positionsFormElement);
			// The object is set after the table line is added, so the table receives the
			// purchase's positions.
			form.setObject(billPurchase.purchase);
			components.add(form.getContent());
			
		} else {
			// Hint text shown while no positions are being entered.
			components.add(Frontend.getInstance().createText(Resources.getString("BillPurchaseFormElement.text")));
		}
		
		IComponent verticalGroup = Frontend.getInstance().createVerticalGroup(components.toArray(new IComponent[0]));
		switchComponent.show(verticalGroup);
	}
	
	/**
	 * Ticking throws away any earlier entries and starts with exactly one BillPurchase. It is
	 * mapped from the import extract when the creator has one, otherwise it starts with a first
	 * position. Unticking leaves the list empty. update and then fireChange keep both the view and
	 * the bound value in step.
	 */
	public void createPositionsListener(IComponent component) {
		Input<Boolean> createPositionsCheckBox = (Input<Boolean>) component;
		Boolean createPositions = createPositionsCheckBox.getValue();
		if (createPositions) {
			Bill.BillPurchase billPurchase = new Bill.BillPurchase();
			if (billCreator instanceof BillImportCreator billImportCreator && billImportCreator.expenseImportExtract != null) {
				billPurchase.purchase = billImportCreator.expenseImportExtract.map();
			} else {
				billPurchase.createFirstPurchasePosition();
			}
			billPurchases.clear();
			billPurchases.add(billPurchase);
			mode = BillPositionsMode.positions;
		} else {
			billPurchases.clear();
			mode = null;
		}
		update();
		fireChange();
	}
	
	@Override
	public List<Bill.BillPurchase> getValue() {
		return billPurchases;
	}

	@Override
	public IComponent getComponent() {
		return switchComponent;
	}

	@Override
	public FormElementConstraint getConstraint() {
		return constraint;
	}
	
	/**
	 * positions edits new rows of a fresh purchase; purchase shows the positions of a chosen
	 * stored purchase with read-only rows.
	 */
	public static enum BillPositionsMode {
		positions, purchase, purchases
	}
	
	/**
	 * Backing model for the mode dialog. ocr is visible only in positions mode and can be switched
	 * on only when a Gemini API key is configured.
	 */
	public static class BillPurchaseFormElementModeEditorEditModel {
		public static final BillPurchaseFormElementModeEditorEditModel $ = Keys.of(BillPurchaseFormElementModeEditorEditModel.class);

		@NotEmpty
		public BillPositionsMode mode = BillPositionsMode.positions;
		
		@Visible("isPositionsMode")
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = false;
		
		public ExpenseImportExtract extract;

		public boolean isPositionsMode() {
			return mode == BillPositionsMode.positions;
		}

		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}
		
	}
	
	/**
	 * Dialog alternative to the checkbox. The user picks a mode, plus OCR for imports. save
	 * prepares the list for positions mode, and finished either opens a purchase picker or applies
	 * the mode. Cancelling unticks the checkbox.
	 */
	@Deprecated
	private class BillPurchaseFormElementModeEditor extends Editor.SimpleEditor<BillPurchaseFormElementModeEditorEditModel> {
		private TableDialog<Purchase> dialog;

		@Override
		protected BillPurchaseFormElementModeEditorEditModel createObject() {
			BillPurchaseFormElementModeEditorEditModel editModel = new BillPurchaseFormElementModeEditorEditModel();
			// OCR starts switched on only for import creators, and only when a key exists.
			if (billCreator instanceof BillImportCreator) {
				editModel.ocr = ExpenseImport.hasGeminiApiKey();
			}
			return editModel;
		}

		@Override
		protected Form<BillPurchaseFormElementModeEditorEditModel> createForm() {
			Form<BillPurchaseFormElementModeEditorEditModel> form = new Form<>(true, 1, 200);
			// Only positions and purchase are offered as choices.
			RadioButtonsFormElement<BillPositionsMode> mode = new RadioButtonsFormElement<BillPositionsMode>(BillPurchaseFormElementModeEditorEditModel.$.mode, new BillPositionsMode[] { BillPositionsMode.positions, BillPositionsMode.purchase }) {
				@Override
				public FormElementConstraint getConstraint() {
					return new FormElementConstraint(3, 3);
				}
			};
			LisheaneFrontend.setCssClass(mode.getComponent(), "radioVertical");
			
			form.line(mode);
			if (billCreator instanceof BillImportCreator) {
				form.line(BillPurchaseFormElementModeEditorEditModel.$.ocr);
			}
			return form;
		}

		@Override
		protected BillPurchaseFormElementModeEditorEditModel save(BillPurchaseFormElementModeEditorEditModel editModel) {
			if (editModel.mode == BillPositionsMode.positions) {
				Bill.BillPurchase billPurchase = new Bill.BillPurchase();
				// The extraction runs once and is cached on the creator, so later saves reuse it
				// instead of reading the file again.
				if (editModel.ocr && billCreator instanceof BillImportCreator billImportCreator) {
					if (billImportCreator.expenseImportExtract == null) {
						billImportCreator.expenseImportExtract = ExpenseImport.ExpenseImportExtract.extract(billImportCreator.file);
					}
					billPurchase.purchase = billImportCreator.expenseImportExtract.map();
				} else {
					billPurchase.createFirstPurchasePosition();
				}
				billPurchases.clear();
				billPurchases.add(billPurchase);
			}
			return editModel;
		}

		@Override
		protected void finished(BillPurchaseFormElementModeEditorEditModel result) {
			// For the purchase modes, mode stays unchanged until a purchase is picked in the
			// dialog. Positions mode applies at once because save has already filled the list.
			if (result.mode == BillPositionsMode.purchase || result.mode == BillPositionsMode.purchases) {
				dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false, new SearchDialogActionListener(), List.of()) {
					@Override
					protected void cancel() {
						// Closing the picker without a choice also unticks the checkbox, as
						// cancelling the editor does.
						super.cancel();
						createPositionsCheckBox.setValue(false);
					}
				};
				Frontend.showDialog(dialog);
			} else {
				mode = result.mode;
				update();
			}
		}

		protected List<Purchase> load() {
			return Backend.find(Purchase.class, By.all());
		}

		private class SearchDialogActionListener implements Frontend.TableActionListener<Purchase> {
			@Override
			public void action(Purchase purchase) {
				Frontend.closeDialog(dialog);
				mode = getObject().mode;
				if (mode == BillPositionsMode.purchase) {
					Bill.BillPurchase billPurchase = new Bill.BillPurchase();
					billPurchase.purchase = purchase;
					billPurchases.clear();
					billPurchases.add(billPurchase);
				}
				BillPurchaseFormElement.this.update();
			}
		}
		
		@Override
		protected void cancel() {
			super.cancel();
			createPositionsCheckBox.setValue(false);
		}
	}
	
	/**
	 * Shows a position number in a lookup field whose actions come from the given group. The value
	 * can only be pushed in: getValue throws IllegalStateException, so it must not be read back as
	 * a bound value.
	 */
	public class PurchaseNumberFormElement extends AbstractFormElement<String> {

		private final Input<String> input;
		private final Input<String> lookup;

		public PurchaseNumberFormElement(String key, ActionGroup actionGroup) {
			super(key);
			// The text field is read-only; the actions of the lookup are the only way to act on
			// it.
			input = Frontend.getInstance().createTextField(255, null, null, null);
			input.setEditable(false);
			lookup = Frontend.getInstance().createLookup(input, actionGroup);
		}

		@Override
		public String getCaption() {
			return Resources.getString("position");
		}
		
		@Override
		public void setValue(String number) {
			input.setValue(number);
		}
		
		@Override
		public String getValue() {
			throw new IllegalStateException();
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return lookup;
		}
	}
	
	/**
	 * Builds one editable form per purchase position. Article rows link an article, text, price,
	 * quantity, intake quantity and value through form dependencies. Other rows show only text and
	 * quantity.
	 */
	private class BillNewPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {

		private final Purchase purchase;
		
	    public BillNewPurchasePositionFormFactory(Purchase purchase, Runnable positionsChangeListener) {
			super(positionsChangeListener, PurchasePosition.$, false);
			this.purchase = purchase;
		}

	    @Override
	    public Form<PurchasePosition> createForm(boolean editable) {
	        // The widths match the column sums in create. Imprt article rows use 2+8+2+2+2+2 = 18
	        // and others 2+14+2+2+2+2 = 24. Non-article rows use 2+10+2+2+2 = 18 or 2+16+2+2+2 =
	        // 24.
	        return new LisheaneForm<>(true, billCreator.billCreatorType == BillCreator.BillCreatorType.imprt ? 18 : 24, 20);
	    }
	    
	    @Override
	    public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
	    	Form<PurchasePosition> form = createForm(editable);
	        boolean article = rowPosition.type == PositionType.article;
	        // Only the first row shows captions.
	        form.setIgnoreCaption(row > 0);
	        FormElementList elements = new FormElementList();
	        if (article) {
	        	elements.add(new PurchasePositionArticleFormElement($.article, rowPosition), 2);
	        	// Choosing an article copies its number, name and purchase price. Clearing it
	        	// clears the number but keeps the typed text and price.
	        	form.addDependency($.article, (PositionArticle a, PurchasePosition position) -> a != null ? a.number : null, $.number);
	        	form.addDependency($.article, (PositionArticle a, PurchasePosition position) -> a != null ? a.name : position.text, $.text);
	        	form.addDependency($.article, (PositionArticle a, PurchasePosition position) -> a != null ? a.purchasePrice : position.price, $.price);
	        	form.addDependency($.article, (PositionArticle a, PurchasePosition position) -> {
	        		if (a != null && a.articleBase.type == ArticleType.uniqueArticle) {
	        			// a unique article is only taken in while none is in stock
	        			if (EmptyObjects.isEmpty(Backend.read(Article.class, a.id).qty)) {
	        				return BigDecimal.ONE;
	        			}
	        			return BigDecimal.ZERO;
	        		}
	        		// For other articles an invalid intake falls back to qty, e.g. qty 5 gives
	        		// intake 5, while a valid intake is kept. This dependency reads the stored
	        		// article each time the article changes.
	        		if (!InvalidValues.isValid(position.qtyIntake)) {
	        			return position.qty;
	        		}
	        		return position.qtyIntake;
	        	}, $.qtyIntake);
	        	form.addDependency($.article, (PositionArticle a, PurchasePosition position) -> {
	        		// A unique article is always bought with quantity 1.
	        		if (a != null && a.articleBase.type == ArticleType.uniqueArticle) {
	        			return BigDecimal.ONE;
	        		}
	        		return position.qty;
	        	}, $.qty);
	        } else {
	        	elements.add("", 2);
	        }
	        StringFormElement text = new StringFormElement($.text, 1);
	        if (article) {
	        	elements.add(text, billCreator.billCreatorType == BillCreator.BillCreatorType.imprt ? 8 : 14);
	        	elements.add($.price, 2);
	        } else {
	        	elements.add(text, billCreator.billCreatorType == BillCreator.BillCreatorType.imprt ? 10 : 16);
	        }
	        elements.add($.qty, 2);
	        if (article) {
	        	elements.add($.qtyIntake, 2);
	        	elements.add($.value, 2);
	        	// Price and quantity feed the value, e.g. price 4 and qty 3 give value 12. If
	        	// either is invalid, the current value is kept.
	        	form.addDependency($.price, (BigDecimal p, PurchasePosition position) -> InvalidValues.isValid(p) && !EmptyObjects.isEmpty(p) && InvalidValues.isValid(position.qty) ? Calculation.multiply(p, position.qty) : position.value, $.value);
	        	form.addDependency($.qty, (BigDecimal qty, PurchasePosition position) -> InvalidValues.isValid(position.price) && InvalidValues.isValid(qty) ? Calculation.multiply(position.price, qty) : position.value, $.value);
	        	// Entering a value with no valid quantity sets qty to 1. The next dependency
	        	// derives price as value / qty, e.g. value 30 and qty 3 give price 10, or price =
	        	// value when qty is invalid or empty.
	        	form.addDependency($.value, (BigDecimal value, PurchasePosition position) -> InvalidValues.isValid(value) && !InvalidValues.isValid(position.qty) ? BigDecimal.ONE : position.qty, $.qty);
	        	form.addDependency($.value, (BigDecimal value, PurchasePosition position) -> InvalidValues.isValid(value)
	        			? (InvalidValues.isValid(position.qty) && !EmptyObjects.isEmpty(position.qty) ? Calculation.divide(value, position.qty) : value)
	        			: position.price, $.price);
	        } else {
	        	elements.add("", 2);
	        	elements.add("", 2);
	        }
	        form.line(elements.toArray());
	        return form;
	    }
	    
	    @Override
	    public Frontend.IComponent createFooter() {
	        // The footer offers one action, which appends an article row.
	        return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddPositionAction()), 6, 100);
	    }
	    
	    protected class AddPositionAction extends Action {
	        @Override
	        public void run() {
	        	// The new row is attached to the purchase and gets its default VAT rate before
	        	// being added. The listener then renumbers the rows and rebuilds the view.
	        	PurchasePosition newPosition = new PurchasePosition();
	        	newPosition.setDocument(purchase);
	        	newPosition.type = PositionType.article;
	        	newPosition.vatPercent = purchase.getDefaultVatPercent();
	        	List<PurchasePosition> positions = purchase.positions;
	        	BusinessPosition.addPosition(positions, newPosition);
	        	positionsChangeListener.run();
	        }
	    }
	    
	    /**
	     * Article cell of a row: select an existing article, create one of three article kinds, or
	     * delete the row.
	     */
	    public class PurchasePositionArticleFormElement extends PositionFormFactory.PositionArticleFormElement {
	        private final PurchasePosition position;
	        private ActionGroup actionGroup;

	        public PurchasePositionArticleFormElement(PositionArticle key, PurchasePosition position) {
	            super(key);
	            this.position = position;
	        }

	        @Override
	        protected String getPlaceholer() {
	        	return null;
	        }

			@Override
			protected void setCssClass(IComponent component) {
				// eliminate CSS class
			}

			@Override
			protected ActionGroup createActionGroup() {
	            actionGroup = new ActionGroup(null);
	            actionGroup.add(new Action("Artikel auswählen") {
	                @Override
	                public void run() {
	                    lookup();
	                }
	            });
	    		// Create actions are added only if the row has no article when the group is built.
	    		// Delete is always present.
	    		if (position.article == null) {
		            actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.article));
		            actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.uniqueArticle));
		            actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.service));	    			
	    		}
	    		actionGroup.add(new DeletePositionAction(position));
	    		
	    		updateActions();
	            return actionGroup;
	        }

			@Override
			public void setValue(PositionArticle object) {
				super.setValue(object);
				// actionGroup is still null until createActionGroup has run, so setValue can be
				// called before it exists.
				if (actionGroup != null) {
					updateActions();
				}
			}

			private void updateActions() {
				// Create actions stay enabled only while no article is set, so a linked row cannot
				// create a second one.
				actionGroup.getItems().stream().filter(a -> a instanceof BillPositionTypeNewArticleAction).forEach(a -> a.setEnabled(getValue() == null));
			}

			private class BillPositionTypeNewArticleAction extends Action {
	            private final ArticleType articleType;

	            public BillPositionTypeNewArticleAction(ArticleBase.ArticleType articleType) {
	                super(EnumUtils.getText(articleType) + " erstellen");
	                this.articleType = articleType;
	            }

	            @Override
	            public void run() {
	            	// Articles and unique articles are created through ArticleCreator, which gets
	            	// the position. Services go through ServiceCreator. Both then load the new
	            	// PositionArticle by id.
	            	if (articleType != ArticleType.service) {
		                ArticleCreator articleCreator = new ArticleCreator(position, articleType);
		                articleCreator.run(a -> finished(a.articleId));
	            	} else {
	            		ServiceEditor.ServiceCreator serviceCreator = new ServiceEditor.ServiceCreator();
	            		serviceCreator.run(a -> finished(a.id));
	            	}
	            }

				private void finished(Object articleId) {
					PositionArticle positionArticle = Backend.read(PositionArticle.class, articleId);
					setValueInternal(positionArticle);
				}
	        }
	    }


	}
	
	/**
	 * Read-only rows for a stored purchase; qtyIntake is the only editable field. The columns sum
	 * to 2+2+8+2+2+2 = 18, matching the form width.
	 */
	private class BillExistingPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {

	    public BillExistingPurchasePositionFormFactory(Runnable positionsChangeListener) {
			super(positionsChangeListener, PurchasePosition.$, false);
		}

	    @Override
	    public Form<PurchasePosition> createForm(boolean editable) {
	        return new LisheaneForm<>(true, 18, 20);
	    }
	    
	    @Override
	    public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
	    	Form<PurchasePosition> form = createForm(editable);
	        boolean article = rowPosition.type == PositionType.article;
	        form.setIgnoreCaption(row > 0);
	        FormElementList elements = new FormElementList();
	        elements.add(new TextFormElement($.getPositionText()), 2);
	        if (article) {
		        elements.add(new TextFormElement($.article.number), 2);
	        } else {
	        	elements.add("", 2);
	        }
	        elements.add(new TextFormElement($.text), 8);
	        elements.add(new TextFormElement($.qty), 2);
	        if (article) {
				elements.add($.qtyIntake, 2);
		        elements.add(LisheaneForm.moneyRight($.getDisplayValue()), 2);
	        } else {
	        	elements.add("", 2);
	        	elements.add("", 2);
	        }
	        form.line(elements.toArray());
	        return form;
	    }

	}
	
	/**
	 * Lets the user pick a stored purchase. Unlike the mode editor's picker, it appends to the
	 * list instead of replacing it. It then re-sets the value so update runs, fires the change and
	 * closes the dialog.
	 */
	private class LookupBillPurchaseAction extends Action {
		private TableDialog<Purchase> dialog;

		public LookupBillPurchaseAction() {
			super("Bestehenden Einkauf verwenden...");
		}
		
		@Override
		public void run() {
			dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false, new SearchDialogActionListener(), List.of());
			
			Frontend.showDialog(dialog);
		}

		protected List<Purchase> load() {
			return Backend.find(Purchase.class, By.all());
		}

		private class SearchDialogActionListener implements Frontend.TableActionListener<Purchase> {
			@Override
			public void action(Purchase purchase) {
				Bill.BillPurchase billPurchase = new Bill.BillPurchase();
				billPurchase.purchase = purchase;
				billPurchases.add(billPurchase);
				setValue(billPurchases);
				fireChange();
				Frontend.closeDialog(dialog);
			}
		}
	}
	
	/**
	 * Columns shared by both purchase pickers: number, date, supplier name and value.
	 */
	private static final Object[] columns = new Object[] { Purchase.$.number, Purchase.$.date, Purchase.$.supplier.name, Purchase.$.value };

	/**
	 * Removes the given entry with List.remove, which matches the first equal element. It then
	 * re-sets the list to rebuild the view and fires a change.
	 */
	private class RemoveBillPurchaseAction extends Action {
		private final Bill.BillPurchase billPurchase;

		public RemoveBillPurchaseAction(Bill.BillPurchase billPurchase) {
			super("Einkauf entfernen");
			this.billPurchase = billPurchase;
		}
		
		@Override
		public void run() {
			billPurchases.remove(billPurchase);
			setValue(billPurchases);
			fireChange();
		}
	}

}
