/*
 * Runs the database jobs behind the LTRS reference panel against an in-memory Derby database
 * seeded with two compounds and one synonym. The jobs are compound search by synonym and by mass,
 * then creating, loading and deleting a reference feature, and the add command on an empty loaded
 * library. Tasks run on the test thread. The panel test feeds the panel a finished-load event and
 * closes the editor dialog it opens with a Swing timer.
 */
package com.solleren.clusterfinder.gui.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LtrsReferenceLibrary;
import com.solleren.clusterfinder.identification.LoadLibraryTask;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.pubchem.search.CompoundSearchTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.Range;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A compound found in the local database (CompoundSearchTask, as FeatureEditDialog
 * runs it) becomes an LTRS reference feature that LoadLibraryTask reads back; deleting it
 * removes it from the next load.
 */
class LtrsReferenceJobsTest {

	/**
	 * Both seeded compounds fall inside the 179 to 182 mass window that the searches use, so only
	 * the other search arguments tell them apart; Dextrose is a synonym of glucose only.
	 */
	@BeforeAll
	static void connect() throws Exception {
		DerbyDatabase.connect("memory:ltrsJobsTest", "clusterfinder", "clustfind", false);
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, "
				+ "CHEMICAL_FORMULA, EXACT_MASS, NUM_CARBONS) VALUES ('5793', 'PUBCHEM', 'D-Glucose', 'C6H12O6', 180.06339, 6)");
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, "
				+ "CHEMICAL_FORMULA, EXACT_MASS, NUM_CARBONS) VALUES ('6057', 'PUBCHEM', 'Tyrosine', 'C9H11NO3', 181.07389, 9)");
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_SYNONYM VALUES ('5793', 'Dextrose', 'SYN')");
	}

	@Test
	void searchTheDatabaseThenAddLoadAndDeleteAReference() throws Exception {
		// Synonym search (BinIdentityEditorDialog passes exact-name and synonym flags) with a mass window
		CompoundSearchTask search = new CompoundSearchTask("dextr", "", "", "", new Range(179.0, 182.0), false, true, 0);
		search.run();
		assertEquals(TaskState.FINISHED, search.getStatus());
		List<CompoundIdentity> found = new ArrayList<>(search.getResults());
		assertEquals(1, found.size());
		assertEquals("5793", found.get(0).getPrimaryDatabaseId());

		// With the same window holding both compounds, the last argument must leave Tyrosine as
		// the first result.
		CompoundSearchTask byMass = new CompoundSearchTask("", "", "", "", new Range(179.0, 182.0), false, false, 9);
		byMass.run();
		assertEquals("Tyrosine", byMass.getResults().iterator().next().getName());

		// SAVE_LTRS_REFERENCE_FEATURE_COMMAND stores the chosen compound with the chosen adduct
		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		// The created feature's name embeds its new LTRS id, which is the key for the delete
		// below.
		LibraryMsFeature created = LtrsReferenceLibrary.createReferenceFeature(found.get(0), mh);
		String ltrsId = created.getPrimaryIdentity().getLtrsReferenceId();
		assertTrue(created.getName().contains(ltrsId));

		LoadLibraryTask load = new LoadLibraryTask();
		load.run();
		assertEquals(TaskState.FINISHED, load.getStatus());
		// Exactly one reference is expected, since this class's database holds no other. Deleting
		// it at the end leaves the library empty for the other test's load.
		assertEquals(1, load.getReferenceFeatures().size());
		LibraryMsFeature loaded = load.getReferenceFeatures().get(0);
		assertEquals(created.getName(), loaded.getName());
		// The carbon count 6 comes from the glucose compound row.
		assertEquals(6, loaded.getNumCarbons());

		LtrsReferenceLibrary.deleteReferenceFeature(ltrsId);
		load = new LoadLibraryTask();
		load.run();
		assertTrue(load.getReferenceFeatures().isEmpty());
	}

	/** ADD_LTRS_REFERENCE_FEATURE_COMMAND after loading an empty library opens the editor for the first reference. */
	@Test
	void addOnALoadedEmptyLibraryOpensTheEditor(@TempDir Path dir) throws Exception {
		LoadLibraryTask load = new LoadLibraryTask();
		load.run();
		assertTrue(load.getReferenceFeatures().isEmpty());
		LtrsReferencePanel panel = new LtrsReferencePanel(dir);
		// as the task controller reports the finished load
		panel.statusChanged(new TaskStatusEvent(load, TaskState.FINISHED));
		List<Window> shown = new ArrayList<>();
		// The add command opens a FeatureEditDialog that blocks until closed; this timer records
		// and disposes each showing one.
		Timer close = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof FeatureEditDialog && w.isShowing()) {
					shown.add(w);
					w.dispose();
				}
		});
		close.start();
		// Run on the event thread and waited for, so the dialog has opened and been disposed
		// before the timer is stopped.
		SwingUtilities.invokeAndWait(() -> panel.actionPerformed(
				new ActionEvent(panel, 0, ClusterFinderCommand.ADD_LTRS_REFERENCE_FEATURE_COMMAND.getName())));
		close.stop();
		// the shared owner frame disposes the dialog once more, writing its layout into dir again
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, shown.size());
	}
}
