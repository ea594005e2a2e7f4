package com.solleren.clusterfinder.gui.mslib.library;

import javax.swing.JDialog;

public class LibraryManagerDialog extends JDialog {
}
