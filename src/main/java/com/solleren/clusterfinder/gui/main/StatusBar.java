package com.solleren.clusterfinder.gui.main;

import javax.swing.JPanel;

public class StatusBar extends JPanel {
}
