package com.solleren.clusterfinder.gui.helpers.table;

import javax.swing.JFileChooser;

public class DirectoryChooser extends JFileChooser {
}
