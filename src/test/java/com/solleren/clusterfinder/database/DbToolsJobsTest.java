/*
 * Runs the database command-line tools against real Derby databases in a temporary directory and
 * checks their effect through fresh JDBC connections. createDatabase builds a database with the
 * program's schema plus test rows, then shuts it down. run starts a tool's main class in a child
 * JVM with that directory as working directory. column reads one column back and shuts the
 * database down again. Shutting down after every use lets the next process, or the importer called
 * in this JVM, open the database.
 */
package com.solleren.clusterfinder.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.main.RestoreDerby;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line database tools, each run as the user runs it (own JVM, own working
 * directory): RestoreDerby, DbCoordinator rebalance, DiscoveryLogPImporter.
 */
class DbToolsJobsTest {

	/**
	 * JUnit creates a fresh directory for each test. It holds every database and is the child
	 * processes' working directory.
	 */
	@TempDir
	Path dir;

	/** A CF database with the program's schema at the path, closed again. */
	private static void createDatabase(Path path, String user, String... sql) throws SQLException {
		// create=true makes a new database. The user name is passed in, so different tests open
		// their databases as different users.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + path + ";create=true", user, "CHANGE_ME")) {
			SchemaInitializer.createIfMissing(c);
			try (Statement st = c.createStatement()) {
				for (String s : sql) {
					st.executeUpdate(s);
				}
			}
		}
		// Embedded Derby keeps a booted database locked to this JVM, so it is shut down before a
		// child process opens it.
		shutdown(path);
	}

	private static void shutdown(Path path) {
		try {
			// Derby reports a successful shutdown as an SQLException, so the exception is the
			// normal outcome and is ignored.
			DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true");
		} catch (SQLException expected) {
		}
	}

	private static List<String> column(Path db, String sql) throws SQLException {
		List<String> out = new ArrayList<>();
		// Always connects as clusterfinder. The shutdown that follows frees the database for the
		// next tool run.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db, "clusterfinder", "CHANGE_ME");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				out.add(rs.getString(1));
			}
		}
		shutdown(db);
		return out;
	}

	private int run(Class<?> main, String... args) throws Exception {
		// Uses the test JVM's own java binary and class path, so the tool runs the compiled
		// program with the same dependencies.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// inheritIO sends the tool's output to the test console. A run that takes longer than
		// three minutes fails the assertion instead of hanging.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
		assertTrue(p.waitFor(3, TimeUnit.MINUTES));
		return p.exitValue();
	}

	@Test
	void restoreDerbyResetsDatabaseAndPreferences() throws Exception {
		// The database and preference file sit under etc/ inside the directory that becomes the
		// child JVM's working directory.
		Path db = dir.resolve("etc/database/CFDB").toAbsolutePath();
		Files.createDirectories(db.getParent());
		createDatabase(db, "clusterfinder",
				"INSERT INTO CLUSTERFINDER.USER_DATA VALUES ('U1', 'Build machine', 'me@example.org')",
				"INSERT INTO CLUSTERFINDER.MS_LIBRARY (LIBRARY_ID, LIBRARY_NAME) VALUES ('LIB1', 'Mine')");
		File prefs = dir.resolve("etc/conf/ClusterFinderPrefs.properties").toFile();
		prefs.getParentFile().mkdirs();
		Files.writeString(prefs.toPath(),
				"com.solleren.clusterfinder.main.config.ClusterFinderConfiguration.userEmailAddress = me@example.org\n"
						+ "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_X = 120\n"
						+ "com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_WIDTH = 900\n"
						+ "someOther.key = kept\n");

		// After the run, user rows and libraries are gone but seeded modifications are present. In
		// the preferences, the e-mail key is kept but emptied, the window keys are removed, and
		// unrelated keys stay.
		assertEquals(0, run(RestoreDerby.class));

		assertTrue(column(db, "SELECT USER_ID FROM CLUSTERFINDER.USER_DATA").isEmpty());
		assertTrue(column(db, "SELECT LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY").isEmpty());
		assertFalse(column(db, "SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD").isEmpty());
		Properties p = new Properties();
		try (var in = Files.newInputStream(prefs.toPath())) {
			p.load(in);
		}
		assertEquals("", p.getProperty("com.solleren.clusterfinder.main.config.ClusterFinderConfiguration.userEmailAddress"));
		assertNull(p.getProperty("com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_X"));
		assertNull(p.getProperty("com.solleren.clusterfinder.gui.main.MainWindow.WINDOW_WIDTH"));
		assertEquals("kept", p.getProperty("someOther.key"));
	}

	@Test
	void rebalanceCopiesMissingReferenceRowsBothWays() throws Exception {
		Path cf = dir.resolve("CFDB").toAbsolutePath();
		Path ds = dir.resolve("DSDB").toAbsolutePath();
		createDatabase(cf, "clusterfinder", "INSERT INTO CLUSTERFINDER.ADDUCT_EXCHANGE VALUES ('M+H', 'M+Na', 'Y')");
		createDatabase(ds, "cfuser", "DELETE FROM CLUSTERFINDER.CHEM_MOD WHERE MOD_NAME = 'M+H'");
		// Counted before the tools run, so the check at the end shows that rebalance leaves the
		// number of modifications in CFDB unchanged.
		int cfMods = column(cf, "SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD").size();

		// compare changes nothing: M+H is still missing from DSDB until rebalance runs with
		// --apply.
		assertEquals(0, run(DbCoordinator.class, "compare", cf.toString(), ds.toString()));
		assertFalse(column(ds, "SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD").contains("M+H"));

		assertEquals(0, run(DbCoordinator.class, "rebalance", "--apply", cf.toString(), ds.toString()));
		assertTrue(column(ds, "SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD").contains("M+H"));
		// The M+H to M+Na exchange row, inserted only into CFDB, now appears in DSDB as well.
		assertEquals(List.of("M+Na"), column(ds, "SELECT COMING_ADDUCT FROM CLUSTERFINDER.ADDUCT_EXCHANGE"));
		assertEquals(cfMods, column(cf, "SELECT MOD_NAME FROM CLUSTERFINDER.CHEM_MOD").size());
		// The backups directory is created in the working directory and must hold at least two
		// entries after both runs.
		String[] backups = dir.resolve("db-coordinate-backups").toFile().list();
		assertTrue(backups != null && backups.length >= 2);
	}

	@Test
	void discoveryLogPIsImportedByInChIKeyAndAccession() throws Exception {
		Path ds = dir.resolve("DSDB").toAbsolutePath();
		// This database gets one hand-made table instead of the program's schema.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + ds + ";create=true", "cfuser", "CHANGE_ME");
				Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE CLUSTERFINDER.AGGREGATED_COMPOUNDS (CID VARCHAR(64), SOURCE_DB VARCHAR(32), "
					+ "SMILES VARCHAR(1024), LOGP DOUBLE)");
			// Row 999 has a NULL logP, so its compound in CFDB must stay without a value. Row 2244
			// shares its accession with a CFDB row. Row 702 shares no accession, so only the
			// InChIKey can link it.
			st.executeUpdate("INSERT INTO CLUSTERFINDER.AGGREGATED_COMPOUNDS VALUES ('702', 'PUBCHEM', 'CCO', -0.31), "
					+ "('2244', 'PUBCHEM', 'CC(=O)OC1=CC=CC=C1C(=O)O', 1.19), ('999', 'PUBCHEM', 'CCCC', NULL)");
		}
		shutdown(ds);
		Path cf = dir.resolve("CFDB").toAbsolutePath();
		createDatabase(cf, "clusterfinder",
				"INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, INCHIKEY) VALUES "
						+ "('HMDB0000108', 'HMDB', 'LFQSCWFLJHTTHZ-UHFFFAOYSA-N'), ('2244', 'PUBCHEM', NULL), "
						+ "('999', 'PUBCHEM', NULL)");

		// Runs inside this JVM, which is why both databases were shut down first.
		DiscoveryLogPImporter.main(new String[] {ds.toString(), cf.toString()});
		// A re-run finds nothing left to update and still ends with its report.
		DiscoveryLogPImporter.main(new String[] {ds.toString(), cf.toString()});

		// The cast to DECIMAL(5,2) rounds the stored double to two places so the text compares
		// exactly. Ordered by value, -0.31 comes before 1.19. Accession 999 is absent because its
		// logP stayed NULL.
		assertEquals(List.of("HMDB0000108:-0.31", "2244:1.19"), column(cf,
				"SELECT ACCESSION || ':' || TRIM(CAST(CAST(DISCOVERY_LOGP AS DECIMAL(5,2)) AS CHAR(10))) "
						+ "FROM CLUSTERFINDER.COMPOUND_DATA WHERE DISCOVERY_LOGP IS NOT NULL ORDER BY DISCOVERY_LOGP"));
	}
}
