package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import javax.swing.JPopupMenu;

public class DataFilePopupMenu extends JPopupMenu {
}
