package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class AssayToolbar extends ProjectToolBar {
}
