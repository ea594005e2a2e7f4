/*
 * Modal dialog that shows an IROA feature bin and lets the user choose a compound library for an
 * assay method and one entry from that library. Choosing a library in the combo box reloads the
 * LibraryEntryTable below it through itemStateChanged. The Add button only passes its event,
 * tagged with the ADD_MSMS_TO_LIBRARY command name, to the listener given by the caller, which can
 * then read the selected library, bin and entry through the getters. Escape and Cancel both close
 * the dialog without changing anything.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms.library;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class AddMsmsDialog extends JDialog implements ItemListener
{

	private static final long serialVersionUID = -3157636610074087538L;

	private JPanel panel;
	private JButton cancelButton;
	private JButton addBinsButton;

	private static final Icon dialogIcon = SwingComponents.loadSizedIcon("avgSpectrum", 32);
	private JComboBox librarySelectorComboBox;
	private LibraryEntryTable table;
	
	private IROAFeatureBin activeBin;
	private JLabel lblNewLabel;


	/**
	 * actionListener receives only the Add button's events, method limits which libraries are
	 * offered, and activeBin must be non-null because its toString fills the header label and its
	 * identity picks the initial row.
	 */
	public AddMsmsDialog(ActionListener actionListener, AssayMethod method, IROAFeatureBin activeBin)
	{
		setPreferredSize(new Dimension(1000, 400));
		
		setTitle("Add MSMS for selected bin to the library entry");
		setIconImage( ( (ImageIcon) dialogIcon ).getImage());
		// Application modality blocks input to the other windows until the dialog is disposed, so
		// the caller waits on a consistent selection.
		setModalityType(ModalityType.APPLICATION_MODAL);
		
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		this.activeBin = activeBin;
		
		panel = new JPanel();
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Three real columns plus a trailing entry: columns 1 and 2 share any extra width equally,
		// and row 2, which holds the table, takes all extra height.
		gbl_panel.columnWidths = new int[]
		{ 57, 0, 0, 0 };
		gbl_panel.rowHeights = new int[]
		{ 0, 0, 0, 0, 0 };
		gbl_panel.columnWeights = new double[]
		{ 0.0, 1.0, 1.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[]
		{ 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		lblNewLabel = new JLabel(activeBin.toString());
		SwingComponents.applyFontAndColor(lblNewLabel, Color.BLUE, Font.BOLD);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 0;

		panel.add(lblNewLabel, gbc_lblNewLabel);
		JLabel lblNewLabel_3 = new JLabel("Library: ");
		GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
		gbc_lblNewLabel_3.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_3.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_3.gridx = 0;
		gbc_lblNewLabel_3.gridy = 1;
		panel.add(lblNewLabel_3, gbc_lblNewLabel_3);

		// Raw collection of the libraries linked to this method; it feeds the combo box and is
		// checked below to decide whether the current library can be preselected.
		Collection compoundLibrariesForMethod = ClusterFinderCore.getCurrentProject().getCompoundLibrariesForMethod(method);
		librarySelectorComboBox = new JComboBox(new SortedComboBoxModel(compoundLibrariesForMethod));
		GridBagConstraints gbc_librarySelectorComboBox = new GridBagConstraints();
		gbc_librarySelectorComboBox.gridwidth = 2;
		gbc_librarySelectorComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_librarySelectorComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_librarySelectorComboBox.gridx = 1;
		gbc_librarySelectorComboBox.gridy = 1;
		panel.add(librarySelectorComboBox, gbc_librarySelectorComboBox);

		// Shared by the Escape key binding and the Cancel button, so both just dispose the dialog.
		ActionListener acl = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dispose();
			}
		};
		rootPane.registerKeyboardAction(acl, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		/* Add bins button */
		addBinsButton = new JButton(ClusterFinderCommand.ADD_MSMS_TO_LIBRARY.getName());
		// The command string lets the shared listener tell this button's event apart from its
		// other sources.
		addBinsButton.setActionCommand(ClusterFinderCommand.ADD_MSMS_TO_LIBRARY.getName());
		addBinsButton.addActionListener(actionListener);

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(acl);

		table = new LibraryEntryTable();
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		//preselect the current library if it is available for this method
		CompoundLibrary currentLibrary = ClusterFinderCore.getMainWindow().getLibraryPanel().getCurrentLibrary();
		
		// The current library is preselected only if this method offers it; otherwise the table
		// stays empty until the user picks a library.
		if ( compoundLibrariesForMethod.contains(currentLibrary) ){
			librarySelectorComboBox.setSelectedItem(currentLibrary);
			table.loadLibrary(currentLibrary);
		}
		// Registered after the preselection so that setSelectedItem above does not trigger a
		// second loadLibrary call.
		librarySelectorComboBox.addItemListener(this);

		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridwidth = 3;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 2;
		panel.add(scrollPane, gbc_scrollPane);
				
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.anchor = GridBagConstraints.EAST;
		gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
		gbc_cancelButton.gridx = 1;
		gbc_cancelButton.gridy = 3;
		panel.add(cancelButton, gbc_cancelButton);
		
		GridBagConstraints gbc_addBinsButton = new GridBagConstraints();
		gbc_addBinsButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_addBinsButton.gridx = 2;
		gbc_addBinsButton.gridy = 3;
		panel.add(addBinsButton, gbc_addBinsButton);
		
		// Makes Enter trigger the Add button anywhere in the dialog.
		SwingUtilities.getRootPane(this.addBinsButton).setDefaultButton(addBinsButton);
		
		//select the library entry matching the compound identity of the bin
		if(this.activeBin.getPrimaryIdentity() != null)
			if (this.activeBin.getPrimaryIdentity().getCompoundIdentity() != null)
				table.selectCompound(this.activeBin.getPrimaryIdentity().getCompoundIdentity());
		
		// Sizes the dialog from the preferred size set above, 1000 by 400.
		pack();
	}

	
	public CompoundLibrary getSelectedLibrary()
	{
		return (CompoundLibrary) librarySelectorComboBox.getSelectedItem();
	}
	
	
	public IROAFeatureBin getActiveBin()
	{
		return this.activeBin;
	}
	
	
	/**
	 * Null when no table row is selected.
	 */
	public LibraryMsFeature getSelectedFeature()
	{
		return table.getSelectedFeature();
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		// Changing the selection fires DESELECTED for the old item and SELECTED for the new one;
		// only SELECTED reloads, so each change loads the table once.
		if ( event.getStateChange() == ItemEvent.SELECTED )
		{
			CompoundLibrary selectedLibrary = (CompoundLibrary) event.getItem();
			table.loadLibrary(selectedLibrary);
		}

	}

}
