/*
 * Follows QC data from the database to the QC timeline panel and its count chart. The first test
 * stores two QC standards measured in each of two injections and runs a QcMatrixBuilderTask with
 * the panel as its listener. It then reads the panel's private chart and table by reflection. The
 * second test feeds a count chart directly with injections given latest first, and checks the
 * value and tooltip of the first plotted point.
 */
package com.solleren.clusterfinder.gui.cf.lims.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.cf.chart.trend.TrendChartDockable;
import com.solleren.clusterfinder.gui.cf.dockables.LtrsFeatureListDockable;
import com.solleren.clusterfinder.gui.cf.dockables.QcDataType;
import com.solleren.clusterfinder.ltrsqc.QcMatrixBuilderTask;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QC data as the QC timeline panel takes the finished QcMatrixBuilderTask it started. */
class QcTimelineJobsTest {

	/**
	 * getDeclaredField searches only the runtime class of owner, not its superclasses, so that
	 * class must declare the field; setAccessible lets private fields be read.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Every QC injection holds the same two standards: the count chart gets a range and the standards table fills. */
	@Test
	void equalStandardCountsAreCharted(@TempDir Path dir) throws Exception {
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:qcTimelineJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
		String cpd = "INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS) "
				+ "VALUES ('%s', 'PUBCHEM', '%s', '%s', 0)";
		String component = "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, LIBRARY_ID, CID, NAME, RETENTION_TIME, "
				+ "RT_MIN, RT_MAX, ID_SOURCE, IS_QC, DATE_LOADED, LAST_MODIFIED) VALUES ('%s', 'LIB1', '%s', '%s', %s, 0, 10, "
				+ "'DATABASE', 'Y', DATE('2024-01-01'), DATE('2024-01-01'))";
		// Each injection uses instrument INS1 and method AM1, the same ones the task below is
		// built with.
		String injection = "INSERT INTO CLUSTERFINDER.INJECTION VALUES ('%s', '%s.mzML', TIMESTAMP('%s'), 'INS1', 'AM1', 1.0, 'QC')";
		// One row per injection and target, so each injection reports both standards.
		String qc = "INSERT INTO CLUSTERFINDER.LTRS_QC_DATA VALUES ('%s', 'LTRS1', '%s', 'LTRS', 1.0, 100.0, 106.0, 0.1, 0.1, 10, 11)";
		for (String[] c : new String[][] { { "T1", "5793", "Glucose", "C6H12O6", "3.0" }, { "T2", "6305", "Tryptophan", "C11H12N2O2", "2.0" } }) {
			DerbyDatabase.update(String.format(cpd, c[1], c[2], c[3]));
			DerbyDatabase.update(String.format(component, c[0], c[1], c[2], c[4]));
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT VALUES ('" + c[0] + "', 'M+H')");
		}
		for (String[] i : new String[][] { { "INJ1", "2024-01-02 10:00:00" }, { "INJ2", "2024-01-03 10:00:00" } }) {
			DerbyDatabase.update(String.format(injection, i[0], i[0], i[1]));
			DerbyDatabase.update(String.format(qc, i[0], "T1"));
			DerbyDatabase.update(String.format(qc, i[0], "T2"));
		}
		QcTimelinePanel panel = new QcTimelinePanel(dir);
		// The window runs 14 days (14 × 86,400,000 ms) from its start and takes in both injection
		// timestamps.
		QcMatrixBuilderTask task = new QcMatrixBuilderTask(new AssayMethod("AM1", "Method", "", 1, "", 1),
				new Instrument("INS1", "Instrument", "", null, "", ""), new Date(1704067200000L),
				new Date(1704067200000L + 14L * 86400000L), TruQuantSampleType.LTRS);
		task.addListener(panel);
		// run executes on the test thread, so the task is finished before the assertions read the
		// panel.
		task.run();

		TrendChartDockable counts = (TrendChartDockable) field(field(panel, "massChartPanel"), "standardsChart");
		// Both injections count two standards, so the series is flat at 2 and the range axis must
		// still contain 2.0.
		assertTrue(counts.getPlot().getRangeAxis().getRange().contains(2.0));
		LtrsFeatureListDockable standards = (LtrsFeatureListDockable) field(field(panel, "featurePanel"), "featureList");
		assertEquals(2, standards.getTable().getRowCount());
	}

	/** Injections reach the count chart out of time order: each point's tooltip names the file of that point. */
	@Test
	void countTooltipsNameTheFileOfEachPoint() {
		ClusterFinderConfiguration.initialize();
		AssayMethod assay = new AssayMethod("AM1", "Method", "", 1, "", 1);
		LTRSQCDataObject qc = new LTRSQCDataObject("INJ", "LTRS1", "T1", TruQuantSampleType.LTRS, 1.0, 100.0, 106.0, 0.1, 0.1, 10, 11);
		Map<DataFile, Collection<LTRSQCDataObject>> data = new LinkedHashMap<>();
		// late.mzML is put first although its timestamp is one day (86,400,000 ms) after
		// early.mzML's, so map order is the reverse of time order.
		data.put(new DataFile("late.mzML", "INJ2", new Date(1704276000000L), 1.0, assay), List.of(qc));
		data.put(new DataFile("early.mzML", "INJ1", new Date(1704189600000L), 1.0, assay), List.of(qc, qc));
		TrendChartDockable counts = new TrendChartDockable(QcDataType.NUM_LTRS_STANDARDS_DETECTED, true);

		counts.plotFeatureCounts(data);

		XYPlot plot = counts.getPlot();
		// Item 0 of series 0 must be early.mzML, with y equal to its two QC objects; plotting in
		// map order would put late.mzML there instead.
		String first = plot.getRenderer().getDefaultToolTipGenerator().generateToolTip(plot.getDataset(), 0, 0);
		assertTrue(first.contains("early.mzML"), first);
		assertEquals(2.0, plot.getDataset().getYValue(0, 0));
	}
}
