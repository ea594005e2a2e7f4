package com.solleren.clusterfinder.gui.editors;

import javax.swing.DefaultCellEditor;

public class SampleComboEditor extends DefaultCellEditor {
}
