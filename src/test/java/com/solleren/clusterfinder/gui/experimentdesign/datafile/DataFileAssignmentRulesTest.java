/*
 * Tests the static helpers behind the batch and sample reassignment dialogs on a shared two-sample
 * design, counting the change events the design fires. BatchAssignDialog.assignBatch gives each
 * file's parent sample a level of the standard batch factor. ReassignSampleDialog.reassignSample
 * moves files to another sample. Each call is expected to fire exactly one event.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.StandardFactors;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * JUnit builds a new instance for each test method, so every test starts from fresh fields and an
 * event count of zero.
 */
class DataFileAssignmentRulesTest {

	private final AssayMethod assay = new AssayMethod("M1", "Method");
	private final ExperimentDesign design = ExperimentDesign.createDefault();
	private final ExperimentalSample s1 = new ExperimentalSample("S1", "one");
	private final ExperimentalSample s2 = new ExperimentalSample("S2", "two");
	private final DataFile f1 = new DataFile("f1.mzML", assay);
	private final DataFile f2 = new DataFile("f2.mzML", assay);
	private final AtomicInteger events = new AtomicInteger();

	DataFileAssignmentRulesTest() {
		s1.addDataFile(f1);
		s2.addDataFile(f2);
		design.addSamples(List.of(s1, s2));
		// The listener is registered after the samples are added, so setup does not raise the
		// count.
		design.addListener(e -> events.incrementAndGet());
	}

	@Test
	void batchIsALevelOfTheBatchFactorGivenToTheFilesSamples() {
		// f3 was never added to a sample; the call must still complete and change only S1 and S2.
		DataFile unassigned = new DataFile("f3.mzML", assay);
		BatchAssignDialog.assignBatch(design, List.of(f1, f2, unassigned), "B1");

		// After the call the design holds the batch factor with the single level B1. The same
		// level instance is on both samples, and one event covers the whole batch.
		ExperimentDesignFactor batch = design.getFactorByName(StandardFactors.BATCH.getName());
		assertNotNull(batch);
		assertEquals(1, batch.getLevels().size());
		assertSame(batch.getLevelByName("B1"), s1.getLevel(batch));
		assertSame(batch.getLevelByName("B1"), s2.getLevel(batch));
		assertEquals(1, events.get());
		// Both samples stay in the complete design subset, so that subset has to include the new
		// level.
		assertTrue(design.getSamplesForDesignSubset(design.getCompleteDesignSubset()).contains(s1));

		// an existing batch is reused, a new one is added and replaces the sample's batch
		BatchAssignDialog.assignBatch(design, List.of(f1), "B1");
		BatchAssignDialog.assignBatch(design, List.of(f2), "B2");
		// B1 for f1 adds no level, and B2 for f2 adds a second one that replaces S2's batch level.
		// Each of the three calls fired one event, giving 3.
		assertEquals(2, batch.getLevels().size());
		assertEquals("B2", s2.getLevel(batch).getName());
		assertEquals("B1", s1.getLevel(batch).getName());
		assertEquals(3, events.get());
	}

	@Test
	void reassignedFileLeavesItsSampleForTheChosenOne() {
		// f1 leaves S1's file list for the method and joins S2's, and its parent sample becomes
		// S2, all with a single event.
		ReassignSampleDialog.reassignSample(design, List.of(f1), s2);

		assertFalse(s1.getDataFilesForMethod(assay).contains(f1));
		assertTrue(s2.getDataFilesForMethod(assay).contains(f1));
		assertSame(s2, f1.getParentSample());
		assertEquals(1, events.get());
	}
}
