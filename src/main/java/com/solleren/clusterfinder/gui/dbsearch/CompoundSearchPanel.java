package com.solleren.clusterfinder.gui.dbsearch;

import javax.swing.JPanel;

public class CompoundSearchPanel extends JPanel {
}
