/*
 * Fills the XLOGP_CALC column of CLUSTERFINDER.COMPOUND_DATA with values computed locally from
 * each row's SMILES string. run gets a Derby connection, hands it to computeMissingXlogp, maps the
 * outcome onto the task state and releases the connection in every case. computeMissingXlogp first
 * loads the whole work list through loadUncomputedCompounds, which fixes totalCount before any
 * update runs. It then writes through one prepared update with auto-commit off, committing every
 * commitBatchSize queued writes and once more at the end.
 */
package com.solleren.clusterfinder.pubchem.search;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.SmilesDescriptors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes XLogP ({@link SmilesDescriptors#computeXlogp}) for every compound
 * whose {@code XLOGP_CALC} column is null and has a non-empty SMILES, and stores
 * the result. This task makes no network calls.
 *
 * <p>Compounds for which no value can be computed are left with a NULL
 * {@code XLOGP_CALC} and counted as failures; processing continues with the rest.
 */
public class XlogpCalculator extends BaseTask {

	/**
	 * Count of queued updates that triggers executeBatch and commit; rows that fail to compute add
	 * nothing to it.
	 */
	private static final int commitBatchSize = 2000;

	private int computedCount;
	private int failedCount;

	public XlogpCalculator() {
		statusMessage = "Computing missing XLogP values ...";
	}

	@Override
	public void run() {
		setState(TaskState.PROCESSING);
		Connection conn = null;
		try {
			conn = DerbyDatabase.getConnection();
			computeMissingXlogp(conn);
			// A cancelled run is not marked FINISHED.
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

	private void computeMissingXlogp(Connection conn) throws Exception {
		statusMessage = "Loading compounds without a computed XLogP ...";
		List<String[]> compounds = loadUncomputedCompounds(conn);
		totalCount = compounds.size();
		processedCount = 0;
		// With no targets the method returns before auto-commit is touched.
		if (totalCount == 0) return;

		statusMessage = "Computing XLogP for " + totalCount + " compounds ...";
		boolean prevAutoCommit = conn.getAutoCommit();
		// The finally block restores the value read just above, so the connection is released with
		// its prior setting.
		conn.setAutoCommit(false);
		PreparedStatement pstmt = conn.prepareStatement(
				"UPDATE CLUSTERFINDER.COMPOUND_DATA SET XLOGP_CALC = ? WHERE ACCESSION = ?");
		try {
			int pendingWrites = 0;
			for (String[] row : compounds) {
				if (isCancelled()) break;
				String accession = row[0];
				Double xlogp = SmilesDescriptors.calculateXLogP(row[1]);
				// A null result leaves XLOGP_CALC NULL, so the row is selected again on the next
				// run.
				if (xlogp != null) {
					pstmt.setDouble(1, xlogp);
					pstmt.setString(2, accession);
					pstmt.addBatch();
					pendingWrites++;
					computedCount++;
				} else {
					failedCount++;
				}
				processedCount++;

				// Checked after every row; with 5000 successes, commits happen at 2000 and 4000,
				// and the last 1000 are committed after the loop.
				if (pendingWrites >= commitBatchSize) {
					pstmt.executeBatch();
					conn.commit();
					pendingWrites = 0;
				}
			}
			// Also runs after a cancel break, so writes queued before cancellation are still
			// committed.
			if (pendingWrites > 0) {
				pstmt.executeBatch();
				conn.commit();
			}
		} finally {
			pstmt.close();
			conn.setAutoCommit(prevAutoCommit);
		}
	}

	private List<String[]> loadUncomputedCompounds(Connection conn) throws Exception {
		List<String[]> compounds = new ArrayList<>();
		String sql = "SELECT ACCESSION, SMILES FROM CLUSTERFINDER.COMPOUND_DATA "
				+ "WHERE XLOGP_CALC IS NULL AND SMILES IS NOT NULL AND SMILES <> ''";
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			// All {accession, SMILES} pairs are held in memory before any update starts.
			compounds.add(new String[]{ rs.getString(1), rs.getString(2) });
		}
		rs.close();
		stmt.close();
		return compounds;
	}

	public int getComputedCount() {
		return computedCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	/**
	 * totalCount is the number of loaded rows, so after a cancel the computed and failed counts
	 * can add up to less than it.
	 */
	public String getSummary() {
		return "Computed XLogP for " + computedCount + " compound(s); "
				+ failedCount + " could not be computed (left blank) out of " + totalCount + " processed.";
	}

	@Override
	public Task copy() {
		return new XlogpCalculator();
	}
}
