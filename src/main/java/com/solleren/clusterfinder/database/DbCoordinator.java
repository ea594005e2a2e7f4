/*
 * Runs as a command-line tool over two embedded Derby databases that share a CLUSTERFINDER schema.
 * main reads a command and optional paths, then does one of two jobs. The first compares three
 * reference tables and, on request, merges them additively. The second exports each database's
 * remaining ordinary tables to tab-separated files, zipped per database. For the merge, each
 * side's table is read whole into a TableSnapshot keyed by primary-key values, or by all values
 * when no primary key exists. Rows present on only one side are copied to the other in one
 * transaction per target, while rows that share a key but differ are only reported. Both working
 * paths open their own connections and shut the Derby databases down afterwards, so no other
 * process may hold them meanwhile.
 */
package com.solleren.clusterfinder.database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import com.solleren.clusterfinder.utils.ArchiveUtils;

/**
 * Coordinates the CF app database (etc/database/CFDB) with the
 * MLSDiscovery-2026 database (MLSDiscovery-2026/etc/database/DSDB).
 *
 *   compare              dry run -- report differences only, change nothing
 *   rebalance [--apply]  reconcile the reference tables so each
 *                        database ends an ADDITIVE SUPERSET of the other's rows
 *                        (rows are only ADDED, never deleted, never updated).
 *                        Without --apply this is a dry run.
 *   backup-foreground    export the non-excluded CLUSTERFINDER tables to TSV
 *                        for both CF and Discovery and zip them.
 *
 * Run with both the CF app and the Discovery app CLOSED (Derby is embedded).
 */
public class DbCoordinator {

    /** Schema holding the tables in both databases. */
    static final String SCHEMA = "CLUSTERFINDER";
    /** Reference tables kept in step between the two databases. */
    static final String[] COORDINATED_TABLES = {"CHEM_MOD", "ADDUCT_CROSSREF", "ADDUCT_EXCHANGE"};
    
    /** CF CLUSTERFINDER tables we do NOT want to back up.  */
    static final Set<String> CF_EXCLUDED_TABLES = new HashSet<>(Arrays.asList(
            "COMPOUND_DATA", "COMPOUND_CROSSREF", "COMPOUND_SYNONYM", "COMPOUND_MAPPING"));
    /** Discovery CLUSTERFINDER tables we do NOT back up. */
    static final Set<String> DISCOVERY_EXCLUDED_TABLES = new HashSet<>(Arrays.asList(
            "AGGREGATED_COMPOUNDS"));
    
    /** User tables, not backed up. */
    static final Set<String> USER_DATA_TABLES = new HashSet<>(Arrays.asList(
            "USER_DATA"));

    /**
     * Logins for the two databases: the first pair is used for the CF path and the second for the
     * Discovery path, by both coordination and backup.
     */
    static final String CF_USER = "clusterfinder", CF_PASSWORD = "CHANGE_ME";  // CF embedded DB login
    static final String DISCOVERY_USER = "cfuser", DISCOVERY_PASSWORD = "CHANGE_ME";  // Discovery DB login

