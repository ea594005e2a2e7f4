/*
 * Callback interface that receives DatabaseChangeEvent notifications.
 */
package com.solleren.clusterfinder.gui.events;

import java.util.EventListener;

public interface DatabaseChangeListener extends EventListener {
    void databaseChanged(DatabaseChangeEvent event);
}
