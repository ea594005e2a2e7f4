/*
 * Exercises ExperimentDesign's change events and its bookkeeping of factors, levels, samples and
 * subsets. The first test records event statuses through design, complete-subset and factor
 * listeners. It checks which changes are reported, which are held back while events are
 * suppressed, and that nothing arrives once listeners are removed. The second test assigns levels
 * to samples and checks subset selection, detection of incomplete designs, filtering of disabled
 * samples, and the cleanup of samples when a level or factor is removed.
 */
package com.solleren.clusterfinder.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignFactorChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExperimentDesignTest {

    /**
     * Builds a factor holding one level per given name, in order; the factor is not yet part of
     * any design.
     */
    private static ExperimentDesignFactor factor(String name, String... levels) {
        ExperimentDesignFactor factor = new ExperimentDesignFactor(name);
        for (String level : levels) {
            factor.addLevel(new ExperimentDesignLevel(level));
        }
        return factor;
    }

    /**
     * Reduces samples to a set of their ids, so the assertions ignore order.
     */
    private static Set<String> ids(Collection<ExperimentalSample> samples) {
        return samples.stream().map(ExperimentalSample::getSampleId).collect(Collectors.toSet());
    }

    @Test
    void designChangesReachListeners() {
        ExperimentDesign design = new ExperimentDesign();
        List<ParameterSetStatus> designEvents = new ArrayList<>();
        List<ExperimentDesignSubsetChangeEvent> subsetEvents = new ArrayList<>();
        // The lambda's parameter type is written out to select the design-change listener; only
        // each event's status is recorded.
        design.addListener((ExperimentDesignChangeEvent e) -> designEvents.add(e.getStatus()));
        design.getCompleteDesignSubset().addListener(subsetEvents::add);

        ExperimentDesignFactor group = factor("Group", "A", "B");
        List<ExperimentDesignFactorChangeEvent> factorEvents = new ArrayList<>();
        group.addListener(factorEvents::add);
        // Adding a factor that already has two levels gives one SIGNIFICANTLY_CHAGED design event
        // and one complete-subset event.
        design.addFactor(group);
        // A level added after the factor joined the design reaches the factor's listener, whose
        // first event is ADDED, but adds no further design event.
        group.addLevel(new ExperimentDesignLevel("C"));
        assertEquals(List.of(ParameterSetStatus.SIGNIFICANTLY_CHAGED), designEvents);
        assertEquals(1, subsetEvents.size(), "the complete design subset took the new factor's levels");
        assertEquals(ParameterSetStatus.ADDED, factorEvents.get(0).getStatus());

        // While events are suppressed, adding a sample and then removing a snapshot of all samples
        // reports nothing.
        design.setSuppressEvents(true);
        design.addSample(new ExperimentalSample("S1", "one"));
        design.removeSamples(List.copyOf(design.getSamples()));
        assertEquals(1, designEvents.size(), "suppressed changes are not reported");
        design.setSuppressEvents(false);
        // Once suppression is lifted, the fired status is reported as given, and removing level C
        // then reports SIGNIFICANTLY_CHAGED.
        design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
        design.removeLevel(group.getLevelByName("C"));
        assertEquals(List.of(ParameterSetStatus.SIGNIFICANTLY_CHAGED, ParameterSetStatus.CHANGED,
                ParameterSetStatus.SIGNIFICANTLY_CHAGED), designEvents);

        // After the listeners are removed, changes are still made, but the recorded list stays at
        // three statuses.
        design.removeAllListeners();
        design.addSample(new ExperimentalSample("S2", "two"));
        assertEquals(3, designEvents.size());
    }

    @Test
    void samplesTakeOneLevelPerFactorAndSubsetsSelectByLevel() {
        ExperimentDesign design = new ExperimentDesign();
        ExperimentDesignFactor group = factor("Group", "A", "B");
        ExperimentDesignFactor dose = factor("Dose", "low", "high");
        design.addFactor(group);
        design.addFactor(dose);

        ExperimentalSample s1 = new ExperimentalSample("S1", "one");
        // B and then A are added for the same factor, so only A remains; a null level is accepted
        // without an error.
        s1.addDesignLevel(group.getLevelByName("B"));
        s1.addDesignLevel(group.getLevelByName("A"));
        s1.addDesignLevel(dose.getLevelByName("low"));
        s1.addDesignLevel(null);
        assertSame(group.getLevelByName("A"), s1.getLevel(group), "a new level replaces the old one of its factor");
        assertSame(group.getLevelByName("A"), s1.getLevel(new ExperimentDesignFactor("Group")),
                "cells are found by factor name");

        ExperimentalSample s2 = new ExperimentalSample("S2", "two");
        s2.addDesignLevel(group.getLevelByName("B"));
        s2.addDesignLevel(dose.getLevelByName("low"));
        ExperimentalSample s3 = new ExperimentalSample("S3", "three");
        s3.addDesignLevel(dose.getLevelByName("high"));
        // getLastSample gives S3 even though S3 comes first in the list passed here.
        design.addSamples(List.of(s3, s1, s2));
        assertEquals("S3", design.getLastSample().getSampleId());
        // Only S3 lacks a Group level; S1 and S2 each hold one level of both factors.
        assertEquals(Set.of("S3"), ids(design.getSamplesWithIncompleteDesign()));

        ExperimentDesignSubset groupA = new ExperimentDesignSubset("A only");
        groupA.addLevel(group.getLevelByName("A"));
        assertEquals(Set.of("S1", "S3"), ids(design.getSamplesForDesignSubset(groupA)),
                "a sample with another level of a selected factor is left out, one without a level is kept");
        assertEquals(Set.of("S1", "S2", "S3"), ids(design.getSamplesForDesignSubset(design.getCompleteDesignSubset())));
        // Disabling S1 drops it from the active samples of the subset, which leaves only S3.
        s1.setEnabled(false);
        assertEquals(Set.of("S3"), ids(design.getActiveSamplesForDesignSubset(groupA)));

        // Removing a level or a factor from the design also clears it from the samples that held
        // it, and one factor remains.
        design.removeLevel(group.getLevelByName("B"));
        assertNull(s2.getLevel(group));
        design.removeFactor(dose);
        assertNull(s1.getLevel(dose));
        assertEquals(1, design.getFactors().size());
    }
}
