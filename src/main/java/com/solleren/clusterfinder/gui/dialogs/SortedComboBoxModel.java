package com.solleren.clusterfinder.gui.dialogs;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model holding its items in natural order without duplicates, like SortedListModel.
 * The items must be Comparable and non-null; the first one starts selected.
 */
public class SortedComboBoxModel<E> extends DefaultComboBoxModel<E> {

	private static final long serialVersionUID = 4185013529863624213L;

	public SortedComboBoxModel() {
		super();
	}

	public SortedComboBoxModel(E[] items) {
		this(Arrays.asList(items));
	}

	public SortedComboBoxModel(Collection<? extends E> items) {
		super(new Vector<E>(new TreeSet<E>(items)));
	}
}
