/*
 * Shows a modal, resizable dialog built around a LibrarySelectionTable. The Replace and Add
 * buttons forward their own action commands to the listener given to the constructor, which can
 * then read getSelectedLibraries. Cancel and the Escape key only dispose the dialog. Enter
 * triggers Replace.
 */
package com.solleren.clusterfinder.gui.mlslibrary;

import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for selecting MLS libraries
 */
public class LibrarySelectionDialog extends JDialog {

	private static final long serialVersionUID = 5878196359866775795L;

	private static final Icon SELECT_LIBRARY_ICON = SwingComponents.loadSizedIcon("selectLibrary", 32);
	
	private LibrarySelectionTable table;
	private JButton replaceButton;
	private JButton addButton;

	/**
	 * Create new LibrarySelectionDialog
	 * @param listener - ActionListener to broadcast button press events to
	 */
	public LibrarySelectionDialog(ActionListener listener) {
		this.setTitle("Select MLS libraries");
		// The cast assumes loadSizedIcon returned an ImageIcon.
		this.setIconImage(((ImageIcon)SELECT_LIBRARY_ICON).getImage());
		setPreferredSize(new Dimension(350, 450));
		setSize(new Dimension(350, 450));
		// Application modal: other windows of the application take no input while this dialog is
		// open.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		//Library table with scroll panel
		table = new LibrarySelectionTable();
		JScrollPane scrollPane = new JScrollPane(table);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		
		JPanel buttonPane = new JPanel();
		FlowLayout flowLayout = (FlowLayout) buttonPane.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton cancelButton = new JButton("Cancel");
		buttonPane.add(cancelButton);
		
		replaceButton = new JButton("Replace with selected");
		replaceButton.setActionCommand(ClusterFinderCommand.REPLACE_WITH_SELECTED_MLS_LIBRARIES.getName());
		// The dialog does not handle this press itself. The listener tells Replace and Add apart
		// by their command names.
		replaceButton.addActionListener(listener);
		buttonPane.add(replaceButton);
		
		addButton = new JButton("Add selected");
		addButton.setActionCommand(ClusterFinderCommand.ADD_SELECTED_MLS_LIBRARIES.getName());
		addButton.addActionListener(listener);
		buttonPane.add(addButton);
		
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// One listener serves both the Cancel button and the Escape key stroke registered below.
		ActionListener listenerAction = new ActionListener() {
			@Override
             public void actionPerformed(ActionEvent actionEvent) {
				 dispose();
             }
		 };
		 cancelButton.addActionListener(listenerAction);
		 // replaceButton is already inside the content pane, so this finds the dialog's own root
		 // pane. WHEN_IN_FOCUSED_WINDOW lets Escape work whichever component has focus.
		 JRootPane rootPane = SwingUtilities.getRootPane(replaceButton);
		 rootPane.registerKeyboardAction(listenerAction,stroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
		 rootPane.setDefaultButton(replaceButton); 
		 
		 pack();
	}

	/**
	 * Select library with given ID by providing the database ID of dataset
	 * @param datasetId - Database ID of dataset
	 */
	public void selectDataset(int datasetId) {
		table.selectDataset(datasetId);
	}

	/**
	 * List libraries currently selected in the table
	 * @return collection of selected libraries, or null if nothing is selected
	 */
	public Collection<StandardLibrary> getSelectedLibraries() {
		// Returns null rather than an empty collection when no row is selected, so callers must
		// check for it.
		return table.getSelectedLibraries();
	}

}
