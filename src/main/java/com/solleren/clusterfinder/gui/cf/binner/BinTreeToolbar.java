package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class BinTreeToolbar extends ProjectToolBar {
}
