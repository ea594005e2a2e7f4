package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solleren.clusterfinder.data.enums.DataPrefix;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

/**
 * One level of an experiment design factor, for example "GroupA" of "Experimental group". A level
 * belongs to the factor it was added to. Jackson writes a level in full once (inside its factor)
 * and as its levelId wherever else it appears, so samples and subsets keep pointing at the same
 * level after a project is read back.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "levelId")
public class ExperimentDesignLevel implements Serializable, Comparable<ExperimentDesignLevel> {

    private static final long serialVersionUID = -5297950183914066339L;

    /**
     * A missing parent or name sorts as the empty string. Because ordering depends on the parent's
     * name, a level must not change factor while it is in a sorted set.
     */
    private static final Comparator<ExperimentDesignLevel> ORDER = Comparator
            .comparing((ExperimentDesignLevel l) -> l.getParentFactor() == null ? "" : l.getParentFactor().getName())
            .thenComparing(l -> l.getName() == null ? "" : l.getName());

    private String levelId;
    private String levelName;
    private String levelDescription;
    private ExperimentDesignFactor parentFactor;
    private boolean enabled;

    /**
     * Used by deserialization.
     */
    protected ExperimentDesignLevel() {
    }

    public ExperimentDesignLevel(String levelName) {
        // The description defaults to the name.
        this(levelName, levelName);
    }

    public ExperimentDesignLevel(String levelName, String levelDescription) {
        // Prefix plus a random UUID; this is the Jackson identity written wherever the level is
        // referenced.
        this.levelId = DataPrefix.EXPERIMENTAL_FACTOR_LEVEL.getName() + UUID.randomUUID().toString();
        this.levelName = levelName;
        this.levelDescription = levelDescription;
        this.enabled = true;
    }

    public ExperimentDesignLevel(String levelName, ExperimentDesignFactor parentFactor) {
        this(levelName, levelName);
        // Sets the parent but does not add the level to the factor's level set.
        this.parentFactor = parentFactor;
    }

    public String getName() {
        return levelName;
    }

    public String getLevelDescription() {
        return levelDescription;
    }

    public String getLevelId() {
        return levelId;
    }

    public ExperimentDesignFactor getParentFactor() {
        return parentFactor;
    }

    /**
     * Package-private; ExperimentDesignFactor.addLevel sets it before inserting the level.
     */
    void setParentFactor(ExperimentDesignFactor parentFactor) {
        this.parentFactor = parentFactor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * By factor name, then level name.
     */
    @Override
    public int compareTo(ExperimentDesignLevel o) {
        return ORDER.compare(this, o);
    }

    @Override
    public String toString() {
        return levelName;
    }
}
