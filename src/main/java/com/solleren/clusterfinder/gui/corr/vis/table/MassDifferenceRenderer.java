/*
 * Paints correlation matrix cells holding a CorrelationDataObject as an HTML label inside a panel.
 * The label shows the observed m/z difference and adds a bold second line with the
 * charge-corrected difference when the two features have different absolute charges. Text turns
 * white when the cell is selected, and a red 3 px border appears when it is both selected and
 * focused. The icon is a warning when no formula or mass difference explains the value. The panel
 * and label are static and reused for every cell.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class MassDifferenceRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -8171361341618373851L;
    private static final JPanel rendererPanel = new JPanel(new BorderLayout(0, 0));
    private static final JLabel rendererLabel = new JLabel("");

    public MassDifferenceRenderer() {
        rendererPanel.add(rendererLabel, BorderLayout.CENTER);
        // The panel is opaque and the label transparent, so only the panel paints a background
        // behind the text.
        rendererPanel.setOpaque(true);
        rendererLabel.setOpaque(false);
    }
    /**
     * The format is fetched once, when the class loads, and reused for every cell.
     */
    private static final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
    private static final Icon WARNING_ICON = SwingComponents.loadSizedIcon("warning", 24);
    private static final Icon ACTIVE_TAB_ICON = SwingComponents.loadSizedIcon("activeTab", 24);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The shared label is reset first, so values that are not CorrelationDataObjects render as
        // an empty panel.
        rendererLabel.setText("");
        rendererLabel.setIcon(null);
        if (value instanceof CorrelationDataObject) {
            CorrelationDataObject cdo = (CorrelationDataObject) value;

            String html = "<HTML>";
            html += mzFormat.format(cdo.getObservedMzDifference());
            // Example: features of charge 1 and 2 give two lines, while two features of charge 2
            // give only the observed value.
            if (cdo.getFeatureOne().getAbsoluteCharge() != cdo.getFeatureTwo().getAbsoluteCharge()) {
                html += "<BR><B>" + mzFormat.format(cdo.getChargeCorrectedMzDifference()) + "</B>";
            }

            rendererLabel.setText(html);
            if (isSelected) {
                rendererLabel.setForeground(Color.WHITE);
            } else {
                rendererLabel.setForeground(Color.BLACK);
            }
            // A selected cell without focus gets no border; only the selected and focused cell is
            // outlined.
            if (isSelected && hasFocus) {
                rendererPanel.setBorder(new LineBorder(Color.RED, 3));
            } else {
                rendererPanel.setBorder(null);
            }

            // Both collections must be empty for the warning icon; either one having entries gives
            // the activeTab icon.
            if (cdo.getFormulas().isEmpty() && cdo.getMassDifferences().isEmpty()) {
                rendererLabel.setIcon(WARNING_ICON);
                rendererLabel.setToolTipText("Mass difference un-explained");
            } else {
                rendererLabel.setIcon(ACTIVE_TAB_ICON);
                rendererLabel.setToolTipText("Mass difference has possible explanation");
            }
        }

        return rendererPanel;
    }
}
