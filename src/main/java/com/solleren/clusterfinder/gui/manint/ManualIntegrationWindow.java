package com.solleren.clusterfinder.gui.manint;

import javax.swing.JFrame;

public class ManualIntegrationWindow extends JFrame {
}
