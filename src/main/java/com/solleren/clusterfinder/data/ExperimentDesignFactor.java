package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.events.ExperimentDesignFactorChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignFactorChangeListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A factor of the experiment design (for example "Sample type" or "Experimental group") with its
 * levels. Factors are ordered by name; levels within a factor are unique by name. Listeners hear
 * about added levels and about the factor being enabled or disabled.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "factorId")
public class ExperimentDesignFactor implements Serializable, Comparable<ExperimentDesignFactor> {

    private static final long serialVersionUID = 7725103366839016316L;

    private String factorId;
    private String factorName;
    private boolean enabled;
    private TreeSet<ExperimentDesignLevel> levels;

    @JsonIgnore
    private transient Set<ExperimentDesignFactorChangeListener> eventListeners;

    /**
     * Used by deserialization.
     */
    protected ExperimentDesignFactor() {
        // A deserialized factor starts with an empty level set; factorId and name come from the
        // file.
        levels = new TreeSet<>();
    }

    public ExperimentDesignFactor(String factorName) {
        // The id is also the Jackson identity property, so other references to this factor in a
        // saved project are written as it.
        this.factorId = DataPrefix.EXPERIMENTAL_FACTOR.getName() + UUID.randomUUID().toString();
        this.factorName = factorName;
        this.enabled = true;
        this.levels = new TreeSet<>();
    }

    public String getName() {
        return factorName;
    }

    /**
     * The level becomes a level of this factor. A level named like one the factor already has is
     * not added.
     */
    public void addLevel(ExperimentDesignLevel level) {
        // Checked before setParentFactor, so a rejected level keeps its own parent.
        if (getLevelByName(level.getName()) != null) {
            return;
        }
        // Set before insertion because the TreeSet orders levels by parent factor name; a level
        // inserted first would be placed under the empty name.
        level.setParentFactor(this);
        levels.add(level);
        fireFactorEvent(ParameterSetStatus.ADDED);
    }

    boolean removeLevel(ExperimentDesignLevel level) {
        // Events fire only when a level was actually removed.
        boolean removed = levels.remove(level);
        if (removed) {
            fireFactorEvent(ParameterSetStatus.REMOVED);
        }
        return removed;
    }

    /**
     * Levels sorted by name.
     */
    public Collection<ExperimentDesignLevel> getLevels() {
        return levels;
    }

    /**
     * The level with exactly this name, or null.
     */
    public ExperimentDesignLevel getLevelByName(String levelName) {
        return levels.stream()
                .filter(l -> l.getName().equals(levelName))
                .findFirst()
                .orElse(null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Fires even when the value did not change.
        fireFactorEvent(enabled ? ParameterSetStatus.ENABLED : ParameterSetStatus.DISABLED);
    }

    public void addListener(ExperimentDesignFactorChangeListener listener) {
        getEventListeners().add(listener);
    }

    /**
     * The live listener set; it is not saved with the project.
     */
    public Set<ExperimentDesignFactorChangeListener> getEventListeners() {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }
        return eventListeners;
    }

    public void removeAllListeners() {
        // Replaced rather than cleared, so a delivery in progress finishes on the old set.
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    private void fireFactorEvent(ParameterSetStatus status) {
        ExperimentDesignFactorChangeEvent event = new ExperimentDesignFactorChangeEvent(this, status);
        getEventListeners().forEach(listener -> listener.factorStatusChanged(event));
    }

    @Override
    public int compareTo(ExperimentDesignFactor o) {
        // Name only: two factors with the same name are one key in TreeSets and TreeMaps, and a
        // null name throws.
        return factorName.compareTo(o.getName());
    }

    @Override
    public String toString() {
        return factorName;
    }
}
