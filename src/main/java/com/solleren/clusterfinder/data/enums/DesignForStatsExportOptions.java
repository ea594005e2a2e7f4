/*
 * Options for exporting the design, each with a label from getName; toString is not overridden and
 * returns the constant name.
 */
package com.solleren.clusterfinder.data.enums;

public enum DesignForStatsExportOptions {

    ALL_FACTORS("All factors separately"), 
    CONCAT_FACTORS("Create groups (for IROA portal sbmission)");

    private final String name;

    private DesignForStatsExportOptions(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches constant identifiers like "ALL_FACTORS", not labels; null returns null early.
     */
    public static DesignForStatsExportOptions getOptionByName(String name) {
        if(name == null) {
            return null;
        }

        for (DesignForStatsExportOptions option : DesignForStatsExportOptions.values()) {
            if (option.name().equals(name)) {
                return option;
            }
        }

        return null;
    }

}
