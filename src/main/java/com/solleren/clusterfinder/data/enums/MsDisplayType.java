/*
 * Two MS display modes whose description, "Average" or "Individual", is returned by both
 * getDescription and toString. There is no lookup from a description back to its constant.
 */
package com.solleren.clusterfinder.data.enums;

public enum MsDisplayType {

    AVERAGE_MS("Average"),
    INDIVIDUAL_MS("Individual");
    private final String projectDescription;

    private MsDisplayType(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public String getDescription() {
        return projectDescription;
    }

    @Override
    public String toString() {
        return projectDescription;
    }    
}
