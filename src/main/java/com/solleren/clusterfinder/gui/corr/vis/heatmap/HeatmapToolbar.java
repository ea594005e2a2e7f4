package com.solleren.clusterfinder.gui.corr.vis.heatmap;

import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;

public class HeatmapToolbar extends ProjectToolBar {
}
