package com.solleren.clusterfinder.gui.corr;

import javax.swing.JDialog;

public class CorrelationSetupDialog extends JDialog {
}
