/*
 * Takes a map of data files to MS features and builds chromatogram definitions from a template,
 * then starts one extraction task per file on the main window's task queue. Definitions are built
 * first and synchronously, so each file's task gets a complete map when it starts. run returns as
 * soon as the tasks are started. Progress after that comes from statusChanged callbacks, which
 * count finished files in shared state. When the last file reports, the per-file results are
 * merged, and getBundles is complete only after this task reaches FINISHED.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.ChromatogramDefinition;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MsFeatureChromatogramExtractionTarget;
import com.solleren.clusterfinder.data.raw.ExtractedIonData;
import com.solleren.clusterfinder.data.raw.MsFeatureChromatogramBundle;
import com.solleren.clusterfinder.gui.main.MainWindow;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds chromatogram definitions per data file, starts one ChromatogramExtractionTask per file,
 * and once every file has reported groups the results into bundles keyed by feature unique id.
 * A file task ending in ERROR or CANCELED ends this task in the same state.
 */
public class FeatureChromatogramExtractor extends BaseTask implements TaskListener {
    /**
     * Key-set view of fileFeatureMap, so the set of files to process and the expected completion
     * count both come from the map's keys.
     */
    private Collection<DataFile> dataFiles;
    private Map<DataFile, Collection<MsFeature>> fileFeatureMap;
    private ChromatogramDefinition templateDefinition;
    private MsFeatureChromatogramExtractionTarget xicTarget;
    /**
     * Union of every file's definitions; when the same feature object appears under several files,
     * the file merged last wins.
     */
    private Map<MsFeature, ChromatogramDefinition> defaultDefinitions;
    /**
     * Per-file definitions, used only when perFileDefinitions is true.
     */
    private Map<DataFile, Map<MsFeature, ChromatogramDefinition>> fileDefinitions;
    /**
     * Filled only by finalizeBundles, after every file task has finished.
     */
    private Map<String, MsFeatureChromatogramBundle> bundlesByUniqueId;
    /**
     * Counts FINISHED file tasks only; a file ending in another terminal state never increments
     * it.
     */
    private int completedFiles;
    private Map<DataFile, Map<MsFeature, Collection<ExtractedIonData>>> extractedByFile;
    private boolean perFileDefinitions;

    public FeatureChromatogramExtractor(Map<DataFile, Collection<MsFeature>> fileFeatureMap,
                                        ChromatogramDefinition definition,
                                        MsFeatureChromatogramExtractionTarget extractionTarget,
                                        boolean perFileDefinitions) {
        this.fileFeatureMap = fileFeatureMap;
        this.dataFiles = fileFeatureMap.keySet();
        this.templateDefinition = definition;
        this.xicTarget = extractionTarget;
        this.perFileDefinitions = perFileDefinitions;
        bundlesByUniqueId = new HashMap<>();
        extractedByFile = new TreeMap<>();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        createChromatogramDefinitions();
        statusText = "Extracting feature chromatograms ... ";
        totalSteps = 100;
        // Progress restarts at 20 of 100 here, because buildDefinitions overwrote totalSteps and
        // completedSteps for each file.
        completedSteps = 20;
        completedFiles = 0;
        // With no data files no task is started, so nothing moves this task past PROCESSING.
        for (DataFile df : dataFiles) {
            ChromatogramExtractionTask task = null;
            if (perFileDefinitions) {
                Map<MsFeature, ChromatogramDefinition> definitions = fileDefinitions.get(df);
                // Falls back to the merged definitions if a file has no entry of its own.
                if (definitions == null) {
                    definitions = defaultDefinitions;
                }
                task = new ChromatogramExtractionTask(df, definitions);
            } else {
                // In shared mode every file is extracted against all features from all files.
                task = new ChromatogramExtractionTask(df, defaultDefinitions);
            }
            // The listener is attached before the task is started so that no status change is
            // lost.
            task.addTaskListener(this);
            MainWindow.getInstance().startTask(task);
        }
    }

    private void createChromatogramDefinitions() {
        statusText = "Creating chromatogram definitions ... ";
        fileDefinitions = new TreeMap<>();
        defaultDefinitions = new HashMap<>();
        for (DataFile df : dataFiles) {
            // A file mapped to a null feature collection fails in buildDefinitions at
            // msFeatures.size().
            fileDefinitions.put(df, buildDefinitions(fileFeatureMap.get(df)));
            defaultDefinitions.putAll(fileDefinitions.get(df));
        }
    }

