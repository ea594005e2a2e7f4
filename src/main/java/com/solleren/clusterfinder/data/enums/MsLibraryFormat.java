/*
 * Library file formats, each with a display name (from toString) and a file extension;
 * getFormatByFileExtension maps an extension back to its format.
 */
package com.solleren.clusterfinder.data.enums;

public enum MsLibraryFormat {

    CEF("Compound Exchange Format (XML)", "CEF"),
    MSP("NIST format", "MSP"),
    IROA("IROA format", "cflib"),
    TSV("TAB-sepatated text (MLSDiscovery export)", "tsv"),
    CEF_IROA("Compound Exchange Format for IROA","ICEF");
    private final String name;
    private final String fileExtension;

    private MsLibraryFormat(String name, String fileExtension) {
        this.name = name;
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares ignoring case, so "cef" and "CEF" both give CEF, and "icef" gives CEF_IROA. The
     * extension must come without a leading dot, since ".cef" matches nothing; null also returns
     * null.
     */
    public static MsLibraryFormat getFormatByFileExtension(String fileExtension) {

        for (MsLibraryFormat format : MsLibraryFormat.values()) {
            if (format.getFileExtension().equalsIgnoreCase(fileExtension)) {
                return format;
            }
        }
        return null;
    }
}
