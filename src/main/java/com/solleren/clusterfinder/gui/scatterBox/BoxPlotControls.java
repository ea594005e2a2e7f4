package com.solleren.clusterfinder.gui.scatterBox;

public class BoxPlotControls {
}
