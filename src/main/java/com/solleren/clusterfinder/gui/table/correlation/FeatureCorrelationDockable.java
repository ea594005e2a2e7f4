package com.solleren.clusterfinder.gui.table.correlation;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

public class FeatureCorrelationDockable extends DefaultSingleCDockable {
}
