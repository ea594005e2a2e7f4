package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.JPanel;

public class BinExportOptionsPanel extends JPanel {
}
