/*
 * Collects a new name and three copy choices for an existing library in a modal form, then hands
 * the decision to the ActionListener the caller passes in. The constructor builds the whole form
 * and wires the duplicate button only to that listener. The dialog does not close on that button,
 * so the listener receives the event while the form is open and can read the values through the
 * getters. Cancel and Escape only dispose the window.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.LibraryAdductsCopyOption;
import com.solleren.clusterfinder.gui.dialogs.FormRows;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Name and copy options for duplicating a library. Save sends DUPLICATE_LIBRARY_COMMAND to the
 * library panel, which reads the choices back and runs the copy.
 */
public class LibraryDuplicateDialog extends JDialog {

	private static final long serialVersionUID = -7730785413263405437L;
	/**
	 * Loaded once for all instances; only an ImageIcon result can supply a window image, so any
	 * other Icon leaves the default window icon.
	 */
	private static final Icon DUPLICATE_LIBRARY_ICON = SwingComponents.loadSizedIcon("duplicateLibrary", 32);

	/**
	 * The source library as passed in, handed back unchanged by getLibrary so the listener knows
	 * which library to copy.
	 */
	private final CompoundLibrary library;
	private JTextField nameTextField;
	private JCheckBox clearRetentionTimesCheckBox;
	private JComboBox<LibraryAdductsCopyOption> adductsComboBox;
	private JCheckBox clearAnnotationsCheckBox;

	public LibraryDuplicateDialog(ActionListener commandListener, CompoundLibrary library) {
		this.library = library;

		setTitle("Duplicate library \"" + library.getLibraryName() + "\"");
		if (DUPLICATE_LIBRARY_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) DUPLICATE_LIBRARY_ICON).getImage());
		// The preferred size is set on the window itself, so the pack call at the end keeps 550 by
		// 250 instead of sizing to the form.
		setPreferredSize(new Dimension(550, 250));
		setSize(new Dimension(550, 250));
		// Application modal: setVisible(true) on this dialog blocks the caller until the dialog is
		// disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel dataPanel = new JPanel(new GridBagLayout());
		dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(dataPanel, BorderLayout.CENTER);

		FormRows.addRow(dataPanel, 0, "Source library", new JLabel(library.getLibraryName()));
		// Prefills a suggested name; for example, a library named Lipids gives Lipids copy.
		nameTextField = new JTextField(library.getLibraryName() + " copy");
		FormRows.addRow(dataPanel, 1, "New library name", nameTextField);
		clearRetentionTimesCheckBox = new JCheckBox("Clear retention times");
		FormRows.addRow(dataPanel, 2, "", clearRetentionTimesCheckBox);
		adductsComboBox = new JComboBox<LibraryAdductsCopyOption>(LibraryAdductsCopyOption.values());
		// AS_IS is preselected so the getter returns an option even if the user never touches the
		// box.
		adductsComboBox.setSelectedItem(LibraryAdductsCopyOption.AS_IS);
		FormRows.addRow(dataPanel, 3, "Adducts", adductsComboBox);
		clearAnnotationsCheckBox = new JCheckBox("Clear annotations");
		FormRows.addRow(dataPanel, 4, "", clearAnnotationsCheckBox);

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		ActionListener cancelListener = e -> dispose();
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(cancelListener);
		buttonPane.add(cancelButton);

		JButton duplicateButton = new JButton(ClusterFinderCommand.DUPLICATE_LIBRARY_COMMAND.getName());
		// The button text and the action command are both the command name, so the listener can
		// match the event by its command string.
		duplicateButton.setActionCommand(ClusterFinderCommand.DUPLICATE_LIBRARY_COMMAND.getName());
		duplicateButton.addActionListener(commandListener);
		buttonPane.add(duplicateButton);

		// WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever field has focus.
		getRootPane().registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter in a text field sends the duplicate command as well.
		getRootPane().setDefaultButton(duplicateButton);
		pack();
	}

	public CompoundLibrary getLibrary() {
		return library;
	}

	public String getLibraryName() {
		// Surrounding spaces are dropped, so ' Lipids copy ' gives 'Lipids copy', and an all-blank
		// field gives an empty string, which this dialog does not reject.
		return nameTextField.getText().trim();
	}

	/**
	 * Whether the copy drops the retention times.
	 */
	public boolean getCopyOptionOne() {
		return clearRetentionTimesCheckBox.isSelected();
	}

	/**
	 * How the adducts of the entries are copied.
	 */
	public LibraryAdductsCopyOption getCopyOptionTwo() {
		// The cast holds because the box is filled only from LibraryAdductsCopyOption.values().
		return (LibraryAdductsCopyOption) adductsComboBox.getSelectedItem();
	}

	/**
	 * Whether the copy drops the annotations.
	 */
	public boolean getCopyOptionThree() {
		return clearAnnotationsCheckBox.isSelected();
	}
}
