package lish.backend.sync;

import org.minimalj.frontend.Frontend;
import org.minimalj.model.Rendering;

/**
 * An import offered for uploaded files. Of all imports the one with the highest relevance
 * (greater than 0) for the file name and its first line runs.
 */
public interface FileImport extends Rendering {

	public int relevance(String fileName, String headline);

	public void imprt(Frontend.NamedFile file);

}
