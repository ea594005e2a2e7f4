/*
 * Shows raw data files beside the experimental sample each will be imported as, with an Import
 * tick box per row. addFiles fills the table either with newly generated samples, one per file, or
 * with empty sample cells edited through a combo box of the design's existing samples. The getters
 * then split ticked rows into those still lacking a sample and those with one, and return the
 * generated samples.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.editors.SampleComboEditor;
import com.solleren.clusterfinder.gui.renderer.SampleTextFieldRenderer;
import com.solleren.clusterfinder.gui.renderer.FileNameRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.utils.NameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JComboBox;

import org.apache.commons.io.FilenameUtils;

public class SampleImportTable extends BaseTable {
	private static final long serialVersionUID = 5311545359796089855L;

	private SampleImportTableModel model;
	
	private Collection<ExperimentalSample> newSamples;


	public SampleImportTable() {

		// Column reordering is off because the getters read the import flag, file and sample by
		// the fixed view column indices 0, 1 and 2.
		getTableHeader().setReorderingAllowed(false);

		model = new SampleImportTableModel();
		setModel(model);

		// Set renderer
		setDefaultRenderer(ExperimentalSample.class, new SampleTextFieldRenderer());
		setDefaultRenderer(DataFile.class, new FileNameRenderer());

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
		
		// Only the auto-sample path of addFiles adds to this list, so it stays empty in manual
		// mode.
		newSamples = new ArrayList<>();
	}



	public void addFiles(ClusterFinderProject project, File[] files, boolean autoSamples) {
		// Sorts the caller's array in place, so the caller's file order changes too.
		Arrays.sort(files);
		ExperimentDesign design = ClusterFinderCore.getCurrentProject().getExperimentDesign();
		if (autoSamples) {
			
			// A TreeMap keeps the rows ordered by file, in line with the sort above.
			Map<File, ExperimentalSample> filemap = new TreeMap<>();
			
			// remove last numbers - not needed
			Pattern pt = Pattern.compile("[1-9]+$");
			
			// Derive sample names
			String baseID = "S";
			int baseNum = 1;
			
			
			// With no samples yet in the design, IDs come from NameUtils.padIdentifier on the
			// prefix S and a counter starting at 1. Each sample takes the file's base name, so
			// run01.raw becomes run01.
			if (design.getSamples().isEmpty()) {
				// Just a number
				for (File f : files) {
					String id = NameUtils.padIdentifier(baseID, baseNum, 5);
					String baseFileName = FilenameUtils.getBaseName(f.getName());
					
					ExperimentalSample sample = new ExperimentalSample(id, baseFileName);
					sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
					newSamples.add(sample);
					
					filemap.put(f, sample);
					baseNum++;
				}
			} else {
				// Build from last sample
				String lastSampleID = design.getLastSample().getSampleId();
				// Otherwise each ID is derived by NameUtils.nextIdentifier from the one before it,
				// starting from the last sample already in the design.
				String nextSampleID = lastSampleID;
				
				for (File f : files) {
					nextSampleID = NameUtils.nextIdentifier(nextSampleID);
					
					String baseFileName = FilenameUtils.getBaseName(f.getName());
					
					ExperimentalSample sample = new ExperimentalSample(nextSampleID, baseFileName);
					sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
					newSamples.add(sample);
					
					filemap.put(f, sample);
				}
			}
			
			
			model.loadSampleMap(filemap);
			setDefaultEditor(ExperimentalSample.class, null);
		} else {
			// enable combo box to select correct sample names
			setDefaultEditor(ExperimentalSample.class, new SampleComboEditor(new JComboBox<>(), design.getSamples()));

			
			model.loadFiles(files);
		}
		
		tca.adjustColumns();
	}
	
	
	
	
	public Collection<String> getUnmatchedFiles() {
		Collection<String> unmatched = new ArrayList<>();
		
		for (int r=0; r<getRowCount(); r++) {
			// A ticked row whose sample cell is still null counts as unmatched; unticked rows are
			// skipped here and in getMatchedFiles.
			if ((boolean) getValueAt(r, 0) && getValueAt(r, 2) == null) {
				unmatched.add(((File) getValueAt(r, 1)).getName());
			}
		}
		
		return unmatched;
	}
	
	
	public Map<File, ExperimentalSample> getMatchedFiles() {
		// The pairs are returned in a HashMap, so they carry no row order.
		Map<File, ExperimentalSample> matched = new HashMap<>();
		
		for (int r=0; r<getRowCount(); r++) {
			if ((boolean) getValueAt(r, 0) && getValueAt(r, 2) != null) {
				matched.put(((File) getValueAt(r, 1)), (ExperimentalSample) getValueAt(r, 2));
			}
		}
		
		return matched;
	}



	public Collection<ExperimentalSample> getNewSamples() {
		return newSamples;
	}

	
	
	
}
