package com.solleren.clusterfinder.gui.sampleproperties;

import javax.swing.JPanel;

public class SampleFilterPanel extends JPanel {
}
