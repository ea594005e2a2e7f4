/*
 * Draws a table header cell by taking the label configured by SortIconHeaderRenderer, making it
 * transparent and placing it in a panel. Background colour set on the renderer goes to that panel.
 * The alignment settings put the text centred above the icon. getSortIcon supplies the
 * look-and-feel ascending or descending icon through the SortIcon enum, but only for the column
 * the row sorter is keyed on.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.renderer.SortIconHeaderRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;

public class SortableHeaderRenderer extends SortIconHeaderRenderer {

    private static final long serialVersionUID = 1797287493076324455L;
    private final javax.swing.JPanel panel = new javax.swing.JPanel();
    private SortIconHeaderRenderer renderer;

    public SortableHeaderRenderer() {
        setHorizontalAlignment(LEFT);
        setHorizontalTextPosition(CENTER);
        setVerticalAlignment(CENTER);
        setVerticalTextPosition(TOP);
        setUI(new SortHeaderLabelUI());
        panel.setLayout(new BorderLayout(0, 0));
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass fills in text and sort icon; clearing opacity lets the panel's background
        // show through.
        JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        renderer.setOpaque(false);
        // Re-adding the same label to BorderLayout.CENTER replaces the centre component, so the
        // panel never holds more than one label.
        panel.add(renderer, BorderLayout.CENTER);
        // A null header value yields no component at all, though the label is still placed in the
        // panel.
        if (value == null) {
            return null;
        } else {
            return panel;
        }
    }

    @Override
    public void setBackground(Color bg) {
        // Field initializers run after the superclass constructor, so panel can still be null if
        // that constructor calls this override.
        if (panel != null) {
            panel.setBackground(bg);
        }
    }

    // Wraps the look-and-feel sort icons; painting is left to the UI
    private enum SortIcon implements Icon {

        /**
         * Icons are read from UIManager when the enum is first used, under the look and feel
         * active at that moment.
         */
        ASCENDING(UIManager.getIcon("Table.ascendingSortIcon")), DESCENDING(UIManager.getIcon("Table.descendingSortIcon"));
        private final Icon icon;

        private SortIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return icon.getIconHeight();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconWidth();
        }
    }

    @Override
    protected Icon getSortIcon(JTable table, int column) {
        RowSorter.SortKey key = getSortKey(table, column);
        // The sort key holds a model index; converting it to a view index makes the icon follow
        // the column when columns are moved.
        if (key != null && table.convertColumnIndexToView(key.getColumn()) == column) {
            SortOrder sortOrder = key.getSortOrder();
            switch (sortOrder) {
                case ASCENDING:
                    return SortIcon.ASCENDING;
                case DESCENDING:
                    return SortIcon.DESCENDING;
                // UNSORTED and any other order fall through and show no icon.
                default:
                    break;
            }
        }
        return null;
    }
}
