package com.solleren.clusterfinder.gui.cf.panel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.ltrsqc.QcMatrixBuilderTask;
import com.solleren.clusterfinder.task.TaskState;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Jobs of the QA/QC panel (jobs.md section 8). */
class QcJobsTest {

	/**
	 * Q3 (GET_QC_DATA_COMMAND): the QC injections of the method and instrument in the date range
	 * become the rows (by time), the LTRS library targets the columns (by RT), and each
	 * LTRS_QC_DATA row of the sample type lands in its cell.
	 */
	@Test
	void qcMatrixHoldsTheLtrsRowsOfTheQcInjectionsInRange() throws Exception {
		DerbyDatabase.connect("memory:qcJobsTest", "clusterfinder", "clustfind", false);
		String injection = "INSERT INTO CLUSTERFINDER.INJECTION VALUES ('%s', '%s.mzML', TIMESTAMP('%s'), 'INS1', 'AM1', 1.0, '%s')";
		DerbyDatabase.update(String.format(injection, "INJ2", "late", "2024-01-03 10:00:00", "QC"));
		DerbyDatabase.update(String.format(injection, "INJ1", "early", "2024-01-02 10:00:00", "QC"));
		DerbyDatabase.update(String.format(injection, "INJ3", "sample", "2024-01-02 11:00:00", "SAMPLE"));
		DerbyDatabase.update(String.format(injection, "INJ4", "outside", "2024-02-01 10:00:00", "QC"));
		String component = "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, LIBRARY_ID, NAME, RETENTION_TIME, "
				+ "RT_MIN, RT_MAX, ID_SOURCE, DATE_LOADED, LAST_MODIFIED) VALUES ('%s', 'LIB1', '%s', %s, 0, 10, "
				+ "'FORMULA_GENERATOR', DATE('2024-01-01'), DATE('2024-01-01'))";
		DerbyDatabase.update(String.format(component, "T_LATE", "C6H12O6", "5.0"));
		DerbyDatabase.update(String.format(component, "T_EARLY", "C5H9NO4", "2.0"));
		String qc = "INSERT INTO CLUSTERFINDER.LTRS_QC_DATA VALUES ('%s', 'LTRS1', '%s', '%s', 1.0, 100.0, 106.0, 0.1, 0.1, %s, 1.0)";
		DerbyDatabase.update(String.format(qc, "INJ1", "T_LATE", "LTRS", "11"));
		DerbyDatabase.update(String.format(qc, "INJ2", "T_EARLY", "LTRS", "22"));
		DerbyDatabase.update(String.format(qc, "INJ1", "T_EARLY", "IS_ONLY", "33"));

		AssayMethod method = new AssayMethod("AM1", "Method", "", 1, "", 1);
		Instrument instrument = new Instrument("INS1", "Instrument", "", null, "", "");
		QcMatrixBuilderTask task = new QcMatrixBuilderTask(method, instrument, new Date(1704067200000L),
				new Date(1704067200000L + 14L * 86400000L), TruQuantSampleType.LTRS);
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		assertArrayEquals(new String[] { "INJ1", "INJ2" },
				Arrays.stream(task.getDataFiles()).map(DataFile::getInjectionId).toArray());
		assertArrayEquals(new String[] { "T_EARLY", "T_LATE" },
				Arrays.stream(task.getLibraryFeatures()).map(f -> f.getUniqueId()).toArray());
		assertEquals(11.0, ((LTRSQCDataObject) task.getMatrix().getAsObject(0, 1)).getC12area());
		assertEquals(22.0, ((LTRSQCDataObject) task.getMatrix().getAsObject(1, 0)).getC12area());
		assertNull(task.getMatrix().getAsObject(0, 0));
		assertNull(task.getMatrix().getAsObject(1, 1));
	}
}
