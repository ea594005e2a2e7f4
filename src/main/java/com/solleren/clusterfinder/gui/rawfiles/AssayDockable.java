package com.solleren.clusterfinder.gui.rawfiles;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

public class AssayDockable extends DefaultSingleCDockable {
}
