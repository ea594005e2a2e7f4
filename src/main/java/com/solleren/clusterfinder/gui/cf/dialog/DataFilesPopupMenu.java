package com.solleren.clusterfinder.gui.cf.dialog;

import javax.swing.JPopupMenu;

public class DataFilesPopupMenu extends JPopupMenu {
}
