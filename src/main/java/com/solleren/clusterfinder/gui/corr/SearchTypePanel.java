package com.solleren.clusterfinder.gui.corr;

import javax.swing.JPanel;

public class SearchTypePanel extends JPanel {
}
