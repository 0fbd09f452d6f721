package lish.backend.sync;

import java.io.File;
import java.util.Optional;

import lish.repository.LisheaneRepository;

import org.minimalj.application.Configuration;

/**
 * Files of the firm are kept below the directory named by the setting LisheaneFiles (default:
 * "files" in the working directory), in multi-tenant mode in a sub directory per tenant.
 */
public class FileUtil {

	public enum FileCategory {
		out;

		public Optional<File> getDirectory(boolean create) {
			return FileUtil.getDirectory(name(), create);
		}
	}

	private static Optional<File> getRootDirectory(boolean create) {
		File root = new File(Configuration.get("LisheaneFiles", "files"));
		if (LisheaneRepository.isMultiTenant()) {
			Integer tenant = LisheaneRepository.getTenant();
			if (tenant == null) {
				return Optional.empty();
			}
			root = new File(root, String.valueOf(tenant));
		}
		return getDirectory(root, create);
	}

	public static Optional<File> getDirectory(String name, boolean create) {
		return getDirectory(getRootDirectory(create), name, create);
	}

	public static Optional<File> getDirectory(Optional<File> parent, String name, boolean create) {
		if (parent.isEmpty() || name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return Optional.empty();
		}
		return getDirectory(new File(parent.get(), name), create);
	}

	private static Optional<File> getDirectory(File directory, boolean create) {
		if (directory.isDirectory() || create && directory.mkdirs()) {
			return Optional.of(directory);
		}
		return Optional.empty();
	}
}
