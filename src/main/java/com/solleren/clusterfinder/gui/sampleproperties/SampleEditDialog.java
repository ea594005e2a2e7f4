package com.solleren.clusterfinder.gui.sampleproperties;

import javax.swing.JDialog;

public class SampleEditDialog extends JDialog {
}
