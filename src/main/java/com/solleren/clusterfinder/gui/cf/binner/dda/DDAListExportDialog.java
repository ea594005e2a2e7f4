package com.solleren.clusterfinder.gui.cf.binner.dda;

import javax.swing.JDialog;

public class DDAListExportDialog extends JDialog {
}
