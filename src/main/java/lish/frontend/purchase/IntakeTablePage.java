package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;

/**
 * Intakes of purchased goods; a new one starts from its purchase.
 */
public class IntakeTablePage extends DocumentTablePage<Intake, IntakePosition> {

	public IntakeTablePage() {
		super(Intake.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of();
	}
}
