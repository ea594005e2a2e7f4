/*
 * Fills empty DISCOVERY_LOGP values in the CF compound table from LOGP values in Discovery's
 * aggregated table. Every Discovery row with a LOGP is read into four in-memory maps, keyed by
 * CID, by source-prefixed CID, by SMILES text and by an InChIKey computed from SMILES. That
 * database is then shut down before the CF database is opened. Each CF row lacking the value is
 * matched by InChIKey first, then by accession, then by SMILES. Matches are written by accession
 * and committed in batches.
 */
package com.solleren.clusterfinder.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.solleren.clusterfinder.utils.SmilesDescriptors;

/**
 * Standalone repair: copies Discovery's
 * AGGREGATED_COMPOUNDS.LOGP into CLUSTERFINDER.COMPOUND_DATA.DISCOVERY_LOGP.
 *
 * Loads the Discovery rows fully into memory first, SHUTS DOWN the Discovery
 * embedded DB, then connects to the CF DB.
 */
public class DiscoveryLogPImporter {

    /**
     * Updates are sent and committed every 2000 matched rows, so a failure part-way keeps earlier
     * batches.
     */
    private static final int BATCH_SIZE = 2000;

    public static void main(String[] args) throws Exception {
        // Discovery path comes first, CF path second.
        if (args.length < 2) {
            System.out.println("Usage: DiscoveryLogPImporter <dsdbPath> <cfdbPath>");
            return;
        }
        String dsPath = args[0];
        String cfPath = args[1];

        // ---- Load Discovery keys -> LOGP ----
        Map<String, Double> byInchiKey = new HashMap<>();
        Map<String, Double> byCid = new HashMap<>();
        Map<String, Double> bySrcCid = new HashMap<>();
        Map<String, Double> bySmiles = new HashMap<>();

        System.out.println("Loading Discovery AGGREGATED_COMPOUNDS ...");
        Connection dsc = DriverManager.getConnection("jdbc:derby:" + dsPath, "cfuser", "CHANGE_ME");
        int loaded = 0;
        try (Statement st = dsc.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT CID, SOURCE_DB, SMILES, LOGP FROM CLUSTERFINDER.AGGREGATED_COMPOUNDS WHERE LOGP IS NOT NULL")) {
            while (rs.next()) {
                String cid = rs.getString(1);
                String src = rs.getString(2);
                String smiles = rs.getString(3);
                double logp = rs.getDouble(4);
                if (cid != null && !cid.isEmpty()) {
                    // putIfAbsent keeps the first LOGP seen for each key, and later Discovery rows
                    // with the same key are ignored. Source-prefixed keys join source and CID with
                    // a colon, e.g. "SRC:123".
                    byCid.putIfAbsent(cid, logp);
                    if (src != null && !src.isEmpty()) bySrcCid.putIfAbsent(src + ":" + cid, logp);
                }
                if (smiles != null && !smiles.isEmpty()) {
                    bySmiles.putIfAbsent(smiles, logp);
                    // Upper-casing makes lookups case-insensitive; a null result adds no InChIKey
                    // entry while the SMILES entry above still stands.
                    String key = SmilesDescriptors.toInChiKey(smiles);
                    if (key != null) byInchiKey.putIfAbsent(key.toUpperCase(), logp);
                }
                // Progress line every 10000 Discovery rows read.
                if (++loaded % 10000 == 0) {
                    System.out.println("  loaded " + loaded + " (inchikeys=" + byInchiKey.size() + ") ...");
                }
            }
        }
        dsc.close();

        // ---- Shut down Discovery Derby before opening the CF DB ----
        shutdownDerby(dsPath);

        System.out.println("Discovery keys: inchikey=" + byInchiKey.size() + " cid=" + byCid.size()
                + " srcCid=" + bySrcCid.size() + " smiles=" + bySmiles.size());

        // ---- Update CF rows with no DISCOVERY_LOGP ----
        Connection cfc = DriverManager.getConnection("jdbc:derby:" + cfPath, "clusterfinder", "CHANGE_ME");
        // Auto-commit is off so each batch of updates commits as one unit.
        cfc.setAutoCommit(false);

        int scanned = 0, byIk = 0, byAccession = 0, bySm = 0, updated = 0, pending = 0;
        PreparedStatement upd = cfc.prepareStatement(
                "UPDATE CLUSTERFINDER.COMPOUND_DATA SET DISCOVERY_LOGP = ? WHERE ACCESSION = ?");
        try (Statement st = cfc.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT ACCESSION, SOURCE_DATABASE, INCHIKEY, SMILES FROM CLUSTERFINDER.COMPOUND_DATA WHERE DISCOVERY_LOGP IS NULL")) {
            while (rs.next()) {
                scanned++;
                String acc = rs.getString(1);
                String src = rs.getString(2);
                String ik = rs.getString(3);
                String sm = rs.getString(4);

                Double logp = null;
                // The CF InChIKey is trimmed and upper-cased to match the stored form.
                if (ik != null && !ik.isEmpty()) {
                    logp = byInchiKey.get(ik.trim().toUpperCase());
                    if (logp != null) byIk++;
                }
                if (logp == null && acc != null && !acc.isEmpty()) {
                    // The accession is tried as a full source:CID key, then prefixed with the
                    // row's source, then as a bare CID. Example: accession 123 with source SRC
                    // looks up "123", "SRC:123", then "123" in byCid.
                    logp = bySrcCid.get(acc);
                    if (logp == null && src != null) logp = bySrcCid.get(src + ":" + acc);
                    if (logp == null) logp = byCid.get(acc);
                    // Each updated row is counted under exactly one stage, whichever found the
                    // value first.
                    if (logp != null) byAccession++;
                }
                if (logp == null && sm != null && !sm.isEmpty()) {
                    // SMILES is matched as exact text, so differently written SMILES for the same
                    // structure do not match here.
                    logp = bySmiles.get(sm);
                    if (logp != null) bySm++;
                }

                if (logp != null) {
                    upd.setDouble(1, logp);
                    upd.setString(2, acc);
                    upd.addBatch();
                    updated++;
                    pending++;
                    if (pending >= BATCH_SIZE) {
                        upd.executeBatch();
                        cfc.commit();
                        pending = 0;
                    }
                }
            }
            // Sends and commits the last partial batch, e.g. 4500 matches leave 500 pending after
            // two full batches.
            if (pending > 0) {
                upd.executeBatch();
                cfc.commit();
            }
        } finally {
            upd.close();
        }
        cfc.commit();
        cfc.close();
        shutdownDerby(cfPath);

        System.out.println("DONE scanned=" + scanned + " updated=" + updated
                + " (by InChIKey=" + byIk + ", by accession=" + byAccession + ", by SMILES=" + bySm + ")");
    }

    /**
     * Embedded Derby signals a successful shutdown by throwing, so the exception is expected.
     */
    private static void shutdownDerby(String path) {
        try { DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true");
        } catch (SQLException expected) { /* embedded shutdown throws on success */ }
    }
}
