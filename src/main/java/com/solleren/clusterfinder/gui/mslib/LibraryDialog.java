/*
 * An empty Swing dialog that only calls JDialog's default constructor.
 */
package com.solleren.clusterfinder.gui.mslib;

import javax.swing.JDialog;

public class LibraryDialog
        extends JDialog {

    public LibraryDialog() {
        super();
    }
}
