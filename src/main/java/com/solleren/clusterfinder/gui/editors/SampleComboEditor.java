package com.solleren.clusterfinder.gui.editors;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.renderer.SampleLabelRenderer;

import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Edits a sample cell by choosing among the given samples, sorted and shown as "id (name)".
 */
public class SampleComboEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	public SampleComboEditor(JComboBox<ExperimentalSample> combo, Collection<ExperimentalSample> samples) {
		super(combo);
		combo.setRenderer(new SampleLabelRenderer());
		// Replaces the combo's own items. The samples are sorted in natural order, samples
		// comparing equal appear once, and the first sample starts selected.
		combo.setModel(new SortedComboBoxModel<>(samples));
	}
}
