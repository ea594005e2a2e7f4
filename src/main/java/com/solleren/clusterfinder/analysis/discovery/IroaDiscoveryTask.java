package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAOrphanCluster;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SpectrumIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.CollectionParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.FragmentClusterer;
import com.solleren.clusterfinder.utils.BinNormalizer;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.PeakSplitter;
import com.solleren.clusterfinder.utils.FeatureBinFilter;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource;
import umich.ms.util.DoubleRange;

/**
 * This is to find IROA pairs unbiased.
 */
public class IroaDiscoveryTask extends BaseTask implements TaskListener {


    private Collection<DataFile> dataFiles; //files to analyze
    private AssayMethod activeAssay; //active assay configuration
    private ParameterSet discoveryParameters; //discovery parameters
    private Collection<IROAFeature> allFeatures; //all found features
    private Collection<IROAOrphanCluster> orphanClusters; //clustered non-paired orphand ions across samples
    private Map<IROAOrphanCluster, Collection<IROAFeature>> reintegratedFeatures; //reintegrated peaks from clusters
    private Collection<IROAFeature> c12OrphanFeatures; //C12 features without C13 patterns
    private Collection<IROAFeature> c13OrphanFeatures; //C13 features without C12 patterns
    private Collection<IROAFeatureBin> featureBins; //merged into feature bins by rt and mz matching
    private Collection<IROAFeatureBin> overlapBins; //overlap bins of peak splitting, if any

    //parameters
    private double rtWindow; //retention time window for peak binning, min
    private double mzWindow; //m/z window for peak binning, ppm
    protected double labelPercentSample;
    protected double labelPercentControl;
    private double peakCorrelationCutoff;

    //status variables
    private boolean orphanStageStarted;
    private boolean reintegrationDone;
    private boolean matchingStarted;
    private boolean normalizationDone;
    private boolean cancelledOrFinished;

    //reintegration results
    private Map<IROAOrphanCluster, Map<DataFile, Collection<String>>> reintegrationByFile;
    private int filesReintegrated;

    private boolean hasEnabledLtrsSamples;

    private ClusterFinderProject currentProject;

    //isolation window for MSMS extraction
    private double isolationWindow;
    private double msmsMzTolerance;
    private double msmsIntensityCutoff;
    private List<LibraryMsFeature> libraryFeatures;
    private double massErrorValue;
    
    //normalization and correction types
    private SuppressionCorrectionType suppressionCorrection;
    private SampleToSampleNormalizationType normalizationType;

    public IroaDiscoveryTask(ClusterFinderProject currentProject, AssayMethod activeAssay) {
        this.statusMessage = "Running discovery IROA analysis for " + activeAssay.getMethodName();
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.discoveryParameters =
                currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);

        rtWindow = ((DoubleParameter) discoveryParameters.getParameter("RT window for peak binning, min")).getDoubleValue();
        mzWindow = ((DoubleParameter) discoveryParameters.getParameter("M/Z window for peak binning, ppm")).getDoubleValue();
        labelPercentControl = ((DoubleParameter)discoveryParameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter)discoveryParameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        peakCorrelationCutoff = ((DoubleParameter)discoveryParameters.getParameter("Peak shape correlation cutoff for isotopes  (0.00 - 1.00)")).getDoubleValue();
        isolationWindow = ((DoubleParameter) discoveryParameters.getParameter("Precursor isolation window, Da")).getDoubleValue();
        msmsMzTolerance = ((DoubleParameter) discoveryParameters.getParameter("MSMS precursor M/Z tolerance, ppm")).getDoubleValue();
        msmsIntensityCutoff = ((DoubleParameter) discoveryParameters.getParameter("Relative intensity cutoff for MSMS lookup (0.00 - 1.00)")).getDoubleValue();

