package lish.repository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

import lish.backend.common.NextNumberTransaction;
import lish.backend.finance.PrepareAccountsTransaction;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Numbering;
import lish.model.common.Numbering.NumberType;
import lish.model.finance.Vat;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.ContainedSubTable;
import org.minimalj.repository.sql.ListTable;
import org.minimalj.repository.sql.SchemaPreparation;
import org.minimalj.repository.sql.SqlDialect;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.Codes.CodeCacheItem;
import org.minimalj.util.IdUtils;
import org.minimalj.util.LoggingRuntimeException;
import org.minimalj.util.resources.Resources;

/**
 * The H2 repository of the program: in memory unless MjSqlDatabase names a database. In
 * multi-tenant mode (LisheaneMultiTenant=true) each tenant has its own schema, chosen by the tenant
 * of the current subject's user.
 */
public class LisheaneRepository extends SqlRepository {
	private static final Logger logger = Logger.getLogger(LisheaneRepository.class.getName());

	public static final String MULTI_TENANT = "LisheaneMultiTenant";
	private static final String TENANT_SCHEMA_PREFIX = "TENANT_";
	private static final String DEFAULT_SCHEMA = "PUBLIC";
	private static final TenantCodeCache CODE_CACHE = new TenantCodeCache();

	private final Map<Connection, String> schemaByConnection = Collections.synchronizedMap(new WeakHashMap<>());

	static {
		try {
			Codes.setCache(CODE_CACHE);
		} catch (IllegalStateException x) {
			logger.warning("Codes are cached for all tenants together: " + x.getMessage());
		}
	}

	public LisheaneRepository(Model model) {
		super(model);
	}

	/**
	 * A position (Dependable with id) is read and written through the list table of its document.
	 * That list table gets the name of the position's own table, so both use one SQL table.
	 */
	@Override
	protected <U> Table<U> createTable(Class<U> clazz) {
		return new Table<U>(this, clazz) {
			@SuppressWarnings("rawtypes")
			@Override
			protected ListTable createListTable(Property property) {
				Class<?> elementClass = property.getGenericClass();
				String ownName = !Dependable.class.isAssignableFrom(elementClass) || !IdUtils.hasId(elementClass) ? null : getTableByName().entrySet().stream()
						.filter(e -> e.getValue().getClazz() == elementClass && e.getValue() instanceof Table && !(e.getValue() instanceof ContainedSubTable)).map(Map.Entry::getKey).findFirst().orElse(null);
				if (ownName == null) {
					return super.createListTable(property);
				}
				AbstractTable<?> ownTable = getTableByName().remove(ownName);
				try {
					return super.createListTable(property);
				} finally {
					getTableByName().put(ownName, ownTable);
				}
			}
		};
	}

	/**
	 * The update of an existing database compares the lower case column names of the database with
	 * the names of the model and would drop every column with a capital letter (e.g. createDate).
	 * The columns of the model are kept this way.
	 */
	@Override
	protected List<String> getSpecialColumnNames() {
		return getTableByName().values().stream().filter(Objects::nonNull).flatMap(table -> findColumns(table.getClazz()).keySet().stream())
				.map(String::toLowerCase).distinct().toList();
	}

	public static boolean isMultiTenant() {
		return Boolean.parseBoolean(Configuration.get(MULTI_TENANT, "false"));
	}

	public static Integer getTenant() {
		Subject subject = Subject.getCurrent();
		return subject != null && subject.getUser() instanceof User ? ((User) subject.getUser()).tenant : null;
	}

	private static String getSchema() {
		Integer tenant = getTenant();
		return isMultiTenant() && tenant != null ? TENANT_SCHEMA_PREFIX + tenant : DEFAULT_SCHEMA;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = super.getConnection();
		if (schemaByConnection == null) {
			// while the super constructor prepares the default schema
			return connection;
		}
		String schema = getSchema();
		if (!Objects.equals(schemaByConnection.get(connection), schema)) {
			if (schemaByConnection.containsKey(connection) || !DEFAULT_SCHEMA.equals(schema)) {
				connection.setSchema(schema);
			}
			schemaByConnection.put(connection, schema);
		}
		return connection;
	}

	/**
	 * Runs the code as a subject of the tenant, so that it reads and writes the tenant's data.
	 */
	public void executeAsTenant(Runnable runnable, int tenant) {
		Subject subject = Subject.getCurrent();
		User tenantUser = new User();
		tenantUser.tenant = tenant;
		Subject.setCurrent(new Subject(tenantUser));
		try {
			runnable.run();
		} finally {
			Subject.setCurrent(subject);
		}
	}

	/**
	 * The tenants that have a schema (multi-tenant mode only), in ascending order.
	 */
	public List<Integer> getTenants() {
		List<Integer> tenants = new ArrayList<>();
		try (Connection connection = super.getConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")) {
			while (resultSet.next()) {
				String schema = resultSet.getString(1);
				if (schema.startsWith(TENANT_SCHEMA_PREFIX)) {
					tenants.add(Integer.parseInt(schema.substring(TENANT_SCHEMA_PREFIX.length())));
				}
			}
		} catch (SQLException x) {
			throw new LoggingRuntimeException(x, logger, "Reading tenants failed");
		}
		Collections.sort(tenants);
		return tenants;
	}

	/**
	 * Creates the schema with all tables for a new tenant (multi-tenant mode only).
	 */
	public void createTenantSchema(int tenant) {
		try (Connection connection = super.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE SCHEMA " + TENANT_SCHEMA_PREFIX + tenant);
		} catch (SQLException x) {
			throw new LoggingRuntimeException(x, logger, "Creating tenant " + tenant + " failed");
		}
		executeAsTenant(() -> {
			try {
				SchemaPreparation.create.prepare(this);
			} catch (SQLException x) {
				throw new LoggingRuntimeException(x, logger, "Creating tables of tenant " + tenant + " failed");
			}
		}, tenant);
	}

