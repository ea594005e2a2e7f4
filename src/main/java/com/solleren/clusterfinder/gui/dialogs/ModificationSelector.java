package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.JPanel;

public class ModificationSelector extends JPanel {
}
