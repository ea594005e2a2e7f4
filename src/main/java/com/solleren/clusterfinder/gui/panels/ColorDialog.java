/*
 * Modal colour chooser for data files that starts at blue. The Set button passes its action to the
 * listener given at construction, which reads the choice through getSelectedColor; Cancel and the
 * close box only hide the dialog.
 */
package com.solleren.clusterfinder.gui.panels;

import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Colour chooser for data files. "Set color" sends the SET_FILE_COLOR command to the listener,
 * which reads the choice with getSelectedColor and hides the dialog; "Cancel" only hides it.
 */
public class ColorDialog extends JDialog {

	private static final long serialVersionUID = 2497351360583326153L;

	private final JColorChooser colorChooser;

	public ColorDialog(ActionListener listener) {
		super(ClusterFinderCore.getMainWindow(), ClusterFinderCommand.CHOOSE_FILE_COLOR.getName(), ModalityType.APPLICATION_MODAL);
		// Hiding instead of disposing lets the same dialog be shown again, still holding the
		// colour chosen last time.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		colorChooser = new JColorChooser(Color.BLUE);
		getContentPane().add(colorChooser, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton setButton = new JButton(ClusterFinderCommand.SET_FILE_COLOR.getName());
		// The action command is the command name, which is what the listener receives to recognise
		// this button.
		setButton.setActionCommand(ClusterFinderCommand.SET_FILE_COLOR.getName());
		setButton.addActionListener(listener);
		buttons.add(setButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Pressing Enter in the dialog triggers Set, like clicking it.
		getRootPane().setDefaultButton(setButton);
		pack();
	}

	public Color getSelectedColor() {
		return colorChooser.getColor();
	}
}
