/*
 * Callback interface that receives MsFeatureSetChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface MsFeatureSetChangeListener extends EventListener {
    void msFeatureSetChanged(MsFeatureSetChangeEvent event);
}
