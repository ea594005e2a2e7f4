package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Editor for one assay method of the method manager: name, description, polarity and MS depth.
 * The save button sends ADD_ASSAY_METHOD_COMMAND for a new method and EDIT_ASSAY_METHOD_COMMAND
 * for an existing one; the listener reads the values back and closes the dialog.
 */
public class AssayEditorDialog extends JDialog {

	private static final long serialVersionUID = -3118570623651730112L;
	/**
	 * The constructor casts this icon to ImageIcon for the window icon, so it must be one.
	 */
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editAcqMethod", 32);

	private BasicMethodDetailsPanel methodDetailsPanel;
	private JButton saveButton;
	private AssayMethod assayMethod;

	public AssayEditorDialog(ActionListener listener) {
		super();
		setTitle("Edit assay method");
		setIconImage(((ImageIcon) editIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setPreferredSize(new Dimension(480, 320));
		setSize(new Dimension(480, 320));
		// Hidden rather than disposed, the manager shows the same editor again for the next method.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		methodDetailsPanel = new BasicMethodDetailsPanel();
		methodDetailsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(methodDetailsPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		saveButton = new JButton("Save method");
		// Edit is only the starting command. setAssayMethod sets add or edit for each method
		// shown.
		saveButton.setActionCommand(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName());
		saveButton.addActionListener(listener);
		buttonPanel.add(saveButton);

		// Cancel and Escape only hide the dialog, so the same instance can be shown again. No
		// command goes to the listener.
		ActionListener hideListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		cancelButton.addActionListener(hideListener);

		JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
		rootPane.registerKeyboardAction(hideListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter saves from any field, through the same listener as the button.
		rootPane.setDefaultButton(saveButton);

		pack();
	}

	/**
	 * Shows the method's values; a new method is saved with the add command, an existing one with
	 * the edit command.
	 */
	public void setAssayMethod(AssayMethod method, boolean isNewMethod) {
		// The dialog is reused, so the title and the save command are both reset on every call.
		// Otherwise a new method could be saved with the previous method's command.
		assayMethod = method;
		methodDetailsPanel.setMethod(method);
		if (isNewMethod) {
			setTitle("Create new assay method");
			saveButton.setActionCommand(ClusterFinderCommand.ADD_ASSAY_METHOD_COMMAND.getName());
		} else {
			setTitle("Edit assay method");
			saveButton.setActionCommand(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName());
		}
	}

	/**
	 * The method the dialog was opened for; the entered values are not written into it.
	 */
	public AssayMethod getAssayMethod() {
		return assayMethod;
	}

	/**
	 * These getters read the panel's current fields, not the AssayMethod passed to setAssayMethod.
	 */
	public String getMethodName() {
		return methodDetailsPanel.getMethodName();
	}

	public String getMethodDescription() {
		return methodDetailsPanel.getMethodDescription();
	}

	public Polarity getPolarity() {
		return methodDetailsPanel.getPolarity();
	}

	public int getMsDepth() {
		return methodDetailsPanel.getMsDepth();
	}
}
