package com.solleren.clusterfinder.gui.corr;

import javax.swing.JDialog;

public class BatchAnnotatePreferencesDialog extends JDialog {
}
