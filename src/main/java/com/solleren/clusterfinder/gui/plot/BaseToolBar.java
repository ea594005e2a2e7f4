package com.solleren.clusterfinder.gui.plot;

import javax.swing.JToolBar;

public abstract class BaseToolBar extends JToolBar {
}
