package com.solleren.clusterfinder.gui.plot;

public class PlotModel {
}
