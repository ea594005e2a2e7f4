package com.solleren.clusterfinder.gui.mslib;

import javax.swing.JDialog;

public class LibraryExportDialog extends JDialog {
}
