/*
 * Shows the libraries read from the database in a table and connects the selection to the library
 * panel. Commands arrive in actionPerformed by their action command string. Commands that need a
 * form open a create, edit or duplicate dialog whose save button goes straight to the panel. Open
 * and delete are re-sent to the panel with this dialog as the source. The dialogs opened last stay
 * in fields, so they and the table selection remain reachable through the getters;
 * refreshLibraries reloads the table and also runs once during construction.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Lists the libraries stored in the database. New, edit and duplicate open their dialogs from
 * here; open and delete, and the commands of those dialogs, are carried out by the library panel.
 */
public class LibraryManagerDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 8611049381531170474L;
	private static final Icon LIBRARY_MANAGER_ICON = SwingComponents.loadSizedIcon("libraryManager", 32);

	private final LibraryManagementPanel libraryPanel;
	private LibraryTable libraryTable;
	private LibraryEditorDialog libraryEditor;
	private LibraryDuplicateDialog duplicateDialog;

	public LibraryManagerDialog(LibraryManagementPanel libraryPanel) {
		this.libraryPanel = libraryPanel;

		setTitle("Library manager");
		if (LIBRARY_MANAGER_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) LIBRARY_MANAGER_ICON).getImage());
		setPreferredSize(new Dimension(800, 500));
		setSize(new Dimension(800, 500));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// The menu bar is given this dialog, the ActionListener that handles the library commands
		// below.
		setJMenuBar(new LibraryMenuBar(this));

		libraryTable = new LibraryTable();
		// Forwards the open command only for a click count of two with a row selected; a double
		// click with nothing selected does nothing.
		libraryTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the library under the pointer.
				if (e.getClickCount() == 2 && libraryTable.getSelectedLibrary() != null)
					forwardToPanel(ClusterFinderCommand.OPEN_LIBRARY_COMMAND);
			}
		});
		getContentPane().add(new JScrollPane(libraryTable), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		ActionListener closeListener = e -> dispose();
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(closeListener);
		buttonPane.add(closeButton);

		JButton openButton = new JButton(ClusterFinderCommand.OPEN_LIBRARY_COMMAND.getName());
		openButton.setActionCommand(ClusterFinderCommand.OPEN_LIBRARY_COMMAND.getName());
		// The open button goes through actionPerformed, which forwards it to the panel, the same
		// path the double click takes.
		openButton.addActionListener(this);
		buttonPane.add(openButton);

		getRootPane().registerKeyboardAction(closeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter opens the selected library.
		getRootPane().setDefaultButton(openButton);

		// Fills the table before pack so the first display already lists the libraries.
		refreshLibraries();
		pack();
	}

	/**
	 * Reloads the library list from the database.
	 */
	public void refreshLibraries() {
		try {
			// If the read fails, the table gets no new list; the stack trace is printed and an
			// error is shown over this dialog.
			libraryTable.setLibraries(LibraryDao.getAllLibraries());
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to read the libraries from the database.", this);
		}
	}

	public CompoundLibrary getSelectedLibrary() {
		return libraryTable.getSelectedLibrary();
	}

	/**
	 * The create or edit dialog opened last, null if none was opened.
	 */
	public LibraryEditorDialog getLibraryEditor() {
		// Kept after the editor closes, so its fields stay readable; each new or edit command
		// replaces it.
		return libraryEditor;
	}

	/**
	 * The duplicate dialog opened last, null if none was opened.
	 */
	public LibraryDuplicateDialog getDuplicateDialog() {
		return duplicateDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (command.equals(ClusterFinderCommand.NEW_LIBRARY_DIALOG_COMMAND.getName())) {
			// The panel, not this dialog, is the editor's command listener, so Save goes straight
			// to the panel; null makes it a create dialog.
			libraryEditor = new LibraryEditorDialog(libraryPanel, null);
			libraryEditor.setLocationRelativeTo(this);
			// The editor is application modal, so this call returns only after it is disposed.
			libraryEditor.setVisible(true);
		}
		if (command.equals(ClusterFinderCommand.EDIT_LIBRARY_DIALOG_COMMAND.getName())) {
			CompoundLibrary library = getSelectedLibrary();
			// Edit needs a selection; without one, a warning is shown and no dialog opens.
			if (library == null) {
				MessageDialogs.showWarning("Please select the library to edit.", this);
				return;
			}
			libraryEditor = new LibraryEditorDialog(libraryPanel, library);
			libraryEditor.setLocationRelativeTo(this);
			libraryEditor.setVisible(true);
		}
		if (command.equals(ClusterFinderCommand.DUPLICATE_LIBRARY_DIALOG_COMMAND.getName())) {
			CompoundLibrary library = getSelectedLibrary();
			if (library == null) {
				MessageDialogs.showWarning("Please select the library to duplicate.", this);
				return;
			}
			// Same as edit: the duplicate dialog reports to the panel and is kept in a field for
			// later reading.
			duplicateDialog = new LibraryDuplicateDialog(libraryPanel, library);
			duplicateDialog.setLocationRelativeTo(this);
			duplicateDialog.setVisible(true);
		}
		// Open and delete are not handled here but re-sent to the panel.
		if (command.equals(ClusterFinderCommand.OPEN_LIBRARY_COMMAND.getName())) {
			forwardToPanel(ClusterFinderCommand.OPEN_LIBRARY_COMMAND);
		}
		if (command.equals(ClusterFinderCommand.DELETE_LIBRARY_COMMAND.getName())) {
			forwardToPanel(ClusterFinderCommand.DELETE_LIBRARY_COMMAND);
		}
	}

	private void forwardToPanel(ClusterFinderCommand command) {
		// Builds a fresh event with this dialog as the source and only the command name, so the
		// panel sees the same string a button would send; the library itself stays in this
		// dialog's table, reachable through getSelectedLibrary.
		libraryPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command.getName()));
	}
}
