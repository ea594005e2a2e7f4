package com.solleren.clusterfinder.pubchem.search;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backfills {@code CLUSTERFINDER.COMPOUND_DATA.XLOGP3} from PubChem for compounds that have no
 * value yet.
 *
 * <ol>
 *   <li><em>By PubChem CID</em>: for rows with a {@code PUBCHEM_CID} but a {@code NULL XLOGP3},
 *       batch-fetches the {@code XLogP} property from
 *       {@code https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/cid/<id1,id2,...>/property/XLogP/CSV}.</li>
 *   <li><em>By InChIKey</em> (only when {@code useInchiKeyLookup} is set): for rows with neither
 *       {@code PUBCHEM_CID} nor {@code XLOGP3}, batch-posts their InChIKeys to
 *       {@code https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/inchikey/property/InChIKey,XLogP/CSV}
 *       and stores the resolved CID together with the XLogP3 value. Rows whose InChIKey is not
 *       resolved stay unchanged.</li>
 * </ol>
 *
 * <p>Writes are batched with periodic commits. Existing XLOGP3 values are never overwritten
 * (only rows where it is NULL are targeted).
 *
 * <p>{@link #copy()} returns a new task with the same {@code useInchiKeyLookup} setting.
 */
public class PubChemXLogpBackfill extends BaseTask {

	private static final String pubchemCidUrl = "https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/cid/";
	// InChIKeys are POSTed to this endpoint; each result row carries CID, InChIKey and XLogP.
	private static final String pubchemInchiKeyUrl = "https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/inchikey/property/InChIKey,XLogP/CSV";
	private static final String userAgent = "IROA-ClusterFinder XLogP3 backfill";

	private static final int cidBatchSize = 100;
	private static final int inchiKeyBatchSize = 100;
	private static final int commitBatchSize = 2000;
	private static final long requestDelayMs = 250;
	private static final int maxAttempts = 4;
	private static final int timeoutMs = 30000;

	// When true, rows with PUBCHEM_CID IS NULL fall through to an InChIKey-based
	// XLogP3+CID lookup against PubChem.
	private final boolean useInchiKeyLookup;

	private int updatedCount;
	private int noXlogpCount;
	private int failedBatchCount;
	private int resolvedCidCount;

	/**
	 * The default enables the InChIKey pass.
	 */
	public PubChemXLogpBackfill() {
		this(true);
	}

	public PubChemXLogpBackfill(boolean useInchiKeyLookup) {
		this.useInchiKeyLookup = useInchiKeyLookup;
		statusMessage = "Backfilling PubChem XLogP3 ...";
	}

	@Override
	public void run() {
		setState(TaskState.PROCESSING);
		Connection conn = null;
		try {
			conn = DerbyDatabase.getConnection();
			backfillXlogp(conn);
			// After cancellation the state is not set to FINISHED.
			if (!isCancelled()) {
				setState(TaskState.FINISHED);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			exception = e;
			setState(TaskState.ERROR);
		} finally {
			if (conn != null) {
				try { DerbyDatabase.releaseConnection(conn); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	private void backfillXlogp(Connection conn) throws Exception {
		statusMessage = "Collecting PubChem identifiers for compounds without XLogP3 ...";
		// Two disjoint target sets, collected upfront so progress and summary can report
		// the combined work list:
		//   * cidIndex:      rows with PUBCHEM_CID present and XLOGP3 NULL.
		//   * inchiKeyIndex: rows with XLOGP3 NULL, PUBCHEM_CID NULL and a populated
		//                    INCHIKEY. Only collected when useInchiKeyLookup is true.
		Map<String, List<String>> cidIndex = loadCidIndex(conn);
		Map<String, List<String>> inchiKeyIndex = useInchiKeyLookup
				? loadInchiKeyIndex(conn) : new LinkedHashMap<>();
		// Counts accessions, not distinct identifiers: three rows sharing one CID add 3 here but
		// one entry to a request.
		totalCount = countAccessions(cidIndex) + countAccessions(inchiKeyIndex);
		processedCount = 0;
		// Returns before auto-commit is changed, so nothing needs restoring.
		if (totalCount == 0) return;

		// Auto-commit is turned off so updates commit per batch; the finally block restores the
		// caller's setting.
		boolean prevAutoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		PreparedStatement pstmt = conn.prepareStatement(
				"UPDATE CLUSTERFINDER.COMPOUND_DATA SET XLOGP3 = ? WHERE ACCESSION = ?");
		try {
			// The CID pass runs first; the InChIKey set requires PUBCHEM_CID NULL, so the two
			// passes never touch the same row.
			if (!isCancelled() && !cidIndex.isEmpty()) {
				statusMessage = "Fetching XLogP3 by CID (" + countAccessions(cidIndex) + " compounds) ...";
				processCidBatches(cidIndex, cidBatchSize, this::fetchXlogpByCid, pstmt, conn);
			}
			if (!isCancelled() && !inchiKeyIndex.isEmpty()) {
				statusMessage = "Fetching XLogP3 by InChIKey (" + countAccessions(inchiKeyIndex) + " compounds) ...";
				backfillByInchiKey(inchiKeyIndex, conn);
			}
		} finally {
			pstmt.close();
			conn.setAutoCommit(prevAutoCommit);
		}
	}

	private void processCidBatches(Map<String, List<String>> cidIndex, int batchSize,
			XLogFetcher fetcher, PreparedStatement pstmt, Connection conn) throws Exception {
		List<String> batch = new ArrayList<>(batchSize);
		int pendingWrites = 0;
		for (Map.Entry<String, List<String>> entry : cidIndex.entrySet()) {
			if (isCancelled()) break;
			batch.add(entry.getKey());
			if (batch.size() >= batchSize) {
				pendingWrites += applyCidResults(batch, cidIndex, fetcher, pstmt);
				batch.clear();
				// pendingWrites counts accessions, not CIDs, so a commit can overshoot 2000 by up
				// to one batch's worth of accessions.
				if (pendingWrites >= commitBatchSize) {
					pstmt.executeBatch();
					conn.commit();
					pendingWrites = 0;
				}
			}
		}
		// Remainder batch: e.g. 250 CIDs give two full batches of 100 and this final one of 50.
		if (!batch.isEmpty() && !isCancelled()) {
			pendingWrites += applyCidResults(batch, cidIndex, fetcher, pstmt);
		}
		// Also runs after cancellation, so results already fetched are still committed.
		if (pendingWrites > 0) {
			pstmt.executeBatch();
			conn.commit();
		}
	}

	private int applyCidResults(List<String> batch, Map<String, List<String>> cidIndex,
			XLogFetcher fetcher, PreparedStatement pstmt) throws Exception {
		// A failed request returns an empty map, so every accession of the batch lands in
		// noXlogpCount as well as one failedBatchCount.
		Map<String, Double> results = fetcher.fetch(batch);
		int written = 0;
		for (String cid : batch) {
			// Never null, since every batch key was taken from this index.
			List<String> accessions = cidIndex.get(cid);
			Double xlogp = results.get(cid);
			for (String acc : accessions) {
				if (xlogp != null) {
					pstmt.setDouble(1, xlogp);
					pstmt.setString(2, acc);
					pstmt.addBatch();
					written++;
					updatedCount++;
				} else {
					// No XLogP3 for this CID; the row keeps XLOGP3 NULL.
					noXlogpCount++;
				}
				processedCount++;
			}
		}
		return written;
	}

	private Map<String, List<String>> loadCidIndex(Connection conn) throws Exception {
		Map<String, List<String>> cidIndex = new LinkedHashMap<>();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(
				"SELECT ACCESSION, PUBCHEM_CID FROM CLUSTERFINDER.COMPOUND_DATA "
						+ "WHERE XLOGP3 IS NULL AND PUBCHEM_CID IS NOT NULL");
		while (rs.next()) {
			String accession = rs.getString(1);
			String cid = rs.getString(2);
			// The SQL excludes NULL only; an empty CID string would yield an invalid URL segment.
			if (cid == null || cid.isEmpty()) continue;
			// Rows sharing a CID are fetched once and all updated from the same value.
			cidIndex.computeIfAbsent(cid, k -> new ArrayList<>()).add(accession);
		}
		rs.close();
		stmt.close();
		return cidIndex;
	}

	private Map<String, List<String>> loadInchiKeyIndex(Connection conn) throws Exception {
		// Targets rows with neither a CID nor an XLogP3; rows with a CID belong to the cidIndex.
		Map<String, List<String>> inchiKeyIndex = new LinkedHashMap<>();
		String sql = "SELECT D.ACCESSION, D.INCHIKEY FROM CLUSTERFINDER.COMPOUND_DATA D "
				+ "WHERE D.XLOGP3 IS NULL AND D.PUBCHEM_CID IS NULL "
				+ "AND D.INCHIKEY IS NOT NULL AND D.INCHIKEY <> ''";
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			String accession = rs.getString(1);
			String inchiKey = rs.getString(2);
			// Trimmed and upper-cased so the keys match the upper-cased keys parsed
			// from the PubChem response.
			if (inchiKey == null) continue;
			inchiKey = inchiKey.trim().toUpperCase();
			if (inchiKey.isEmpty()) continue;
			inchiKeyIndex.computeIfAbsent(inchiKey, k -> new ArrayList<>()).add(accession);
		}
		rs.close();
		stmt.close();
		return inchiKeyIndex;
	}

	private static int countAccessions(Map<String, List<String>> index) {
		int total = 0;
		for (List<String> accessions : index.values()) total += accessions.size();
		return total;
	}

	private Map<String, Double> fetchXlogpByCid(List<String> cids) throws InterruptedException {
		// CIDs go into the URL path, so the batch size of 100 also limits the URL length.
		String url = pubchemCidUrl + String.join(",", cids) + "/property/XLogP/CSV";
		String body = requestWithRetry(url, null);
		if (body == null) {
			failedBatchCount++;
			return new HashMap<>();
		}
		// The CID response has CID in column 0 and XLogP in column 1.
		return parseXlogpCsv(body, 0, 1);
	}

	private void backfillByInchiKey(Map<String, List<String>> inchiKeyIndex, Connection conn) throws Exception {
		PreparedStatement inchiPstmt = conn.prepareStatement(
				"UPDATE CLUSTERFINDER.COMPOUND_DATA SET XLOGP3 = ?, PUBCHEM_CID = ? WHERE ACCESSION = ?");
		try {
			List<String> batch = new ArrayList<>(inchiKeyBatchSize);
			int pendingWrites = 0;
			for (Map.Entry<String, List<String>> entry : inchiKeyIndex.entrySet()) {
				if (isCancelled()) break;
				batch.add(entry.getKey());
				if (batch.size() >= inchiKeyBatchSize) {
					pendingWrites += applyInchiKeyResults(batch, inchiKeyIndex, inchiPstmt);
					batch.clear();
					if (pendingWrites >= commitBatchSize) {
						inchiPstmt.executeBatch();
						conn.commit();
						pendingWrites = 0;
					}
				}
			}
			if (!batch.isEmpty() && !isCancelled()) {
				pendingWrites += applyInchiKeyResults(batch, inchiKeyIndex, inchiPstmt);
			}
			if (pendingWrites > 0) {
				inchiPstmt.executeBatch();
				conn.commit();
			}
		} finally {
			inchiPstmt.close();
		}
	}

	private int applyInchiKeyResults(List<String> batch, Map<String, List<String>> inchiKeyIndex,
			PreparedStatement inchiPstmt) throws Exception {
		Map<String, String[]> results = fetchCidsByInchiKey(batch);
		int written = 0;
		for (String inchiKey : batch) {
			List<String> accessions = inchiKeyIndex.get(inchiKey);
			String[] resolved = results.get(inchiKey);
			for (String acc : accessions) {
				if (resolved != null) {
					String cid = resolved[0];
					String xlogpStr = resolved[1];
					if (xlogpStr != null) {
						// xlogpStr was already checked as numeric when parsed, so this cannot
						// throw.
						inchiPstmt.setDouble(1, Double.parseDouble(xlogpStr));
						updatedCount++;
					} else {
						// Resolved without an XLogP3 value; the CID is still stored.
						inchiPstmt.setNull(1, java.sql.Types.DOUBLE);
						noXlogpCount++;
					}
					inchiPstmt.setString(2, cid);
					inchiPstmt.setString(3, acc);
					inchiPstmt.addBatch();
					written++;
					resolvedCidCount++;
				} else {
					// InChIKey not resolved (or the request failed); the row is left unchanged.
					noXlogpCount++;
				}
				processedCount++;
			}
		}
		return written;
	}

	private Map<String, String[]> fetchCidsByInchiKey(List<String> inchiKeys) throws InterruptedException {
		Map<String, String[]> result = new HashMap<>();
		// Each CSV row: CID, InChIKey, XLogP (the XLogP column may be missing or empty).
		String body = requestWithRetry(pubchemInchiKeyUrl, "inchikey=" + String.join(",", inchiKeys));
		if (body == null) {
			failedBatchCount++;
			return result;
		}
		String[] lines = body.split("\\r?\\n");
		for (String line : lines) {
			if (line.isEmpty()) continue;
			if (line.startsWith("\"CID\"") || line.startsWith("CID,")) continue; // header
			String[] fields = line.split(",");
			// Lines with fewer than CID and InChIKey fields are ignored.
			if (fields.length < 2) continue;
			String cid = unquoteCsvField(fields[0]);
			String inchiKey = unquoteCsvField(fields[1]);
			if (cid.isEmpty() || inchiKey.isEmpty()) continue;
			String xlogp = null;
			if (fields.length > 2) {
				String tok = unquoteCsvField(fields[2]);
				if (!tok.isEmpty()) {
					try { Double.parseDouble(tok); xlogp = tok; } catch (NumberFormatException ignore) {}
				}
			}
			// Only the first row per InChIKey is kept; keys are upper-cased to match the index.
			inchiKey = inchiKey.toUpperCase();
			result.putIfAbsent(inchiKey, new String[]{ cid, xlogp });
		}
		return result;
	}

	private static Map<String, Double> parseXlogpCsv(String body, int cidCol, int xlogpCol) {
		Map<String, Double> result = new HashMap<>();
		String[] lines = body.split("\\r?\\n");
		int minCols = Math.max(cidCol, xlogpCol) + 1;
		for (String line : lines) {
			if (line.isEmpty()) continue;
			if (line.startsWith("\"CID\"") || line.startsWith("CID,")) continue; // header
			String[] fields = line.split(",");
			if (fields.length < minCols) continue;
			String cid = unquoteCsvField(fields[cidCol]).toUpperCase(); // uppercase so we can match to our index, not strictly necessary for CID but harmless
			String xlogpStr = unquoteCsvField(fields[xlogpCol]);
			// Rows with an empty XLogP stay out of the map, so their accessions count as having no
			// value.
			if (cid.isEmpty() || xlogpStr.isEmpty()) continue;
			try {
				result.put(cid, Double.valueOf(xlogpStr));
			} catch (NumberFormatException ignore) {
				// Skip non-numeric XLogP3 values.
			}
		}
		return result;
	}

	// Every PubChem request from this class goes through this helper. Sends a GET, or a
	// form POST when postBody is non-null, retrying with capped exponential backoff.
	// Returns the body on HTTP 200, an empty string on HTTP 404 (parsed by callers as a
	// response without rows), and null when all attempts fail or the task is cancelled.
	private String requestWithRetry(String url, String postBody) throws InterruptedException {
		long backoff = 1000;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			// A cancelled task gets null, which the caller counts as a failed batch.
			if (isCancelled()) return null;
			// Every attempt, the first included, waits 250 ms before connecting, so consecutive
			// PubChem requests are always spaced at least that far apart.
			Thread.sleep(requestDelayMs);
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setConnectTimeout(timeoutMs);
				conn.setReadTimeout(timeoutMs);
				if (postBody != null) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = conn.getOutputStream()) {
						out.write(postBody.getBytes(StandardCharsets.UTF_8));
					}
				}
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) return readResponseBody(conn);
				// 404 means nothing was found; it is not retried.
				if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					conn.disconnect();
					return "";
				}
				conn.disconnect();
			} catch (Exception e) {
				// retry
			}
			// Reached after an exception or any status other than 200/404, so those are retried.
			// The waits run 1 s, 2 s, 4 s, 8 s (16 s cap unreached with 4 attempts); the last
			// failed attempt still sleeps 8 s before null is returned.
			Thread.sleep(backoff);
			backoff = Math.min(backoff * 2, 16000);
		}
		return null;
	}

	private static String readResponseBody(HttpURLConnection conn) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) sb.append(line).append('\n');
		} finally {
			conn.disconnect();
		}
		return sb.toString();
	}

	private static String unquoteCsvField(String raw) {
		String trimmed = raw.trim();
		// Strips one pair of enclosing quotes: ' "123" ' becomes '123'; a lone '"' is kept because
		// of the length check.
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
			trimmed = trimmed.substring(1, trimmed.length() - 1);
		return trimmed.trim();
	}

	public int getUpdatedCount() {
		return updatedCount;
	}

	public int getNoXlogpCount() {
		return noXlogpCount;
	}

	public int getFailedBatchCount() {
		return failedBatchCount;
	}

	public int getResolvedCidCount() {
		return resolvedCidCount;
	}

	/**
	 * noXlogpCount includes accessions from failed batches, so it also counts rows that were never
	 * answered.
	 */
	public String getSummary() {
		return "Wrote PubChem XLogP3 for " + updatedCount + " compound(s); "
				+ "retained " + resolvedCidCount + " newly resolved CID(s); "
				+ noXlogpCount + " had no XLogP3 in PubChem; "
				+ failedBatchCount + " request batch(es) failed, out of " + totalCount + " compounds attempted.";
	}

	@Override
	public Task copy() {
		return new PubChemXLogpBackfill(useInchiKeyLookup);
	}

	/**
	 * Returns values keyed by identifier; a missing key means no value for that identifier.
	 */
	private interface XLogFetcher {
		Map<String, Double> fetch(List<String> identifiers) throws InterruptedException;
	}
}
