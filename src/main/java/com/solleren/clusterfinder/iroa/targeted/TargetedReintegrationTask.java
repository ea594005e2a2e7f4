/*
 * Builds library targets from IROA feature bins, reintegrates them in every data file of the
 * enabled samples, and merges the per-file results back into deduplicated, normalized bins. run()
 * turns the input bins into sorted targets with peak patterns, optionally starts a separate
 * targeted search over the search bins, then queues one TargetedIroaReintegrator per data file
 * with this task as listener. Completion arrives asynchronously through statusChanged: per-file
 * results are stored, and after the last file the bins are built, clustered, normalized and a text
 * log is written. The task reaches FINISHED only when both the reintegration and the optional
 * targeted search have reported done, tracked by two flags checked under the object's lock.
 */
package com.solleren.clusterfinder.iroa.targeted;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.analysis.targeted.TargetedIroaReintegrationTask;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAFeatureBinCluster;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.IROALibraryFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.BinNormalizer;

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
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TargetedReintegrationTask extends BaseTask implements TaskListener {

	ClusterFinderProject currentProject;
	AssayMethod activeAssay;
	int pendingCount;

	private Collection<IROALibraryFeature> targetFeatures;
	private Collection<IROAFeatureBin> mergedBins;
	private Collection<IROAFeatureBin> reintegratedBins;
	private Collection<IROAFeatureBin> inputBins;
	private Collection<IROAFeatureBin> searchBins;
	private ParameterSet targetedParameters;
	/**
	 * Per-file reintegration results keyed by target; a TreeMap with natural ordering, so DataFile
	 * keys must be comparable and createBins walks the files in that order.
	 */
	private Map<DataFile, Map<IROALibraryFeature, IROAFeature>> featuresByFile;
	private double labelPercentControl;
	private double labelPercentSample;
	/**
	 * These flags coordinate the two asynchronous branches; FINISHED is set only once both done
	 * flags are true.
	 */
	private boolean runTargetedSearch;
	private boolean reintegrationDone;
	private boolean targetedSearchDone;

	/**
	 * Messages collected per target and per data file from each reintegrator's feature errors,
	 * later written out by writeReintegrationLog.
	 */
	private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> logByFeature;

	/**
	 * Optional search logs keyed by data file; they can be supplied through setSearchLogs before
	 * run() and are handed to the matching reintegrator.
	 */
	private Map<DataFile, Collection<SearchLogObject>> searchLogs;

	private SuppressionCorrectionType suppressionCorrectionType;
	private SampleToSampleNormalizationType normalizationType;

	/**
	 * Parameters are read once here, so later changes to the assay preferences do not affect this
	 * instance.
	 */
	public TargetedReintegrationTask(ClusterFinderProject currentProject, AssayMethod activeAssay, Collection<IROAFeatureBin> inputBins, Collection<IROAFeatureBin> searchBins) {
		this.currentProject = currentProject;
		this.activeAssay = activeAssay;
		this.inputBins = inputBins;
		this.searchBins = searchBins;
		this.featuresByFile = new TreeMap<>();
		loadParameters();
		this.description = "Running batch peak reintegration for  " + activeAssay.getMethodName();
		logByFeature = new HashMap();
		// Without search bins the search branch counts as already complete, so reintegration alone
		// decides when the task finishes.
		if(searchBins == null || searchBins.isEmpty()){
			targetedSearchDone = true;
		}else{
			runTargetedSearch = true;
		}
	}

	/**
	 * Reads the label incorporation percentages from the targeted IROA settings and the
	 * suppression and sample-to-sample normalization choices used later by removeDuplicateBins.
	 */
	private void loadParameters() {
		targetedParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
		labelPercentControl = ((DoubleParameter) targetedParameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
		labelPercentSample = ((DoubleParameter) targetedParameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
		ParameterSet normalizationParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.NORMALIZATION);
		suppressionCorrectionType = (SuppressionCorrectionType) normalizationParameters.getParameter("Suppression correction type").getValue();
		normalizationType = (SampleToSampleNormalizationType) normalizationParameters.getParameter("Sample-to-sample normalization type").getValue();
	}

	@Override
	public void run() {
		setState(TaskState.PROCESSING);

		// Only data files of enabled samples that belong to the active assay take part; disabled
		// samples are skipped entirely.
		Collection<DataFile> filesForSearch = currentProject.getExperimentDesign().getSamples().stream()
				.filter(sample -> sample.isEnabled())
				.flatMap(sample -> sample.getDataFilesForMethod(activeAssay).stream())
				.collect(Collectors.toList());

		// With no files the task returns while still PROCESSING, after clearing the running task
		// list and warning the user.
		if (filesForSearch.isEmpty()) {
			MainWindow.getInstance().getRunningTasks().clear();
			MainWindow.hideLog();
			MessageDialogs.showWarning(
					"No data available for the search!\n(Check if samples are enabled in experiment design manager)",
					ClusterFinderCore.getMainWindow());
			return;
		}

		maxProgress = 100;
		progress = 0;
		this.description = "Creating targets for the search";
		// A failure while building targets ends the task in ERROR before any subtask is started.
		try {
			createTargets();
		} catch (Exception ex) {
			this.setState(TaskState.ERROR);
			error = new TaskError("Targeted search failed!", ex, null);
			return;
		}

		// The targeted search is launched before the reintegrators, so both branches may run at
		// the same time.
		if(runTargetedSearch){
			runTargetedSearch();
		}

        // Ensures the per-file lookup below works when no search logs were supplied.
        if(searchLogs == null){
            searchLogs = new TreeMap<>();
        }

		// maxProgress now equals the file count; onFileReintegrated compares the completed count
		// against it, e.g. with 12 files the 12th finished reintegrator triggers bin creation.
		maxProgress = filesForSearch.size();
		progress = 0;
		this.description = "Running batch reintegration of " + maxProgress + " data files";

		// With no usable targets no reintegrator is started. In that case the task finishes here
		// unless the targeted search is still running.
		if(targetFeatures.isEmpty()){
			// Synchronized because onTargetedSearchFinished may set targetedSearchDone from
			// another thread at the same moment.
			synchronized (this) {
				reintegrationDone = true;
				if(targetedSearchDone){
					this.setState(TaskState.FINISHED);
				}
			}
		}else {
			// One reintegration task per data file; results are collected in statusChanged
			for (DataFile df : filesForSearch) {
				if (isCancelled()) {
					return;
				}
				TargetedIroaReintegrator reintegrator = new TargetedIroaReintegrator(df, targetedParameters, targetFeatures);
				// Search logs are attached only for files that have an entry.
				if (searchLogs.get(df) != null) {
					reintegrator.setSearchLogObjects(searchLogs.get(df));
				}
				reintegrator.addListener(this);
				MainWindow.getInstance().addTask(reintegrator);
			}
		}
	}

	/**
	 * Clears the done flag before queuing the search task so completion waits for its FINISHED
	 * event in statusChanged.
	 */
	private void runTargetedSearch() {
		targetedSearchDone = false;
		TargetedIroaReintegrationTask targetedSearchTask = new TargetedIroaReintegrationTask(currentProject, activeAssay, searchBins);
		targetedSearchTask.addListener(this);
		MainWindow.getInstance().addTask(targetedSearchTask);
	}

	/**
	 * Converts each non-orphan input bin into a library target carrying its m/z, retention, carbon
	 * count, label percentages, adduct, pattern class, RT range and minimally suppressed value.
	 */
	private void createTargets() {
		targetFeatures = new ArrayList<>();
		for (IROAFeatureBin bin : inputBins) {
			// Bins classed as C12 or C13 orphans never become targets.
			if (!bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) &&
					!bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
				IROALibraryFeature targetFeature = new IROALibraryFeature(
						bin.getBinIdentifier(), bin.getName(), bin.getMonoisotopicMz(),
						bin.getRetentionTime(), bin.getNumberOfCarbons(), labelPercentControl, labelPercentSample,
						bin.getPrimaryAdduct(), bin.getIroaPatternClass());
				targetFeature.setRtRange(bin.getRtRange());
				// When the bin has a primary identity it is reused and its expected retention is
				// set to the bin's retention time.
				if (bin.getPrimaryIdentity() != null) {
					targetFeature.setIdentity(bin.getPrimaryIdentity());
					targetFeature.getIdentity().setExpectedRetention(bin.getRetentionTime());
				}else{
					CompoundIdentity identity = new CompoundIdentity();
					identity.setCommonName(bin.getName());
					CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
					MsFeatureIdentity msFeatureIdentity = new MsFeatureIdentity(identity, confidence);
					msFeatureIdentity.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100));
					msFeatureIdentity.setIdSource(CompoundIdSource.UNKNOWN);
					msFeatureIdentity.setExpectedRetention(bin.getRetentionTime());
					targetFeature.setIdentity(msFeatureIdentity);
				}
				targetFeature.setMinimallySuppressedValue(bin.getMinimallySuppressedValue(), bin.getSuppressionCorrectionValueSource());
				targetFeatures.add(targetFeature);
			}
		}
		// Targets without an RT range or with a zero-size range are dropped, and the rest are
		// ordered by retention time; this list may end up empty, which run() handles.
		targetFeatures = targetFeatures.stream()
				.filter(feature -> feature.getRtRange() != null)
				.filter(feature -> feature.getRtRange().getSize() > 0)
				.sorted(new IROALibraryFeatureComparator(SortProperty.RT))
				.collect(Collectors.toList());
		calculateIroaPatterns();
	}

	/**
	 * Computes each target's expected peak pattern from its data and the control and sample label
	 * percentages, reporting progress per target.
	 */
	private void calculateIroaPatterns() {
		maxProgress = targetFeatures.size();
		progress = 0;
		description = "Calculating IROA patterns";
		for (IROALibraryFeature initialTarget : targetFeatures) {
			MsPoint[] pattern = SpectrumUtils.libraryFeaturePeaks(initialTarget, labelPercentControl, labelPercentSample);
			// A pattern with fewer than two points is still stored; the target is only printed to
			// standard output.
			if(pattern.length < 2){
				System.out.println(initialTarget.toString());
			}
			initialTarget.setPeakPattern(pattern);
			progress++;
		}
	}

	@Override
	public BaseTask createCopy() {
		return new TargetedReintegrationTask(currentProject, activeAssay, inputBins, searchBins);
	}

	@Override
	public void statusChanged(TaskStatusEvent tse) {
		if (!isCancelled() && tse.getState() != TaskState.CANCELED) {
			// The outer check already excludes cancellation, so the else branch below is reached
			// only for a subtask in ERROR state.
			if (!isCancelled() && tse.getState() != TaskState.ERROR) {
				if (tse.getState() == TaskState.FINISHED) {
					((BaseTask) tse.getTask()).removeListener(this);
					if (tse.getTask().getClass().equals(TargetedIroaReintegrator.class)) {
						onFileReintegrated((TargetedIroaReintegrator) tse.getTask());
					}
					if (tse.getTask().getClass().equals(TargetedIroaReintegrationTask.class)) {
						onTargetedSearchFinished((TargetedIroaReintegrationTask) tse.getTask());
					}
				}
			} else {
				// A failed subtask shows its message and moves this whole task to ERROR.
				MessageDialogs.showError(tse.getTask().getErrorMessage());
				MainWindow.hideProgressDialog();
				this.setState(TaskState.ERROR);
			}
		} else {
			// A cancelled subtask or a cancelled parent only hides the progress dialog.
			MainWindow.hideProgressDialog();
		}
	}

	/**
	 * Synchronized so concurrent reintegrator callbacks update the result map, log and completion
	 * counter one at a time.
	 */
	private synchronized void onFileReintegrated(TargetedIroaReintegrator reintegrator) {
		featuresByFile.put(reintegrator.getDataFile(), reintegrator.getResults());
		addSearchLog(reintegrator.getFeatureErrors(), reintegrator.getDataFile());
		progress++;
		// All files processed: build the bins and finish once the targeted search is done too
		if (progress == maxProgress) {
			// Order matters: bins must exist before clustering, and the log compares targets
			// against the clustered bins.
			createBins();
			removeDuplicateBins();
			writeReintegrationLog();
			reintegrationDone = true;
			if(reintegrationDone && targetedSearchDone){
				this.setState(TaskState.FINISHED);
			}
		}
	}

	/**
	 * Stores the search task's merged bins, exposed through getReintegratedBins, and finishes the
	 * task if reintegration has already completed.
	 */
	private synchronized void onTargetedSearchFinished(TargetedIroaReintegrationTask finisedTask) {
		reintegratedBins = finisedTask.getMergedBins();
		targetedSearchDone = true;
		if(reintegrationDone && targetedSearchDone){
			this.setState(TaskState.FINISHED);
		}
	}

	/**
	 * Groups the per-file features by target into one bin each, then attaches a composite MS2
	 * spectrum built from the features' tandem spectra.
	 */
	private void createBins() {
		if (this.isCancelled()) {
			return;
		}
		maxProgress = 100;
		progress = 70;
		description = "Creating bins ...";
		// One bin per library target, collecting the features found for it in all files
		Map<IROALibraryFeature, IROAFeatureBin> binsByTarget = new HashMap<>();
		for (Map<IROALibraryFeature, IROAFeature> map : featuresByFile.values()) {
			// Files whose reintegrator returned no map or an empty map contribute nothing.
			if (map == null || map.isEmpty()) {
				continue;
			}
			for (Map.Entry<IROALibraryFeature, IROAFeature> entry : map.entrySet()) {
				IROALibraryFeature target = entry.getKey();
				// The first feature seen for a target seeds the bin and sets its identifier,
				// identity and suppression value from the target; later ones are added through
				// addFeatureBasedOnIdentity.
				if (!binsByTarget.containsKey(target)) {
					IROAFeatureBin bin = new IROAFeatureBin(entry.getValue());
					bin.setPrimaryIdentity(entry.getValue().getPrimaryIdentity());
					bin.setBinIdentifier(target.getUniqueId());
					bin.setMinimallySuppressedValue(target.getMinimallySuppressedValue(), target.getSuppressionCorrectionValueSource());
					binsByTarget.put(entry.getKey(), bin);
				} else {
					binsByTarget.get(entry.getKey()).addFeatureBasedOnIdentity(entry.getValue());
				}
			}
		}
		mergedBins = new ArrayList<>();
		mergedBins.addAll(binsByTarget.values().stream()
				.sorted(new IROAFeatureBinComparator(SortProperty.RT))
				.collect(Collectors.toList()));

		// A composite tandem spectrum is set only when at least one feature in the bin carries
		// tandem spectra.
		for (IROAFeatureBin bin : mergedBins) {
			List<TandemMassSpectrum> ms2List = bin.getFeatures().stream()
					.map(feature -> feature.getObservedSpectrum())
					.flatMap(spectrum -> spectrum.getTandemSpectra().stream())
					.collect(Collectors.toList());
			if (!ms2List.isEmpty()) {
				bin.setCompositeTandemMs(new CompositeTandemMs(ms2List));
			}
		}
	}

	/**
	 * Merges bins that fall into the same cluster, replaces mergedBins with one merged bin per
	 * cluster sorted by retention time, then normalizes them.
	 */
	private void removeDuplicateBins() {
		maxProgress = mergedBins.size();
		progress = 0;
		description = "Removing duplicate bins ...";
		if (this.isCancelled()) {
			return;
		}
		Collection<IROAFeatureBinCluster> binsByRanges = new ArrayList<>();
		int index = 0;
		// First-fit grouping: each bin joins the first existing cluster that accepts it, otherwise
		// it starts a new cluster with 5.0 and 0.05 as limits, so the result depends on the
		// retention-time order of mergedBins.
		for (IROAFeatureBin binToAdd : mergedBins) {
			boolean added = false;
			for(IROAFeatureBinCluster cluster : binsByRanges){
				added = cluster.addBin(binToAdd);
				if(added){
					break;
				}
			}
			if(!added){
				binsByRanges.add(new IROAFeatureBinCluster(binToAdd, 5.0, 0.05));
			}
			progress++;
		}
		mergedBins.clear();
		mergedBins.addAll(binsByRanges.stream().map(cluster -> cluster.getMergedBin())
				.sorted(new IROAFeatureBinComparator(SortProperty.RT))
				.collect(Collectors.toList()));
		// Least-suppressed correction runs the combined normalization; otherwise sample-to-sample
		// normalization runs only when a type other than NONE is chosen.
		if(suppressionCorrectionType.equals(SuppressionCorrectionType.LEAST_SUPPRESSED)){
			BinNormalizer.normalize(mergedBins, suppressionCorrectionType, normalizationType);
		}else if(!normalizationType.equals(SampleToSampleNormalizationType.NONE)){
			BinNormalizer.normalizeSampleToSample(mergedBins, normalizationType);
		}
		// Finalization runs in every case, after any normalization.
		BinNormalizer.finalizeBins(mergedBins);
	}

	/**
	 * Adds one file's error messages to logByFeature, creating the per-target map and the per-file
	 * list on first use so repeated targets and files append rather than replace.
	 */
	private void addSearchLog(Map<IROALibraryFeature, Collection<String>> featureErrors, DataFile dataFile) {
		for (Map.Entry<IROALibraryFeature, Collection<String>> entry : featureErrors.entrySet()) {
			if (!logByFeature.containsKey(entry.getKey())) {
				Map<DataFile, Collection<String>> log = new TreeMap<>();
				log.put(dataFile, new ArrayList<>());
				logByFeature.put(entry.getKey(), log);
			}
			try {
				if (!logByFeature.get(entry.getKey()).containsKey(dataFile)) {
					logByFeature.get(entry.getKey()).put(dataFile, new ArrayList<>());
				}
			} catch (Exception ex) {
			}
			try {
				logByFeature.get(entry.getKey()).get(dataFile).addAll(entry.getValue());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Writes a text log listing target identities missing from all merged bins, then every
	 * target's messages grouped by data file.
	 */
	private void writeReintegrationLog() {
		List<MsFeatureIdentity> targetIdentities =
				targetFeatures.stream().map(feature -> feature.getIdentity()).collect(Collectors.toList());
		List<MsFeatureIdentity> targetIdentitiesFound =
				mergedBins.stream().map(bin -> bin.getPrimaryIdentity()).collect(Collectors.toList());
		// Missing identities are found by list membership, so the comparison relies on
		// MsFeatureIdentity equality.
		List<MsFeatureIdentity> notFoundIdentities = targetIdentities.stream()
				.filter(identity -> !targetIdentitiesFound.contains(identity))
				.collect(Collectors.toList());

		ArrayList<String> toWrite = new ArrayList<>();
		if(!notFoundIdentities.isEmpty()){
			toWrite.add("\nBins not found by targeted search in any of the files:\n*****************************************************\n");
			for(MsFeatureIdentity identity : notFoundIdentities){
				toWrite.add(identity.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(identity.getExpectedRetention()));
			}
			toWrite.add("\n*****************************************************\n\n");
		}
		for (Map.Entry<IROALibraryFeature, Map<DataFile, Collection<String>>> fileBasedLog : logByFeature.entrySet()) {
			toWrite.add("\n*****************************************************\n");
			IROALibraryFeature target = fileBasedLog.getKey();
			toWrite.add(target.getUniqueId() + " - " + target.toString());
			for (Map.Entry<DataFile, Collection<String>> logLine : fileBasedLog.getValue().entrySet()) {
				toWrite.add(logLine.getKey().getFileName());
				toWrite.addAll(logLine.getValue());
			}
		}
		// The file name combines project name, method name and a timestamp, and the file goes into
		// the project's Results directory.
		String date = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
		String method = currentProject.getActiveAssay().getMethodName();
		String fileName = currentProject.getProjectName() + "-" + method + "-TARGETED-REINTEGRATION-LOG-" + date + ".txt";
		try {
			// An IOException is only printed; the task still finishes and the bins stay available.
			Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Results", fileName),
					StringUtils.join(toWrite, "\n").getBytes(), StandardOpenOption.CREATE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public AssayMethod getActiveAssay() {
		return activeAssay;
	}

	public Collection<IROAFeatureBin> getMergedBins() {
		return mergedBins;
	}

	public Collection<IROAFeatureBin> getReintegratedBins(){
		return  reintegratedBins;
	}

	public Map<DataFile, Collection<SearchLogObject>> getSearchLogs() {
		return searchLogs;
	}

	/**
	 * Must be called before run() to take effect, since the logs are read only while the
	 * reintegrators are created.
	 */
	public void setSearchLogs(Map<DataFile, Collection<SearchLogObject>> searchLogs) {
		this.searchLogs = searchLogs;
	}
}
