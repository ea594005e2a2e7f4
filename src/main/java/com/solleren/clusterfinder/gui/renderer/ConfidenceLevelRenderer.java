/*
 * Table cell renderer that shows a CompoundIdentificationConfidence by its level id instead of its
 * default text. Other values keep the default renderer's text, and no focus border is drawn
 * because hasFocus is passed on as false.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ConfidenceLevelRenderer extends DefaultTableCellRenderer{

    private static final long serialVersionUID = -2256032699275318337L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        super.getTableCellRendererComponent(table, value, isSelected, false, rows, columns);
        if (value instanceof CompoundIdentificationConfidence){
            CompoundIdentificationConfidence confidenceLevel = (CompoundIdentificationConfidence) value;
            setText(confidenceLevel.getLevelId());
        }
        return this;
    }
}