	@Override
	protected void afterSchemaPreparation(SchemaPreparation schemaPreparation, Collection<AbstractTable<?>> tables) throws SQLException {
		// every insert, update and delete of an entity table is noted in audt (see H2ChangeTrigger)
		if (sqlDialect instanceof SqlDialect.H2SqlDialect) {
			execute("CREATE TABLE IF NOT EXISTS audt (id BIGINT AUTO_INCREMENT PRIMARY KEY, table_ VARCHAR(255) NOT NULL, rowID_ BIGINT NOT NULL, time_ TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			for (AbstractTable<?> table : tables) {
				if (table instanceof Table) {
					String tableName = table.getTableName();
					execute("CREATE TRIGGER IF NOT EXISTS " + tableName + "_AUDT AFTER INSERT, UPDATE, DELETE ON " + tableName + " FOR EACH ROW CALL '" + H2ChangeTrigger.class.getName() + "'");
				}
			}
		}
	}

	/**
	 * The sum of the column over the rows matching the criteria, zero if no row matches.
	 */
	public static BigDecimal sum(BigDecimal key, Criteria criteria) {
		BigDecimal sum = Backend.execute(new SumTransaction(key, criteria), Transaction.PROPAGATE);
		return sum != null ? sum : BigDecimal.ZERO;
	}

	public static <T> BigDecimal sum(Stream<T> stream, Function<T, BigDecimal> value) {
		return stream.map(value).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static class SumTransaction implements Transaction<BigDecimal> {
		private static final long serialVersionUID = 1L;

		private final transient BigDecimal key;
		private final Criteria criteria;

		public SumTransaction(BigDecimal key, Criteria criteria) {
			this.key = key;
			this.criteria = criteria;
		}

		@Override
		public BigDecimal execute() {
			Property property = Keys.getProperty(key);
			Table<?> table = sqlRepository().getTable(property.getDeclaringClass());
			WhereClause<?> whereClause = new WhereClause<>(table, criteria);
			Serializable[] values = whereClause.getValues().stream().map(v -> (Serializable) v).toArray(Serializable[]::new);
			return sqlRepository().execute(BigDecimal.class, "SELECT SUM(" + $(key) + ") FROM " + table.getTableName() + whereClause.getClause(), values);
		}
	}

	/**
	 * Runs on every start: prepares the data the program needs where it is missing (for each
	 * tenant in multi-tenant mode).
	 */
	public static class PrepareDataTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			LisheaneRepository repository = (LisheaneRepository) repository();
			if (isMultiTenant()) {
				for (Integer tenant : repository.getTenants()) {
					repository.executeAsTenant(PrepareDataTransaction::prepare, tenant);
				}
			} else {
				prepare();
			}
			return null;
		}

		/**
		 * Prepares the data of the current tenant. Runs within a transaction.
		 */
		public static void prepare() {
			Repository repository = Backend.getInstance().getRepository();
			List<Settings> settingsList = repository.find(Settings.class, By.ALL);
			if (settingsList.isEmpty()) {
				return;
			}
			Settings settings = settingsList.get(0);
			boolean settingsChanged = false;
			if (repository.count(Stock.class, By.ALL) == 0) {
				Stock stock = new Stock();
				stock.name = Resources.getString("Stock.default");
				stock.id = (Integer) repository.insert(stock);
			}
			if (settings.rootStock == null) {
				settings.rootStock = repository.find(StockRef.class, By.all().order(StockRef.$.id)).get(0);
				settingsChanged = true;
			}
			if (settings.defaultVat == null) {
				settings.defaultVat = Vat.CH_Normalsatz;
				settingsChanged = true;
			}
			if (settingsChanged) {
				repository.update(settings);
				Codes.invalidateCodeCache(Settings.class);
			}
			new PrepareAccountsTransaction().execute();
			for (NumberType numberType : NumberType.values()) {
				if (repository.count(Numbering.class, By.field(Numbering.$.numberType, numberType)) == 0) {
					Numbering numbering = new Numbering();
					numbering.numberType = numberType;
					numbering.nextNumber = NextNumberTransaction.FIRST_NUMBER;
					repository.insert(numbering);
				}
			}
		}
	}

	/**
	 * Codes are cached per tenant, so that one tenant never sees the codes of another.
	 */
	private static class TenantCodeCache implements Codes.CodeCache {
		private final Map<String, CodeCacheItem<?>> cache = new ConcurrentHashMap<>();

		@SuppressWarnings("unchecked")
		@Override
		public <T extends Code> CodeCacheItem<T> getCacheItems(Repository repository, Class<T> clazz) {
			String key = getSchema() + "/" + clazz.getName();
			synchronized (clazz) {
				CodeCacheItem<T> cacheItem = (CodeCacheItem<T>) cache.get(key);
				if (cacheItem == null || !cacheItem.isValid()) {
					cacheItem = new CodeCacheItem<>();
					cache.put(key, cacheItem);
					List<T> codes = repository != null ? repository.find(clazz, By.ALL) : Backend.execute(new Codes.ReadCodesTransaction<>(clazz), Transaction.PROPAGATE);
					cacheItem.setCodes(codes);
				}
				return cacheItem;
			}
		}

		@Override
		public void invalidateCodeCache(Class<? extends Object> clazz) {
			cache.keySet().removeIf(key -> key.endsWith("/" + clazz.getName()));
		}
	}
}
