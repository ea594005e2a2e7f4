/*
 * Table cell renderer that shows a DataFile by its file name and a null cell as no text. No focus
 * border is drawn because hasFocus is passed on as false.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.DataFile;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DataFileRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 5113558740669031372L;

    public DataFileRenderer(){
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        // Any other value type keeps the toString text that the default renderer set above.
        if (value==null){
            setText(null);
        } else if (value instanceof DataFile){
            DataFile dataFile = (DataFile) value;
            setText(dataFile.getFileName());
        }
        return this;
    }
}
