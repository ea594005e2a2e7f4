/*
 * Shows a project name field and an e-mail field with Skip and Continue buttons, and forwards both
 * button presses to the listener passed in, which tells them apart by action command. The listener
 * must be a JDialog, because the constructor casts it in order to make Continue the dialog's
 * default button, so Enter triggers "DEFINE_PROJECT". The getters return the field text exactly as
 * typed.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel with project name and e-mail fields plus Skip and Continue buttons. The entered values
 * can be read through getProjectName() and getEmail().
 */
public class ProjectNameEmailPanel extends JPanel {

	private static final long serialVersionUID = 4502993055428475317L;

	private ActionListener listener;

	private JTextField projectName;
	private JTextField emailField;
	
	/**
	 * Loaded once for the class and shared by every instance, each at 16 pixels.
	 */
	private static final Icon CANCEL_ICON = SwingComponents.loadSizedIcon("cancel", 16 );
	private static final Icon CONTINUE_ICON = SwingComponents.loadSizedIcon("goNext", 16 );

	
	public ProjectNameEmailPanel( ActionListener listener ) {
		this.listener = listener;
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 2 is a 20-pixel gap between the labels and the fields; rows 0 and 4 are 15-pixel
		// margins around the three content rows.
		gridBagLayout.columnWidths = new int[] { 15, 100, 20, 200, 15 };
		gridBagLayout.rowHeights = new int[] { 15, 0, 0, 0, 15 };
		this.setLayout(gridBagLayout);

		JLabel lblProjectName = new JLabel("Project name:");

		GridBagConstraints gbc_lblProjectName = new GridBagConstraints();
		gbc_lblProjectName.anchor = GridBagConstraints.EAST;
		gbc_lblProjectName.insets = new Insets(0, 0, 5, 5);
		gbc_lblProjectName.gridx = 1;
		gbc_lblProjectName.gridy = 1;

		this.add(lblProjectName, gbc_lblProjectName);

		projectName = new JTextField("New project");

		GridBagConstraints gbc_projectName = new GridBagConstraints();
		gbc_projectName.insets = new Insets(0, 0, 5, 5);
		gbc_projectName.fill = GridBagConstraints.HORIZONTAL;
		gbc_projectName.gridx = 3;
		gbc_projectName.gridy = 1;

		this.add(projectName, gbc_projectName);
		projectName.setColumns(10);

		JLabel emailLabel = new JLabel("e-mail address:");

		GridBagConstraints gbc_emailAddress = new GridBagConstraints();
		gbc_emailAddress.anchor = GridBagConstraints.EAST;
		gbc_emailAddress.insets = new Insets(0, 0, 5, 5);
		gbc_emailAddress.gridx = 1;
		gbc_emailAddress.gridy = 2;

		this.add(emailLabel, gbc_emailAddress);

		emailField = new JTextField("e-mail");

		GridBagConstraints gbc_email = new GridBagConstraints();
		gbc_email.insets = new Insets(0, 0, 5, 5);
		gbc_email.fill = GridBagConstraints.HORIZONTAL;
		gbc_email.gridx = 3;
		gbc_email.gridy = 2;

		this.add(emailField, gbc_email);
		emailField.setColumns(10);
		
		JButton cancelButton = new JButton("Skip");
		cancelButton.addActionListener(listener);
		cancelButton.setIcon(CANCEL_ICON);
		// The listener tells Skip from Continue by this string and by "DEFINE_PROJECT" below, so
		// renaming either one must be matched in its handling.
		cancelButton.setActionCommand("SKIP_PROJECT_DEFINITION");
		cancelButton.setToolTipText("Cancel editing parameters");
		GridBagConstraints gbc_cancel = new GridBagConstraints();
		gbc_cancel.fill = GridBagConstraints.HORIZONTAL;
		gbc_cancel.insets = new Insets(0, 0, 5, 5);
		gbc_cancel.gridx = 1;
		gbc_cancel.gridy = 3;
		// Skip sits under the labels in column 1 and Continue under the fields in column 3.
		this.add(cancelButton, gbc_cancel);
		
		JButton defineButton = new JButton("Continue");
		defineButton.addActionListener(listener);
		defineButton.setIcon(CONTINUE_ICON);
		defineButton.setActionCommand("DEFINE_PROJECT");
		defineButton.setToolTipText("Save changes to bin parameters");
		GridBagConstraints gbc_scores = new GridBagConstraints();
		gbc_scores.insets = new Insets(0, 0, 5, 5);
		gbc_scores.fill = GridBagConstraints.HORIZONTAL;
		gbc_scores.gridx = 3;
		gbc_scores.gridy = 3;
		this.add(defineButton, gbc_scores);
		
		
		((JDialog) listener).getRootPane().setDefaultButton(defineButton);			

	}

	public String getProjectName() {
		// Not trimmed, so leading or trailing spaces reach the caller; an untouched field returns
		// "New project".
		return projectName.getText();
	}

	public String getEmail() {
		// An untouched field returns the placeholder text "e-mail" itself, not an empty string.
		return emailField.getText();
	}

	public String getHelpText() {
		StringBuilder sb = new StringBuilder("<html><p>");
		sb.append("Specify the number of samples in each experimental group");
		sb.append("</p></html>");
		
		return sb.toString();
	}

}
