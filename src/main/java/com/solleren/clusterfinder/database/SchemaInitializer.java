package com.solleren.clusterfinder.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the tables of schema CLUSTERFINDER and the seeded chemical modifications from the DDL
 * resource in a database that lacks them; a database that has them is left as it is.
 */
public final class SchemaInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(SchemaInitializer.class);

	private static final String SCHEMA = "CLUSTERFINDER";
	private static final String DDL_RESOURCE = "cfdb-schema.sql";

	private SchemaInitializer() {
	}

	/**
	 * Runs the DDL in one transaction when the database has no CLUSTERFINDER.CHEM_MOD table.
	 *
	 * @return true if the schema was created
	 */
	public static boolean createIfMissing(Connection connection) throws SQLException {
		// Only CHEM_MOD is probed. If the database has that table, the schema counts as present
		// and no DDL runs, whatever the other tables.
		try (ResultSet tables = connection.getMetaData().getTables(null, SCHEMA, "CHEM_MOD", null)) {
			if (tables.next()) {
				return false;
			}
		}
		List<String> statements;
		try {
			statements = readStatements();
		} catch (IOException e) {
			throw new SQLException("Can not read the database schema", e);
		}
		// The caller's auto-commit mode is put back in the finally block, so it is unchanged
		// whether the DDL commits or rolls back.
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try (Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(autoCommit);
		}
		LOG.info("Created the database tables of schema {}", SCHEMA);
		return true;
	}

	/**
	 * The statements of the DDL resource: whole-line "--" comments dropped, split at ';'.
	 */
	private static List<String> readStatements() throws IOException {
		String ddl;
		try (InputStream in = SchemaInitializer.class.getResourceAsStream(DDL_RESOURCE)) {
			if (in == null) {
				throw new IOException("Missing resource " + DDL_RESOURCE);
			}
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		StringBuilder withoutComments = new StringBuilder();
		for (String line : ddl.split("\\R")) {
			// Only lines that start with "--" after trimming are dropped. A "--" after code on the
			// same line stays in the statement.
			if (!line.trim().startsWith("--")) {
				withoutComments.append(line).append('\n');
			}
		}
		List<String> statements = new ArrayList<>();
		// Statements are cut at every ';', so the DDL must not use ';' anywhere but between
		// statements.
		for (String sql : withoutComments.toString().split(";")) {
			if (!sql.isBlank()) {
				statements.add(sql.trim());
			}
		}
		return statements;
	}
}
