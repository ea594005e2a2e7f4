package com.solleren.clusterfinder.gui.dbsearch;

import javax.swing.JPanel;

public class CompoundPanel extends JPanel {
}
