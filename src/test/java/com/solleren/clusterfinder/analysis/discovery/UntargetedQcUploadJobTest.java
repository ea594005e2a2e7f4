/*
 * Runs the LTRS QC upload end to end on a project built by the UntargetedJobsTest helper. It first
 * identifies the project's bins against LTRS references, then gives each data file an injection
 * time and volume, uploads, and counts the joined QC and injection rows in the Derby database.
 * Setup is split by lifetime: startUp runs once for the class, the controller is installed inside
 * the test after the temporary directory is set, and tearDown restores it after each test.
 */
package com.solleren.clusterfinder.analysis.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.identification.LtrsIdentificationTask;
import com.solleren.clusterfinder.ltrsqc.QcDataUploadTask;
import com.solleren.clusterfinder.task.TaskState;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SAVE_LTRS_QC_DATA_TO_DATABASE of the untargeted panel, on the discovery test's LTRS project (its tests are not rerun here). */
class UntargetedQcUploadJobTest {

	/**
	 * One helper instance per test object; it carries the directory field and the controller state
	 * that tearDown restores.
	 */
	private final UntargetedJobsTest jobs = new UntargetedJobsTest();

	@BeforeAll
	static void startUp() throws Exception {
		// Delegates the class-wide setup to the helper's static method so its shared state exists
		// before the test runs.
		UntargetedJobsTest.startUp();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Runs after each test even when an assertion fails, so later tests do not see the
		// controller installed here.
		jobs.restoreController();
	}

	/** SAVE_LTRS_QC_DATA_TO_DATABASE uploads an injection per file and the QC data of the matched LTRS bins. */
	@Test
	void ltrsQcUploadStoresInjectionsAndQcData(@TempDir Path dir) throws Exception {
		// The helper's directory field is set to this test's temporary directory before any of the
		// helper's setup calls below.
		jobs.dir = dir;
		jobs.installController();
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = jobs.ltrsProject(assay);
		// Identification runs synchronously with a 10 ppm tolerance; the bins are read again
		// afterwards to see the identities it assigned.
		new LtrsIdentificationTask(project, assay, UntargetedJobsTest.ltrsBins(project, assay), 10.0, MassErrorType.ppm).run();
		List<IROAFeatureBin> matched = UntargetedJobsTest.ltrsBins(project, assay).stream()
				.filter(b -> b.getPrimaryIdentity() != null && b.getPrimaryIdentity().getLtrsReferenceId() != null).toList();
		// Exactly one bin must carry an LTRS reference id, and only that bin is passed to the
		// upload task.
		assertEquals(1, matched.size());
		// what the injection time and volume dialogs assign
		for (DataFile file : project.getDataFilesForMethod(assay)) {
			file.setInjectionTime(new Date());
			file.setInjectionVolume(2.0);
		}
		// The instrument id INS_TEST given here is the value the query below filters on.
		QcDataUploadTask task = new QcDataUploadTask(project, assay, matched, List.of(),
				new Instrument("INS_TEST", "Test instrument", "", null, "", ""));
		task.run();
		// The task's error message is the assertion message, so a failed upload shows its cause.
		assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT COUNT(*) FROM CLUSTERFINDER.LTRS_QC_DATA Q JOIN CLUSTERFINDER.INJECTION I ON Q.INJECTION_ID = I.INJECTION_ID "
						+ "WHERE Q.LTRS_ID = ? AND I.INSTRUMENT_ID = ?")) {
			ps.setString(1, "LTRS_00001");
			ps.setString(2, "INS_TEST");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt(1));
		} finally {
			// Released in finally so the connection goes back to DerbyDatabase even when the count
			// assertion throws.
			DerbyDatabase.releaseConnection(connection);
		}
	}
}
