package com.solleren.clusterfinder.gui.scatterBox;

import javax.swing.JPanel;

public class CorrelationMatrixPanel extends JPanel {
}
