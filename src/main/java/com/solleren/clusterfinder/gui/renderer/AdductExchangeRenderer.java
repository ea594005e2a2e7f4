/*
 * Table cell renderer that shows an AdductExchange as its mass difference, formatted with the
 * application's shared m/z number format. Any other value keeps the text the default renderer
 * gives it.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.AdductExchange;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AdductExchangeRenderer   extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -5038797169323198505L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        // Passing false for hasFocus means a focused cell gets no focus border, while the
        // selection colors still come from the default renderer.
        super.getTableCellRendererComponent(table, value, isSelected, false, rows, columns);
        if (value instanceof AdductExchange){
            AdductExchange adductExchange = (AdductExchange) value;
            setText(ClusterFinderConfiguration.getMzFormat().format(adductExchange.getMassDifference()));
        }
        return this;
    }
}
