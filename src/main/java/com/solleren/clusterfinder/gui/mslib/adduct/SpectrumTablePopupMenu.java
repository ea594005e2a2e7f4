package com.solleren.clusterfinder.gui.mslib.adduct;

import javax.swing.JPopupMenu;

public class SpectrumTablePopupMenu extends JPopupMenu {
}
