package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AdductExchange;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data access for the chemical modifications (CLUSTERFINDER.CHEM_MOD) and the adduct exchanges
 * (CLUSTERFINDER.ADDUCT_EXCHANGE). Modifications are keyed by name; the library tables, LTRS
 * references, exchanges and cross references store modifications by name.
 */
public final class AdductRegistry {

	/**
	 * The order must stay in step with INSERT's placeholders, bind's parameters 1 to 10 and the
	 * column list of the UPDATE in replaceModification.
	 */
	private static final String COLUMNS = "MOD_NAME, DESCRIPTION, CHARGE, OLIGOMERIC_STATE, MASS_CORRECTION, MOD_TYPE, "
			+ "ADDED_GROUP, REMOVED_GROUP, POLARITY, ENABLED";

	private static final String INSERT = "INSERT INTO CLUSTERFINDER.CHEM_MOD (" + COLUMNS
			+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** Table and column pairs that hold a modification name. */
	private static final String[][] NAME_REFERENCES = {
			{"MS_LIBRARY_COMPONENT_ADDUCT", "ADDUCT"},
			{"MS_LIBRARY_COMPONENT", "MSMS_PARENT_ADDUCT"},
			{"MS_LIBRARY_PEAK", "ADDUCT"},
			{"IROA_LIBRARY_COMPONENT", "ADDUCT"},
			{"LTRS_REFERENCE_FEATURES", "ADDUCT"},
			{"ADDUCT_EXCHANGE", "LEAVING_ADDUCT"},
			{"ADDUCT_EXCHANGE", "COMING_ADDUCT"},
			{"ADDUCT_CROSSREF", "INTERNAL_NAME"}};

	private AdductRegistry() {
	}

