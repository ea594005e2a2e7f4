package com.solleren.clusterfinder.gui.manint;

import javax.swing.JDialog;

public class ReintegrationDialog extends JDialog {
}
