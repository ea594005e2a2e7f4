package com.solleren.clusterfinder.gui.mslib.ratiopair;

import javax.swing.JDialog;

public class RatioPairManagerDialog extends JDialog {
}
