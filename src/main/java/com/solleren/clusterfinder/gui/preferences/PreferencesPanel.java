package com.solleren.clusterfinder.gui.preferences;

import javax.swing.JPanel;

public class PreferencesPanel extends JPanel {
}
