package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class MainToolBar extends ProjectToolBar {
}
