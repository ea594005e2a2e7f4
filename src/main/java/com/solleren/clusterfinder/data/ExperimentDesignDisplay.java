package com.solleren.clusterfinder.data;

/**
 * A view that shows the experiment design of the current project and can be told to show it
 * again after the design was replaced.
 */
public interface ExperimentDesignDisplay {

    /**
     * Implementations show the design again from the current project.
     */
    void reloadDesign();
}
