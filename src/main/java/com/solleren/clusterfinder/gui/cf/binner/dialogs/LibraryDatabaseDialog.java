/*
 * Shows a modal dialog listing the libraries from LibraryDao.getIroaLibraries in a scrollable
 * LibraryTable, together with the per-library counts from LibraryDao.countIroaTargetsByLibrary.
 * The constructor builds the layout, fills the table once and packs, and nothing reloads it later.
 * Select library, or Enter since it is the default button, sends the caller's listener an event
 * with the SELECT_IROA_LIBRARY_FROM_DATABASE command, and that listener can then call
 * getSelectedLibrary. This class does not close the dialog on select, while Cancel, Escape and the
 * window close button all dispose it.
 */
package com.solleren.clusterfinder.gui.cf.binner.dialogs;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.mslib.library.LibraryTable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Map;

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

public class LibraryDatabaseDialog extends JDialog{
	private static final long serialVersionUID = -2131432399570911844L;
	private static final Icon libraryIcon = SwingComponents.loadSizedIcon("library2Database", 32);

	private LibraryTable table;
	private JButton btnSelectLibrary;
	
	
	    
	public LibraryDatabaseDialog(ActionListener actionListener) {
		setTitle("Select IROA library from database");
		// The cast only succeeds if loadSizedIcon returns an ImageIcon; any other Icon type throws
		// ClassCastException here.
		setIconImage(((ImageIcon) libraryIcon).getImage());
		setPreferredSize(new Dimension(400, 300));
		setSize(new Dimension(400, 300));
		// Application-modal, so setVisible(true) blocks the caller until the dialog is disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);	
				
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		
		table = new LibraryTable();
		final JScrollPane scrollPane = new JScrollPane(table);		
		panel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		FlowLayout wlflowLayout = (FlowLayout) buttonPane.getLayout();
		wlflowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton cancelButton = new JButton("Cancel");
		final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Shared by the Cancel button and the Escape key binding below, so both simply dispose the
        // dialog.
        final ActionListener escapeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };
		cancelButton.addActionListener(escapeListener);

		buttonPane.add(cancelButton);
		
		btnSelectLibrary = new JButton("Select library");
		btnSelectLibrary.setActionCommand(ClusterFinderCommand.SELECT_IROA_LIBRARY_FROM_DATABASE.getName());
		btnSelectLibrary.addActionListener(actionListener);
		buttonPane.add(btnSelectLibrary);			
		
		// Looked up only after the button sits in a pane inside this dialog; before that the
		// button has no root pane.
		JRootPane rootPane = SwingUtilities.getRootPane(btnSelectLibrary);
		rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);			
		rootPane.setDefaultButton(btnSelectLibrary);
		
		loadLibraries();
		
		pack();
	}
	
	
	/**
	 * A failure in either DAO call is printed and swallowed, which leaves the table as constructed
	 * while the dialog still opens.
	 */
	private void loadLibraries(){
		try {
			Collection<CompoundLibrary> iroaLibs = LibraryDao.getIroaLibraries();
			Map<String, Integer> countMap = LibraryDao.countIroaTargetsByLibrary();
			
			table.setLibrariesWithCounts(iroaLibs, countMap);
						
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	   
	public CompoundLibrary getSelectedLibrary(){ return table.getSelectedLibrary(); }
	
	
}
