/*
 * Callback interface that receives status changes of experiment design factors.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface ExperimentDesignFactorChangeListener extends EventListener {
    void factorStatusChanged(ExperimentDesignFactorChangeEvent event);
}
