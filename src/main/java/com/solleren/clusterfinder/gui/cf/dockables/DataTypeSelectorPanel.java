/*
 * Builds a one-row panel with a "Data type:" label and a combo box of QC metrics. The caller's
 * ItemListener is attached to the combo, so selection changes go straight to the caller, and
 * getSelectedMetric reads the current choice back.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel where the user selects the data type they want to look
 * at in order to examine QC metrics.
 * 
 */
public class DataTypeSelectorPanel extends JPanel {
	
	private static final long serialVersionUID = -3445007264748243681L;
	private JComboBox dataTypeComboBox;

	/**
	 * Create the panel.
	 */
	public DataTypeSelectorPanel(ItemListener parent) {
		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Two columns and one row; the extra Double.MIN_VALUE entries add a trailing column and
		// row of near-zero weight, so the label and combo keep their natural size at the left.
		gridBagLayout.columnWidths = new int[] {0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblNewLabel = new JLabel("Data type:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		add(lblNewLabel, gbc_lblNewLabel);
		
		// Only eight of the enum's values are offered, all of them ones the chart's metric lookup
		// handles; the model selects its first item, RT, at creation, so a selection exists from
		// the start.
		dataTypeComboBox = new JComboBox<QcDataType>(new DefaultComboBoxModel<QcDataType>(new QcDataType[] {
				QcDataType.RT, QcDataType.C12_MONOISOTOPIC_MZ, QcDataType.C13_MONOISOTOPIC_MZ,
				QcDataType.C12_PLUS_ONE_RATIO, QcDataType.C13_MINUS_ONE_RATIO, QcDataType.C12_AREA,
				QcDataType.C13_AREA, QcDataType.C13_C12_AREA_RATIO}));  
		dataTypeComboBox.setPreferredSize(new Dimension(250, 20));
		dataTypeComboBox.setMinimumSize(new Dimension(100, 20));
		// The listener is attached after the model is filled, so building the list sends no events
		// to the parent.
		dataTypeComboBox.addItemListener(parent);
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 0;
		add(dataTypeComboBox, gbc_comboBox);

	}
	
	/**
	 * The cast holds because the model contains only QcDataType values.
	 */
	public QcDataType getSelectedMetric() {
		return (QcDataType)dataTypeComboBox.getSelectedItem();
	}

}
