package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs MSMS extraction for a set of IROA feature bins across several data files. run queues one
 * MsmsExtractionTask per file and listens to each. Every finished extraction adds its per-bin
 * spectrum to spectraByBinId. When the last one reports, assignSpectraToBins gives each bin that
 * received spectra a CompositeTandemMs and sets FINISHED, so run returns well before the task
 * completes.
 */
public class IroaMsmsExtractionTask extends BaseTask implements TaskListener{

	private Collection<IROAFeatureBin> featureBins;
	private Collection<DataFile> dataFiles;
	private double mzError;
	private MassErrorType massErrorType;
	/**
	 * Bin identifier to spectra from all files; each extraction adds at most one spectrum per bin,
	 * because its map holds one spectrum per key.
	 */
	private Map<String, Collection<TandemMassSpectrum>> spectraByBinId;
	private double rtWindow;
	
	public IroaMsmsExtractionTask(Collection<IROAFeatureBin> featureBins, Collection<DataFile> dataFiles, double mzError, MassErrorType massErrorType,
			double rtWindow) {
		this.featureBins = featureBins;
		this.dataFiles = dataFiles;
		this.mzError = mzError;
		this.massErrorType = massErrorType;
		this.rtWindow = rtWindow;
		this.spectraByBinId = new TreeMap<>();
	}

	@Override
	public void run() {

		this.description = "Extracting MSMS data ...";
		// One step per data file; completion is detected when finishedSteps reaches this count.
		this.totalSteps = dataFiles.size();
		this.finishedSteps = 0;
		
		setStatus(TaskState.PROCESSING);
		
		try {
			runExtractions();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * run each injection based msms search
	 */
	private void runExtractions() {

		for(DataFile dataFile : dataFiles) {
			
			MsmsExtractionTask task = new MsmsExtractionTask(dataFile, 
					featureBins, mzError, massErrorType, rtWindow);
			// The listener is added before queueing so the FINISHED event is not missed.
			task.addTaskListener(this);
			MainWindow.getTaskManager().addTask(task);
		}
	}

	@Override
	public Task duplicate() {
		return new IroaMsmsExtractionTask(featureBins, dataFiles, mzError, massErrorType, rtWindow);
	}
	
	@Override
	public void statusChanged(TaskStatusEvent evt) {
		
		if(evt.getStatus() == TaskState.FINISHED) {
			((BaseTask)evt.getTask()).removeTaskListener(this);
			// add newly found features to the collection
			if(evt.getTask().getClass().equals(MsmsExtractionTask.class)) {
				onExtractionFinished((MsmsExtractionTask)evt.getTask());
			}
		}
		
		// Any child error or cancel clears the remaining queue, hides the progress dialog and
		// gives this task the child's status.
		if(evt.getStatus() == TaskState.ERROR ||evt.getStatus() == TaskState.CANCELED) {
			MainWindow.getTaskManager().getTaskQueue().clear();
			MainWindow.hideProgressDialog();
			setStatus(evt.getStatus());
		}

	}

	/**
	 * Synchronized because extractions may finish on different threads, and the counter and the
	 * shared map must be updated together.
	 */
	private synchronized void onExtractionFinished(MsmsExtractionTask task) {
		this.finishedSteps++;
		
		Map<String, TandemMassSpectrum> spectraMap = task.getSpectraByBin();

		for(Map.Entry<String, TandemMassSpectrum> entry : spectraMap.entrySet()) {
			spectraByBinId.computeIfAbsent(entry.getKey(), v -> new ArrayList<TandemMassSpectrum>());
			spectraByBinId.get(entry.getKey()).add(entry.getValue());
		}
		
		// Only the last completion triggers assignment, so bins are filled once, with spectra from
		// all files.
		if(this.finishedSteps == this.totalSteps) {
			assignSpectraToBins();
		}
	}

	/**
	 * After all spectra have been fetched for each data file, assign the list of spectra to the feature bins
	 */
	private void assignSpectraToBins() {

		for(IROAFeatureBin bin : this.featureBins) {
			Collection<TandemMassSpectrum> spectra = spectraByBinId.get(bin.getBinIdentifier());
			// Bins with no spectra under their identifier are left unchanged.
			if(spectra != null && !spectra.isEmpty()) {
				bin.setCompositeTandemMs(new CompositeTandemMs(spectra));
			}
		}
		
		setStatus(TaskState.FINISHED);
	}
	
}
