package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.ChemicalModificationCache;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses a polarity and one of the adducts or composite modifications known for it. The selector
 * starts in positive polarity with its default modification; changing the polarity reloads the
 * modification list and selects the default modification of the new polarity. Modification
 * listeners are told of item events of the modification list only.
 */
public class ModificationSelector extends JPanel {

	private static final long serialVersionUID = -2130657340457812675L;

	private JComboBox<Polarity> polarityComboBox;
	private JComboBox<ChemicalModification> modificationComboBox;

	public ModificationSelector() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblPolarity = new JLabel("Polarity");
		GridBagConstraints gbc_lblPolarity = new GridBagConstraints();
		gbc_lblPolarity.insets = new Insets(0, 0, 0, 5);
		gbc_lblPolarity.anchor = GridBagConstraints.EAST;
		gbc_lblPolarity.gridx = 0;
		gbc_lblPolarity.gridy = 0;
		add(lblPolarity, gbc_lblPolarity);

		// The model selects its first polarity, Positive, which is why the constructor loads the
		// positive list.
		polarityComboBox = new JComboBox<Polarity>(
				new DefaultComboBoxModel<Polarity>(new Polarity[] { Polarity.Positive, Polarity.Negative }));
		GridBagConstraints gbc_polarityComboBox = new GridBagConstraints();
		gbc_polarityComboBox.insets = new Insets(0, 0, 0, 5);
		gbc_polarityComboBox.gridx = 1;
		gbc_polarityComboBox.gridy = 0;
		add(polarityComboBox, gbc_polarityComboBox);

		JLabel lblModification = new JLabel("Adduct");
		GridBagConstraints gbc_lblModification = new GridBagConstraints();
		gbc_lblModification.insets = new Insets(0, 0, 0, 5);
		gbc_lblModification.anchor = GridBagConstraints.EAST;
		gbc_lblModification.gridx = 2;
		gbc_lblModification.gridy = 0;
		add(lblModification, gbc_lblModification);

		modificationComboBox = new JComboBox<ChemicalModification>();
		GridBagConstraints gbc_modificationComboBox = new GridBagConstraints();
		gbc_modificationComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_modificationComboBox.gridx = 3;
		gbc_modificationComboBox.gridy = 0;
		add(modificationComboBox, gbc_modificationComboBox);

		// The list is filled and set to its default before the polarity listener is added; the
		// listener only handles later polarity changes.
		loadModifications(Polarity.Positive);
		modificationComboBox.setSelectedItem(ChemicalModificationCache.getDefaultModification(Polarity.Positive));

		polarityComboBox.addItemListener(event -> {
			// A polarity change fires DESELECTED for the old item and SELECTED for the new one;
			// acting on SELECTED alone reloads the list once.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				Polarity polarity = (Polarity) event.getItem();
				loadModifications(polarity);
				// Modification listeners may also be told of this default selection.
				modificationComboBox.setSelectedItem(ChemicalModificationCache.getDefaultModification(polarity));
			}
		});
	}

	private void loadModifications(Polarity polarity) {
		// Replacing the model drops the previous list and its selection. The new model starts on
		// its first entry.
		modificationComboBox.setModel(new DefaultComboBoxModel<ChemicalModification>(
				ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity).toArray(new ChemicalModification[0])));
	}

	public ChemicalModification getSelectedModification() {
		return (ChemicalModification) modificationComboBox.getSelectedItem();
	}

	public ChemicalModification getAdduct() {
		return getSelectedModification();
	}

	/**
	 * Switches to the polarity of the modification (reloading the list if it changes) and selects
	 * it; null clears the selection.
	 */
	public void setAdduct(ChemicalModification adduct) {
		// The polarity is set first because its listener reloads the list and selects the default,
		// which would otherwise replace the adduct. If that polarity is already selected, nothing
		// is reloaded. An adduct missing from the list leaves the current selection.
		if (adduct != null)
			polarityComboBox.setSelectedItem(adduct.getPolarity());
		modificationComboBox.setSelectedItem(adduct);
	}

	/**
	 * A new polarity reloads the modification list and selects its default modification.
	 */
	public void setPolarity(Polarity polarity) {
		// Selecting the current polarity fires no SELECTED event, so the chosen modification is
		// kept. A polarity not in the list is ignored.
		polarityComboBox.setSelectedItem(polarity);
	}

	public void addModificationListener(ItemListener listener) {
		modificationComboBox.addItemListener(listener);
	}

	public void removeModificationListener(ItemListener listener) {
		modificationComboBox.removeItemListener(listener);
	}

	/**
	 * Lets the user change the polarity and the modification, or locks both.
	 */
	public void setSelectionEnabled(boolean enabled) {
		// The labels stay enabled.
		polarityComboBox.setEnabled(enabled);
		modificationComboBox.setEnabled(enabled);
	}

	public void setSelectable(boolean selectable) {
		setSelectionEnabled(selectable);
	}

	public void setActive(boolean active) {
		setSelectionEnabled(active);
	}
}
