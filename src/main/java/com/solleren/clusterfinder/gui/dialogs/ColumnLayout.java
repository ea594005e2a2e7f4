package com.solleren.clusterfinder.gui.dialogs;

import java.awt.LayoutManager;

public class ColumnLayout implements LayoutManager {
}
