/*
 * Shows a form of checkboxes that lets the current user switch the four listed roles on and off,
 * and applies each change to that user at once. getContent builds a new Form around the shared
 * editModel and registers the page as its change listener. RolesFormElement maps the role set to
 * one checkbox per role. changed then copies the edited set into the user's own roles, saving and
 * refreshing the navigation.
 */
package lish;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.resources.Resources;

public class RolesPage implements Page, ChangeListener<Form<?>> {
	
	/**
	 * Only these roles are shown and edited; changed leaves any other role of the user untouched.
	 */
	private static final List<String> ROLES = List.of("accounting", "sale", "purchase", "stock");
	private final RolesPageEditModel editModel = new RolesPageEditModel();
	
	public RolesPage() {
		
	}

	@Override
    public IContent getContent() {
		Form<RolesPageEditModel> content = new Form<>();
		content.line(new RolesFormElement(RolesPageEditModel.$.roles));
		content.line(Resources.getString(RolesPage.class.getSimpleName() + ".text"));
		content.setChangeListener(this);
		content.setObject(editModel);
		
		return content.getContent();
	}
	
	public static class RolesPageEditModel {
		public static final RolesPageEditModel $ = Keys.of(RolesPageEditModel.class);
		
		/**
		 * The field initializer runs before the constructor body, so the user's roles are copied
		 * first and then cut down to ROLES.
		 */
		public Set<String> roles = new HashSet<>(Subject.getCurrent().getUser().getRoleNames());
		
		public RolesPageEditModel() {
			roles.retainAll(ROLES);
		}
	}
	
	/**
	 * Checkbox i stands for ROLES.get(i); setValue and getValue both depend on the checkboxes
	 * being created in ROLES order.
	 */
	public static class RolesFormElement extends AbstractFormElement<Set<String>> {
		private final List<Input<Boolean>> checkBoxes = new ArrayList<>();
		private final IComponent component;
		
		protected RolesFormElement(Set<String> key) {
			super(key);
			for (String role : ROLES) {
				checkBoxes.add(Frontend.getInstance().createCheckBox(listener(), Resources.getString("UserRole." + role)));
			}
			component = Frontend.getInstance().createVerticalGroup(checkBoxes.toArray(new IComponent[checkBoxes.size()]));
			height(1, ROLES.size());
		}

		@Override
		public void setValue(Set<String> value) {
			for (int i = 0; i < checkBoxes.size(); i++) {
				// A role absent from the value unchecks its box, so an empty set clears all four.
				checkBoxes.get(i).setValue(value.contains(ROLES.get(i)));
			}
		}

		@Override
		public Set<String> getValue() {
			// Builds a fresh set on every call from the checked boxes, e.g. boxes 1 and 3 checked
			// give {"sale", "stock"}.
			HashSet<String> value = new HashSet<>();
			for (int i = 0; i < checkBoxes.size(); i++) {
				if (checkBoxes.get(i).getValue()) {
					value.add(ROLES.get(i));
				}
			}
			return value;
		}

		@Override
		public IComponent getComponent() {
			return component;
		}
	}

	@Override
	public void changed(Form<?> source) {
		// Reads the edited roles from editModel, which the form is bound to, and adds or removes
		// only the matching UserRole entries.
		User user = (User) Subject.getCurrent().getUser();
		for (String role : ROLES) {
			boolean value = editModel.roles.contains(role);
			if (!value) {
				user.roles.removeIf(r -> r.name.equals(role));
			} else {
				// Skips adding when the role is already present, so repeated changes never add the
				// same role twice.
				if (!user.roles.stream().anyMatch(s -> s.name.equals(role))) {
					user.roles.add(new UserRole(role)); 
				}
			}
		}
		
		// A user without an id is changed in memory only; Backend.update is called just for a
		// stored user.
		if (user.id != null) {
			Backend.update(user);
		}
		Frontend.getInstance().updateNavigation();
	}
}
