/*
 * Immutable description of one table column: its header name, the value class reported to the
 * table, and whether its cells accept edits.
 */
package com.solleren.clusterfinder.gui.table2;

/**
 * Column information for column based table models
 */
public class ColumnInfo {

    public final String name;
    public final Class columnClass;
    public final boolean editable;

    public ColumnInfo(String name, Class columnClass, boolean editable) {
        this.name = name;
        this.columnClass = columnClass;
        this.editable = editable;
    }
}
