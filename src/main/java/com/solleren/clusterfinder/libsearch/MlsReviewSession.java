/*
 * Coordinates the MLS library search across samples. run queues one FileLibrarySearchTask per data
 * file of each sample for the active assay and registers itself as listener on each. Finished
 * child tasks add their features through onFileSearchDone, and the session turns FINISHED when the
 * finished count equals the number of files. An error or cancel from any child, or cancelling the
 * session, clears the task queue.
 */
package com.solleren.clusterfinder.libsearch;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class MlsReviewSession extends BaseTask implements TaskListener {

	private ClusterFinderProject currentProject;
	private AssayMethod activeAssay;
	private ParameterSet searchParameters;
	private Collection<LibraryMsFeature> libraryFeatures;
	private List<ExperimentalSample> samples;
	
	public MlsReviewSession(List<ExperimentalSample> samples, AssayMethod activeAssay) {
		this.activeAssay = activeAssay;
		this.samples = samples;
		// The project is captured at construction, and run reads the search parameters from it.
		this.currentProject = ClusterFinderCore.getCurrentProject();
		this.description = "Running MLS library compound search";
	}

	@Override
	public void run() {
		setStatus(TaskState.PROCESSING);
		// Counts the data files to search; each finished child adds one step.
		totalSteps = samples.stream().flatMap(s -> s.getDataFilesForMethod(this.activeAssay).stream()).collect(Collectors.toList()).size();
		finishedSteps = 0;
		
		// Created fresh on every run, so results from an earlier run are dropped.
		this.libraryFeatures = new HashSet<>();
		this.description = "Running MLS library compound search on " + totalSteps + " data files";
		
		searchParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.MLS_LIBRARY_SEARCH);

		for(ExperimentalSample sample : samples) {
			for(DataFile dataFile : sample.getDataFilesForMethod(activeAssay)) {
				FileLibrarySearchTask searchTask = new FileLibrarySearchTask(dataFile, sample.getMlsTargetList(), searchParameters);
				// The listener is registered before the task is queued, so its FINISHED event
				// reaches this session.
				searchTask.addTaskListener(this);
				MainWindow.getTaskManager().addTask(searchTask);
			}
		}
		
		// With no files, no child will ever report, so the session finishes here.
		if(totalSteps == 0) {
			setStatus(TaskState.FINISHED);
		}
	}
	
	@Override
	public Task duplicate() {
		return new MlsReviewSession(samples, activeAssay);
	}

	@Override
	public void statusChanged(TaskStatusEvent evt) {
		// Clears the queue and hides the progress dialog. The status changes only when the session
		// itself is not already canceled, and mirrors the child as ERROR or CANCELED.
		if(isCanceled() || evt.getStatus() == TaskState.ERROR ||evt.getStatus() == TaskState.CANCELED) {
			MainWindow.getTaskManager().getTaskQueue().clear();
			MainWindow.hideProgressDialog();
			if(!isCanceled()) {
				setStatus(evt.getStatus() == TaskState.ERROR ? TaskState.ERROR : TaskState.CANCELED);
			}
		}
		
		if(evt.getStatus() == TaskState.FINISHED) {
			((BaseTask)evt.getTask()).removeTaskListener(this);
			
			// An exact class check: only FileLibrarySearchTask instances, not subclasses,
			// contribute results.
			if(evt.getTask().getClass().equals(FileLibrarySearchTask.class)) {
				onFileSearchDone((FileLibrarySearchTask)evt.getTask()) ;
			}
		}
	}

	/**
	 * Synchronized because child tasks may report completion concurrently, and the feature set and
	 * step counter must not be updated interleaved.
	 */
	private synchronized void onFileSearchDone(FileLibrarySearchTask task) {
		libraryFeatures.addAll(task.getLibraryFeatures());
		finishedSteps += 1;
		
		if(finishedSteps == totalSteps) {
			setStatus(TaskState.FINISHED);
		}
	}

	public Collection<? extends LibraryMsFeature> getLibraryFeatures() {
		return libraryFeatures;
	}

	public AssayMethod getActiveAssay() {
		return activeAssay;
	}

}
