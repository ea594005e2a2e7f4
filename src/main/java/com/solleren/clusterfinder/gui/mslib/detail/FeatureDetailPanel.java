package com.solleren.clusterfinder.gui.mslib.detail;

import javax.swing.JPanel;

public class FeatureDetailPanel extends JPanel {
}