    /**
     * "--apply" is recognised anywhere among the arguments, and any other word starting with "--"
     * is dropped. The first two remaining arguments after the command become the CF and Discovery
     * paths, and missing ones fall back to defaults. Example: "rebalance --apply /a/CFDB" applies
     * changes with CF=/a/CFDB and the default Discovery path.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) { printUsage(); return; }
        String command = args[0];
        boolean apply = java.util.Arrays.asList(args).contains("--apply");
        java.util.List<String> positional = new java.util.ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) positional.add(args[i]);
        }
        String cfPath = positional.size() > 0 ? positional.get(0) : defaultCfPath();
        String dsPath = positional.size() > 1 ? positional.get(1) : defaultDsPath();

        System.out.println("CF DB:        " + cfPath);
        System.out.println("Discovery DB: " + dsPath);

        // compare ignores --apply and always runs dry; an unknown command only prints usage.
        if (command.equals("compare")) {
            coordinate(cfPath, dsPath, false);
        } else if (command.equals("rebalance")) {
            coordinate(cfPath, dsPath, apply);
        } else if (command.equals("backup-foreground")) {
            backupForeground(cfPath, dsPath);
        } else {
            printUsage();
        }
    }

    private static void printUsage() {
        System.out.println("Usage: DbCoordinator <compare|rebalance|backup-foreground> [--apply] [cfdbPath] [dsdbPath]");
    }

    // =========================================================================
    // Reference-table coordination (additive reconcile)
    // =========================================================================

    private static void coordinate(String cfPath, String dsPath, boolean apply) throws Exception {
        // Both databases are open at once because each table is read from both before comparing.
        // The finally block closes both and shuts down each Derby database even when a table
        // fails, so the files are released.
        Connection cfConn = openConnection(cfPath, CF_USER, CF_PASSWORD);
        Connection dsConn = openConnection(dsPath, DISCOVERY_USER, DISCOVERY_PASSWORD);

        try {
			for (String tableName : COORDINATED_TABLES) {
			    coordinateTable(cfConn, dsConn, tableName, apply);
			}
        } finally {
            cfConn.close();
            dsConn.close();
            shutdownDerby(cfPath);
            shutdownDerby(dsPath);
        }

        // Printed only after the finally block, so it is skipped when an exception escapes.
        if (!apply) System.out.println("\n(dry run -- re-run 'rebalance --apply' to write the additions, with backups.)");
    }

    /**
     * Compares one table across both databases and, with apply, copies one-sided rows across. Rows
     * are matched by snapshot key string, and a key present on both sides with different full-row
     * text is a conflict that is never written. Example: CF has keys A and B, Discovery has B
     * (with other values) and C. This gives only-CF=[A], only-Discovery=[C] and conflicts=[B], and
     * apply inserts A into Discovery and C into CF.
     */
    private static void coordinateTable(Connection cfConn, Connection dsConn, String tableName, boolean apply) throws Exception {
        TableSnapshot cf = snapshotTable(cfConn, tableName);
        TableSnapshot ds = snapshotTable(dsConn, tableName);
        // Names must match in the same order, because insertMissingRows uses the source snapshot's
        // column list and positions to insert into the target.
        if (!Arrays.equals(cf.columnNames, ds.columnNames)) {
            System.out.println("\n[" + tableName + "] SCHEMA MISMATCH -- not coordinated.");
            System.out.println("   CF cols:        " + Arrays.toString(cf.columnNames));
            System.out.println("   Discovery cols: " + Arrays.toString(ds.columnNames));
            return;
        }

        List<String> addedToDs = new ArrayList<>();   // only in CF
        List<String> addedToCf = new ArrayList<>();   // only in Discovery
        List<String> conflicts = new ArrayList<>();   // same key, different values
        for (Map.Entry<String, Object[]> e : cf.rows.entrySet()) {
            Object[] dsRow = ds.rows.get(e.getKey());
            // A key missing from Discovery marks the row for copying there; otherwise every column
            // value is compared as text, so any one difference marks a conflict.
            if (dsRow == null) addedToDs.add(e.getKey());
            else if (!rowKey(e.getValue()).equals(rowKey(dsRow))) conflicts.add(e.getKey());
        }
        // Keys already seen in the CF loop are skipped here, so each key lands in at most one
        // list.
        for (String k : ds.rows.keySet()) if (!cf.rows.containsKey(k)) addedToCf.add(k);

        System.out.printf("%n[%s]  CF=%d  Discovery=%d  |  only-CF=%d  only-Discovery=%d  conflicts=%d%n",
                tableName, cf.rows.size(), ds.rows.size(), addedToDs.size(), addedToCf.size(), conflicts.size());
        printSample("   + would add to Discovery (only in CF):", addedToDs, 6);
        printSample("   + would add to CF (only in Discovery):", addedToCf, 6);
        printSample("   ! CONFLICT, same key different values (NOT applied):", conflicts, 6);

        // Dry runs stop after reporting, and a table that has only conflicts is neither backed up
        // nor written.
        if (!apply) return;
        if (addedToDs.isEmpty() && addedToCf.isEmpty()) { System.out.println("   nothing to apply."); return; }

        // Both tables are exported before any insert, even when only one side will receive rows,
        // so each pre-change state is kept on disk.
        backupTable(cfConn, tableName, "CF");
        backupTable(dsConn, tableName, "Discovery");

        // Each call commits on its own, so if the second one fails, the first one's inserts stay
        // committed.
        int intoDs = insertMissingRows(dsConn, tableName, cf, addedToDs);   // copy CF-only rows into Discovery
        int intoCf = insertMissingRows(cfConn, tableName, ds, addedToCf);   // copy Discovery-only rows into CF
        System.out.printf("   APPLIED: +%d into Discovery, +%d into CF%n", intoDs, intoCf);
    }

