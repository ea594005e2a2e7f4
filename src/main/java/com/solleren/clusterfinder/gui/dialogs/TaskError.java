package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.JDialog;

public class TaskError extends JDialog {
}
