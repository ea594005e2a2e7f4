package com.solleren.clusterfinder.gui.toolbox;

import javax.swing.JFrame;

public class FormulaSearchWindow extends JFrame {
}