    /**
     * Builds one INSERT naming every source column with one placeholder each; three columns give
     * "(A, B, C) VALUES (?, ?, ?)". It then batches one row per given key from the source
     * snapshot. The batch runs in a single transaction on the target, so any failure rolls back
     * every row of this call and rethrows. The caller's auto-commit setting is restored either
     * way. The return value is the number of keys passed in, not a count reported by the driver.
     */
    private static int insertMissingRows(Connection targetConn, String tableName, TableSnapshot source, List<String> sourceRowKeys) throws Exception {
        if (sourceRowKeys.isEmpty()) return 0;
        String columnList = String.join(", ", source.columnNames);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < source.columnNames.length; i++) placeholders.append(i == 0 ? "?" : ", ?");
        PreparedStatement insert = targetConn.prepareStatement(
                "INSERT INTO CLUSTERFINDER." + tableName + " (" + columnList + ") VALUES (" + placeholders + ")");
        boolean previousAutoCommit = targetConn.getAutoCommit();
        targetConn.setAutoCommit(false);
        try {
            for (String k : sourceRowKeys) {
                Object[] values = source.rows.get(k);
                for (int c = 0; c < values.length; c++) {
                    // setNull needs an SQL type, so the JDBC type captured in the snapshot
                    // metadata is used for null values.
                    if (values[c] == null) insert.setNull(c + 1, source.columnTypes[c]);
                    else insert.setObject(c + 1, values[c]);
                }
                insert.addBatch();
            }
            insert.executeBatch();
            targetConn.commit();
        } catch (Exception e) {
            targetConn.rollback();
            throw e;
        } finally {
            insert.close();
            targetConn.setAutoCommit(previousAutoCommit);
        }
        return sourceRowKeys.size();
    }

    // =========================================================================
    // Foreground backup (non-excluded CLUSTERFINDER tables -> TSV, zip)
    // =========================================================================

    private static void backupForeground(String cfPath, String dsPath) throws Exception {
        // CF is exported and shut down before Discovery is opened; each database gets its own
        // timestamped folder and zip.
        backupDatabase("CF",        cfPath, CF_USER,        CF_PASSWORD,        CF_EXCLUDED_TABLES);
        backupDatabase("Discovery", dsPath, DISCOVERY_USER, DISCOVERY_PASSWORD, DISCOVERY_EXCLUDED_TABLES);
    }

    /**
     * Exports every base table of the schema except the coordinated reference tables, the given
     * exclusions, the user-data tables and any name ending in _BACKUP. Each table goes to a
     * tab-delimited <TABLE>.dat in db-foreground-backups/<label>-foreground-<timestamp>, and that
     * folder is then zipped and removed.
     */
    private static void backupDatabase(String label, String dbPath, String user, String password, Set<String> excludedTables) throws Exception {
        Connection conn = openConnection(dbPath, user, password);

        Set<String> coordinated = new HashSet<>(Arrays.asList(COORDINATED_TABLES));
        List<String> foregroundTables = new ArrayList<>();
        for (String t : listTableNames(conn)) {
            if (!coordinated.contains(t) && !excludedTables.contains(t)
                    && !USER_DATA_TABLES.contains(t) && !t.endsWith("_BACKUP")) {
                foregroundTables.add(t);
            }
        }

        // Second-resolution stamp, e.g. 20240102_030405 style.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        Path outDir = Paths.get("db-foreground-backups", label + "-foreground-" + stamp);
        Files.createDirectories(outDir);

        // SYSCS_EXPORT_TABLE takes schema, table, file, column delimiter, character delimiter and
        // codeset; null for the last two leaves Derby's defaults. The statement is prepared once
        // and re-executed per table with only name and file changed.
        CallableStatement export = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");
        export.setString(1, SCHEMA);
        for (String t : foregroundTables) {
            String file = outDir.resolve(t + ".dat").toAbsolutePath().toString();
            export.setString(2, t);
            export.setString(3, file);
            export.setString(4, "\t");
            export.setString(5, null);
            export.setString(6, null);
            export.execute();
        }
        export.close();
        conn.close();
        // The database is closed and shut down before zipping, so a zip failure does not leave it
        // open.
        shutdownDerby(dbPath);

        String zipPath = outDir.toString() + ".zip";
        // If zipping or deleting fails, the exported files stay in the folder and the error is
        // printed, not thrown.
        try {
            ArchiveUtils.zipDirectory(outDir.toFile(), new java.io.File(zipPath));
            FileUtils.deleteDirectory(outDir.toFile());
            System.out.println(label + ": backed up " + foregroundTables.size() + " foreground tables -> " + zipPath);
        } catch (Exception e) {
            System.out.println(label + ": exported " + foregroundTables.size() + " foreground tables to " + outDir + " (zip failed: " + e.getMessage() + ")");
        }
    }

    // =========================================================================
    // Metadata + row snapshot
    // =========================================================================

    private static class TableSnapshot {
        /**
         * columnNames and columnTypes are parallel arrays in result-set column order.
         */
        String[] columnNames;
        int[] columnTypes;
        int[] keyColumns;             // column indexes forming the compare key
        /**
         * A LinkedHashMap keeps rows in SELECT order for the reports; a later row with an equal
         * key replaces an earlier one.
         */
        Map<String, Object[]> rows;   // key -> full row
    }

    /**
     * Reads a table's columns, compare key and every row into memory. Names and JDBC types come
     * from the metadata of a one-row probe, so they are known even for an empty table. The key is
     * the primary-key columns that database metadata reports, in the order it returns them.
     */
    private static TableSnapshot snapshotTable(Connection conn, String tableName) throws Exception {
        TableSnapshot snap = new TableSnapshot();
        Statement stmt = conn.createStatement();

        // columns (names + JDBC types) from a single-row probe
        ResultSet rsProbe = stmt.executeQuery("SELECT * FROM CLUSTERFINDER." + tableName + " FETCH FIRST 1 ROWS ONLY");
        ResultSetMetaData meta = rsProbe.getMetaData();
        int n = meta.getColumnCount();
        snap.columnNames = new String[n];
        snap.columnTypes = new int[n];
        Map<String, Integer> indexByName = new HashMap<>();
        for (int i = 0; i < n; i++) {
            snap.columnNames[i] = meta.getColumnName(i + 1);
            snap.columnTypes[i] = meta.getColumnType(i + 1);
            indexByName.put(snap.columnNames[i], i);
        }
        rsProbe.close();

        // compare key = primary key columns, else all columns
        List<Integer> keyIdx = new ArrayList<>();
        // Each reported key column name is mapped back to its probe position, and names not found
        // among the probe columns are skipped.
        ResultSet pk = conn.getMetaData().getPrimaryKeys(null, SCHEMA, tableName);
        while (pk.next()) {
            Integer idx = indexByName.get(pk.getString("COLUMN_NAME"));
            if (idx != null) keyIdx.add(idx);
        }
        pk.close();
        // With no primary key every column forms the key, so no conflict can arise: any differing
        // value gives a different key, and the two rows count as one-sided on each side.
        if (keyIdx.isEmpty()) for (int i = 0; i < n; i++) keyIdx.add(i);
        snap.keyColumns = new int[keyIdx.size()];
        for (int i = 0; i < keyIdx.size(); i++) snap.keyColumns[i] = keyIdx.get(i);

        snap.rows = new LinkedHashMap<>();
        ResultSet rs = stmt.executeQuery("SELECT * FROM CLUSTERFINDER." + tableName);
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
            // Example: key columns [0] and row ("NA", 22.98) give the key "NA" followed by the
            // separator.
            snap.rows.put(keyOf(row, snap.keyColumns), row);
        }
        rs.close();
        stmt.close();
        return snap;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /** Backup of a reference table (the pre-rebalance rows as a fallback). */
    private static void backupTable(Connection conn, String tableName, String label) throws Exception {
        // Files go to db-coordinate-backups as <TABLE>_<label>_<timestamp>.dat, with the same
        // export arguments as the foreground backup.
        Path dir = Paths.get("db-coordinate-backups");
        Files.createDirectories(dir);
        String file = dir.resolve(tableName + "_" + label + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".dat").toAbsolutePath().toString();
        CallableStatement export = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");
        export.setString(1, SCHEMA);
        export.setString(2, tableName);
        export.setString(3, file);
        export.setString(4, "\t");
        export.setString(5, null);
        export.setString(6, null);
        export.execute();
        export.close();
        System.out.println("   backed up " + label + "." + tableName + " -> " + file);
    }

    /**
     * Queries Derby's system catalog for base tables (TABLETYPE 'T') in the CLUSTERFINDER schema,
     * sorted by name, so views and system tables are not returned.
     */
    private static List<String> listTableNames(Connection conn) throws SQLException {
        List<String> names = new ArrayList<>();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(
                "SELECT t.TABLENAME FROM SYS.SYSTABLES t JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID "
                + "WHERE s.SCHEMANAME = 'CLUSTERFINDER' AND t.TABLETYPE = 'T' ORDER BY t.TABLENAME");
        while (rs.next()) names.add(rs.getString(1));
        rs.close();
        stmt.close();
        return names;
    }

    /**
     * Appended after every value so values from adjacent columns stay apart: ("A","BC") and
     * ("AB","C") give different strings.
     */
    private static final String KEY_SEPARATOR = "\u001f";

    /**
     * Concatenates the chosen key columns as text, writing null as an empty string.
     */
    private static String keyOf(Object[] row, int[] keyColumns) {
        StringBuilder sb = new StringBuilder();
        for (int idx : keyColumns) sb.append(Objects.toString(row[idx], "")).append(KEY_SEPARATOR);
        return sb.toString();
    }

    /**
     * Same encoding over every column; for a shared key, unequal strings mean a conflict.
     */
    private static String rowKey(Object[] row) {
        StringBuilder sb = new StringBuilder();
        for (Object o : row) sb.append(Objects.toString(o, "")).append(KEY_SEPARATOR);
        return sb.toString();
    }

    /**
     * Prints at most maxLines keys, with the separator shown as "|", followed by the count left
     * over. For example, 10 keys with maxLines 6 print 6 keys and "... and 4 more".
     */
    private static void printSample(String heading, List<String> keys, int maxLines) {
        if (keys.isEmpty()) return;
        System.out.println(heading);
        for (int i = 0; i < Math.min(maxLines, keys.size()); i++) System.out.println("      " + keys.get(i).replace(KEY_SEPARATOR, "|"));
        if (keys.size() > maxLines) System.out.println("      ... and " + (keys.size() - maxLines) + " more");
    }

    private static Connection openConnection(String path, String user, String password) throws SQLException {
        // The path goes into the embedded Derby URL as is, without a create option, so the
        // database must already exist.
        return DriverManager.getConnection("jdbc:derby:" + path, user, password);
    }

    private static void shutdownDerby(String path) {
        // Embedded Derby reports a successful single-database shutdown by throwing SQLException,
        // so the exception is discarded.
        try { DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true"); } catch (SQLException ignore) { }
    }

    private static String defaultCfPath() {
        // Resolved against the working directory.
        return Paths.get("etc/database/CFDB").toAbsolutePath().toString();
    }

    // assumes MLSDiscovery-2026 sits next to the working directory
    private static String defaultDsPath() {
        // Example: a working directory of /work/CF gives
        // /work/MLSDiscovery-2026/etc/database/DSDB.
        return Paths.get("").toAbsolutePath().getParent()
                .resolve(Paths.get("MLSDiscovery-2026", "etc", "database", "DSDB")).toString();
    }
}
