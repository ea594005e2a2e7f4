package com.solleren.clusterfinder.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An error reported to the user. Creating one logs it and shows a dialog with the title, a header
 * line and, if there are any, scrollable details (the stack trace of a failed task or a log).
 * Tasks keep it as their error, so it is also the Throwable their listeners read back. The dialog
 * is shown on the Swing thread, so tasks may create it from their worker threads.
 */
public class TaskError extends Exception {

	private static final long serialVersionUID = -3904627188723305143L;
	private static final Logger logger = LoggerFactory.getLogger(TaskError.class);

	/**
	 * Reports a failed task; the details show the stack trace of the cause.
	 */
	public TaskError(String title, Throwable cause, Component parent) {
		super(title, cause);
		logger.error(title, cause);
		// The title also serves as the header and the exception message. A null cause shows no
		// details.
		report(parent, title, title, stackTrace(cause), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reports a message with a details text, e.g. the problems logged by an import.
	 */
	public TaskError(String title, String header, String details, Component parent) {
		super(header);
		// Logged as a warning and shown with a warning icon, unlike the other constructors.
		logger.warn("{}: {}\n{}", title, header, details);
		report(parent, title, header, details, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Reports a single message of the given type.
	 */
	public TaskError(String title, String message, MessageType type, Component parent) {
		super(message);
		logger.error("{}: {}", title, message);
		// Shown with the error icon and no details.
		report(parent, title, message, null, JOptionPane.ERROR_MESSAGE);
	}

	private static String stackTrace(Throwable cause) {
		if (cause == null)
			return null;
		StringWriter writer = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	private static void report(Component parent, String title, String header, String details, int messageType) {
		// Queued on the Swing thread, so the constructor returns before the dialog appears and
		// never waits for it. Every instance created shows its own dialog.
		SwingUtilities.invokeLater(() -> {
			JPanel panel = new JPanel(new BorderLayout(0, 8));
			JLabel headerLabel = new JLabel(header);
			headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
			panel.add(headerLabel, BorderLayout.NORTH);
			// Null or empty details leave out the text area.
			if (details != null && !details.isEmpty()) {
				// 15 rows by 60 columns sets the visible size; longer text scrolls.
				JTextArea detailsArea = new JTextArea(details, 15, 60);
				detailsArea.setEditable(false);
				// Keeps the view at the first line of the details.
				detailsArea.setCaretPosition(0);
				panel.add(new JScrollPane(detailsArea), BorderLayout.CENTER);
			}
			JOptionPane.showMessageDialog(parent, panel, title, messageType);
		});
	}
}
