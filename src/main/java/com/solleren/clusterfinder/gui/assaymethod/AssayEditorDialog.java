package com.solleren.clusterfinder.gui.assaymethod;

import javax.swing.JDialog;

public class AssayEditorDialog extends JDialog {
}
