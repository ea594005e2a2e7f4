package com.solleren.clusterfinder.gui.sampleproperties;

import javax.swing.JPopupMenu;

public class SampleTablePopupMenu extends JPopupMenu {
}
