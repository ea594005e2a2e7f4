/*
 * Table cell renderer that shows a CompoundLibrary by its library name. Other values keep the
 * default text, and no focus border is drawn because hasFocus is passed on as false.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.CompoundLibrary;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class NameCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -2256032699275318337L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        super.getTableCellRendererComponent(table, value, isSelected, false, rows, columns);
        if (value instanceof CompoundLibrary){
            CompoundLibrary library = (CompoundLibrary) value;
            setText(library.getLibraryName());
        }
        return this;
    }

}
