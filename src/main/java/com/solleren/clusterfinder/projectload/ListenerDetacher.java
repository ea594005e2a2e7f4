/*
 * Detaches every listener from a project's experiment design, from its subsets and factors, and
 * from the global `ClusterFinderCore` registry, and keeps copies so the same listeners can be put
 * back later. The constructor does the detaching. Calling `close` or `reattachListeners` restores
 * them, so the object can be used in try-with-resources around work that should fire no change
 * events.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.DatabaseChangeListener;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.gui.events.ExperimentDesignFactorChangeListener;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeListener;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Temporarily removes project and global listeners so they can be reattached later.
 */
final class ListenerDetacher implements AutoCloseable {

    private final ClusterFinderProject project;
    /**
     * Holds only subsets that had at least one listener. Subsets with no listeners are never
     * recorded and are not touched on reattach.
     */
    private final HashMap<ExperimentDesignSubset, LinkedList<ExperimentDesignSubsetChangeListener>> subsetListeners;
    /**
     * Being a set, this keeps only one entry for any listener the design held more than once.
     */
    private final HashSet<ExperimentDesignChangeListener> designListeners;
    /**
     * The TreeMap orders keys by the natural ordering of `ExperimentDesignFactor`, so the factors
     * must be mutually comparable. Factors that compare as equal would share one entry, and the
     * later one's listeners would replace the earlier one's.
     */
    private final TreeMap<ExperimentDesignFactor, LinkedList<ExperimentDesignFactorChangeListener>> factorListeners;
    private final Set<DatabaseChangeListener> globalListeners;

    /**
     * Construction has side effects: listeners are removed as soon as the object is created, not
     * when it is first used.
     */
    ListenerDetacher(ClusterFinderProject project) {
        this.project = Objects.requireNonNull(project, "project");
        this.subsetListeners = new HashMap<>();
        this.factorListeners = new TreeMap<>();
        this.designListeners = new HashSet<>();
        this.globalListeners = ConcurrentHashMap.newKeySet();
        detachListeners();
    }

    private void detachListeners() {
        ExperimentDesign experimentDesign = project.getExperimentDesign();
        for (ExperimentDesignSubset subset : experimentDesign.getDesignSubsets()) {
            if (subset.getEventListeners().isEmpty()) {
                continue;
            }
            // The list is copied before `removeAllListeners` so the saved listeners survive even
            // if `getEventListeners` returns the live list that is then cleared.
            LinkedList<ExperimentDesignSubsetChangeListener> copies =
                    new LinkedList<>(subset.getEventListeners());
            subsetListeners.put(subset, copies);
            subset.removeAllListeners();
        }

        designListeners.addAll(experimentDesign.getListeners());
        // The listeners are read from `experimentDesign` but cleared through a fresh
        // `project.getExperimentDesign()` call. Both refer to the same design unless the project
        // swaps it in between.
        project.getExperimentDesign().removeAllListeners();

        // Unlike subsets, every factor gets an entry, including factors whose list of listeners is
        // empty.
        for (ExperimentDesignFactor factor : experimentDesign.getFactors()) {
            LinkedList<ExperimentDesignFactorChangeListener> copies =
                    new LinkedList<>(factor.getEventListeners());
            factorListeners.put(factor, copies);
            factor.removeAllListeners();
        }

        // Global listeners are copied before `clearListeners` for the same reason the per-object
        // lists are copied first.
        globalListeners.addAll(ClusterFinderCore.getListeners());
        ClusterFinderCore.clearListeners();
    }

    @Override
    public void close() {
        reattachListeners();
    }

    /**
     * Listeners are re-added in this order: subsets, then the design, then factors, then globals.
     * The saved collections are not cleared afterwards, so each further call adds the same
     * listeners again.
     */
    void reattachListeners() {
        for (Map.Entry<ExperimentDesignSubset, LinkedList<ExperimentDesignSubsetChangeListener>> entry
                : subsetListeners.entrySet()) {
            entry.getValue().forEach(listener -> entry.getKey().addListener(listener));
        }

        // The design is looked up again at reattach time, so if the project's design was replaced
        // in the meantime, these listeners go to the new design.
        designListeners.forEach(listener -> project.getExperimentDesign().addListener(listener));

        for (Map.Entry<ExperimentDesignFactor, LinkedList<ExperimentDesignFactorChangeListener>> entry
                : factorListeners.entrySet()) {
            entry.getValue().forEach(listener -> entry.getKey().addListener(listener));
        }

        globalListeners.forEach(ClusterFinderCore::addListener);
    }
}
