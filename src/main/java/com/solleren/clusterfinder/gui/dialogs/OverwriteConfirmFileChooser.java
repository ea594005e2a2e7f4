/*
 * A file chooser that, in save mode, asks for confirmation before approving a file that already
 * exists; open dialogs and new files are approved directly.
 */
package com.solleren.clusterfinder.gui.dialogs;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class OverwriteConfirmFileChooser extends JFileChooser {
    private static final long serialVersionUID = -9149363182182093298L;

    public OverwriteConfirmFileChooser() {
        super();
    }

    @Override
    public void approveSelection() {
        File f = getSelectedFile();
        if (f.exists() && getDialogType() == SAVE_DIALOG) {
            int result = JOptionPane.showConfirmDialog(this,"The file exists, overwrite?","Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    super.approveSelection();
                    return;
                // No, or closing the prompt, leaves the chooser open so another name can be
                // picked, while Cancel closes the chooser as cancelled.
                case JOptionPane.NO_OPTION:
                    return;
                case JOptionPane.CLOSED_OPTION:
                    return;
                case JOptionPane.CANCEL_OPTION:
                    cancelSelection();
                    return;
            }
        }
        super.approveSelection();
    }
}
