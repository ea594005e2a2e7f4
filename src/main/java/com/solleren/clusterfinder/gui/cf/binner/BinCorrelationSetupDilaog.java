/*
 * Builds a modal dialog with one message line, a Cancel button and a run button. The run button
 * only hands its command to the listener and leaves the dialog open, while Cancel, Escape and the
 * window's close control all dispose it. Each part must be added to the content pane before the
 * root pane setup below, which looks the root pane up through the run button.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that starts the search for bins correlated with the results of the panel. Its run
 * button sends FIND_CORRELATED_BINS to the listener passed to the constructor.
 */
public class BinCorrelationSetupDilaog extends JDialog {

	private static final long serialVersionUID = -3203877829574012650L;
	private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 32);

	public BinCorrelationSetupDilaog(ActionListener actionListener) {
		setTitle(ClusterFinderCommand.SETUP_BIN_CORRELATION_ANALYSIS.getName());
		setIconImage(((ImageIcon) correlationIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		// Closing from the title bar disposes the dialog, the same as Cancel and Escape.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel messagePanel = new JPanel(new BorderLayout(0, 0));
		messagePanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		messagePanel.add(new JLabel("Find bins whose features correlate across the samples of the active assay."), BorderLayout.CENTER);
		getContentPane().add(messagePanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		JButton runButton = new JButton(ClusterFinderCommand.FIND_CORRELATED_BINS.getName());
		SwingComponents.applyFontAndColor(runButton, null, Font.BOLD);
		// The command is set explicitly, so the listener's match does not depend on the button's
		// label.
		runButton.setActionCommand(ClusterFinderCommand.FIND_CORRELATED_BINS.getName());
		// No dismisser is attached here; closing the dialog after a run is left to the listener.
		runButton.addActionListener(actionListener);
		buttonPanel.add(runButton);

		// Shared by Cancel and the Escape binding below, so both close the dialog the same way.
		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(dismisser);

		// This lookup finds the dialog's root pane only because the button was already added to
		// the dialog.
		JRootPane rootPane = SwingUtilities.getRootPane(runButton);
		rootPane.setDefaultButton(runButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// No size is set, so pack sizes the dialog to the message and the buttons.
		pack();
	}
}
