/*
 * Callback interface that receives ParameterChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface ParameterChangeListener extends EventListener {
    void parameterChanged(ParameterChangeEvent event);
}
