/*
 * Callback interface that receives ExperimentDesignSubsetChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface ExperimentDesignSubsetChangeListener extends EventListener {
    void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event);
}
