/*
 * Exercises QA/QC jobs against in-memory Derby databases. Rows are seeded with SQL, then a task is
 * run synchronously or a panel button or command is fired, and the result is read from the task's
 * getters or from private table models reached by reflection. The report tests put a project into
 * ClusterFinderCore as the current project and clear it in a finally block, so the global state
 * does not leak into other tests. The IROAFeatureBin helper builds one-feature bins with a C12 and
 * a C13 isotope pair.
 */
package com.solleren.clusterfinder.gui.cf.panel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.cf.lims.instrument.table.LimsContentPanel;
import com.solleren.clusterfinder.gui.cf.panels.lims.detail.LimsDetailPanel;
import com.solleren.clusterfinder.gui.cf.b.c.features.FeatureDockable;
import com.solleren.clusterfinder.gui.cf.mstus.MstusPanel;
import com.solleren.clusterfinder.ltrsqc.QcMatrixBuilderTask;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.TaskState;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the QA/QC panel. */
class QcJobsTest {

	/**
	 * GET_QC_DATA_COMMAND: the QC injections of the method and instrument in the date range
	 * become the rows (by time), the LTRS library targets the columns (by RT), and each
	 * LTRS_QC_DATA row of the sample type lands in its cell.
	 */
	@Test
	void qcMatrixHoldsTheLtrsRowsOfTheQcInjectionsInRange() throws Exception {
		DerbyDatabase.connect("memory:qcJobsTest", "clusterfinder", "clustfind", false);
		// Placeholders are injection id, file base name, timestamp and sample type; instrument
		// INS1 and method AM1 are fixed, so all four injections match the task's method and
		// instrument and only date and type can exclude them.
		String injection = "INSERT INTO CLUSTERFINDER.INJECTION VALUES ('%s', '%s.mzML', TIMESTAMP('%s'), 'INS1', 'AM1', 1.0, '%s')";
		// INJ2 (later) is inserted before INJ1, so the expected order INJ1, INJ2 shows the rows
		// are sorted by time, not by insertion.
		DerbyDatabase.update(String.format(injection, "INJ2", "late", "2024-01-03 10:00:00", "QC"));
		DerbyDatabase.update(String.format(injection, "INJ1", "early", "2024-01-02 10:00:00", "QC"));
		// INJ3 falls in range but is a SAMPLE injection, and INJ4 is a month later than the
		// others; neither appears among the expected rows.
		DerbyDatabase.update(String.format(injection, "INJ3", "sample", "2024-01-02 11:00:00", "SAMPLE"));
		DerbyDatabase.update(String.format(injection, "INJ4", "outside", "2024-02-01 10:00:00", "QC"));
		// All targets go into library LIB1 with an RT window of 0 to 10; only the id, name and
		// retention time vary.
		String component = "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, LIBRARY_ID, NAME, RETENTION_TIME, "
				+ "RT_MIN, RT_MAX, ID_SOURCE, DATE_LOADED, LAST_MODIFIED) VALUES ('%s', 'LIB1', '%s', %s, 0, 10, "
				+ "'FORMULA_GENERATOR', DATE('2024-01-01'), DATE('2024-01-01'))";
		// T_LATE (RT 5.0) is inserted before T_EARLY (RT 2.0), so the expected column order
		// T_EARLY, T_LATE shows the columns are sorted by retention time.
		DerbyDatabase.update(String.format(component, "T_LATE", "C6H12O6", "5.0"));
		DerbyDatabase.update(String.format(component, "T_EARLY", "C5H9NO4", "2.0"));
		// Placeholders are injection id, target id, sample type and the value the test later reads
		// back as the C12 area.
		String qc = "INSERT INTO CLUSTERFINDER.LTRS_QC_DATA VALUES ('%s', 'LTRS1', '%s', '%s', 1.0, 100.0, 106.0, 0.1, 0.1, %s, 1.0)";
		// With rows INJ1, INJ2 and columns T_EARLY, T_LATE, this row lands in cell (0,1) with area
		// 11, and the next one in cell (1,0) with area 22.
		DerbyDatabase.update(String.format(qc, "INJ1", "T_LATE", "LTRS", "11"));
		DerbyDatabase.update(String.format(qc, "INJ2", "T_EARLY", "LTRS", "22"));
		// An IS_ONLY row for INJ1/T_EARLY: the task is built for TruQuantSampleType.LTRS, so this
		// row must be ignored and cell (0,0) stays empty.
		DerbyDatabase.update(String.format(qc, "INJ1", "T_EARLY", "IS_ONLY", "33"));

		AssayMethod method = new AssayMethod("AM1", "Method", "", 1, "", 1);
		Instrument instrument = new Instrument("INS1", "Instrument", "", null, "", "");
		// The end date is the start plus 14 days of 86,400,000 ms each, which is the window both
		// QC tests use.
		QcMatrixBuilderTask task = new QcMatrixBuilderTask(method, instrument, new Date(1704067200000L),
				new Date(1704067200000L + 14L * 86400000L), TruQuantSampleType.LTRS);
		// run() is called directly, so the task completes on the test thread before the
		// assertions.
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		assertArrayEquals(new String[] { "INJ1", "INJ2" },
				Arrays.stream(task.getDataFiles()).map(DataFile::getInjectionId).toArray());
		assertArrayEquals(new String[] { "T_EARLY", "T_LATE" },
				Arrays.stream(task.getLibraryFeatures()).map(f -> f.getUniqueId()).toArray());
		// Row 0 is INJ1 (earliest) and column 1 is T_LATE (RT 5.0), so this is the value 11 from
		// the first LTRS_QC_DATA insert.
		assertEquals(11.0, ((LTRSQCDataObject) task.getMatrix().getAsObject(0, 1)).getC12area());
		assertEquals(22.0, ((LTRSQCDataObject) task.getMatrix().getAsObject(1, 0)).getC12area());
		// Both diagonal cells have no LTRS row: INJ1/T_EARLY has only the IS_ONLY row, and
		// INJ2/T_LATE has none.
		assertNull(task.getMatrix().getAsObject(0, 0));
		assertNull(task.getMatrix().getAsObject(1, 1));
	}

