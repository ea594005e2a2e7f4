package com.solleren.clusterfinder.gui.cf.binner;

import javax.swing.JDialog;

public class BinRecreateDialog extends JDialog {
}
