/*
 * Database dump formats, each pairing a display name, also returned by toString, with a file
 * extension; two lookups map a name or an extension back to a constant.
 */
package com.solleren.clusterfinder.data.enums;

public enum DbDumpFormat {

	LEGACY("Legacy database dump file", "dbf"),
    V4("V4 database dump file", "dbf4"),
    V4T("V4 database table export file", "dbf4te")
    ;

    private final String name;
    private final String fileExtension;

    private DbDumpFormat(final String name, final String fileExtension) {
        this.name = name;
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /**
     * Matches the display name exactly: "V4 database dump file" gives V4, while null or an unknown
     * name gives null.
     */
    public static DbDumpFormat getFormatByName(String name) {
        for (DbDumpFormat format : values()) {
            if (format.getName().equals(name)) {
                return format;
            }
        }
        return null;
    }

    /**
     * Case-insensitive and without a leading dot: "DBF4" finds V4, but ".dbf4" returns null.
     */
    public static DbDumpFormat getFormatByFileExtension(String extension) {
        for (DbDumpFormat format : values()) {
            if (format.getFileExtension().equalsIgnoreCase(extension)) {
                return format;
            }
        }
        return null;
    }
}
