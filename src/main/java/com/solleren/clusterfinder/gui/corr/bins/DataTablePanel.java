package com.solleren.clusterfinder.gui.corr.bins;

import javax.swing.JPanel;

public class DataTablePanel extends JPanel {
}
