package com.solleren.clusterfinder.gui.main;

import javax.swing.JDialog;

public class AboutDialog extends JDialog {
}