	/**
	 * Every stored modification, ordered by name. The groups and charge give the corrections as
	 * ChemicalModification computes them; the stored mass correction and polarity are then kept.
	 */
	public static Set<ChemicalModification> loadModifications() throws SQLException {
		// The TreeSet orders by ChemicalModification's own ordering and drops one that compares
		// equal to one already held.
		Set<ChemicalModification> modifications = new TreeSet<>();
		// Connections are handed back through releaseConnection, not closed, on every path.
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT " + COLUMNS + " FROM CLUSTERFINDER.CHEM_MOD ORDER BY MOD_NAME");
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				ChemicalModification modification = new ChemicalModification(rs.getString("MOD_NAME"),
						rs.getString("DESCRIPTION"), rs.getInt("CHARGE"), rs.getInt("OLIGOMERIC_STATE"),
						rs.getDouble("MASS_CORRECTION"), ModificationType.valueOf(rs.getString("MOD_TYPE")));
				modification.setAddedGroup(rs.getString("ADDED_GROUP"));
				modification.setRemovedGroup(rs.getString("REMOVED_GROUP"));
				// Must follow the group setters, so the stored mass correction replaces what they
				// computed.
				modification.setMassCorrection(rs.getDouble("MASS_CORRECTION"));
				modification.setPolarity(Polarity.valueOf(rs.getString("POLARITY")));
				// Only an exact "Y" enables; null, "y" or anything else reads as disabled.
				modification.setEnabled("Y".equals(rs.getString("ENABLED")));
				modifications.add(modification);
			}
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
		return modifications;
	}

	/**
	 * The stored exchanges; both names must be loaded modifications (they are resolved through
	 * ChemicalModificationCache).
	 */
	public static Set<AdductExchange> loadAdductExchanges() throws SQLException {
		// Keeps the ORDER BY order and skips exchanges equal to one already added.
		Set<AdductExchange> exchanges = new LinkedHashSet<>();
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT LEAVING_ADDUCT, COMING_ADDUCT, ENABLED FROM CLUSTERFINDER.ADDUCT_EXCHANGE "
						+ "ORDER BY LEAVING_ADDUCT, COMING_ADDUCT");
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				exchanges.add(new AdductExchange(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
		return exchanges;
	}

	public static void insertModification(ChemicalModification modification) throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
			bind(statement, modification);
			statement.executeUpdate();
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/**
	 * Overwrites the stored modification of originalName with the given one, whose name may
	 * differ (references to the old name are moved by renameModifications).
	 */
	public static void replaceModification(String originalName, ChemicalModification modification)
			throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement statement = connection.prepareStatement("UPDATE CLUSTERFINDER.CHEM_MOD SET "
				+ "MOD_NAME = ?, DESCRIPTION = ?, CHARGE = ?, OLIGOMERIC_STATE = ?, MASS_CORRECTION = ?, MOD_TYPE = ?, "
				+ "ADDED_GROUP = ?, REMOVED_GROUP = ?, POLARITY = ?, ENABLED = ? WHERE MOD_NAME = ?")) {
			bind(statement, modification);
			// Parameter 11 is the WHERE key after bind's ten. An unknown originalName updates no
			// row and raises no error.
			statement.setString(11, originalName);
			statement.executeUpdate();
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/**
	 * Moves every stored reference (library records, LTRS references, exchanges, cross
	 * references) from the old modification name to the new one.
	 *
	 * @return the number of records changed
	 */
	public static int renameModifications(String oldName, String newName) throws SQLException {
		int count = 0;
		Connection connection = DerbyDatabase.getConnection();
		try {
			for (String[] reference : NAME_REFERENCES) {
				// Table and column names cannot be bound, so they come from NAME_REFERENCES; only
				// the names are parameters.
				try (PreparedStatement statement = connection.prepareStatement("UPDATE CLUSTERFINDER." + reference[0]
						+ " SET " + reference[1] + " = ? WHERE " + reference[1] + " = ?")) {
					statement.setString(1, newName);
					statement.setString(2, oldName);
					// Counts rows per column, so an exchange with the old name on both sides
					// counts twice.
					count += statement.executeUpdate();
				}
			}
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
		return count;
	}

	/**
	 * Deletes the modification together with the adduct exchanges that use it, which could not
	 * be loaded without it.
	 */
	public static void deleteModification(ChemicalModification modification) throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		// Exchanges go first so none is left naming a deleted modification; the modification
		// itself is removed afterwards by deleteByName.
		try (PreparedStatement statement = connection.prepareStatement(
				"DELETE FROM CLUSTERFINDER.ADDUCT_EXCHANGE WHERE LEAVING_ADDUCT = ? OR COMING_ADDUCT = ?")) {
			statement.setString(1, modification.getName());
			statement.setString(2, modification.getName());
			statement.executeUpdate();
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
		deleteByName(modification.getName());
	}

	public static void deleteByName(String name) throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement statement = connection.prepareStatement(
				"DELETE FROM CLUSTERFINDER.CHEM_MOD WHERE MOD_NAME = ?")) {
			statement.setString(1, name);
			statement.executeUpdate();
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/**
	 * Replaces all stored modifications with the given ones in one transaction; exchanges whose
	 * modifications are gone are deleted.
	 */
	public static void updateAdducts(Collection<ChemicalModification> modifications) throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		// The caller's auto-commit setting is restored in finally, whatever happens.
		boolean autoCommit = connection.getAutoCommit();
		try {
			connection.setAutoCommit(false);
			try (PreparedStatement delete = connection.prepareStatement("DELETE FROM CLUSTERFINDER.CHEM_MOD");
					PreparedStatement insert = connection.prepareStatement(INSERT);
					PreparedStatement orphans = connection.prepareStatement(
							"DELETE FROM CLUSTERFINDER.ADDUCT_EXCHANGE WHERE "
									+ "LEAVING_ADDUCT NOT IN (SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD) "
									+ "OR COMING_ADDUCT NOT IN (SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD)")) {
				// Everything is deleted first, so modifications missing from the collection are
				// gone. An empty collection empties the table.
				delete.executeUpdate();
				for (ChemicalModification modification : modifications) {
					bind(insert, modification);
					insert.addBatch();
				}
				// Runs before the orphan delete, so exchanges whose names are re-inserted survive.
				insert.executeBatch();
				// With an empty collection, NOT IN an empty subquery is true, so every exchange
				// with non-null names is deleted.
				orphans.executeUpdate();
			}
			// Commits or rolls back only when the connection was in auto-commit; otherwise the
			// caller's transaction decides.
			if (autoCommit) {
				connection.commit();
			}
		} catch (SQLException e) {
			if (autoCommit) {
				connection.rollback();
			}
			throw e;
		} finally {
			connection.setAutoCommit(autoCommit);
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/**
	 * Binds the ten CHEM_MOD columns, in table order, to parameters 1 to 10.
	 */
	private static void bind(PreparedStatement statement, ChemicalModification modification) throws SQLException {
		statement.setString(1, modification.getName());
		statement.setString(2, modification.getDescription());
		statement.setInt(3, modification.getCharge());
		statement.setInt(4, modification.getOligomericState());
		statement.setDouble(5, modification.getMassCorrection());
		statement.setString(6, modification.getModificationType().name());
		// A null group is stored as an empty string, so a reload reads back "" rather than null.
		statement.setString(7, modification.getAddedGroup() == null ? "" : modification.getAddedGroup());
		statement.setString(8, modification.getRemovedGroup() == null ? "" : modification.getRemovedGroup());
		statement.setString(9, modification.getPolarity().name());
		// Matches the exact "Y" test in loadModifications.
		statement.setString(10, modification.isEnabled() ? "Y" : "N");
	}
}
