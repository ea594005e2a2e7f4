package com.solleren.clusterfinder.gui.panels;

import javax.swing.JPanel;

public class ClusterPanel extends JPanel {
}
