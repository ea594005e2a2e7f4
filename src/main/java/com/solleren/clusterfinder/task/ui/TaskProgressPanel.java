package com.solleren.clusterfinder.task.ui;

import javax.swing.JPanel;

public class TaskProgressPanel extends JPanel {
}