    private Map<MsFeature, ChromatogramDefinition> buildDefinitions(Collection<MsFeature> msFeatures) {
        statusText = "Creating chromatogram definitions ... ";
        // Progress is reset for every file, so it reflects only the file currently being
        // processed.
        totalSteps = msFeatures.size();
        completedSteps = 0;

        Map<MsFeature, ChromatogramDefinition> definitions = new HashMap<>();
        for (MsFeature f : msFeatures) {
            // TreeSet drops duplicate m/z values and keeps them sorted before they are added to
            // the definition.
            Collection<Double> targetMzs = new TreeSet<>();
            MassSpectrum spectrum = f.getSpectrum();
            // A feature without a spectrum gets no definition and is therefore never extracted.
            if(spectrum == null) {
                completedSteps++;
                continue;
            }

            // For the parent-ion target, a feature without a tandem spectrum is skipped; otherwise
            // its MS2 parent m/z is the target.
            if (xicTarget.equals(MsFeatureChromatogramExtractionTarget.MSMSParentIon)) {
                TandemMassSpectrum ms2 = spectrum.getTandemSpectrum();
                if(ms2 == null) {
                    completedSteps++;
                    continue;
                } else {
                    double parentMz = ms2.getParent().getMz();
                    targetMzs.add(parentMz);
                }
            }

            if (xicTarget.equals(MsFeatureChromatogramExtractionTarget.MS1PrimaryAdduct)) {
                if (spectrum.getPrimaryAdduct() != null) {
                    // Uses the m/z of the first point the spectrum reports for its primary adduct.
                    double targetMz = spectrum.getMsForAdduct(spectrum.getPrimaryAdduct())[0].getMz();
                    targetMzs.add(targetMz);
                } else {
                    double baseMz = spectrum.getBasePeakMz();
                    // If there is no primary adduct, the base peak is used instead, but only when
                    // its m/z is positive.
                    if(baseMz > 0) {
                        targetMzs.add(baseMz);
                    }
                }
            }

            // Any other target leaves the set empty, so no definition is made. Example: a feature
            // at RT 5.2 with parent m/z 301.1 gets a template clone with 301.1 added, its RT range
            // recentred on 5.2 and the feature's polarity.
            if(!targetMzs.isEmpty()) {
                ChromatogramDefinition definition = templateDefinition.clone();
                definition.getMzList().addAll(targetMzs);
                definition.recenterRtRange(f.getRt());
                definition.setPolarity(f.getPolarity());
                definitions.put(f, definition);
            }
            completedSteps++;
        }
        return definitions;
    }

    @Override
    public void statusChanged(final TaskStatusEvent e) {
        // Only FINISHED events count toward completedFiles; the listener is removed so one task
        // cannot be counted twice. A file task ending in ERROR or CANCELED ends this task in the
        // same state.
        if(e.getState().equals(TaskState.FINISHED)) {
            ((BaseTask) e.getSource()).removeTaskListener(this);
            // The class test is exact, so a subclass of ChromatogramExtractionTask would be
            // unhooked but not counted.
            if(e.getSource().getClass().equals(ChromatogramExtractionTask.class)) {
                onFileFinished((ChromatogramExtractionTask) e.getSource());
            }
        }
        else if(e.getState().isTerminal()) {
            ((BaseTask) e.getSource()).removeTaskListener(this);
            // ERROR or CANCELED is copied to this task; completedFiles then cannot reach the file
            // count, so finalizeBundles never runs.
            setState(e.getState());
        }
    }

    // We expect to wait for the completion of all  chromatogram extraction tasks
    // so this is synchronized.
    private synchronized void onFileFinished(final ChromatogramExtractionTask task) {
        extractedByFile.put(task.getDataFile(), task.getExtractedIons());
        // Finished file tasks are taken off the shared queue here, once their results have been
        // copied.
        MainWindow.getInstance().getTaskQueue().removeTask(task);
        completedFiles++;
        // Example: with three files, the third FINISHED callback finalizes the bundles and marks
        // this task FINISHED.
        if(completedFiles == dataFiles.size()) {
            finalizeBundles();
            setState(TaskState.FINISHED);
        }
    }

    private void finalizeBundles() {
        statusText = "Finalizing chromatogram extraction ... ";

        for(Map.Entry<DataFile, Map<MsFeature, Collection<ExtractedIonData>>> entry : extractedByFile.entrySet()) {
            Map<MsFeature, Collection<ExtractedIonData>> indexed = entry.getValue();
            totalSteps = indexed.size();
            completedSteps = 0;
            DataFile df = entry.getKey();
            for(Map.Entry<MsFeature, Collection<ExtractedIonData>> indexedEntry : indexed.entrySet()) {
                String featureId = indexedEntry.getKey().getUniqueId();
                // Features from different files that share a unique id are collected into one
                // bundle; its definition is taken from the first such feature seen.
                if(bundlesByUniqueId.get(featureId) == null) {
                    MsFeatureChromatogramBundle bundle = new MsFeatureChromatogramBundle(featureId, defaultDefinitions.get(indexedEntry.getKey()));
                    bundlesByUniqueId.put(featureId, bundle);
                }
                try {
                    bundlesByUniqueId.get(featureId).addChromatogramsForDataFile(df, indexedEntry.getValue());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                completedSteps++;
            }
        }
    }

    @Override
    public Task copy() {
        // The copy rebuilds from the same inputs and starts with empty results.
        return new FeatureChromatogramExtractor(fileFeatureMap, templateDefinition, xicTarget, perFileDefinitions);
    }

    public Map<String, MsFeatureChromatogramBundle> getBundles() {
        // Returns the live map, which is empty until every file has finished.
        return bundlesByUniqueId;
    }
}
