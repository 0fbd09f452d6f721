package lish.model.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;

/**
 * Base of the persisted entities: the repository fills the technical fields on every insert and
 * update.
 */
public abstract class DboBase {

	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	public LocalDateTime createDate;

	@TechnicalField(TechnicalFieldType.EDIT_DATE)
	public LocalDateTime lastUpdate;

	@TechnicalField(TechnicalFieldType.EDIT_USER)
	public User lastChangeUser;

}
