package com.solleren.clusterfinder.gui.corr.clustertree;

import javax.swing.JDialog;

public class ClusterFilterDialog extends JDialog {
}
