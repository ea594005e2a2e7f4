/*
 * Table cell renderer that formats Date values with the application's shared date-time format.
 * Anything else keeps the default text, and hasFocus is passed on as false so no focus border
 * appears.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 4678031402363201987L;

    public DateRenderer(){
        super();
    }



    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        if (value instanceof Date){
            setText(ClusterFinderConfiguration.getDateTimeFormat().format(value));
        }
        return this;
    }
}
