/*
 * Holds three export choices and reads or writes them straight from the widgets, so the widgets
 * are the only state and each getter returns whatever is on screen at that moment. The bin type
 * list can be switched between every category and a smaller subset, keeping the current choice
 * when it still fits. The overridden setEnabled locks or unlocks every child with the panel.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.enums.IROABinExportCategory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.Format;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Bin subset options of the export dialogs: the bin type, the quality score cutoff and whether
 * C12 orphans are included. The type list starts with every category; setBasicBinTypes limits it
 * to the IROA bin subsets.
 */
public class BinExportOptionsPanel extends JPanel {

	private static final long serialVersionUID = -5702462155373853718L;

	/**
	 * Five entries, shown in this order after setBasicBinTypes; the first one is the fallback
	 * selection when the old choice is not among them.
	 */
	private static final IROABinExportCategory[] BASIC_BIN_TYPES = new IROABinExportCategory[] {
			IROABinExportCategory.IDENTIFIED_BINS, IROABinExportCategory.IDENTIFIED_AND_POSSIBLE_BINS,
			IROABinExportCategory.MANUAL_BINS, IROABinExportCategory.APPROVED_BINS, IROABinExportCategory.ALL_BINS };

	private JComboBox<IROABinExportCategory> binTypeComboBox;
	private JFormattedTextField scoreCutoffTextField;
	private JCheckBox includeOrphansCheckBox;

	public BinExportOptionsPanel() {
		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 holds the labels; columns 1 and 2 each have weight 1.0, so they share extra
		// width equally between the text field and the check box.
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblBinType = new JLabel("Feature subset");
		GridBagConstraints gbc_lblBinType = new GridBagConstraints();
		gbc_lblBinType.insets = new Insets(0, 0, 5, 5);
		gbc_lblBinType.anchor = GridBagConstraints.EAST;
		gbc_lblBinType.gridx = 0;
		gbc_lblBinType.gridy = 0;
		add(lblBinType, gbc_lblBinType);

		// Starts with every enum constant; DefaultComboBoxModel selects the first item of a
		// non-empty array, so a new panel already has a bin type.
		binTypeComboBox = new JComboBox<IROABinExportCategory>(
				new DefaultComboBoxModel<IROABinExportCategory>(IROABinExportCategory.values()));
		GridBagConstraints gbc_binTypeComboBox = new GridBagConstraints();
		// Spans columns 1 and 2 so the list is as wide as the text field and check box below it
		// together.
		gbc_binTypeComboBox.gridwidth = 2;
		gbc_binTypeComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_binTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_binTypeComboBox.gridx = 1;
		gbc_binTypeComboBox.gridy = 0;
		add(binTypeComboBox, gbc_binTypeComboBox);

		JLabel lblQualityScoreCutoff = new JLabel("Quality score cutoff (0-100)");
		GridBagConstraints gbc_lblQualityScoreCutoff = new GridBagConstraints();
		gbc_lblQualityScoreCutoff.anchor = GridBagConstraints.EAST;
		gbc_lblQualityScoreCutoff.insets = new Insets(0, 0, 0, 5);
		gbc_lblQualityScoreCutoff.gridx = 0;
		gbc_lblQualityScoreCutoff.gridy = 1;
		add(lblQualityScoreCutoff, gbc_lblQualityScoreCutoff);

		// With no Format the text is kept as typed and is only parsed when getQcScoreCutoff is
		// called.
		scoreCutoffTextField = new JFormattedTextField((Format) null);
		// A new panel reads back a cutoff of 0.
		scoreCutoffTextField.setText("0");
		scoreCutoffTextField.setColumns(10);
		GridBagConstraints gbc_scoreCutoffTextField = new GridBagConstraints();
		gbc_scoreCutoffTextField.insets = new Insets(0, 0, 0, 5);
		gbc_scoreCutoffTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_scoreCutoffTextField.gridx = 1;
		gbc_scoreCutoffTextField.gridy = 1;
		add(scoreCutoffTextField, gbc_scoreCutoffTextField);

		includeOrphansCheckBox = new JCheckBox("Include C12 orphan features if present");
		GridBagConstraints gbc_includeOrphansCheckBox = new GridBagConstraints();
		gbc_includeOrphansCheckBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_includeOrphansCheckBox.gridx = 2;
		gbc_includeOrphansCheckBox.gridy = 1;
		add(includeOrphansCheckBox, gbc_includeOrphansCheckBox);
	}

	public IROABinExportCategory getBinType() {
		return (IROABinExportCategory) binTypeComboBox.getSelectedItem();
	}

	/**
	 * A category missing from the current list leaves the selection unchanged.
	 */
	public void setBinType(IROABinExportCategory binType) {
		binTypeComboBox.setSelectedItem(binType);
	}

	/**
	 * Empty text gives 0; other non-numeric text throws NumberFormatException.
	 */
	public double getQcScoreCutoff() {
		String text = scoreCutoffTextField.getText().trim();
		// Trimming first makes blank text count as empty: "   " gives 0, " 75 " gives 75.0.
		return text.isEmpty() ? 0 : Double.parseDouble(text);
	}

	public void setQcScoreCutoff(double qcScoreCutoff) {
		// Double.toString writes 75 as "75.0", which getQcScoreCutoff parses back to 75.0, so a
		// value set here reads back unchanged.
		scoreCutoffTextField.setText(Double.toString(qcScoreCutoff));
	}

	public boolean isIncludeOrphans() {
		return includeOrphansCheckBox.isSelected();
	}

	public void setIncludeOrphans(boolean includeOrphans) {
		includeOrphansCheckBox.setSelected(includeOrphans);
	}

	public void setFullBinTypes() {
		setBinTypes(IROABinExportCategory.values());
	}

	public void setBasicBinTypes() {
		setBinTypes(BASIC_BIN_TYPES);
	}

	/**
	 * Keeps the selected category if the new list holds it, otherwise selects the first one.
	 */
	private void setBinTypes(IROABinExportCategory[] binTypes) {
		// The selection must be read before setModel, because the new model replaces it and starts
		// on its own first item; if the old item is missing, the following setSelectedItem leaves
		// that first item selected, e.g. a category outside the basic five becomes
		// IDENTIFIED_BINS.
		Object selected = binTypeComboBox.getSelectedItem();
		binTypeComboBox.setModel(new DefaultComboBoxModel<IROABinExportCategory>(binTypes));
		binTypeComboBox.setSelectedItem(selected);
	}

	/**
	 * Enables or disables the option fields together with the panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// getComponents returns the labels too, so they are greyed out with the fields; only
		// direct children of this panel are changed.
		for (Component component : getComponents())
			component.setEnabled(enabled);
	}
}
