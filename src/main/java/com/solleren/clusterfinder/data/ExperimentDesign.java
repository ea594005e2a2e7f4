package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.main.ControlLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The experiment design of a project: its factors with their levels, its samples with the level
 * each has for each factor, and subsets of levels to select samples by. The first subset is the
 * complete design, which holds every level and so every sample.
 *
 * Every change fires an {@link ExperimentDesignChangeEvent} to the listeners, unless events are
 * suppressed; after a batch of changes made with events suppressed, callers fire one event
 * themselves.
 */
@JsonPropertyOrder({ "factors", "samples", "designSubsets" })
public class ExperimentDesign implements Serializable {

    private static final long serialVersionUID = 3263400412183637226L;
    private static final String COMPLETE_DESIGN = "Complete design";

    private TreeSet<ExperimentDesignFactor> factors;
    private TreeSet<ExperimentalSample> samples;
    private List<ExperimentDesignSubset> designSubsets;
    private ParameterSetStatus status;

    @JsonIgnore
    private transient boolean suppressEvents;

    @JsonIgnore
    private transient Set<ExperimentDesignChangeListener> eventListeners;

    public ExperimentDesign() {
        factors = new TreeSet<>();
        samples = new TreeSet<>();
        designSubsets = new ArrayList<>();
        // Index 0 must stay the complete design: getCompleteDesignSubset and the subList(1, ...)
        // clears rely on it.
        designSubsets.add(new ExperimentDesignSubset(COMPLETE_DESIGN));
        status = ParameterSetStatus.CREATED;
        // A concurrent set lets listeners be added or removed while an event is being delivered.
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    /**
     * A design with no samples and only the sample type factor.
     */
    public static ExperimentDesign createDefault() {
        ExperimentDesign design = new ExperimentDesign();
        design.factors.add(ControlLevel.getControlTypeFactor());
        // Run after adding the factor so the complete design holds the sample type levels.
        design.refreshCompleteDesignSubset();
        return design;
    }

    ///////////////////////////
    // listeners

    public void addListener(ExperimentDesignChangeListener listener) {
        getListeners().add(listener);
    }

    public Set<ExperimentDesignChangeListener> getListeners() {
        // Transient, so Java deserialization leaves it null; it is recreated on first use.
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }
        return eventListeners;
    }

