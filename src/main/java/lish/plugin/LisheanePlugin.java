package lish.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lish.Lisheane;
import lish.Lisheane.NavigationGroup;
import lish.backend.sync.FileImport;
import lish.model.document.Document;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;

/**
 * An extension of the program, found through ServiceLoader
 * (META-INF/services/lish.plugin.LisheanePlugin). Every method does nothing unless a plugin
 * overrides it.
 */
public interface LisheanePlugin {

	default List<ResourceBundle> getResourceBundle(Locale locale) {
		return Collections.emptyList();
	}

	default MjHttpHandler createHttpHandler(MjHttpHandler httpHandler) {
		return httpHandler;
	}

	default void transactionCompleted(Transaction<?> transaction) {
	}

	/**
	 * @return true if the plugin handled the search
	 */
	default boolean search(String query) {
		return false;
	}

	default ActionGroup addNavigationActions(NavigationGroup navigationGroup, ActionGroup actions) {
		return actions;
	}

	default void initFrontend() {
	}

	/**
	 * @return the repository to use or null for the program's own
	 */
	default Repository createRepository(Lisheane application) {
		return null;
	}

	default void initBackend() {
	}

	default void initData() {
	}

	/**
	 * @return the printed document or null for the program's own PDF
	 */
	default byte[] print(Document<?, ?> document) {
		return null;
	}

	default List<FileImport> getFileImports() {
		return Collections.emptyList();
	}
}
