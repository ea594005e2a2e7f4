package com.solleren.clusterfinder.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog with a message and an indeterminate progress bar that runs a background worker
 * while it is shown. The worker starts when the dialog opens and the dialog closes itself when the
 * worker is done, so setVisible(true) returns after the work has finished.
 */
public class ProgressDialog extends JDialog {

	private static final long serialVersionUID = 2786404386587386302L;

	public ProgressDialog(String message, Component component, final SwingWorker<?, ?> worker) {
		super(SwingUtilities.getWindowAncestor(component), message, ModalityType.APPLICATION_MODAL);
		// The user cannot close the dialog, so setVisible(true) returns only after the worker is
		// done.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JLabel messageLabel = new JLabel(message);
		messageLabel.setBorder(new EmptyBorder(10, 10, 0, 10));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setBorder(new EmptyBorder(0, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout(0, 10));
		getContentPane().add(messageLabel, BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		pack();

		// The worker fires its state changes on the Swing thread, so the dialog is disposed there.
		worker.addPropertyChangeListener(event -> {
			if ("state".equals(event.getPropertyName()) && event.getNewValue() == SwingWorker.StateValue.DONE)
				dispose();
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Started only once the dialog is open. A worker that finished before setVisible
				// would dispose too early and leave the modal dialog open for good. A SwingWorker
				// runs only once, so each dialog needs a fresh worker.
				worker.execute();
			}
		});
	}
}
