package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.SwingWorker;

public abstract class BackgroundTask extends SwingWorker<Void, Void> {
}
