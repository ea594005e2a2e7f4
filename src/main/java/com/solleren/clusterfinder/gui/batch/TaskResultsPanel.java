package com.solleren.clusterfinder.gui.batch;

import javax.swing.JPanel;

public class TaskResultsPanel extends JPanel {
}
