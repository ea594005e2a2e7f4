package com.solleren.clusterfinder.gui.corr.vis.table;

import javax.swing.JDialog;

public class CompoundResultsTable extends JDialog {
}
