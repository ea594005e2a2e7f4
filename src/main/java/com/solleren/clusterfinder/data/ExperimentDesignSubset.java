package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A named selection of design levels, for example the levels of the groups to compare. A sample
 * belongs to the subset unless, for a factor whose levels the subset selects, the sample has a
 * level that is not selected (see {@link ExperimentDesign#getSamplesForDesignSubset}).
 */
public class ExperimentDesignSubset implements Serializable {

    private static final long serialVersionUID = 1965013562519226337L;

    private String subsetName;
    private TreeSet<ExperimentDesignLevel> levels;
    private ParameterSetStatus status;

    @JsonIgnore
    private transient Set<ExperimentDesignSubsetChangeListener> eventListeners;

    /**
     * Used by deserialization.
     */
    protected ExperimentDesignSubset() {
        levels = new TreeSet<>();
        // Status stays null until deserialization sets it.
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    public ExperimentDesignSubset(String subsetName) {
        this.subsetName = subsetName;
        this.levels = new TreeSet<>();
        this.status = ParameterSetStatus.CREATED;
        this.eventListeners = ConcurrentHashMap.newKeySet();
    }

    public void addLevel(ExperimentDesignLevel level) {
        // Status and event change only when the level was not already selected, matched by factor
        // name and level name.
        if (levels.add(level)) {
            status = ParameterSetStatus.CHANGED;
            fireSubsetEvent();
        }
    }

    /**
     * Package-private, used to rebuild the complete design; it fires even when the levels are
     * unchanged.
     */
    void setLevels(Collection<ExperimentDesignLevel> newLevels) {
        levels.clear();
        levels.addAll(newLevels);
        status = ParameterSetStatus.CHANGED;
        fireSubsetEvent();
    }

    /**
     * The live set, package-private.
     */
    Collection<ExperimentDesignLevel> getLevels() {
        return levels;
    }

    /**
     * True when the sample's level for every factor the subset selects levels of is selected, or
     * missing. Factors and levels are matched by name, so levels read back from a file match the
     * current ones.
     */
    boolean includes(ExperimentalSample sample) {
        // Groups selected level names by factor name: A, B of Group and Sample of Type give
        // {Group=[A, B], Type=[Sample]}.
        Map<String, Set<String>> selected = levels.stream()
                .filter(l -> l.getParentFactor() != null)
                .collect(Collectors.groupingBy(l -> l.getParentFactor().getName(),
                        Collectors.mapping(ExperimentDesignLevel::getName, Collectors.toSet())));
        for (Map.Entry<ExperimentDesignFactor, ExperimentDesignLevel> cell : sample.getDesignCell().entrySet()) {
            Set<String> levelNames = selected.get(cell.getKey().getName());
            // Excluded only on a conflict: with Group {A, B} selected, a sample in Group C is left
            // out, and a sample with no Group level stays in.
            if (levelNames != null && cell.getValue() != null && !levelNames.contains(cell.getValue().getName())) {
                return false;
            }
        }
        return true;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    public void addListener(ExperimentDesignSubsetChangeListener listener) {
        getEventListeners().add(listener);
    }

    public Set<ExperimentDesignSubsetChangeListener> getEventListeners() {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }
        return eventListeners;
    }

    public void removeAllListeners() {
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    private void fireSubsetEvent() {
        ExperimentDesignSubsetChangeEvent event = new ExperimentDesignSubsetChangeEvent(this);
        getEventListeners().forEach(listener -> listener.experimentDesignSubsetChanged(event));
    }

    @Override
    public String toString() {
        return subsetName;
    }
}
