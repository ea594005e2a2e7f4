/*
 * Selects which tool the application runs; getName returns the display name each constant carries.
 */
package com.solleren.clusterfinder.main;

public enum RunMode {
    RUN_CLUSTER_FINDER("ClusterFinder"),
    RUN_MSMLS("MLS Discovery");

    private final String name;

    private RunMode(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
