package com.solleren.clusterfinder.gui.sandbox;

import javax.swing.Icon;

public class ColorIcon implements Icon {
}
