package lish.model.common;

import java.time.LocalDateTime;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Links an object of this program to its counterpart in an outside system.
 */
public class Sync {
	public static final Sync $ = Keys.of(Sync.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	public String system;

	@NotEmpty
	@Size(255)
	public String objectClass;

	@NotEmpty
	@Size(255)
	public String objectId;

	@NotEmpty
	@Size(255)
	public String externalId;

	public LocalDateTime lastSync;
}