        ParameterSet compoundParameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.COMPOUND_ID);
        massErrorValue = ((DoubleParameter) compoundParameters.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
        
        ParameterSet normalizationParameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.NORMALIZATION);
        suppressionCorrection = SuppressionCorrectionType.LEAST_SUPPRESSED;
        normalizationType = (SampleToSampleNormalizationType) normalizationParameters.getParameter( "Sample-to-sample normalization type" ).getValue();

        this.c12OrphanFeatures = ConcurrentHashMap.newKeySet();
        this.c13OrphanFeatures = ConcurrentHashMap.newKeySet();
        this.allFeatures = ConcurrentHashMap.newKeySet();
        this.reintegratedFeatures = new ConcurrentHashMap<>();
        this.orphanStageStarted = false;
        this.reintegrationDone = false;
        this.cancelledOrFinished = false;
        this.matchingStarted = false;
        this.normalizationDone = false;
        this.filesReintegrated = 0;

        this.featureBins = new ArrayList<>();
        this.overlapBins = new ArrayList<>();

        this.reintegrationByFile = new HashMap<>();
    }

    @Override
    public void run() {

        this.setState(TaskState.PROCESSING);


        //get enabled files
        dataFiles = currentProject.getExperimentDesign().getSamples().stream()
                .filter(s -> s.isEnabled())
                .flatMap(s -> s.getDataFilesForMethod(this.activeAssay).stream())
                .collect(Collectors.toList());

        if(dataFiles.isEmpty()) {
            MainWindow.getInstance().getTaskTable().clear();
            MainWindow.hideLog();
            MessageDialogs.showMessage("No data available for the search!\n" +
                    "(Check if samples are enabled in experiment design manager)", ClusterFinderCore.getMainWindow());
            return;
        }

        //check control level of samples present
        List<ExperimentalSample> enabledLtrsSamples = dataFiles.stream().map(df -> df.getParentSample()).distinct()
                .filter(s -> ControlLevel.isEnabledLtrsSample(s)).collect(Collectors.toList());
        if(enabledLtrsSamples != null && !enabledLtrsSamples.isEmpty()) {
            hasEnabledLtrsSamples = true;
        }

        //set number of steps
        totalSteps = dataFiles.size();
        currentStep = 0;

        this.statusMessage = "Running batch discovery analysis of " + totalSteps + " data files";

        //run a feature task for each file
        for (DataFile df : dataFiles) {
            IroaClusterFinder fft = new IroaClusterFinder(df, discoveryParameters);
            fft.addListener(this);
            MainWindow.getInstance().addTask(fft);
            if(isCancelled()) {
                return;
            }
        }

    }

    @Override
    public Task copy() {
        return new IroaDiscoveryTask(this.currentProject, this.activeAssay);
    }

    @Override
    public void statusChanged(TaskStatusEvent e1) {

        // Any cancellation, of this task or of a child, only refreshes the task table; no further
        // stage is started.
        if (isCancelled() || e1.getState() == TaskState.CANCELED) {
            MainWindow.getInstance().refreshTasks();
            return;
        }

        // A child error is shown to the user and stops the pipeline, since the next stage is only
        // started from FINISHED events.
        if (isCancelled() || e1.getState() == TaskState.ERROR) {
            MessageDialogs.showError(e1.getTask().getErrorMessage());
            MainWindow.getInstance().refreshTasks();
            return;
        }

        if (e1.getState() == TaskState.FINISHED) {

            //remove listener
            ((BaseTask) e1.getTask()).removeListener(this);

            //fired when batch finishes
            if(e1.getTask().getClass().equals(IroaClusterFinder.class)) {
                onBatchFinished((IroaClusterFinder) e1.getTask());
            }

            //fired when reintegration tasks finish
            if(e1.getTask().getClass().equals(OrphanPeakReintegrator.class)) {
                onReintegrationFinished((OrphanPeakReintegrator) e1.getTask());
            }
            
            //fired when C12/C13 matching finishes
            if(e1.getTask().getClass().equals(IroaBinMatchingTask.class) && ! normalizationDone) {
                onMatchingFinished((IroaBinMatchingTask) e1.getTask());
            }

            //fired when final compound identification finishes
            if(e1.getTask().getClass().equals(CompoundIdentificationTask.class)) {
                // This task finishes only when compound identification finishes, which is the last
                // stage of the chain.
                this.setState(TaskState.FINISHED);
            }
        }
    }

    /**
     * Synchronized because feature tasks run concurrently and each reports here; the step counter
     * and the feature set must be updated atomically.
     */
    private synchronized void onBatchFinished(IroaClusterFinder fft) {

        //add features
        this.allFeatures.addAll(fft.getDiscoveredFeatures());

        //continue to orphan reintegration when batch is finished
        this.currentStep++;
        // The orphan stage starts only after every file's feature task has reported, and only
        // once; orphanStageStarted guards against repeated triggering.
        if(currentStep == totalSteps && !orphanStageStarted && !cancelledOrFinished) {

            orphanStageStarted = true;

            //set steps to number of files
            this.totalSteps = dataFiles.size();
            this.currentStep = 0;

            // Orphan clusters must be built before the reintegrators are created, since each
            // reintegrator receives the cluster collection.
            createOrphanPatterns();

            //loop over files, run a task for each
            statusMessage = "Running orphan peak reintegration...";
            for (DataFile df : dataFiles) {
                OrphanPeakReintegrator opr = new OrphanPeakReintegrator(df, discoveryParameters, orphanClusters);
                opr.addListener(this);
                MainWindow.getInstance().addTask(opr);
            }
        }


    }

    /**
     * Synchronized because reintegrators for different files report concurrently and share the
     * cluster maps and the file counter.
     */
    private synchronized void onReintegrationFinished(OrphanPeakReintegrator opr) {

        //add features to reintegrated clusters
        for(Map.Entry<IROAOrphanCluster, IROAFeature> entry : opr.getReintegratedFeatures().entrySet()) {
            // One feature list per cluster collects the reintegrated feature from every file that
            // had one.
            if(!this.reintegratedFeatures.containsKey(entry.getKey())) {
                this.reintegratedFeatures.put(entry.getKey(), new ArrayList<>());
            }
            try {
             this.reintegratedFeatures.get(entry.getKey()).add(entry.getValue());
            } catch (Exception ignored){
                ignored.printStackTrace();
            }
        }


        //store reintegration results
        accumulateReintegration(opr.getClusterWarnings(), opr.getDataFile());

        // Reintegration counts as done only when every data file has reported, whatever its
        // results.
        filesReintegrated++;
        if(filesReintegrated == dataFiles.size()) {
            this.reintegrationDone = true;
        }

        if(orphanStageStarted && reintegrationDone && !cancelledOrFinished) {

            Collection<IROAFeatureBin> orphanBins = buildOrphanBins();

            //if orphan bins are empty, finish, otherwise
            if(orphanBins.isEmpty()) {
                this.setState(TaskState.FINISHED);
                return;
            }

            //if all reintegrations are finished, match all compounds
            if(!matchingStarted) {
                startCompoundMatching(orphanBins);
            }
        }

    }

    private synchronized void onMatchingFinished(IroaBinMatchingTask matchingTask){
        
        // Set first so that a second finished event from the matching task is ignored by the guard
        // in statusChanged.
        normalizationDone = true;
        
        this.featureBins = matchingTask.getResultBins();
        
        //calculate normalization values
        statusMessage = "Calculating normalization values ...";
        totalSteps = featureBins.size();
        currentStep = 0;
	// Normalization must run before correctBins and peak splitting, because both work on the
	// normalized bin values; suppression correction is fixed to least suppressed here regardless
	// of the field of the same name.
	BinNormalizer.normalize(featureBins, SuppressionCorrectionType.LEAST_SUPPRESSED, normalizationType);

        //apply corrections
        currentStep = featureBins.size() / 2;
        BinNormalizer.calculateStatistics(featureBins);
        currentStep = featureBins.size();

        //evaluate bins for split peaks
        //overlapping peak shapes of the same mass signal separated
        statusMessage = "Evaluating bins for split peaks ...";
        totalSteps = featureBins.size();
        currentStep = 0;
        int filterWidth = (Integer) ((CollectionParameter)discoveryParameters
                .getParameter("Chromatogram smoothing (Weighted Moving Average) filter width, scans")).getValue();
        double splittingThreshod = ((DoubleParameter)discoveryParameters
                .getParameter("Relative intensity cutoff for splitting overlapping peaks (0.00 - 1.00)")).getDoubleValue();
        double minBinIntensity = ((IntegerParameter)discoveryParameters
                .getParameter("Minimum base peak intensity for the feature")).getIntegerValue();
        for (IROAFeatureBin fbin : featureBins) {
            if (isCancelled()) {
                break;
            }
            PeakSplitter.split(fbin, filterWidth, splittingThreshod, minBinIntensity);
            currentStep++;
        }

        //keep overlap bins
        overlapBins = matchingTask.getUnmatchedBins();
        
        // With no bins there is nothing to attach MSMS to or identify, so the task finishes here
        // instead of waiting for an identification event that would never come.
        if (featureBins.isEmpty()) {
            setState(TaskState.FINISHED);
            return;
        }
        
        //associate MSMS scans with bins
        statusMessage = "Attaching MSMS data ...";
        attachMsmsData();

        //cluster
        statusMessage = "Finding MSMS fragment clusters ...";
        totalSteps = featureBins.size();
        currentStep = 0;
        AtomicInteger binsClustered = new AtomicInteger(0);
        // Bins are clustered in parallel; progress comes from an AtomicInteger because several
        // threads finish bins at once, and each bin only mutates its own composite's fragment
        // list.
        featureBins.parallelStream().forEach((bin) -> {
            if (isCancelled()) {
                return;
            }

            if (bin.getCompositeTandemMs() == null) {
                currentStep = binsClustered.incrementAndGet();
                return;
            }

            CompositeTandemMs comp = bin.getCompositeTandemMs();
            
            // The apical composite is taken at the bin's retention time, and a representative
            // spectrum with fewer than two points cannot form a C12/C13 fragment pair, so the bin
            // is skipped but still counted for progress.
            Collection combinedMsms = comp.getApicalComposite(bin.getRetentionTime()).
                    getRepresentativeSpectrum(50.0, 0.3);
            
            if(combinedMsms == null || combinedMsms.size() < 2){
                currentStep = binsClustered.incrementAndGet();
                return;
            }
            
            //fragment clusterer to find C12/C13 pairs
            FragmentClusterer.ClusterResult result = FragmentClusterer.findFragments(combinedMsms, 50.0, bin.getNumberOfCarbons());

            //add fragments to the composite
            comp.getIroaFragments().clear();
            for(IROAmsmsFragment fragment : result.getFragments()) {
                comp.addIroaMsmsFragment(fragment);
            }

            currentStep = binsClustered.incrementAndGet();
        });

        //at this point we start compound identification
        runCompoundIdentification();


        // Set after identification has been queued so a late batch or reintegration event cannot
        // restart the orphan or matching stages.
        cancelledOrFinished = true;
     
    }
    
    private void startCompoundMatching(Collection<IROAFeatureBin> orphanBins) {

        // Progress is shown as a percentage, parked at 85 of 100 while the matching task runs.
        totalSteps = 100;
        currentStep = 90 - 5;
        statusMessage = "Matching C12/C13 parts ...";
        IroaBinMatchingTask matchTask = new IroaBinMatchingTask(this.currentProject,
                this.activeAssay, orphanBins, hasEnabledLtrsSamples);
        matchTask.addListener(this);
        MainWindow.getInstance().addTask(matchTask);
        matchingStarted = true;
    }

    private void attachMsmsData() {

        //find enabled files of control samples
        List<DataFile> files = dataFiles.stream().filter(df -> {
            ExperimentalSample sm = df.getParentSample();
            if(sm == null || sm.getControlLevel() == null)
                return false;
            return sm.getControlLevel().getName().equals(ControlLevel.CONTROL.getName());
        }).filter(DataFile::isEnabled).collect(Collectors.toList());

        if (files.isEmpty()) {
            return;
        }


        //loop over files
        totalSteps = files.size();
        currentStep = 0;
        for (DataFile df : files) {
            LCMSData lcms = null;
            try {
                // A file that fails to parse is skipped and leaves its features without tandem
                // spectra.
                lcms = loadLcmsData(df);
            } catch (FileParsingException e) {
                e.printStackTrace();
            }

            if (lcms != null && !isCancelled()) {

                if (!featureBins.isEmpty()) {
                    //analyze tandem spectra and build composites
                    analyzeMsmsForFile(featureBins, df, lcms);


                }

                //remove LCMS data from memory
                lcms.releaseMemory();
            }

            currentStep++;
        }

        //build bin composites from the features' tandem spectra
        for(IROAFeatureBin bin : this.featureBins) {
            List<TandemMassSpectrum> tandemSpectra = bin.getFeatures().stream().map(f -> f.getObservedSpectrum())
                    .flatMap(c -> c.getTandemSpectra().stream()).collect(Collectors.toList());
            if(!tandemSpectra.isEmpty()) {
                bin.setCompositeTandemMs(new CompositeTandemMs(tandemSpectra));
            }

        }
    }

    /**
     * Same clustering as in onMatchingFinished, except the fragment list is cleared before
     * checking the representative spectrum, so a bin with too few points ends up with no
     * fragments.
     */
    private void extractMsmsFragments() {

        statusMessage = "Extracting IROA MSMS fragments ...";
        totalSteps = featureBins.size();
        currentStep = 0;
        AtomicInteger binsClustered = new AtomicInteger(0);
        featureBins.parallelStream().forEach((bin) -> {
            if (isCancelled()) {
                return;
            }

            if (bin.getCompositeTandemMs() == null) {
                currentStep = binsClustered.incrementAndGet();
                return;
            }

            CompositeTandemMs comp = bin.getCompositeTandemMs();

            //extract iroa fragments
            comp.getIroaFragments().clear();

            Collection combinedMsms = comp.getApicalComposite(bin.getRetentionTime()).
                    getRepresentativeSpectrum(50.0, 0.3);

            if(combinedMsms == null || combinedMsms.size() < 2){
                currentStep = binsClustered.incrementAndGet();
                return;
            }

            FragmentClusterer.ClusterResult result = FragmentClusterer.findFragments(combinedMsms, 50.0, bin.getNumberOfCarbons());

            //add fragments to the composite
            for(IROAmsmsFragment fragment : result.getFragments()) {
                comp.addIroaMsmsFragment(fragment);
            }

            currentStep = binsClustered.incrementAndGet();

        });
    }

    /**
     * Only the feature that belongs to this file is processed in each bin, because the scans come
     * from this file's data.
     */
    private void analyzeMsmsForFile(Collection<IROAFeatureBin> allBins, DataFile df, LCMSData lcms) {

        //accumulate fragment clusters from scans
        this.statusMessage = "Analyzing MSMS for " + df.getFileName();
        this.totalSteps = allBins.size();
        this.currentStep = 0;

        for(IROAFeatureBin fbin : allBins) {
            if (isCancelled()) {
                return;
            }

            //process file corresponding feature only
            IROAFeature file_feature = fbin.getFeatureForDataFile(df);
            if (file_feature != null) {
                Collection<TandemMassSpectrum> scans = findTandemSpectra(file_feature, lcms);

                if (!scans.isEmpty()) {
            
                    //attach to the individual spectrum
                    scans.stream().forEach((scan) -> {
                        // Each scan is added to the feature's spectrum and also grouped into a
                        // per-feature composite.
                        file_feature.getSpectrum().addTandemMs(scan);
                    });

                    //create a composite
                    file_feature.setCompositeTandemMs(new CompositeTandemMs(scans));
                }

            }

            currentStep++;
        }

    }

    /**
     * Find tandem spectra for a feature in the specified LCMS data.
     * @param feature the feature to find spectrum for.
     * @param lcms the data file as sample source.
     * @return list of spectra without compouned placement.
     */
    protected Collection<TandemMassSpectrum> findTandemSpectra(IROAFeature feature, LCMSData lcms) {


        Polarity polarity = com.solleren.clusterfinder.data.enums.Polarity.convertPolarity(
                feature.getAssayMethod().getPolarity());
        Collection<TandemMassSpectrum> spectra = new ArrayList<>();

        if (isCancelled()) {
            return spectra;
        }

        //base requirements
        if (lcms == null || lcms.getScans() == null
                || feature.getC12monoisotopicPeak() == null || feature.getC13monoisotopicPeak() == null) {
            return spectra;
        }

        //need both C12 and C13 peaks to be present
        double c12MZ = feature.getC12monoisotopicPeak().getMz();
        double c13MZ = feature.getC13monoisotopicPeak().getMz();

        //find retention time boundaries
        double startTime = Double.MAX_VALUE;
        double endTime = Double.MIN_VALUE;

        // The time span covers the representative scan and its flanks, as mapped to retention
        // times by the feature.
        List<Integer> scanNumbers = feature.getScanWithFlanks(feature.getRepresentativeScanNumber());
        for(int no : scanNumbers) {
            Double rt = feature.getScanRetentionMap().get(no);
            if(rt != null) {

                if(rt < startTime) {
                    startTime = rt;
                }

                if(rt > endTime) {
                    endTime = rt;
                }
            }
        }

        if(startTime == Double.MAX_VALUE || endTime == Double.MIN_VALUE) {
            return spectra;
        }

        //get scans in the retention time span by MS level
        TreeMap<Integer, NavigableMap<Integer, IScan>> rtsMap =
                lcms.getScans().getScansByRtSpan(startTime, endTime);

        //check rts map for availability
        if (rtsMap == null || rtsMap.get(2) == null) {
            return spectra;
        }

        //get all scans
        NavigableMap<Integer, IScan> scans_in_range = rtsMap.get(2);

        //filter by polarity
        List<IScan> scans = scans_in_range
                .values().stream().filter(s -> s.getPolarity().equals(polarity)).collect(Collectors.toList());

        //if scans are empty, return empty
        if (scans.isEmpty()) {
            return spectra;
        }

        return findTandemSpectra(scans, c12MZ, c13MZ, lcms, isolationWindow, msmsMzTolerance, this);
    }

    /**
     * Tandem spectra of a C12/C13 precursor pair among the given MS2 scans: one spectrum for both
     * from the scan whose window holds both, else each scan's spectrum for each precursor in its
     * window. Also used by the plain discovery search.
     */
    public static Collection<TandemMassSpectrum> findTandemSpectra(List<IScan> scans, double c12MZ, double c13MZ,
            LCMSData lcms, double isolationWindow, double msmsMzTolerance, BaseTask task) {

        Collection<TandemMassSpectrum> spectra = new ArrayList<>();

        //scan with ideal match
        IScan idealScan = null;
        double idealDistance = Double.MAX_VALUE;

        //loop over the scans by mz range
        for (IScan scan : scans) {
            if (scan.getPrecursor() == null) {
                continue;
            }

            //get or calculate isolation range
            DoubleRange range = scan.getPrecursor().getMzRange();
            // When the scan reports no isolation range, one is built as the precursor target plus
            // and minus the isolation window, e.g. target 300.0 with a 1.0 Da window gives 299.0
            // to 301.0.
            if (range == null || range.length() == 0) {
                Double precursorMz = scan.getPrecursor().getMzTarget();
                if (precursorMz == null || !(precursorMz > 0)) {
                    continue;
                }
                range = new DoubleRange(precursorMz - isolationWindow, precursorMz + isolationWindow);
            }

            //if window includes precursor, fetch spectrum
            if (range.contains(c12MZ) && range.contains(c13MZ)) {

                //asses match
                //distance of scan window center from the average mz
                double center = (range.getLo() + range.getHi()) / 2;
                double avgMz = (c12MZ + c13MZ) / 2.0;
                double distance = Math.abs(avgMz - center);
                if (distance < idealDistance) {
                    idealScan = scan;
                    idealDistance = distance;
                }

            }
        }

        //if ideal scan is null, build spectra from each scan in the range
        if (idealScan == null) {

            //create separate scans for each isolated peak
            for (double mz : new double[] { c12MZ, c13MZ }) {
                for (IScan msms_scan : scans) {
                    TandemMassSpectrum tms = buildTandemSpectrum(msms_scan, mz, lcms, isolationWindow, msmsMzTolerance, task);
                    if (tms == null) {
                        continue;
                    }
                    spectra.add(tms);
                }
            }

            return spectra;
        }

        //spectrum must exist
        if (idealScan.getSpectrum() == null) {
            try {
                idealScan.fetchSpectrum();
            } catch (FileParsingException e) {
                e.printStackTrace();
            }
        }

        // A single combined spectrum is built from the best scan and marked as DIA sourced, with
        // the C12 m/z as its parent.
        Collection points = RawDataReader.getPeaks(idealScan, 0.0);

        //only add if not empty
        if (!points.isEmpty()) {

            //add to spectra and inform
            TandemMassSpectrum spectrum = new TandemMassSpectrum(2, new MsPoint(c12MZ, 999));//fake intensity
            spectrum.setSpectrum(points);
            spectrum.setParentScanNumber(idealScan.getPrecursor().getParentScanNum());
            spectrum.setScanNumber(idealScan.getNum());
            spectrum.setDiaSourced(true);
            DoubleRange mzRange = idealScan.getPrecursor().getMzRange();
            // The isolation window is only recorded when the scan itself reported a non-empty
            // range, not the range built from the target.
            if (mzRange != null && mzRange.length() > 0) {
                spectrum.setIsolationWindow(new Range(mzRange.getLo(), mzRange.getHi()));
            }

            //add spectrum
            spectra.add(spectrum);
        }

        return spectra;
    }

    protected static TandemMassSpectrum buildTandemSpectrum(IScan msms_scan, double mz, LCMSData lcms,
            double isolationWindow, double msmsMzTolerance, BaseTask task) {


        if (task.isCancelled()) {
            return null;
        }

        //spectrum must exist
        if (msms_scan.getSpectrum() == null) {
            try {
                msms_scan.fetchSpectrum();
            } catch (FileParsingException e) {
                e.printStackTrace();
            }
        }

        if (msms_scan.getSpectrum() == null) {
            return null;
        }

        DoubleRange range = msms_scan.getPrecursor().getMzRange();
        if (range == null || range.length() == 0) {
            Double precursorMz = msms_scan.getPrecursor().getMzTarget();
            if (precursorMz == null || !(precursorMz > 0)) {
                return null;
            }
            range = new DoubleRange(precursorMz - isolationWindow, precursorMz + isolationWindow);
        }

        //if window includes precursor, fetch spectrum
        if (!range.contains(mz)) {
            return null;
        }

        //get parent
        Integer parentScanNum = msms_scan.getPrecursor().getParentScanNum();
        IScan parent = parentScanNum == null ? null : lcms.getScans().getScanByNum(parentScanNum);
        if (parent == null) {
            return null;
        }
        if (parent.getSpectrum() == null) {
            try {
                parent.fetchSpectrum();
            } catch (FileParsingException e) {
                e.printStackTrace();
            }
        }

        if (parent.getSpectrum() == null) {
            return null;
        }

        //find best parent peak
        int parentIdx[] = parent.getSpectrum().findMzIdxs(range.getLo(), range.getHi());
        if (parentIdx == null) {
            return null;
        }

        //base peak in the isolation range
        int basePeakIdx = -1;
        double basePeakInt = 0;
        // The most intense parent peak inside the isolation range is taken as the precursor; a
        // range with no peaks above zero intensity leaves the index at -1.
        for (int idx = parentIdx[0]; idx <= parentIdx[1]; idx++) {
            if (parent.getSpectrum().getIntensities()[idx] > basePeakInt) {
                basePeakInt = parent.getSpectrum().getIntensities()[idx];
                basePeakIdx = idx;
            }
        }

        //unusable
        if (basePeakIdx == -1) {
            return null;
        }

        double precursorMz = parent.getSpectrum().getMZs()[basePeakIdx];

        //check if precursorMZ is within tolerance, though this should be almost always the case
        Range mzRange = SpectrumUtils.ppmRange(mz, msmsMzTolerance);

        //unusable
        if (!mzRange.contains(precursorMz)) {
            return null;
        }

        //create tandem spectrum
        TandemMassSpectrum tms = TandemMassSpectrum.create();
        tms.getSpectrum().addAll(RawDataReader.getPeaks(msms_scan, 0.0));
        tms.setScanNumber(msms_scan.getNum());
        tms.setIsolationWindow(new Range(range));
        tms.setSpectrumIdentity(new SpectrumIdentity());
        tms.setParent(new MsPoint(precursorMz, parent.getSpectrum().getIntensities()[basePeakIdx]));
        return tms;

    }

    private LCMSData loadLcmsData(DataFile df) throws FileParsingException {
        //load LCMS data
        AbstractXMLBasedDataSource ds = DataSourceFactory.open(
            Paths.get(this.currentProject.getProjectDirectory().getAbsolutePath(),
                    df.getLocalPath()));

        //data source not available
        if (ds == null) {
            this.setState(TaskState.ERROR);
            return null;
        }

        LCMSData lcms = new LCMSData(ds);
        // MS1 is loaded first because tandem spectra are matched back to their parent MS1 scans;
        // files without MS level 2 return null and are skipped.
        lcms.load(LCMSDataSubset.MS1_WITH_SPECTRA, this);
        //check for ms2 scans
        if(!lcms.getScans().getMapMsLevel2index().containsKey(2)) {
            return null;
        }
        lcms.load(LCMSDataSubset.MS2_WITH_SPECTRA, this);
        return lcms;
    }

    private void runCompoundIdentification() {

        if(featureBins.isEmpty())
            return;

        //at this point we start compound identification
        totalSteps = 100;
        // Progress is parked at 85 of 100 while the identification task runs.
        currentStep = 90 - 5;
        statusMessage = "Running compound identification ...";
        CompoundIdentificationTask cit = new CompoundIdentificationTask(
                this.currentProject, activeAssay, this.featureBins);
        // The identification task reports back here and its completion finishes this task.
        cit.addListener(this);
        MainWindow.getInstance().addTask(cit);
    }

    /**
     * Warnings are grouped per cluster and then per data file, appended to any already stored for
     * that pair.
     */
    private void accumulateReintegration(Map<IROAOrphanCluster, Collection<String>> reint, DataFile df) {
        for(Map.Entry<IROAOrphanCluster, Collection<String>> entry : reint.entrySet()) {
            if(!this.reintegrationByFile.containsKey(entry.getKey())) {
                // The per-file map is a TreeMap, so data files are kept ordered by their natural
                // order.
                TreeMap<DataFile, Collection<String>> data = new TreeMap<>();
                data.put(df, new ArrayList<>());
                this.reintegrationByFile.put(entry.getKey(), data);
            }
            try {
                if (!this.reintegrationByFile.get(entry.getKey()).containsKey(df)) {
                    this.reintegrationByFile.get(entry.getKey()).put(df, new ArrayList<>());
                }
            }
            catch(Exception ignored) {}

            try {
                this.reintegrationByFile.get(entry.getKey()).get(df).addAll(entry.getValue());
            } catch (Exception ignored){}

        }
    }

    /**
     * Creates partial patterns for orphans.
     *
     */
    private void createOrphanPatterns() {

        statusMessage = "Creating patterns for reintegration ...";

        //create clusters and features
        this.orphanClusters = new ArrayList<>();

        ArrayList<IROAOrphanCluster> c12Clusters = new ArrayList<>();

        //create a comparator to sort by RT
        IROAFeatureComparator imfc = new IROAFeatureComparator(SortProperty.RT);

        //sort features by retention time
        List<IROAFeature> c12features = allFeatures.stream().filter(ft -> ft.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
                .sorted(imfc).collect(Collectors.toList());

        //nothing to do if there are no features
        if(c12features.size() > 0) {

            totalSteps = c12features.size();
            currentStep = 0;

            //prepare the first cluster
            c12Clusters.add(new IROAOrphanCluster(c12features.get(0)));

            //loop over features, put in possible locations, make new clusters if necessary
            //it's important that features are sorted by RT
            for (int ftIdx = 1; ftIdx < c12features.size(); ftIdx++) {

                boolean binFound = false;

                //loop over clusters, create new bin if not successful
                IROAFeature current_feature = c12features.get(ftIdx);

                // A feature is offered to every existing cluster and may be added to more than
                // one; a new cluster is made only when none accepts it.
                for (IROAOrphanCluster cluster : c12Clusters) {

                    if (cluster.addFeature(current_feature, rtWindow, mzWindow)) {
                        //feature added
                        binFound = true;
                    }

                }

                //if a bin was not found at this point, create a new one
                if (!binFound) {

                    IROAOrphanCluster newCluster = new IROAOrphanCluster(current_feature);
                    c12Clusters.add(newCluster);
                }

                currentStep++;

            }

        }

        ArrayList<IROAOrphanCluster> c13Clusters = new ArrayList<>();

        //sort features by retention time
        List<IROAFeature> c13features = allFeatures.stream().filter(ft -> ft.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                .sorted(imfc).collect(Collectors.toList());

        //nothing to do if there are no features
        if(c13features.size() > 0) {

            totalSteps = c13features.size();
            currentStep = 0;

            //prepare the first cluster
            c13Clusters.add(new IROAOrphanCluster(c13features.get(0)));

            //loop over features, put in possible locations, make new clusters if necessary
            //it's important that features are sorted by RT
            for (int ftIdx = 1; ftIdx < c13features.size(); ftIdx++) {

                //loop over clusters, create new bin if not successful
                IROAFeature current_feature = c13features.get(ftIdx);

                boolean binFound = false;

                for (IROAOrphanCluster cluster : c13Clusters) {

                    if (cluster.addFeature(current_feature, rtWindow, mzWindow)) {
                        //feature added
                        binFound = true;
                    }

                }

                //if a bin was not found at this point, create a new one
                if (!binFound) {

                    IROAOrphanCluster newCluster = new IROAOrphanCluster(current_feature);
                    c13Clusters.add(newCluster);
                }

                currentStep++;

            }

        }

        orphanClusters.addAll(c12Clusters);
        orphanClusters.addAll(c13Clusters);
    }

    /**
     * Each cluster with reintegrated features becomes one bin, numbered from 1 in map iteration
     * order, so numbering is not stable across runs.
     */
    private Collection<IROAFeatureBin> buildOrphanBins() {

        Collection<IROAFeatureBin> bins = new ArrayList<>();

        //create bins
        long idx = 1;
        for(Map.Entry<IROAOrphanCluster, Collection<IROAFeature>> record : this.reintegratedFeatures.entrySet()) {

            //create a new bin and set class
            IROAFeatureBin fbin = new IROAFeatureBin();
            fbin.setIroaPatternClass(record.getKey().getIroaPatternClass());

            //add features
            for(IROAFeature f : record.getValue()) {
                fbin.addFeature(f);
            }

            // The identifier is the orphan bin prefix, a six digit zero padded index and the assay
            // name with whitespace removed, e.g. index 12 gives 000012.
            fbin.setBinIdentifier(DataPrefix.IROA_ORPHAN_BIN.getName() + org.apache.commons.lang3.StringUtils
                    .leftPad(Integer.toString((int) idx), 6, '0') + "_"
                    + fbin.getAssayMethod().getMethodName().replaceAll("\\s+", ""));

            //add identity
            fbin.addIdentity(FeatureBinFilter.createDefaultIdentity(fbin), false);

            bins.add(fbin);

            idx++;
        }

        //return bins
        return bins;
    }


    //getters
    public Collection<IROAFeatureBin> getFeatureBins() {
        return featureBins;
    }

    public Collection<IROAFeatureBin> getOverlapBins() {
        return overlapBins;
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }
}
