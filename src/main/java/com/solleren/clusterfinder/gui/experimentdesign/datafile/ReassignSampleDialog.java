package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import javax.swing.JDialog;

public class ReassignSampleDialog extends JDialog {
}
