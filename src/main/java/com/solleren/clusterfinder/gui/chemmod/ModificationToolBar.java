package com.solleren.clusterfinder.gui.chemmod;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class ModificationToolBar extends ProjectToolBar {
}
