package com.solleren.clusterfinder.gui.renderer;

import javax.swing.ListCellRenderer;

public class SampleLabelRenderer implements ListCellRenderer {
}
