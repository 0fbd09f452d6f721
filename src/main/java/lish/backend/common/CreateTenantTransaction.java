package lish.backend.common;

import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Stores a new firm: its settings and its department. In multi-tenant mode the tenant first gets
 * its own schema. Gives back the tenant.
 */
public class CreateTenantTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	private final int tenant;
	private final String name;

	public CreateTenantTransaction(int tenant, String name) {
		this.tenant = tenant;
		this.name = name;
	}

	@Override
	public Integer execute() {
		LisheaneRepository repository = (LisheaneRepository) repository();
		if (LisheaneRepository.isMultiTenant()) {
			repository.createTenantSchema(tenant);
		}
		repository.executeAsTenant(() -> {
			Settings settings = new Settings();
			settings.name = name;
			insert(settings);

			Department department = new Department();
			department.name = name;
			insert(department);
		}, tenant);
		Codes.invalidateCodeCache(Settings.class);
		Codes.invalidateCodeCache(Department.class);
		return tenant;
	}
}
