package com.solleren.clusterfinder.gui.cf.lims.instrument.table;

import javax.swing.JPanel;

public class LimsContentPanel extends JPanel {
}
