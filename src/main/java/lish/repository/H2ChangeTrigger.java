/*
 * Runs as an H2 trigger that inserts a row into the audt table naming the table and the id of each
 * changed row. init looks up the zero-based position of the id column once, and fire uses it to
 * read the id from the new row, or from the old row when there is no new row.
 */
package lish.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.h2.api.Trigger;
import org.minimalj.util.LoggingRuntimeException;

public class H2ChangeTrigger implements Trigger {
	private static final Logger logger = Logger.getLogger(H2ChangeTrigger.class.getName());

	private String table;
	private int idIndex;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String table,
			boolean before, int type) throws SQLException {
		this.table = table;
		// Looked up once per trigger so that fire needs no metadata query per row; it throws if
		// the table has no id column.
		this.idIndex = getIndex(conn, table, "id");
  	}
	  
	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		// newRow is null for a deletion, so the old row supplies the id.
		Object id = newRow != null ? newRow[idIndex] : oldRow[idIndex];
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO audt (table_, rowID_) VALUES (?, ?)")) {
			stmt.setString(1, table);
			if (id instanceof Integer) {
				stmt.setInt(2, (int) id);
				stmt.executeUpdate();
			} else if (id instanceof Long) {
				stmt.setLong(2, (long) id);
				stmt.executeUpdate();
			}
		} catch (SQLException x) {
			// SQL errors leave fire as an unchecked exception with a log message.
			throw new LoggingRuntimeException(x, logger, "could not insert audit");
		}
	}
	
	private int getIndex(Connection conn, String table, String column) {
        try (ResultSet resultSet = conn.getMetaData().getColumns(null, null, table, null)){
        	while (resultSet.next()) {
        		String columnName = resultSet.getString("COLUMN_NAME");
                if (columnName.equalsIgnoreCase(column)) {
                    // ORDINAL_POSITION counts from 1 while row arrays start at 0, so an id in the
                    // first column gives index 0; column names match case-insensitively.
                    return resultSet.getInt("ORDINAL_POSITION") - 1;
                }
        	}
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
		throw new IllegalArgumentException("For " + table + " not found column " + column);
    }

}
