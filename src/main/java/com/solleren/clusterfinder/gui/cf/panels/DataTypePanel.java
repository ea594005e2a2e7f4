/*
 * Shows a toolbar with a "Data type" label and a bold, scaled combo box listing every
 * IroaNumericDataType value, with C12_NORMALIZED preselected. The caller's ItemListener is
 * attached before that preselection, so it also hears the initial change when C12_NORMALIZED is
 * not the model's default first item.
 */
package com.solleren.clusterfinder.gui.cf.panels;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DataTypePanel extends ProjectToolBar {

    private static final long serialVersionUID = -3965036145580683712L;

    public DataTypePanel(ItemListener itemListener) {
        super(null);

        add(new JLabel("Data type: "));

        JComboBox<IroaNumericDataType> comboBox = new JComboBox<>();
        SwingComponents.applyScaledFontAndColor(comboBox, 1.2, null, Font.BOLD);
        comboBox.setModel(new DefaultComboBoxModel<>(IroaNumericDataType.values()));
        comboBox.addItemListener(itemListener);
        comboBox.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The width may vary between 300 and 500 pixels, but the height stays fixed at 30.
        comboBox.setMaximumSize(new Dimension(500, 30));
        comboBox.setMinimumSize(new Dimension(300, 30));

        comboBox.setSelectedItem(IroaNumericDataType.C12_NORMALIZED);
        add(comboBox);
    }

    @Override
    public void refresh(ClusterFinderProject proj, AssayMethod method) {
    }
}
