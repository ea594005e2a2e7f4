/*
 * Dockable panel showing TruQuant numeric values per bin and data file, with a data type selector
 * above the table. It listens to that selector as its ItemListener. Picking a different type
 * stores it and reloads the active project's targeted results for the active assay with that type.
 * setBins always renders with the currently selected type.
 */
package com.solleren.clusterfinder.gui.cf.panels.truquant;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.panels.DataTypePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class TruQuantPanel extends DefaultSingleCDockable implements ItemListener  {

	private TruQuantTable table;
	private static final Icon tableIcon = SwingComponents.loadSizedIcon("table", 16);
	private DataTypePanel typeSelector;
	/**
	 * Starts as C12_NORMALIZED, so bins loaded before the user picks a type use that measure.
	 */
	private IroaNumericDataType selectedDataType;

	public TruQuantPanel(ListSelectionListener listener) {
		super("DockableTQNumericalDataTable", tableIcon, "TruQuant numerical data", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));
		
		typeSelector = new DataTypePanel(this);
		add(typeSelector, BorderLayout.NORTH);
		
		table = new TruQuantTable();
		add(new JScrollPane(table), BorderLayout.CENTER);
		
		table.getSelectionModel().addListSelectionListener(listener);
		
		selectedDataType = IroaNumericDataType.C12_NORMALIZED;

	}

	public TruQuantTable getTable() {
		return table;
	}

	public void clearTable() {
		table.clearTable();
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		table.loadBins(bins, selectedDataType);
	}


	@Override
	public void itemStateChanged(ItemEvent e) {
		// A selection change also fires a DESELECTED event for the previous item; only the
		// SELECTED event triggers a reload.
		if(e.getStateChange() == ItemEvent.SELECTED) {
			if(e.getItem() instanceof IroaNumericDataType) {
				
				// Reselecting the type already shown returns early and skips the reload.
				if(selectedDataType != null)
					if(selectedDataType.equals(e.getItem()))
						return;

				selectedDataType = ((IroaNumericDataType) e.getItem());
				setDataType((IroaNumericDataType) e.getItem());

			}
		}
	}

	private void setDataType(IroaNumericDataType dataType) {
		this.selectedDataType = dataType;

		Collection<IROAFeatureBin> bins = getBinsForActiveAssay();
		if(bins != null) {
			setBins(bins);
		}
	}


	/**
	 * Returns null when no project is open or it has no active assay; otherwise it returns
	 * whatever the targeted results map holds for that assay, and setDataType skips reloading on
	 * null.
	 */
	public Collection<IROAFeatureBin> getBinsForActiveAssay() {
		ClusterFinderProject project = ClusterFinderCore.getActiveProject();
		if(project == null) 
			return null;
		
		AssayMethod selectedAssay = project.getActiveAssay();
		if(selectedAssay == null) 
			return null;
		else
			return project.getTargetedResultsMap().get(selectedAssay);
	}


}