    public void removeAllListeners() {
        // Replaced rather than cleared, so a delivery already iterating the old set finishes on
        // it.
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    public void setSuppressEvents(boolean suppressEvents) {
        this.suppressEvents = suppressEvents;
    }

    /**
     * Notifies the listeners with the current status; nothing happens while events are
     * suppressed.
     */
    public void fireExperimentDesignEvent() {
        if (suppressEvents) {
            return;
        }
        ExperimentDesignChangeEvent event = new ExperimentDesignChangeEvent(this);
        getListeners().forEach(listener -> listener.experimentDesignChanged(event));
    }

    public void fireExperimentDesignEvent(ParameterSetStatus status) {
        // Stored even while events are suppressed; only the notification is skipped.
        this.status = status;
        fireExperimentDesignEvent();
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    ///////////////////////////
    // factors and levels

    /**
     * The live factor set, sorted by name.
     */
    public Set<ExperimentDesignFactor> getFactors() {
        return factors;
    }

    public ExperimentDesignFactor[] getOrderedFactors() {
        // Ordered by factor name, since the set is a TreeSet.
        return factors.toArray(new ExperimentDesignFactor[0]);
    }

    public ExperimentDesignFactor getFactorByName(String name) {
        return factors.stream()
                .filter(f -> f.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public void addFactor(ExperimentDesignFactor factor) {
        factors.add(factor);
        // Refreshed before firing so listeners see the complete design with the new factor's
        // levels. Factor changes mark the design SIGNIFICANTLY_CHAGED, sample changes only
        // CHANGED.
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    /**
     * Removes the factor and the levels samples and subsets had for it.
     */
    public void removeFactor(ExperimentDesignFactor factor) {
        factors.remove(factor);
        // The cell is a TreeMap ordered by factor name, so the entry of any same-named factor is
        // removed.
        samples.forEach(s -> s.getDesignCell().remove(factor));
        // Matches by factor name and level name, because the factor's level set is a TreeSet.
        designSubsets.forEach(subset -> subset.getLevels().removeIf(l -> factor.getLevels().contains(l)));
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    /**
     * Removes the level from its factor; samples that had it have no level for that factor then.
     */
    public void removeLevel(ExperimentDesignLevel level) {
        if (level.getParentFactor() != null) {
            level.getParentFactor().removeLevel(level);
        }
        // Identity test: only cells holding this exact level object are cleared.
        samples.forEach(s -> s.getDesignCell().values().removeIf(l -> l == level));
        designSubsets.forEach(subset -> subset.getLevels().remove(level));
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    ///////////////////////////
    // samples

    /**
     * The live sample set, sorted by sample id.
     */
    public Set<ExperimentalSample> getSamples() {
        return samples;
    }

    public boolean isEmpty() {
        return samples.isEmpty();
    }

    /**
     * The sample with the highest id.
     */
    public ExperimentalSample getLastSample() {
        // Throws NoSuchElementException on an empty design; check isEmpty first.
        return samples.last();
    }

    public void addSample(ExperimentalSample sample) {
        // Samples are keyed by id: one whose id is already present is not added, and the existing
        // sample stays.
        samples.add(sample);
        fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
    }

    public void addSamples(Collection<ExperimentalSample> newSamples) {
        samples.addAll(newSamples);
        fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
    }

    public void removeSamples(Collection<ExperimentalSample> samplesToRemove) {
        samples.removeAll(samplesToRemove);
        fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
    }

    /**
     * Detaches the files from the samples they belong to.
     */
    public void removeDataFiles(Collection<DataFile> files) {
        // Every file is removed from every method set of every sample, matched by file name.
        samples.forEach(s -> files.forEach(s::removeDataFile));
        fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
    }

    /**
     * Samples that lack a level for at least one factor of the design.
     */
    public Collection<ExperimentalSample> getSamplesWithIncompleteDesign() {
        return samples.stream()
                .filter(s -> factors.stream().anyMatch(f -> s.getLevel(f) == null))
                .collect(Collectors.toList());
    }

    ///////////////////////////
    // subsets

    public Collection<ExperimentDesignSubset> getDesignSubsets() {
        return designSubsets;
    }

    public ExperimentDesignSubset getCompleteDesignSubset() {
        // Relies on index 0 being the complete design.
        return designSubsets.get(0);
    }

    /**
     * The samples in the subset: a sample is left out when, for a factor whose levels the subset
     * selects, it has a level that is not selected. Sorted by sample id.
     */
    public Collection<ExperimentalSample> getSamplesForDesignSubset(ExperimentDesignSubset subset) {
        return samples.stream()
                .filter(subset::includes)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The enabled samples of the subset.
     */
    public Collection<ExperimentalSample> getActiveSamplesForDesignSubset(ExperimentDesignSubset subset) {
        return samples.stream()
                .filter(ExperimentalSample::isEnabled)
                .filter(subset::includes)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private void refreshCompleteDesignSubset() {
        // Every level of every factor; for example, factors Group {A, B} and Type {Sample} give
        // three levels.
        getCompleteDesignSubset().setLevels(factors.stream()
                .flatMap(f -> f.getLevels().stream())
                .collect(Collectors.toList()));
    }

    ///////////////////////////
    // whole design

    /**
     * Back to the default design: no samples, only the sample type factor, no subsets but the
     * complete design.
     */
    public void clearDesign() {
        samples.clear();
        factors.clear();
        // Re-added so a cleared design always has the sample type factor.
        factors.add(ControlLevel.getControlTypeFactor());
        // Drops every subset except the complete design at index 0.
        designSubsets.subList(1, designSubsets.size()).clear();
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    /**
     * Takes the factors and samples of the other design. A sample that has the id of one of the
     * current samples keeps that sample's data files.
     */
    public void replaceDesign(ExperimentDesign design) {
        // Files are carried over before the old samples are cleared; addDataFile also points each
        // file at its new sample.
        for (ExperimentalSample sample : design.getSamples()) {
            ExperimentalSample current = findSample(sample.getSampleId());
            if (current != null) {
                current.getDataFilesMap().values().forEach(files -> files.forEach(sample::addDataFile));
            }
        }
        factors.clear();
        // The other design's factor objects are shared, not copied.
        factors.addAll(design.getFactors());
        samples.clear();
        samples.addAll(design.getSamples());
        // Other subsets are dropped; their levels belonged to the replaced factors.
        designSubsets.subList(1, designSubsets.size()).clear();
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    /**
     * Adds the factors and levels of the other design that this one lacks (matched by name), then
     * its samples. A sample whose id is already present gets the levels of the appended sample;
     * the others are added.
     */
    public void appendDesign(ExperimentDesign design) {
        for (ExperimentDesignFactor factor : design.getFactors()) {
            ExperimentDesignFactor current = getFactorByName(factor.getName());
            if (current == null) {
                // A factor missing here is taken over as the same object, with its levels.
                factors.add(factor);
                continue;
            }
            for (ExperimentDesignLevel level : factor.getLevels()) {
                if (current.getLevelByName(level.getName()) == null) {
                    // A new level object, so the other design's level keeps its own parent factor.
                    current.addLevel(new ExperimentDesignLevel(level.getName(), level.getLevelDescription()));
                }
            }
        }
        for (ExperimentalSample sample : design.getSamples()) {
            ExperimentalSample current = findSample(sample.getSampleId());
            if (current == null) {
                // A new sample is the appended object itself; its cell is then pointed at this
                // design's levels.
                current = sample;
                samples.add(sample);
            }
            // Iterates a copy because current may be the sample itself, whose cell is written in
            // the loop.
            for (ExperimentDesignLevel level : new ArrayList<>(sample.getDesignCell().values())) {
                // A level with no match here gives null, which addDesignLevel ignores, so the
                // sample keeps its earlier level for that factor.
                current.addDesignLevel(matchingLevel(level));
            }
        }
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    /**
     * Replaces this design with the factors of the template and copies of its samples, carrying
     * their levels and enabled state but not their data files.
     */
    public void importDataFromTemplate(ExperimentDesign template) {
        factors.clear();
        factors.addAll(template.getFactors());
        samples.clear();
        for (ExperimentalSample sample : template.getSamples()) {
            // The copy keeps id and name only; data files and MLS targets are not carried over.
            ExperimentalSample copy = new ExperimentalSample(sample.getSampleId(), sample.getName());
            copy.setEnabled(sample.isEnabled());
            // These are the template's level objects, which belong to the factors taken above.
            sample.getDesignCell().values().forEach(copy::addDesignLevel);
            samples.add(copy);
        }
        refreshCompleteDesignSubset();
        fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
    }

    private ExperimentalSample findSample(String sampleId) {
        return samples.stream()
                .filter(s -> s.getSampleId().equals(sampleId))
                .findFirst()
                .orElse(null);
    }

    /**
     * This design's level with the factor name and level name of the given one, or null.
     */
    private ExperimentDesignLevel matchingLevel(ExperimentDesignLevel level) {
        // Null in or an unattached level gives null out.
        if (level == null || level.getParentFactor() == null) {
            return null;
        }
        ExperimentDesignFactor factor = getFactorByName(level.getParentFactor().getName());
        return factor == null ? null : factor.getLevelByName(level.getName());
    }
}
