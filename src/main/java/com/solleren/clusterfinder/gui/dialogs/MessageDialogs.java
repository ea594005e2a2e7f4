/*
 * Every public method ends in one of two private helpers: show opens a one-button message dialog
 * and ask opens a confirm dialog whose answer is returned as is. Message text is built in show, so
 * any Object can be passed there and a Throwable is turned into its message. The class keeps no
 * state and cannot be instantiated, so all calls are static and independent of each other.
 */
package com.solleren.clusterfinder.gui.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Static message and question dialogs. Callers use many names for the same few operations:
 * error, warning and information messages, yes/no questions, yes/no/cancel questions and task
 * errors. Each operation has one implementation below; the other names only pick it. A null
 * parent centres the dialog on the screen. Questions return the JOptionPane answer
 * (YES_OPTION/OK_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION).
 */
public class MessageDialogs {

	/**
	 * Private so no instance can be made; every member is static.
	 */
	private MessageDialogs() {
	}

	// --- Messages ----------------------------------------------------------

	public static void showError(String message, Component parent) {
		show(message, parent, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(String message, Component parent) {
		show(message, parent, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public static void showInfo(String message, Component parent) {
		show(message, parent, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the message of a failed task's error; a Throwable is shown by its message.
	 */
	public static void showTaskError(Object error) {
		// Always uses a null parent, so a task error has no owner window and is centred on the
		// screen.
		show(error, null, "Task error", JOptionPane.ERROR_MESSAGE);
	}

	private static void show(Object message, Component parent, String title, int messageType) {
		// Non-Throwable values go through String.valueOf, so a null message is shown as the text
		// "null" rather than failing.
		String text = message instanceof Throwable ? describe((Throwable) message) : String.valueOf(message);
		JOptionPane.showMessageDialog(parent, text, title, messageType);
	}

	private static String describe(Throwable error) {
		// Falls back to toString when there is no message, e.g. a NullPointerException without one
		// is shown as "java.lang.NullPointerException".
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}

	// --- Questions ---------------------------------------------------------

	public static int showConfirm(String message, Component parent) {
		return ask(message, parent, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	public static int showYesNoCancelDialog(String message, Component parent) {
		return ask(message, parent, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	public static int showWarningConfirm(String message, Component parent) {
		return ask(message, parent, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	}

	public static int showOkCancelDialog(String message, Component parent) {
		return ask(message, parent, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	private static int ask(String message, Component parent, int optionType, int messageType) {
		// All four question kinds share the title "Please confirm"; only the button set and the
		// icon differ between them.
		return JOptionPane.showConfirmDialog(parent, message, "Please confirm", optionType, messageType);
	}

	// --- Other names of the operations above ------------------------------

	public static void showError(String message) { showError(message, null); }
	/**
	 * Takes an Object and calls show directly, so a Throwable passed here is described by its
	 * message, which the String overloads cannot receive.
	 */
	public static void showErrorMessage(Object message) { show(message, null, "Error", JOptionPane.ERROR_MESSAGE); }
	public static void showErrorMessage(String message, Component parent) { showError(message, parent); }
	public static void showErrorMsg(String message) { showError(message, null); }
	public static void showErrorMsg(String message, Component parent) { showError(message, parent); }
	public static void showErrorDialog(String message, Component parent) { showError(message, parent); }
	public static void showErrorNotification(String message) { showError(message, null); }
	/**
	 * Same as showError with no parent.
	 */
	public static void an(String message) { showError(message, null); }

	public static void showWarning(String message) { showWarning(message, null); }
	public static void showWarningMessage(String message) { showWarning(message, null); }
	public static void showWarningMessage(String message, Component parent) { showWarning(message, parent); }
	public static void showWarningMsg(String message, Component parent) { showWarning(message, parent); }
	/**
	 * Shows a warning, with the "Warning" title and icon, not an error.
	 */
	public static void e(String message, Component parent) { showWarning(message, parent); }

	public static void showInfoMessage(String message, Component parent) { showInfo(message, parent); }
	public static void showInfoMsg(String message, Component parent) { showInfo(message, parent); }
	public static void showInformation(String message, Component parent) { showInfo(message, parent); }
	public static void showMessage(String message) { showInfo(message, null); }
	public static void showMessage(String message, Component parent) { showInfo(message, parent); }
	/**
	 * The only entry point for a plain message: no icon and the title "Message".
	 */
	public static void showPlainMsg(String message) { show(message, null, "Message", JOptionPane.PLAIN_MESSAGE); }
	/**
	 * Shows an information message.
	 */
	public static void a(String message, Component parent) { showInfo(message, parent); }

	public static int showConfirmDialog(String message) { return showConfirm(message, null); }
	public static int showConfirmDialog(String message, Component parent) { return showConfirm(message, parent); }
	public static int showConfirmation(String message, Component parent) { return showConfirm(message, parent); }
	public static int confirm(String message, Component parent) { return showConfirm(message, parent); }
	public static int showYesNoDialog(String message, Component parent) { return showConfirm(message, parent); }
	public static int askYesNo(String message, Component parent) { return showConfirm(message, parent); }
	public static int showQuestion(String message, Component parent) { return showConfirm(message, parent); }
	/**
	 * Plain yes/no question with the question icon; the caller supplies the whole message text.
	 */
	public static int confirmDiscardResults(String message, Component parent) { return showConfirm(message, parent); }
	public static int confirmQuit(String message, Component parent) { return showConfirm(message, parent); }
	public static int confirmSaveAndClose(String message) { return showConfirm(message, null); }
	/**
	 * Yes/no question, same as showConfirm.
	 */
	public static int d(String message, Component parent) { return showConfirm(message, parent); }

	/**
	 * These three can also return CANCEL_OPTION or CLOSED_OPTION, which callers must handle apart
	 * from NO_OPTION.
	 */
	public static int askYesNoCancelChoice(String message, Component parent) { return showYesNoCancelDialog(message, parent); }
	public static int askSaveChanges(String message) { return showYesNoCancelDialog(message, null); }
	public static int askSaveOnExit(String message, Component parent) { return showYesNoCancelDialog(message, parent); }
}
