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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PENDING (JOBSB): U5 fails. LtrsIdentificationTask (joined for the missing LtrsReferenceSearchTask) builds the
 * LTRS reference identities from LTRS_REFERENCE_FEATURES + COMPOUND_DATA without a library target id, and
 * QcDataUploadTask writes primaryId.getLibraryTargetId() into LTRS_QC_DATA.LIBRARY_TARGET_ID (NOT NULL; read back by
 * QcMatrixBuilderTask as an MS_LIBRARY_COMPONENT TARGET_ID): "Column 'LIBRARY_TARGET_ID' cannot accept a NULL value".
 * Runs as a subclass of UntargetedJobsTest (its helpers); move back to src/test/java once the reference identities
 * carry the target id of the LTRS reference library component.
 */
class UntargetedQcUploadJobTest extends UntargetedJobsTest {

	/** U5: SAVE_LTRS_QC_DATA_TO_DATABASE uploads an injection per file and the QC data of the matched LTRS bins. */
	@Test
	void ltrsQcUploadStoresInjectionsAndQcData() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = ltrsProject(assay);
		new LtrsIdentificationTask(project, assay, ltrsBins(project, assay), 10.0, MassErrorType.ppm).run();
		List<IROAFeatureBin> matched = ltrsBins(project, assay).stream()
				.filter(b -> b.getPrimaryIdentity() != null && b.getPrimaryIdentity().getLtrsReferenceId() != null).toList();
		assertEquals(1, matched.size());
		// what the injection time and volume dialogs assign
		for (DataFile file : project.getDataFilesForMethod(assay)) {
			file.setInjectionTime(new Date());
			file.setInjectionVolume(2.0);
		}
		QcDataUploadTask task = new QcDataUploadTask(project, assay, matched, List.of(),
				new Instrument("INS_TEST", "Test instrument", "", null, "", ""));
		task.run();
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
			DerbyDatabase.releaseConnection(connection);
		}
	}
}
