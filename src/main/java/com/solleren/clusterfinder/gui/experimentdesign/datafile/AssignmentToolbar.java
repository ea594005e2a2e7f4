package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class AssignmentToolbar extends ProjectToolBar {
}
