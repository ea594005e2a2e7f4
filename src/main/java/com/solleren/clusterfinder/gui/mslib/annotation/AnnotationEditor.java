package com.solleren.clusterfinder.gui.mslib.annotation;

import javax.swing.JDialog;

public class AnnotationEditor extends JDialog {
}
