package com.solleren.clusterfinder.gui.cf.binner;

public class ChromatogramActionListener {
}
