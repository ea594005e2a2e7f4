/*
 * Table cell renderer that shows a ChemicalModification by its name, while other values keep the
 * text the default renderer gives them.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.ChemicalModification;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ChemicalModificationRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -8120750009905302122L;
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        // Forcing hasFocus to false means a focused cell is drawn without the focus border.
        super.getTableCellRendererComponent(table, value, isSelected, false, rows, columns);
        if (value instanceof ChemicalModification){
            ChemicalModification chemicalModification = (ChemicalModification) value;
            setText(chemicalModification.getName());
        }
        return this;
    }

}
