package com.solleren.clusterfinder.gui.plot.chromatogram;

import com.solleren.clusterfinder.gui.plot.PlotDockable;

public class ChromatogramPanel extends PlotDockable {
}
