/*
 * Scans the main source tree for SQL written as string literals, joins the literals that form one
 * statement, and runs checks against an in-memory Derby database. It checks that every
 * CLUSTERFINDER table those statements name exists and that each statement prepares. It also
 * checks that an existing schema and its rows are kept, and that the seeded modifications load
 * with their expected mass corrections. connect runs once, before both tests, and both tests share
 * that database. codeStatements finds the statements with regular expressions over the text that
 * withoutComments returns.
 */
package com.solleren.clusterfinder.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.main.ChemicalModificationCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A new database gets the CLUSTERFINDER tables and the seeded modifications when the program
 * connects, and every SQL statement written in the code prepares against it.
 */
class DatabaseSchemaTest {

	/**
	 * The path is relative, so the tests must run with the project root as working directory.
	 */
	private static final Path SOURCES = Path.of("src/main/java/com/solleren/clusterfinder");
	/**
	 * Matches one double-quoted literal on a single line, allowing backslash escapes. Group 1 is
	 * the text between the quotes, with escapes kept as written.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
	/** What may stand between two string literals of one statement. */
	private static final Pattern JOIN = Pattern.compile("\\s*(\\+|\\)\\s*;\\s*\\w+\\.append\\(|\\)\\s*\\.append\\()\\s*");
	/**
	 * A joined candidate counts as SQL only if, after leading blanks, it starts with one of these
	 * four verbs, in any case.
	 */
	private static final Pattern SQL = Pattern.compile("^\\s*(SELECT|INSERT|UPDATE|DELETE)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the table name that follows the schema prefix.
	 */
	private static final Pattern TABLE = Pattern.compile("CLUSTERFINDER\\.(\\w+)");

	@BeforeAll
	static void connect() throws SQLException {
		// A memory: URL gives an empty database in each JVM, so this connect is where the schema
		// gets created.
		DerbyDatabase.connect("memory:schemaTest", "clusterfinder", "clustfind", false);
	}

	@Test
	void newDatabaseGetsEveryTableAndEveryStatementPrepares() throws Exception {
		List<String> statements = codeStatements();
		Set<String> tables = new TreeSet<>();
		statements.forEach(sql -> {
			Matcher m = TABLE.matcher(sql);
			while (m.find()) {
				tables.add(m.group(1));
			}
		});
		// Added by hand because the test inserts into USER_DATA below, whether or not a scanned
		// statement names it.
		tables.add("USER_DATA");
		// Acts as a lower bound: it fails if the scan stops finding tables, for example after a
		// change to the literal or join patterns.
		assertTrue(tables.size() >= 28, "tables named in the code: " + tables);

		Connection connection = DerbyDatabase.getConnection();
		try {
			for (String table : tables) {
				try (ResultSet rs = connection.getMetaData().getTables(null, "CLUSTERFINDER", table, null)) {
					assertTrue(rs.next(), "missing table " + table);
				}
			}
			assertTrue(statements.size() > 140, "statements found: " + statements.size());
			List<String> failures = new ArrayList<>();
			for (String sql : statements) {
				try {
					// Preparing compiles the statement against the schema without running it, so
					// no rows change. Failures are collected, so one run reports every broken
					// statement.
					connection.prepareStatement(sql).close();
				} catch (SQLException e) {
					failures.add(e.getMessage() + " :: " + sql);
				}
			}
			// Comparing with an empty list puts every failure message and its statement into the
			// assertion output.
			assertEquals(List.of(), failures);

			// a database that has the schema keeps it and its rows
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.USER_DATA (USER_ID) VALUES ('u1')");
			// Must return false because the schema already exists. The count that follows shows
			// the inserted row survived the call.
			assertFalse(SchemaInitializer.createIfMissing(connection));
			try (ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM CLUSTERFINDER.USER_DATA")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			// The connection came from DerbyDatabase and is handed back to it, not closed here.
			DerbyDatabase.releaseConnection(connection);
		}
	}

	@Test
	void seededModificationsLoadWithTheMassesOfTheirFormulas() throws Exception {
		ChemicalModificationCache.populateDataLists();
		Map<String, Double> expected = Map.of("M+H", 1.007276, "M-H", -1.007276, "M+2H", 2.014553,
				"M-3H", -3.021829, "M+Na", 22.989221, "M+Cl", 34.969401, "M-e", -0.000549, "M+e", 0.000549,
				"M", 0.0, "-H2O", -18.010565);
		expected.forEach((name, mass) -> {
			ChemicalModification loaded = ChemicalModificationCache.getModificationByName(name);
			assertNotNull(loaded, name);
			assertEquals(mass, loaded.getMassCorrection(), 1e-6, name);
			// The copy is built from the loaded fields, including the loaded mass, and then given
			// the same groups. Its mass must still equal the stored value within 1e-9, so if
			// setting the groups changes the mass, the result must land on the stored value.
			ChemicalModification computed = new ChemicalModification(name, name, loaded.getCharge(),
					loaded.getOligomericState(), loaded.getMassCorrection(), loaded.getModificationType());
			computed.setAddedGroup(loaded.getAddedGroup());
			computed.setRemovedGroup(loaded.getRemovedGroup());
			assertEquals(computed.getMassCorrection(), loaded.getMassCorrection(), 1e-9, name);
		});
		// Exactly six common adducts are expected, so adding or removing a seeded adduct changes
		// this count.
		assertEquals(6, ChemicalModificationCache.getCommonAdducts().size());
		assertTrue(ChemicalModificationCache.getLosses().stream().map(ChemicalModification::getName)
				.collect(Collectors.toSet()).containsAll(Set.of("-H2O", "-NH3", "-CO2")));
	}

	/**
	 * The complete SQL statements written as string literals (joined by + or StringBuilder.append)
	 * in the code that uses the CLUSTERFINDER schema; statements with computed parts are left out.
	 * DiscoveryLogPImporter reads another database.
	 */
	private static List<String> codeStatements() throws IOException {
		List<String> statements = new ArrayList<>();
		List<Path> files;
		// Files.walk keeps directory handles open until its stream is closed, hence the
		// try-with-resources.
		try (Stream<Path> walk = Files.walk(SOURCES)) {
			files = walk.filter(p -> p.toString().endsWith(".java"))
					.filter(p -> !p.getFileName().toString().equals("DiscoveryLogPImporter.java"))
					.collect(Collectors.toList());
		}
		for (Path file : files) {
			String source = withoutComments(Files.readString(file));
			// Files that mention neither the schema prefix nor LTRS_QC_DATA are skipped before any
			// literal matching.
			if (!source.contains("CLUSTERFINDER.") && !source.contains("LTRS_QC_DATA")) {
				continue;
			}
			// Offsets point into the text without comments, so the gap between two literals can be
			// tested against JOIN.
			List<Literal> literals = new ArrayList<>();
			Matcher m = LITERAL.matcher(source);
			while (m.find()) {
				literals.add(new Literal(m.start(), m.end(), m.group(1)));
			}
			for (int i = 0; i < literals.size(); i++) {
				StringBuilder sql = new StringBuilder(literals.get(i).text);
				int j = i;
				// Grows the statement while the gap to the next literal is only a +, a .append(
				// call, or a ";" followed by another append on a variable. For example, "SELECT A
				// " + "FROM CLUSTERFINDER.T" joins into one string.
				while (j + 1 < literals.size()
						&& JOIN.matcher(source.substring(literals.get(j).end, literals.get(j + 1).start)).matches()) {
					j++;
					sql.append(literals.get(j).text);
				}
				// A statement followed by + goes on with a computed part, so it is dropped rather
				// than prepared incomplete.
				String after = source.substring(literals.get(j).end).stripLeading();
				// Statements that read LTRS_QC_DATA without the schema prefix are kept as well.
				boolean schemaSql = sql.indexOf("CLUSTERFINDER.") >= 0 || sql.indexOf("FROM LTRS_QC_DATA") >= 0;
				if (SQL.matcher(sql).find() && schemaSql && !after.startsWith("+")) {
					statements.add(sql.toString());
				}
				// Skips past the literals just joined, so none of them starts a second, shorter
				// statement.
				i = j;
			}
		}
		return statements;
	}

	private record Literal(int start, int end, String text) {
	}

	private static String withoutComments(String source) {
		StringBuilder out = new StringBuilder();
		boolean inString = false;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (inString) {
				out.append(c);
				if (c == '\\') {
					// The escaped character is copied unchanged, so an escaped quote does not end
					// the string.
					out.append(source.charAt(++i));
				} else if (c == '"' || c == '\n') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
				out.append(c);
			} else if (c == '\'' && i + 2 < source.length()) {
				// a char literal such as '"' must not open a string
				int close = source.charAt(i + 1) == '\\' ? i + 3 : i + 2;
				// For 'x' close is i+2, and for a backslash escape it is i+3. The literal is
				// copied whole, and the loop resumes after its closing quote.
				out.append(source, i, Math.min(close + 1, source.length()));
				i = close;
			} else if (source.startsWith("//", i)) {
				// Jumps to just before the newline so the newline itself is kept. With no newline
				// left, indexOf gives -1, i becomes -2, and the loop stops.
				i = source.indexOf('\n', i) - 1;
				if (i < 0) {
					break;
				}
			} else if (source.startsWith("/*", i)) {
				i = source.indexOf("*/", i + 2) + 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
