/*
 * Renders cell text in a word-wrapping text area and, during painting, resizes each row to the
 * height of its wrapped text.
 */
package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class WrappingTextRenderer extends JTextArea implements TableCellRenderer {

    private static final long serialVersionUID = 7135984416347268526L;

    public WrappingTextRenderer(){
        this.setLineWrap(true);
        this.setWrapStyleWord(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        this.setText(value == null ? "" : value.toString());
        final int width= table.getColumnModel().getColumn(column).getWidth();
        // The width is fixed to the column width first, so that the preferred height is computed
        // for text wrapped at that width.
        this.setSize(width, getPreferredSize().height);
        // grow or shrink the row to fit the wrapped text
        if (table.getRowHeight(row) != getPreferredSize().height) {
            table.setRowHeight(row, getPreferredSize().height);
        }
        return this;
    }

}
