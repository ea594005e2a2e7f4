package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.DefaultComboBoxModel;

public class SortedComboBoxModel<E> extends DefaultComboBoxModel<E> {
}
