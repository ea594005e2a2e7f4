package com.solleren.clusterfinder.gui.cf.binner;

import javax.swing.JDialog;

public class BinMergeDialog extends JDialog {
}
