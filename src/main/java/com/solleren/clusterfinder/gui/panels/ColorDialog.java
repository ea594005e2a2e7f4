package com.solleren.clusterfinder.gui.panels;

import javax.swing.JDialog;

public class ColorDialog extends JDialog {
}
