/*
 * Shows a modal dialog with one date and time spinner and hands the choice back through the
 * caller's action listener, which is attached only to the assign button. A caller may preset the
 * value with setInjectionTime before showing the dialog, and reads it with getInjectionTime from
 * inside the listener. Cancel, Escape and the window close button only dispose the dialog, so the
 * listener never hears of them.
 */
package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog asking for the injection date and time of a data file. The assign button sends
 * ASSIGN_INJ_TIME_COMMAND to the listener supplied by the caller, which reads getInjectionTime and
 * disposes the dialog.
 */
public class InjectionTimeAssignmentDialog extends JDialog {

	private static final long serialVersionUID = -6350722716331342385L;
	/**
	 * Also used as the window icon; the constructor casts it to ImageIcon.
	 */
	private static final Icon INJECTION_ICON = SwingComponents.loadSizedIcon("clock", 24);

	private JSpinner injectionTimeSpinner;

	public InjectionTimeAssignmentDialog(ActionListener actionListener) {
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Set injection time");
		setIconImage(((ImageIcon) INJECTION_ICON).getImage());

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		GridBagLayout gbl_fieldsPanel = new GridBagLayout();
		gbl_fieldsPanel.columnWidths = new int[]{0, 0};
		// Only the spinner column takes extra width, so the label keeps its size when the dialog
		// is resized.
		gbl_fieldsPanel.columnWeights = new double[]{0.0, 1.0};
		fieldsPanel.setLayout(gbl_fieldsPanel);

		JLabel injectionTimeLabel = new JLabel("Injection time");
		GridBagConstraints gbc_injectionTimeLabel = new GridBagConstraints();
		gbc_injectionTimeLabel.insets = new Insets(0, 0, 0, 5);
		gbc_injectionTimeLabel.anchor = GridBagConstraints.EAST;
		gbc_injectionTimeLabel.gridx = 0;
		gbc_injectionTimeLabel.gridy = 0;
		fieldsPanel.add(injectionTimeLabel, gbc_injectionTimeLabel);

		// Starts at the current minute; the arrows step the field under the caret.
		Calendar calendar = Calendar.getInstance();
		// Seconds and milliseconds are cleared, so the default is a whole minute, e.g. 10:42:37
		// becomes 10:42:00.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// No bounds are set; MINUTE is the model's step field.
		injectionTimeSpinner = new JSpinner(new SpinnerDateModel(calendar.getTime(), null, null, Calendar.MINUTE));
		// Seconds stay visible, so a time with seconds preset through setInjectionTime is shown in
		// full.
		injectionTimeSpinner.setEditor(new JSpinner.DateEditor(injectionTimeSpinner, "yyyy-MM-dd HH:mm:ss"));
		GridBagConstraints gbc_injectionTimeSpinner = new GridBagConstraints();
		gbc_injectionTimeSpinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_injectionTimeSpinner.gridx = 1;
		gbc_injectionTimeSpinner.gridy = 0;
		fieldsPanel.add(injectionTimeSpinner, gbc_injectionTimeSpinner);

		JPanel controlPanel = new JPanel();
		((FlowLayout) controlPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(controlPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		controlPanel.add(cancelButton);

		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				dispose();
			}
		};
		cancelButton.addActionListener(dismisser);

		JButton assignButton = new JButton(ClusterFinderCommand.ASSIGN_INJ_TIME_COMMAND.getName());
		// The command name serves as both the label and the action command, and the listener tells
		// this button apart by it.
		assignButton.setActionCommand(ClusterFinderCommand.ASSIGN_INJ_TIME_COMMAND.getName());
		assignButton.addActionListener(actionListener);
		controlPanel.add(assignButton);

		JRootPane rootPane = SwingUtilities.getRootPane(assignButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter presses assign, while Escape runs the dismisser registered above.
		rootPane.setDefaultButton(assignButton);

		pack();
	}

	/**
	 * Shows the given time, e.g. that of the file injected just before.
	 */
	public void setInjectionTime(Date injectionTime) {
		// The value must be a non-null Date; SpinnerDateModel rejects anything else with an
		// IllegalArgumentException.
		injectionTimeSpinner.setValue(injectionTime);
	}

	/**
	 * Commits text typed into the field before reading it; text that is not a valid date leaves
	 * the last valid value.
	 */
	public Date getInjectionTime() {
		try {
			// Without the commit, a time that was typed but not yet confirmed with Enter or a
			// focus change would be ignored.
			injectionTimeSpinner.commitEdit();
		} catch (java.text.ParseException e) {
			// the last valid value stays
		}
		return (Date) injectionTimeSpinner.getValue();
	}
}
