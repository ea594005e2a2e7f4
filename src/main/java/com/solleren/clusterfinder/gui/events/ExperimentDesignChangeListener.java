/*
 * Callback interface that receives ExperimentDesignChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface ExperimentDesignChangeListener extends EventListener {
    void experimentDesignChanged(ExperimentDesignChangeEvent event);
}
