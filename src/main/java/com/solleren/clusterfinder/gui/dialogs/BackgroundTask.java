package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.SwingWorker;

/**
 * Work done off the Swing thread, usually while a ProgressDialog is shown. Subclasses put the work
 * in computeInBackground; some also override doInBackground to call it.
 */
public abstract class BackgroundTask extends SwingWorker<Object, Void> {

	public abstract Void computeInBackground() throws Exception;

	@Override
	protected Object doInBackground() throws Exception {
		// The Void result is always null, so get() on this worker returns null.
		return computeInBackground();
	}
}
