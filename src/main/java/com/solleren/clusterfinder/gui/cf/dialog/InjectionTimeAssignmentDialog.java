package com.solleren.clusterfinder.gui.cf.dialog;

import javax.swing.JDialog;

public class InjectionTimeAssignmentDialog extends JDialog {
}
