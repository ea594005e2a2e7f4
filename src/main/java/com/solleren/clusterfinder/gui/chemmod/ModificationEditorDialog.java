package com.solleren.clusterfinder.gui.chemmod;

import javax.swing.JDialog;

public class ModificationEditorDialog extends JDialog {
}
