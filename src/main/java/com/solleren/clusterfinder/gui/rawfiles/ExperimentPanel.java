package com.solleren.clusterfinder.gui.rawfiles;

import javax.swing.JPanel;

public class ExperimentPanel extends JPanel {
}
