/*
 * Shows a modal dialog that collects one new name and a flag saying whether it should become the
 * primary name. The Save button only sends SAVE_NEW_SYNONYM_COMMAND to the given controller. That
 * controller then reads getSynonymText and isPrimarySelected and is expected to dispose the
 * dialog. Cancel and Escape both dispose the dialog without notifying the controller.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class AddSynonymDialog extends JDialog {

	private static final long serialVersionUID = -6914680484606440576L;
	/**
	 * The constructor casts this icon to ImageIcon to get the window image, so loadSizedIcon must
	 * return an ImageIcon here or construction fails.
	 */
	private static final Icon NEW_LIBRARY_ICON = SwingComponents.loadSizedIcon("newLibrary", 32);
	
	private JTextArea textArea;
	private JRadioButton rdbtnSetAsPrimary;
	
	public AddSynonymDialog(ActionListener controller) {
		this.setIconImage(((ImageIcon) NEW_LIBRARY_ICON).getImage());
		// Application modality makes setVisible(true) block the caller until the dialog is
		// disposed.
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setSize(new Dimension(450, 200));
		// pack() at the end of the constructor sizes the dialog from this preferred size, so it
		// opens at 450x150 and not at the 450x200 set just above.
		this.setPreferredSize(new Dimension(450,150));
		this.setResizable(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		
		textArea = new JTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		panel.add(textArea, BorderLayout.CENTER);
		
		JPanel panel_1 = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(panel_1, BorderLayout.SOUTH);
		
		rdbtnSetAsPrimary = new JRadioButton("Set as primary name");
		panel_1.add(rdbtnSetAsPrimary);
		
		Component horizontalStrut = Box.createHorizontalStrut(20);
		horizontalStrut.setPreferredSize(new Dimension(60, 0));
		horizontalStrut.setMinimumSize(new Dimension(60, 0));
		panel_1.add(horizontalStrut);
		
		JButton cancelButton = new JButton("Cancel");
		panel_1.add(cancelButton);
		
		JButton saveButton = new JButton(ClusterFinderCommand.SAVE_NEW_SYNONYM_COMMAND.getName());
		saveButton.setActionCommand(ClusterFinderCommand.SAVE_NEW_SYNONYM_COMMAND.getName());
		// Save does not close the dialog itself; closing is left to whoever handles the command.
		saveButton.addActionListener(controller);
		panel_1.add(saveButton);
		
		KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// One listener serves both the Cancel button and the Escape keystroke, so both close the
		// dialog the same way.
		ActionListener escListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
			
		};
		cancelButton.addActionListener(escListener);
		
		// The root pane is reached through the save button, which works because the button is
		// already inside this dialog's content pane.
		JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
		rootPane.setDefaultButton(saveButton);
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog wherever focus is inside it,
		// including the text area.
		rootPane.registerKeyboardAction(escListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		pack();
		
	}
	
	public String getSynonymText() {
		// Line breaks become spaces and the ends are trimmed, so "  foo\nbar " gives "foo bar".
		// Whitespace-only input gives an empty string.
		return textArea.getText().replace("\n", " ").trim();
	}
	
	public boolean isPrimarySelected() {
		return rdbtnSetAsPrimary.isSelected();
	}
}
