/*
 * An empty Swing panel that adds nothing beyond its serialization id.
 */
package com.solleren.clusterfinder.gui.msTable;

import javax.swing.JPanel;

public class BlankPanel extends JPanel {

    private static final long serialVersionUID = -423561972174198607L;
}
