package com.solleren.clusterfinder.gui.batch;

import javax.swing.JPanel;

public class BatchLogPanel extends JPanel {
}
