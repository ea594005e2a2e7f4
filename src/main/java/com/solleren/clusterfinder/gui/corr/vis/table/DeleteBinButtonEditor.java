/*
 * Cell editor that shows a button and, when editing stops, passes the cell's IROAFeatureBin to
 * CorrelationMatrixTable.forwardBinDelete. A click ends editing, and JTable then asks for the
 * editor value. That call forwards the bin once and returns the cell value unchanged.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.IROAFeatureBin;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class DeleteBinButtonEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 6053903035737555273L;
    private JButton button;
    private boolean isPushed;
    private IROAFeatureBin bin;
    private Object value;

    private CorrelationMatrixTable parentTable;

    public DeleteBinButtonEditor(JCheckBox checkBox, CorrelationMatrixTable parentTable, String label, Icon icon) {
        super(checkBox);

        this.parentTable = parentTable;

        button = new JButton(label);
        button.setOpaque(true);
        if (icon != null) {
            button.setIcon(icon);
        }
        button.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    // Stopping editing makes the table read getCellEditorValue, which is where the
                    // delete is forwarded. Exceptions raised along that chain are caught here.
                    fireEditingStopped();
                } catch (Exception ex) {
                }
            }
        });

    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        bin = null;

        // The flag is armed at the start of every edit, so any stop of editing, not only a click,
        // forwards the bin.
        this.isPushed = true;
        if (isSelected) {
            button.setForeground(table.getSelectionForeground());
            button.setBackground(table.getSelectionBackground());
        } else {
            button.setForeground(table.getForeground());
            button.setBackground(table.getBackground());
        }
        this.value = value;

        // A value that is not a bin leaves bin null, and that null is what gets forwarded.
        if (value instanceof IROAFeatureBin) {
            this.bin = (IROAFeatureBin) value;
        }

        return button;
    }

    @Override
    public Object getCellEditorValue() {
        if (isPushed) {
            this.parentTable.forwardBinDelete(bin);
            // The reset means repeated reads of the value during one edit forward the bin only
            // once.
            isPushed = false;

        }

        // The original value is returned, so the cell's content stays the same after editing.
        return value;
    }
}
