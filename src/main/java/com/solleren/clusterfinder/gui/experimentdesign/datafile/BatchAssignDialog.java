package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import javax.swing.JDialog;

public class BatchAssignDialog extends JDialog {
}
