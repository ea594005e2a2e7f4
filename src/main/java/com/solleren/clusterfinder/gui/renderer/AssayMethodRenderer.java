package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.AssayMethod;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows an AssayMethod by its method name. Other values keep the default
 * renderer's text, and no focus border is drawn because hasFocus is always passed on as false.
 */
public class AssayMethodRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -9056221369148363662L;

    public AssayMethodRenderer(){
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        if (value instanceof AssayMethod){
            AssayMethod assayMethod = (AssayMethod) value;
            setText(assayMethod.getMethodName());
        }
        return this;
    }
}
