/*
 * Tests the static helpers behind the factor editor and the sample table model.
 * FactorEditorDialog.validateFactor returns error messages for a proposed name and level list.
 * saveFactor creates or rewrites a factor from two parallel lists: the existing level each row
 * came from (null for a new one) and the names to give. SampleTable.SampleTableModel loads a
 * design and shows one row per sample with a column per factor. It writes edits back to the
 * samples and the design.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SamplePropertiesRulesTest {

	/**
	 * Level names in the factor's own order.
	 */
	private static List<String> levelNames(ExperimentDesignFactor factor) {
		return factor.getLevels().stream().map(ExperimentDesignLevel::getName).collect(Collectors.toList());
	}

	@Test
	void factorAndLevelEditsGoThroughTheDesign() {
		ExperimentDesign design = ExperimentDesign.createDefault();
		AtomicInteger events = new AtomicInteger();
		design.addListener(e -> events.incrementAndGet());

		// A repeated level name with the name "Sample type" yields two messages; an empty name
		// with the single level A also yields two.
		Collection<String> errors = FactorEditorDialog.validateFactor(design, null, "Sample type", List.of("A", "A"));
		assertEquals(2, errors.size(), errors.toString());
		assertEquals(2, FactorEditorDialog.validateFactor(design, null, "", List.of("A")).size());

		// A new factor: no original levels (two nulls) and the names A and B, saved with a single
		// event.
		ExperimentDesignFactor group = FactorEditorDialog.saveFactor(design, null, "Group",
				Arrays.asList(null, null), List.of("A", "B"));
		assertSame(group, design.getFactorByName("Group"));
		assertEquals(List.of("A", "B"), levelNames(group));
		assertEquals(1, events.get());

		ExperimentalSample s1 = new ExperimentalSample("S1", "one");
		ExperimentalSample s2 = new ExperimentalSample("S2", "two");
		s1.addDesignLevel(group.getLevelByName("A"));
		s2.addDesignLevel(group.getLevelByName("B"));
		design.addSamples(List.of(s1, s2));
		// Reset so that only the edit below is counted.
		events.set(0);

		// A renamed to A2, B removed, C added: one event, samples follow the renamed level
		FactorEditorDialog.saveFactor(design, group, "Group",
				Arrays.asList(group.getLevelByName("A"), null), List.of("A2", "C"));
		assertEquals(1, events.get());
		assertEquals(List.of("A2", "C"), levelNames(group));
		assertEquals("A2", s1.getLevel(group).getName());
		// S2 had B, so it is left with no level for this factor.
		assertNull(s2.getLevel(group));

		// a renamed factor replaces the old one and keeps the samples' levels
		ExperimentDesignFactor treatment = FactorEditorDialog.saveFactor(design, group, "Treatment",
				Arrays.asList(group.getLevelByName("A2"), group.getLevelByName("C")), List.of("A2", "C"));
		assertNull(design.getFactorByName("Group"));
		assertSame(treatment, design.getFactorByName("Treatment"));
		assertEquals("A2", s1.getLevel(treatment).getName());
		// the complete design subset knows the new levels, so the sample is still in it
		assertTrue(design.getSamplesForDesignSubset(design.getCompleteDesignSubset()).contains(s1));
	}

	@Test
	void sampleTableShowsTheDesignAndWritesEnabledBack() {
		ExperimentDesign design = ExperimentDesign.createDefault();
		ExperimentDesignFactor group = FactorEditorDialog.saveFactor(design, null, "Group",
				Arrays.asList(null, null), List.of("A", "B"));
		ExperimentalSample sample = new ExperimentalSample("S1", "one");
		sample.addDesignLevel(group.getLevelByName("B"));
		design.addSample(sample);
		AtomicInteger events = new AtomicInteger();
		design.addListener(e -> events.incrementAndGet());

		SampleTable.SampleTableModel model = new SampleTable.SampleTableModel();
		model.loadDesign(design);
		assertEquals(1, model.getRowCount());
		// Three fixed columns plus one per factor.
		assertEquals(3 + design.getFactors().size(), model.getColumnCount());
		int groupColumn = model.findColumn("Group");
		assertSame(group.getLevelByName("B"), model.getValueAt(0, groupColumn));

		// Column 0 is the enabled flag; setting it writes to the sample and fires one design
		// event.
		model.setValueAt(false, 0, 0);
		assertFalse(sample.isEnabled());
		assertEquals(1, events.get());

		// getDesignText gives a tab-separated header line and one line per sample, here two lines
		// in all.
		String[] lines = model.getDesignText().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("Sample ID\tSample name"));
		assertTrue(lines[1].startsWith("S1\tone"));
		assertTrue(Arrays.asList(lines[1].split("\t")).contains("B"));
	}
}
