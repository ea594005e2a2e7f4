/*
 * Callback interface that receives MsFeatureChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface MsFeatureChangeListener extends EventListener {
    void msFeatureChanged(MsFeatureChangeEvent event);
}
