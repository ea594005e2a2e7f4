package com.solleren.clusterfinder.gui.main;

import javax.swing.JFrame;

public class StartupWindow extends JFrame {
}
