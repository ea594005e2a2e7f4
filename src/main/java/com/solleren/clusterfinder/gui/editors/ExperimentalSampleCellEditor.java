/*
 * Edits a table cell by choosing an ExperimentalSample from a combo box, filled once from the
 * samples given at construction. When editing starts, the combo selects the cell's current sample,
 * and the selected item is returned as the edited value.
 */
package com.solleren.clusterfinder.gui.editors;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.renderer.SampleLabelRenderer;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * This is the experimental sample selector for the table cell.
 */
public class ExperimentalSampleCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 4686713275099541924L;

	/**
	 * Inits the combo box with the given samples.
	 * 
	 * @param samples
	 *            the samples to choose from
	 */
	public ExperimentalSampleCellEditor(Collection<ExperimentalSample> samples) {
		super(new JComboBox());
		
		// The combo passed to super is stored in editorComponent, so it is read back from there
		// here and in the other methods.
		JComboBox combo = ((JComboBox) editorComponent);
		combo.setRenderer(new SampleLabelRenderer());
		
		SortedComboBoxModel dataModel = new SortedComboBoxModel(samples);
		
		combo.setModel(dataModel);
	}

	@Override
	public Object getCellEditorValue() {
		return ((JComboBox) editorComponent).getSelectedItem();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		JComboBox combo = ((JComboBox) editorComponent);
		
		// A null or non-sample value leaves the combo's previous selection unchanged.
		if (value instanceof ExperimentalSample) {
			// select the current value
			if (value == null) {
				combo.setSelectedIndex(-1);
			} else {
				ExperimentalSample data = (ExperimentalSample) value;
				combo.setSelectedItem(data);
			}
		}
		
		combo.setToolTipText("Click to select value");
		
		// One combo instance serves every cell this editor edits.
		return combo;
	}

}
