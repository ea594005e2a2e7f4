package com.solleren.clusterfinder.gui.cf.panels.lims.detail;

import javax.swing.JPanel;

public class LimsDetailPanel extends JPanel {
}
