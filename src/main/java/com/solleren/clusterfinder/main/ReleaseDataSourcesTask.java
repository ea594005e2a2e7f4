/*
 * Background task that asks every data source from DataSourceFactory to release its memory, then
 * releases the data sources themselves.
 */
package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseDataSourcesTask extends BackgroundTask {

    private static final Logger LOG2 = LoggerFactory.getLogger(ReleaseDataSourcesTask.class);

    @Override
    public Void computeInBackground() {
        try {
            // A failure in this loop is logged and does not stop the factory-level release that
            // follows.
            DataSourceFactory.getDataSources().values().stream().forEach((dsb) -> {
                dsb.releaseMemory();
            });
        } catch (Exception e) {
            LOG2.error("Failed to release data sources", e);
        }
        DataSourceFactory.releaseDataSources();

        return null;
    }

    @Override
    public Object doInBackground() throws Exception {
        return computeInBackground();
    }



}
