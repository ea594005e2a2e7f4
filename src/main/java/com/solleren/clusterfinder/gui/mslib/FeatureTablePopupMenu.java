package com.solleren.clusterfinder.gui.mslib;

import javax.swing.JPopupMenu;

public class FeatureTablePopupMenu extends JPopupMenu {
}
