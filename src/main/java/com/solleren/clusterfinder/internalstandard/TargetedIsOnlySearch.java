/*
 * Runs a targeted IS-only search across every enabled IS-only sample of the active assay and
 * merges the results into numbered bins. The constructor reads the settings. run() builds targets
 * from untargeted bins that carry the LTRS prefix and queues one InternalStandardPeakAnalysis
 * subtask per data file, registering itself as their listener. statusChanged gathers each finished
 * subtask's result map and messages into libraryResultMaps and logLines, counting finished
 * subtasks in progressValue. When that count reaches the number of files, createBins merges the
 * results and writeSearchLog writes the log; only then does this task reach FINISHED.
 */
package com.solleren.clusterfinder.internalstandard;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.iroa.IroaLibraryLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TargetedIsOnlySearch extends IroaLibraryLoader {

	/**
	 * Null until createBins runs after every subtask has finished.
	 */
	private Collection<IROAFeatureBin> bins;
	
	private double searchMzTolerance;
	private double searchRtTolerance;
	private boolean useCustomLibraries;
	private boolean searchCompoundDatabase;
	private boolean generateFormulas;
	private double formulaMzTolerance;

	private boolean skipEmptyBins;
	private ParameterSet targetParameters;
	private boolean keepUnidentified;
	/**
	 * Holds one result map per finished subtask, in the order the subtasks finished.
	 */
	private Collection<Map<IROALibraryFeature, IROAFeature>> libraryResultMaps;
	
	private boolean keepResults;

	private Collection<String> logLines;
	
	
	
	public TargetedIsOnlySearch(ClusterFinderProject project, AssayMethod assay, boolean keepResults) {
		// Fixes the result source to untargeted search results and the export category to LTRS
		// IROA bins.
		super(project, assay, SearchResultSource.UNTARGETED_SEARCH_RESULTS, null, null, 
				IROABinExportCategory.LTRS_IROA_BINS, 0.0, false, false);
		this.keepResults = keepResults;
		libraryResultMaps = new ArrayList<>();
		readSettings();
	}

	
	private void readSettings() {
		// The same targeted IROA parameter set is handed to every per-file subtask. Its label
		// percentages are also stored in each target.
		targetParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
		skipEmptyBins = false;
		keepUnidentified = true;
		labelPercentControl = ((DoubleParameter)targetParameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
		labelPercentSample = ((DoubleParameter)targetParameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
		ParameterSet settings = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		searchMzTolerance = ((DoubleParameter)settings.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
		searchRtTolerance = ((DoubleParameter)settings.getParameter("RT tolerance for library search, min")).getDoubleValue();
		useCustomLibraries = ((BooleanParameter)settings.getParameter("Use selected custom libraries for compound identification")).getBooleanValue();
		searchCompoundDatabase = ((BooleanParameter)settings.getParameter("Search compound database (accurate mass + #C)")).getBooleanValue();
		generateFormulas = ((BooleanParameter)settings.getParameter("Generate formulas for unidentified compounds")).getBooleanValue();
		formulaMzTolerance = ((DoubleParameter)settings.getParameter("M/Z tolerance for formula generator, ppm")).getDoubleValue();
	}
	
	@Override
	public void run() {
		setState(TaskState.PROCESSING);
		statusMessage = "Running targeted C12 orphan peak analysis for  " + activeAssay.getMethodName();
		logLines = new ArrayList<>();
		
		//	Collect enabled IS-only samples
		List<ExperimentalSample> sampleList = currentProject.getExperimentDesign().getSamples().stream()
				.filter(s -> s.isEnabled())
				.filter(s -> s.getControlLevel().getName().equals(ControlLevel.IS_ONLY.getName()))
				.collect(Collectors.toList());
		// With no usable samples, the whole task queue is cleared and an error dialog is shown
		// instead of running the search.
		if (sampleList.isEmpty()) {
			MainWindow.getTaskController().getTaskQueue().clear();
			MainWindow.hideTaskProgress();
			MessageDialogs.showErrorMessage("IS-only samples not present in the project or not enabled.", ClusterFinderCore.getMainWindow());
			return;
		}
		Collection<DataFile> dataFiles = sampleList.stream()
				.flatMap(s -> s.getDataFilesForMethod(activeAssay).stream())
				.collect(Collectors.toList());
		if (dataFiles.isEmpty()) {
			MainWindow.getTaskController().getTaskQueue().clear();
			MainWindow.hideTaskProgress();
			MessageDialogs.showErrorMessage("No data available for the search!\n(Check if IS-only samples and corresponding data files\nare enabled in experiment design manager)", 
					ClusterFinderCore.getMainWindow());	
			return;
		}			
		progressMax = 100;
		// Progress shows 20 of 100 while targets are being built.
		progressValue = 20;
		statusMessage = "Creating targets for the search";	
		features = loadFromUntargetedResults();
		// An empty target list sets FINISHED and returns, so no subtasks are queued
		// with no targets.
		if(features.isEmpty()) {
			setState(TaskState.FINISHED);
			return;
		}
		
		// From here on, progressValue counts finished subtasks. run() returns without setting
		// FINISHED; statusChanged sets it once the count reaches progressMax.
		progressMax = dataFiles.size();
		progressValue = 0;
		statusMessage = "Running targeted IS-only analysis for " + activeAssay.getMethodName();				
		for(DataFile df : dataFiles) {
			if(isCancelled())
				return;

			InternalStandardPeakAnalysis islab =
					new InternalStandardPeakAnalysis(df, targetParameters, features);
			// The listener is registered before queuing, so each subtask's FINISHED event reaches
			// statusChanged.
			islab.addListener(this);
			MainWindow.getTaskController().addTask(islab);
		}
	}
	
	@Override
	protected Collection<IROALibraryFeature>loadFromUntargetedResults(){
		Collection<IROALibraryFeature> targets = new ArrayList<>();
		// Only untargeted bins whose identifier starts with the IROA LTRS prefix become targets.
		Collection<IROAFeatureBin> bins = currentProject.getUntargetedResultsMap().get(activeAssay).
				stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
		for(IROAFeatureBin bin : bins) {
			IROALibraryFeature target = 
					new IROALibraryFeature(
							bin.getBinIdentifier(),
							bin.getName(),
							bin.getMonoisotopicMz(),
							bin.getRetentionTime(),
							bin.getNumberOfCarbons(),
							labelPercentControl,
							labelPercentSample,
							bin.getPrimaryAdduct(),
							bin.getIroaPatternClass());
			target.setRtRange(bin.getRtRange());
			// A bin without an identity gets a placeholder unknown identity. It carries the bin
			// name, a score-100 match of the primary adduct to itself, and the bin RT, which the
			// search log prints for targets that were not found.
			if(bin.getPrimaryIdentity() != null)
				target.setIdentity(new MsFeatureIdentity(bin.getPrimaryIdentity()));
			else {
				CompoundIdentity id= new CompoundIdentity();
				id.setCommonName(bin.getName());
				CompoundIdentificationConfidence idLevel =
						CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
				MsFeatureIdentity cid = new MsFeatureIdentity(id, idLevel);
				cid.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100.0));
				cid.setIdSource(CompoundIdSource.UNKNOWN);				
				cid.setExpectedRetention(bin.getRetentionTime());
				target.setIdentity(cid);
			}
			target.setPeakPattern(bin.getIsotopicPattern());
			targets.add(target);
		}
		return targets;		
	}	
	
	@Override
	public Task copyTask() {
		return new TargetedIsOnlySearch(currentProject, activeAssay, keepResults);
	}	

	@Override
	public void statusChanged(TaskStatusEvent e) {
		// A cancel or error in any subtask cancels every queued task. An error also shows the
		// subtask's error dialog first.
		if (e.getState() == TaskState.CANCELED) {
			MainWindow.getTaskController().cancelAllTasks();
			return;
		}
		if(e.getState() == TaskState.ERROR) {
			MessageDialogs.showTaskError(e.getTask().getError());
			MainWindow.getTaskController().cancelAllTasks();				
			return;
		}
		if (e.getState() == TaskState.FINISHED) {
			
			//	Unsubscribe
			((BaseTask)e.getTask()).removeListener(this);
			
			//	Collect results from the per-file subtask
			if(e.getTask().getClass().equals(InternalStandardPeakAnalysis.class)) {
				
				InternalStandardPeakAnalysis task = (InternalStandardPeakAnalysis) e.getTask();
				libraryResultMaps.add(task.getFeatureResults());
				if(task.getMessages() != null && !task.getMessages().isEmpty())
					logLines.addAll(task.getMessages());
				logLines.add("*********************************************\n");
				task = null;			
				progressValue++;
			}	
			//	Generate bins from results and write the search log
			if(progressValue == progressMax) {
				createBins();	
				writeSearchLog();
				setState(TaskState.FINISHED);
			}
		}
	}	
	
	private void createBins() {
		
		if(isCancelled())
			return;
		
		progressMax = 100;
		progressValue = 70;
		statusMessage = "Creating bins ...";
		Map<IROALibraryFeature, IROAFeatureBin>binMap = 
				new HashMap<IROALibraryFeature, IROAFeatureBin>();
		
		for(Map<IROALibraryFeature, IROAFeature>featureMap : libraryResultMaps) {
			
			// A null result map aborts binning with an exception; an empty map only means that
			// file found nothing.
			if(featureMap == null)
				throw new IllegalArgumentException("Orphan search failed!");
			
			if(featureMap.isEmpty())
				continue;
		
			for(Entry<IROALibraryFeature, IROAFeature>e : featureMap.entrySet()) {
				
				// Features are grouped per library target. The first feature seeds the bin and
				// later files' features are added by identity, so a target found in three files
				// gives one bin built from three features.
				if(!binMap.containsKey(e.getKey())) {
					IROAFeatureBin bin = new IROAFeatureBin(e.getValue());
					bin.setLtrsBinIdentifier(e.getKey().getUniqueId());
					bin.setPrimaryIdentity(e.getValue().getPrimaryIdentity());
					binMap.put(e.getKey(), bin);
				}
				else {
					binMap.get(e.getKey()).addFeatureBasedOnIdentity(e.getValue());
				}
			}
		}
		bins = new ArrayList<IROAFeatureBin>();
		// Sorting by RT makes the bin numbers follow retention time.
		bins.addAll(binMap.values().stream(
				).sorted(new IROAFeatureBinComparator(SortProperty.RT)
				).collect(Collectors.toList()));
		
		int i = 1;
		for(IROAFeatureBin bin : bins) {
			// The identifier is the orphan prefix, a six-digit zero-padded counter, "_" and the
			// method name with whitespace removed. For example, counter 12 and method "RP Pos"
			// give the prefix followed by "000012_RPPos".
			bin.setBinIdentifier(
					DataPrefix.IROA_ORPHAN_BIN.getName() +
					StringUtils.leftPad(Integer.toString(i),  6, '0') + "_" +
					bin.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
			i++;
		}
	}
	
	private void writeSearchLog() {
		
		List<MsFeatureIdentity> targetIds = 
				features.stream().map(f -> f.getIdentity()).collect(Collectors.toList());
		List<MsFeatureIdentity> binIds = bins.stream().map(b -> b.getPrimaryIdentity()).collect(Collectors.toList());
		// A target counts as missing when its identity equals no bin's primary identity.
		List<MsFeatureIdentity> missingIds = targetIds.stream().filter(t -> !binIds.contains(t)).collect(Collectors.toList());
		if(!missingIds.isEmpty()) {
			logLines.add("\nMissing targeted bins\n*****************************************************\n");
			for(MsFeatureIdentity idn : missingIds)
				logLines.add(idn.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(idn.getExpectedRetention()));
		}
		String dateSuffix = 
				ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
		// The file name uses the project's active assay rather than activeAssay.
		String activeAssayName = currentProject.getActiveAssay().getMethodName();
		String name = 
			currentProject.getProjectName() +
			"-" +
			activeAssayName +
			"-" +
			"IS-ONLY-SEARCH-LOG" +
			"-" +
			dateSuffix + 
			".txt";
		try {
			// The log is written to the Results folder under the project directory. An IOException
			// is only printed, so the task still finishes.
			Files.write(Paths.get(
					currentProject.getProjectDirectory().getAbsolutePath(), 
					"Results", 
					name), 
					StringUtils.join(logLines, "\n").getBytes(), StandardOpenOption.CREATE);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public AssayMethod getActiveAssay() {
		return activeAssay;
	}

	public Collection<IROAFeatureBin> getBins() {
		return bins;
	}
}
