/*
 * Displays the spectrum of one feature, either from the library or as observed on the instrument,
 * as a grouped table with a filter header and a popup menu. The two setters load the model, keep
 * the feature and record its kind in spectrumSource. copyMassList later reads that field to pick
 * the spectrum, and puts comma-joined m/z lists on the system clipboard.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.SpectrumSource;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.GroupTable;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.StringUtils;

public class SpectrumTable extends GroupTable {
	private static final long serialVersionUID = 883564169882286269L;

	// model
	private SpectrumTableModel model = new SpectrumTableModel();

	// input
	private LibraryMsFeature currentLibraryFeature;
	private MsFeature currentFeature;
	/**
	 * Set by whichever setter ran last, and read by copyMassList to choose between the library and
	 * the observed spectrum.
	 */
	private SpectrumSource spectrumSource;
	
	// renderer
	private ChemicalModificationRenderer chmodRenderer;
	
	public SpectrumTable() {
		super();

		// set model
		this.setModel(this.model);

		// set renderer
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.chmodRenderer   = new ChemicalModificationRenderer();
		this.setDefaultRenderer(ChemicalModification.class, 	  this.chmodRenderer);
		this.columnModel.getColumnByName("M/Z").setCellRenderer(this.mzRenderer);

		// set column widths
		this.setExactColumnWidth(" ", 22);
		
		// set popup menu
		this.addTablePopupMenu(new SpectrumTablePopupMenu(this));
		
		// initialize filter header
		this.thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		
		// initialize column adjuster
		this.tca = new ColumnAdjuster(this);
		this.tca.adjustColumns();
	}
	
	public void setLibraryFeature(LibraryMsFeature libraryFeature) {		
		// The filter header is detached while the model reloads and is attached again once the
		// model holds the new rows.
		this.thf.setTable(null);
		this.model.loadLibraryFeature(libraryFeature);
		this.currentLibraryFeature = libraryFeature;
		this.spectrumSource = SpectrumSource.LIBRARY;
		this.thf.setTable(this);

		// Errors from column width adjustment are ignored, so a layout problem does not undo the
		// load that already happened.
		try {
			this.tca.adjustColumns();
		} catch(Exception e) { }
	}
	
	public void setInstrumentFeature(MsFeature msFeature) {
		this.thf.setTable(null);
		this.model.loadInstrumentFeature(msFeature);
		this.currentFeature = msFeature;
		this.spectrumSource = SpectrumSource.INSTRUMENT;
		this.thf.setTable(this);

		try {
			this.tca.adjustColumns();
		} catch(Exception e) { }
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// A count of 0 copies every m/z in the table, while 2 copies the two most intense m/z
		// values for each modification.
		if (event.getActionCommand().equals(ClusterFinderCommand.COPY_MASS_LIST_AS_CSV_COMMAND.getName()))
			this.copyMassList(0);
		if (event.getActionCommand().equals(ClusterFinderCommand.COPY_SELECTED_ADUCT_MASS_SUBLIST_2_AS_CSV_COMMAND.getName()))
			this.copyMassList(2);
		super.actionPerformed(event);
	}
	
	@Override
	public void clearTable() {
		super.clearTable();
		// Only the library feature is reset here, and currentFeature and spectrumSource keep their
		// last values.
		this.currentLibraryFeature   = null;
	}
	
	/**
	 * Copy the selected feature's spectrum contents to the clipboard
	 */
	public void copyMassList(int howMany) {
		List<String> columns2Copy = new ArrayList<String>();
		
		int mzIndex = this.getColumnIndex(SpectrumTableModel.COLUMN_MZ);
		if (howMany == 0) {
			// add all m/z values to the clipboard
			for (int i=0; i<this.getRowCount(); ++i) {
				double mz = (Double) this.getValueAt(i, mzIndex);
				columns2Copy.add(ClusterFinderConfiguration.getMzFormat().format(mz));
			}
		} else {
			// cycle through each of the modifications and get the list top howMany m/z values
			for (ChemicalModification chmod : this.getModifications()) {
				// Rows from pattern groups carry no modification, so the set can contain null,
				// which is skipped.
				if (chmod == null)
					continue;
				MsPoint[] modifiedPoints = new MsPoint[0];
				
				// The spectrum comes from the feature kind recorded by the last setter, so a
				// library load needs currentLibraryFeature and an instrument load needs
				// currentFeature.
				if (this.spectrumSource.equals(SpectrumSource.LIBRARY))
					modifiedPoints = this.currentLibraryFeature.getLibrarySpectrum().getMsForAdduct(chmod);
				if (this.spectrumSource.equals(SpectrumSource.INSTRUMENT))
					modifiedPoints = this.currentFeature.getObservedSpectrum().getMsForAdduct(chmod);
				
				// Sorting by descending intensity puts the strongest points first: for intensities
				// 100, 50 and 80 with howMany 2, the m/z values of the 100 and 80 points are
				// copied, and Math.min caps the count when a modification has fewer points.
				Arrays.sort(modifiedPoints, new MsPointComparator(SortProperty.Intensity, SortDirection.DESC));
				for (int i=0; i<Math.min(howMany, modifiedPoints.length); ++i) {
					columns2Copy.add(ClusterFinderConfiguration.getMzFormat().format(modifiedPoints[i].getMz()));
				}
			}
		}
		
		// Values are joined with commas and no trailing separator, and because modifications come
		// from a HashSet, their order in the output is not fixed.
		StringSelection selection = new StringSelection(StringUtils.join(columns2Copy, ","));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
	}
	
	public HashSet<ChemicalModification> getModifications() {
		HashSet<ChemicalModification> modifications = new HashSet<ChemicalModification>();
		// Collects the distinct values of the Modification column across the table's rows,
		// including null from pattern rows.
		int modIndex = this.getColumnIndex(SpectrumTableModel.COLUMN_MODIFICATION);
		for (int i=0; i<this.getRowCount(); ++i)
			modifications.add((ChemicalModification) this.getValueAt(i, modIndex));
		return modifications;
	}
}
