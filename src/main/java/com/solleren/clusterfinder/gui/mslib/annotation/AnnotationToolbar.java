package com.solleren.clusterfinder.gui.mslib.annotation;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class AnnotationToolbar extends ProjectToolBar {
}
