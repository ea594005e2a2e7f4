/*
 * Shows a single row of controls for choosing a QC standard and a fragmentation ratio pair, plus a
 * button that reloads the pairs. Selection changes in both combo boxes go to the ItemListener
 * given to the constructor. The pair list starts from the whole DataCache pair list, and setItems
 * or the refresh button can replace it later. Every model swap follows the same order: detach the
 * listener, install the new model, clear the selection, reattach the listener, then select the
 * first entry if there is one. As a result, the listener gets one selection event for the new
 * first item and no events from the swap itself.
 */
package com.solleren.clusterfinder.gui.cf.chart.trend;

import com.github.lgooddatepicker.components.DatePicker;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.database.DataCache;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PairSelectionPanel extends JPanel implements ActionListener {
    
	private static final long serialVersionUID = -3445007264748243681L;
	
	private JComboBox qcStandardComboBox;
	private JComboBox fragmentationPairComboBox;
	private ItemListener iListener;
	private DatePicker startDatePicker;
	private DatePicker endDatePicker;
	private JComboBox<String> sampleTypeComboBox;
    

	private static final String REFRESH_PAIRS_COMMAND = "RefreshPairs";

    
	public PairSelectionPanel(ItemListener iListener) {
		
		this.iListener = iListener;
		
		setBorder(new EmptyBorder(10, 10, 10, 10));
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// A sixth, empty column holds the only non-zero weight, so any spare width goes there and
		// the five controls keep their preferred sizes on the left. The empty second row does the
		// same for spare height.
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel qcStandardLabel = new JLabel("QC standard: ");
		GridBagConstraints qcStandardLabelConstraints = new GridBagConstraints();
		qcStandardLabelConstraints.anchor = GridBagConstraints.EAST;
		qcStandardLabelConstraints.insets = new Insets(0, 0, 0, 5);
		qcStandardLabelConstraints.gridx = 0;
		qcStandardLabelConstraints.gridy = 0;
		add(qcStandardLabel, qcStandardLabelConstraints);
		
		qcStandardComboBox = new JComboBox();
		qcStandardComboBox.setPreferredSize(new Dimension(200, 20));
		qcStandardComboBox.addItemListener(this.iListener);
		GridBagConstraints qcStandardComboBoxConstraints = new GridBagConstraints();
		qcStandardComboBoxConstraints.insets = new Insets(0, 0, 0, 5);
		qcStandardComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		qcStandardComboBoxConstraints.gridx = 1;
		qcStandardComboBoxConstraints.gridy = 0;
		add(qcStandardComboBox, qcStandardComboBoxConstraints);
		
		JLabel fragmentationPairLabel = new JLabel("Fragmentation pairs:");
		
		GridBagConstraints fragmentationPairLabelConstraints = new GridBagConstraints();
		fragmentationPairLabelConstraints.anchor = GridBagConstraints.EAST;
		fragmentationPairLabelConstraints.insets = new Insets(0, 0, 0, 5);
		fragmentationPairLabelConstraints.gridx = 2;
		fragmentationPairLabelConstraints.gridy = 0;
		add(fragmentationPairLabel, fragmentationPairLabelConstraints);

		
		// The toArray call fills this array, which is sized to the cached pair count, so the model
		// gets one slot per cached pair.
		LibraryFeatureRatioPair[] pairs = new LibraryFeatureRatioPair[DataCache.getLibraryFeatureRatioPairs().size()];
		pairs = DataCache.getLibraryFeatureRatioPairs().toArray(pairs);
		
		fragmentationPairComboBox = new JComboBox<>(new DefaultComboBoxModel<LibraryFeatureRatioPair>(pairs));
		fragmentationPairComboBox.setPreferredSize(new Dimension(350, 20));
		
		// A DefaultComboBoxModel built from an array selects its first element. Clearing that
		// selection before the listener is attached makes the box start empty and sends the
		// listener nothing.
		fragmentationPairComboBox.setSelectedIndex(-1);
		fragmentationPairComboBox.addItemListener(this.iListener);

		GridBagConstraints fragmentationPairComboBoxConstraints = new GridBagConstraints();
		fragmentationPairComboBoxConstraints.insets = new Insets(0, 0, 0, 5);
		fragmentationPairComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		fragmentationPairComboBoxConstraints.gridx = 3;
		fragmentationPairComboBoxConstraints.gridy = 0;
		add(fragmentationPairComboBox, fragmentationPairComboBoxConstraints);
		
		JButton refreshButton = new JButton("Refresh");
		refreshButton.setActionCommand(REFRESH_PAIRS_COMMAND);
		refreshButton.addActionListener(this);

		GridBagConstraints refreshButtonConstraints = new GridBagConstraints();
		refreshButtonConstraints.gridx = 4;
		refreshButtonConstraints.gridy = 0;
		add(refreshButton, refreshButtonConstraints);
		
	}

	/**
	 * Replaces both lists. The pair box is refilled first and the standards box second, so when
	 * both lists are non-empty the listener handles the first pair before the first standard.
	 */
	public void setItems (Collection<LibraryMsFeature> standards, Collection<LibraryFeatureRatioPair> pairs) {
		
        // Detaching the listener keeps the deselection from setSelectedIndex(-1), and any event
        // from the model swap, away from the listener.
        fragmentationPairComboBox.removeItemListener(iListener);
		
		// A null or empty collection leaves this zero-length array in place, so the box ends up
		// with an empty model.
		LibraryFeatureRatioPair[] pairsArray = new LibraryFeatureRatioPair[0];
		if (pairs != null && !pairs.isEmpty()) { 
			pairsArray = new LibraryFeatureRatioPair[pairs.size()];
			pairsArray = pairs.toArray(pairsArray);
		}
		fragmentationPairComboBox.setModel(new DefaultComboBoxModel<LibraryFeatureRatioPair>(pairsArray));
		fragmentationPairComboBox.setSelectedIndex(-1);
		fragmentationPairComboBox.addItemListener(iListener);

		// The listener is already attached again, so selecting index 0 sends it a selection event
		// for the first pair. Its previous selection was cleared, so no deselection event comes
		// first.
		if (!pairs.isEmpty())
			fragmentationPairComboBox.setSelectedIndex(0);
		
		qcStandardComboBox.removeItemListener(iListener);

		LibraryMsFeature[] standardsArray = new LibraryMsFeature[0];
		if (standards != null && standards.size() > 0) { 
			standardsArray = new LibraryMsFeature[standards.size()];
			standardsArray = standards.toArray(standardsArray);
		}
		qcStandardComboBox.setModel(new DefaultComboBoxModel<LibraryMsFeature>(standardsArray));
		qcStandardComboBox.setSelectedIndex(-1);
		
		
		qcStandardComboBox.addItemListener(iListener);

		// Same pattern as the pairs: the listener receives the first standard when the list has
		// one.
		if (!standards.isEmpty())
			qcStandardComboBox.setSelectedIndex(0);
		
		
	}
	
	@Override 
	public void actionPerformed(ActionEvent apv) {
		
		// Only the refresh button is registered with this command, so other action events are
		// ignored.
		if (apv.getActionCommand().equals(REFRESH_PAIRS_COMMAND))
			reloadPairs();
		
	}
	
	

	
	/**
	 * Reloads the cache and then rebuilds the pair box from the full cached list, in the same
	 * order used by setItems. Unlike setItems, which shows only the pairs passed in, this shows
	 * every cached pair.
	 */
	private void reloadPairs() {
		
		DataCache.reloadLibraryFeatureRatioPairs();
		
		fragmentationPairComboBox.removeItemListener(iListener);

		LibraryFeatureRatioPair[] pairs = new LibraryFeatureRatioPair[DataCache.getLibraryFeatureRatioPairs().size()];
		pairs = DataCache.getLibraryFeatureRatioPairs().toArray(pairs);
		
		DefaultComboBoxModel<LibraryFeatureRatioPair> combomodel = new DefaultComboBoxModel<>(pairs);
		fragmentationPairComboBox.setModel(combomodel);
		
		fragmentationPairComboBox.setSelectedIndex(-1);
		
		fragmentationPairComboBox.addItemListener(iListener);
		
		if (!DataCache.getLibraryFeatureRatioPairs().isEmpty())
			fragmentationPairComboBox.setSelectedIndex(0);
		
	}

}