	/** A QC standard measured in two QC injections is flagged as QC in both of its cells. */
	@Test
	void qcStandardIsFlaggedInEveryInjection() throws Exception {
		DerbyDatabase.connect("memory:qcFlagJobTest", "clusterfinder", "clustfind", false);
		// The compound row gives CID 5793 something to reference; the component inserted next
		// points at it and carries IS_QC 'Y', the flag the matrix cells are expected to reflect.
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, "
				+ "EXACT_MASS) VALUES ('5793', 'PUBCHEM', 'Glucose', 'C6H12O6', 0)");
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, LIBRARY_ID, CID, NAME, RETENTION_TIME, "
				+ "RT_MIN, RT_MAX, ID_SOURCE, IS_QC, DATE_LOADED, LAST_MODIFIED) VALUES ('T1', 'LIB1', '5793', 'Glucose', 3.0, 0, 10, "
				+ "'DATABASE', 'Y', DATE('2024-01-01'), DATE('2024-01-01'))");
		// Two QC injections a day apart, each given an LTRS row for the single target T1, so the
		// matrix has two rows and one column.
		for (String[] i : new String[][] { { "INJ1", "2024-01-02 10:00:00" }, { "INJ2", "2024-01-03 10:00:00" } }) {
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.INJECTION VALUES ('" + i[0] + "', '" + i[0] + ".mzML', TIMESTAMP('"
					+ i[1] + "'), 'INS1', 'AM1', 1.0, 'QC')");
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.LTRS_QC_DATA VALUES ('" + i[0]
					+ "', 'LTRS1', 'T1', 'LTRS', 1.0, 100.0, 106.0, 0.1, 0.1, 10, 11)");
		}
		QcMatrixBuilderTask task = new QcMatrixBuilderTask(new AssayMethod("AM1", "Method", "", 1, "", 1),
				new Instrument("INS1", "Instrument", "", null, "", ""), new Date(1704067200000L),
				new Date(1704067200000L + 14L * 86400000L), TruQuantSampleType.LTRS);
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		// Column 0 is the only target T1, and rows 0 and 1 are INJ1 and INJ2, so each injection's
		// cell must carry the flag.
		assertTrue(((LTRSQCDataObject) task.getMatrix().getAsObject(0, 0)).isQc());
		assertTrue(((LTRSQCDataObject) task.getMatrix().getAsObject(1, 0)).isQc());
	}

	/** With the thousandth instrument stored, a new instrument is still saved, under the next id. */
	@Test
	void instrumentAfterTheThousandthIsSaved() throws Exception {
		DerbyDatabase.connect("memory:limsIdJobTest", "clusterfinder", "clustfind", false);
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.MANUFACTURER VALUES ('MNF00001', 'Acme Instruments', '')");
		// Only the instrument with id IN1000 is stored, so the next id has to be derived from it.
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.INSTRUMENT (INSTRUMENT_ID, NAME, MANUFACTURER_ID) VALUES ('IN1000', 'Orbitrap', 'MNF00001')");
		// A null id leaves id assignment to saveInstrument, which is expected to write it back
		// into this object.
		Instrument next = new Instrument(null, "Orbitrap 2", "", new Manufacturer("MNF00001", "Acme Instruments", ""), "", "");
		InstrumentQueries.saveInstrument(next);
		// The numeric part of IN1000 is incremented to 1001 with the prefix kept, giving one more
		// digit than the earlier ids would suggest.
		assertEquals("IN1001", next.getInstrumentId());
	}

	/**
	 * Reads a private field declared on the owner's own class; inherited fields are not found by
	 * getDeclaredField.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Walks the component tree depth first and clicks the button whose text equals the given text
	 * exactly; a match stops the scan of the level where it was found.
	 */
	private static void click(Container container, String text) {
		for (Component c : container.getComponents()) {
			// doClick fires the button's action listeners synchronously, so the save has finished
			// when click returns.
			if (c instanceof AbstractButton b && text.equals(b.getText())) {
				b.doClick();
				return;
			}
			if (c instanceof Container child)
				click(child, text);
		}
	}

	/**
	 * LIMS panel: a manufacturer and then an instrument of it are entered in the detail panel
	 * and saved (new rows of MANUFACTURER and INSTRUMENT); saving the selected instrument again
	 * updates its row; the instrument listing of the content panel shows it with its manufacturer.
	 */
	@Test
	void limsInstrumentsAndManufacturersAreSavedAndListed() throws Exception {
		DerbyDatabase.connect("memory:limsJobTest", "clusterfinder", "clustfind", false);
		LimsDetailPanel detail = new LimsDetailPanel();
		((JTextField) field(detail, "manufacturerNameField")).setText("Acme Instruments");
		((JTextField) field(detail, "webPageField")).setText("https://acme.example");
		// After saving, the new manufacturer is expected to be the one selected in
		// manufacturerComboBox, which is how the test gets hold of it.
		click(detail.getContentPane(), "Save manufacturer");
		Manufacturer acme = (Manufacturer) ((JComboBox<?>) field(detail, "manufacturerComboBox")).getSelectedItem();
		assertEquals("Acme Instruments", acme.getName());

		((JTextField) field(detail, "instrumentNameField")).setText("Orbitrap 1");
		((JComboBox<?>) field(detail, "instrumentManufacturerComboBox")).setSelectedItem(acme);
		((JTextField) field(detail, "modelField")).setText("Exploris");
		// The first save inserts the instrument; the panel then keeps it selected.
		click(detail.getContentPane(), "Save instrument");
		((JTextField) field(detail, "serialNumberField")).setText("SN-7");
		// Saving again after setting the serial number updates that same row, so the listing below
		// still has one row but shows SN-7.
		click(detail.getContentPane(), "Save instrument");

		// A newly built content panel fills its model from the database, so its rows show what was
		// actually stored; column 1 is the name, 3 the manufacturer, 4 the model and 5 the serial
		// number.
		TableModel instruments = (TableModel) field(new LimsContentPanel(), "instrumentModel");
		assertEquals(1, instruments.getRowCount());
		assertEquals("Orbitrap 1", instruments.getValueAt(0, 1).toString());
		assertEquals(acme, instruments.getValueAt(0, 3));
		assertEquals("Exploris", instruments.getValueAt(0, 4));
		assertEquals("SN-7", instruments.getValueAt(0, 5));
	}

	/** A bin of one feature with a C12 and a C13 pair of peaks in one scan. */
	private static IROAFeatureBin bin(DataFile file, double mz, int carbons) {
		// The second constructor argument is fixed at 2.0 for every bin these tests build.
		IROAFeature feature = new IROAFeature(file, 2.0);
		feature.setNumberOfCarbons(carbons);
		feature.setCharge(1);
		feature.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
		// The C12 side is the monoisotopic peak at mz plus its M+1 neighbour, one 13C–12C mass
		// difference (1.00335) higher, at 30 % of the intensity.
		feature.getC12points().addAll(List.of(new MsPoint(mz, 1e5, 10), new MsPoint(mz + 1.00335, 3e4, 10)));
		// The fully labelled peak lies one mass difference per carbon above mz; for example
		// 181.0707 with 6 carbons gives 181.0707 + 6.0201 = 187.0908.
		double c13 = mz + carbons * 1.00335;
		// The C13 side mirrors the C12 side: a main peak at c13 and an M−1 neighbour one mass
		// difference below it.
		feature.getC13points().addAll(List.of(new MsPoint(c13, 1e5, 10), new MsPoint(c13 - 1.00335, 3e4, 10)));
		return new IROAFeatureBin(feature);
	}

	/**
	 * GENERATE_LTRS_IS_REPORT_COMMAND on the QA/QC panel: the report lists the LTRS bins of
	 * the active assay's untargeted results (no other bins), each beside the IS-only bin that
	 * carries its LTRS identifier.
	 */
	@Test
	void ltrsIsReportPairsEachLtrsBinWithItsIsOnlyBin(@TempDir Path dir) throws Exception {
		// Configuration and database must be ready before QaQcPanel is constructed.
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:qcReportJobTest", "clusterfinder", "clustfind", false);
		// built before any project is open, as at the program's start
		QaQcPanel panel = new QaQcPanel(dir);
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = new ClusterFinderProject("tq", "qc test", ProjectType.TRU_QUANT);
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		DataFile file = new DataFile("ltrs01.mzML", assay);
		// ltrs and isOnly have the same mass and carbons; they are linked only because isOnly's
		// LTRS bin identifier equals ltrs's bin identifier.
		IROAFeatureBin ltrs = bin(file, 181.0707, 6);
		ltrs.setBinIdentifier("LTRS_000001");
		// A non-LTRS bin with a BIN_ identifier in the same results, which the report must leave
		// out.
		IROAFeatureBin regular = bin(file, 205.0971, 11);
		regular.setBinIdentifier("BIN_000002");
		IROAFeatureBin isOnly = bin(file, 181.0707, 6);
		isOnly.setLtrsBinIdentifier("LTRS_000001");
		// The untargeted map is expected to already hold a list for a freshly added assay, since
		// get is followed by addAll; the IS-only map instead gets a new mutable list through put.
		project.getUntargetedResultsMap().get(assay).addAll(List.of(ltrs, regular));
		project.getIsOnlyResultsMap().put(assay, new ArrayList<>(List.of(isOnly)));
		// The current project is process-wide, so the finally block below resets it even when an
		// assertion fails.
		ClusterFinderCore.setCurrentProject(project);
		try {
			// The panel was built with no project open, so it has to be told about the active
			// assay before the command can find results.
			panel.updateActiveAssay();
			// The command is dispatched by its name string, the same way a button or menu action
			// would send it.
			panel.actionPerformed(new ActionEvent(panel, 0, ClusterFinderCommand.GENERATE_LTRS_IS_REPORT_COMMAND.getName()));

			// The feature table is two private fields deep: the panel's reportPanel, then its
			// resultsPanel.
			FeatureDockable features = (FeatureDockable) field(field(panel, "reportPanel"), "resultsPanel");
			TableModel table = features.getTable().getModel();
			assertEquals(1, table.getRowCount());
			assertEquals(ltrs, table.getValueAt(0, 0));
			// Column 0 holds the LTRS bin itself and column 12 the IS-only bin paired with it.
			assertEquals(isOnly, table.getValueAt(0, 12));
		} finally {
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * GENERATE_TQ_REPORT_COMMAND on the QA/QC panel: the quantitation report takes the
	 * targeted results of the active assay; its MSTUS table keeps the complete-pattern bins found
	 * in every data file.
	 */
	@Test
	void tqReportListsTheTargetedBinsFoundInEveryFile(@TempDir Path dir) throws Exception {
		ClusterFinderConfiguration.initialize();
		// Uses the same in-memory database name as the LTRS report test.
		DerbyDatabase.connect("memory:qcReportJobTest", "clusterfinder", "clustfind", false);
		QaQcPanel panel = new QaQcPanel(dir);
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = new ClusterFinderProject("tq", "qc test", ProjectType.TRU_QUANT);
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		DataFile first = new DataFile("s01.mzML", assay);
		DataFile second = new DataFile("s02.mzML", assay);
		// everywhere gets a second feature from the other data file, so it has been found in both
		// files.
		IROAFeatureBin everywhere = bin(first, 181.0707, 6);
		everywhere.addFeature(bin(second, 181.0707, 6).getFeatures().iterator().next());
		// once has a feature from the first file only, so the MSTUS table must drop it.
		IROAFeatureBin once = bin(first, 205.0971, 11);
		project.getTargetedResultsMap().put(assay, new ArrayList<>(List.of(everywhere, once)));
		ClusterFinderCore.setCurrentProject(project);
		try {
			panel.updateActiveAssay();
			panel.actionPerformed(new ActionEvent(panel, 0, ClusterFinderCommand.GENERATE_TQ_REPORT_COMMAND.getName()));

			// The MSTUS table is three private fields deep: reportPanel, then quantPanel, then
			// featureBinTable.
			MstusPanel mstus = (MstusPanel) field(field(field(panel, "reportPanel"), "quantPanel"), "featureBinTable");
			TableModel table = mstus.getTable().getModel();
			// Of the two targeted bins, only everywhere is found in both data files, giving one
			// row.
			assertEquals(1, table.getRowCount());
		} finally {
			ClusterFinderCore.setCurrentProject(null);
		}
	}
}
