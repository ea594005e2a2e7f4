package com.solleren.clusterfinder.gui.mslib.library;

import javax.swing.JDialog;

public class LibraryDuplicateDialog extends JDialog {
}
