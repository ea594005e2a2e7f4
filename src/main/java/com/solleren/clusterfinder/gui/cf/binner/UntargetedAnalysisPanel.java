/*
 * Swing docking panel for the untargeted IROA results of the active assay: it turns toolbar and
 * menu commands into dialogs and background tasks, and updates the bin tree and table when those
 * tasks finish. Commands enter through actionPerformed, and most checks read the project's
 * untargeted and IS-only result maps, keyed by assay. Tasks are queued on the main window's task
 * manager with this panel as listener, so statusChanged can route each finished task to its
 * handler. The IS-only flow chains TargetedIsOnlySearch into IsOnlyReintegrationTask, whose merged
 * bins are copied back into the maps. A separate path builds an S1 relationship matrix for the
 * selected bin from raw MS1 points, on a background worker or directly when the selection changes.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.NeutralLossDifference;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.gui.cf.binner.dda.DDAListExportDialog;
import com.solleren.clusterfinder.gui.cf.binner.tree.BinTypeFiltrerDilaog;
import com.solleren.clusterfinder.gui.cf.dialog.SaveToDatabaseDialog;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.GuiRefresher;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.analysis.discovery.DiscoveryIroaTask;
import com.solleren.clusterfinder.analysis.discovery.IroaDiscoveryTask;
import com.solleren.clusterfinder.dbdump.IroaResultsExportTask;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.identification.LtrsVerificationTask;
import com.solleren.clusterfinder.identification.LtrsIdentificationTask;
import com.solleren.clusterfinder.adduct.population.IroaLibraryExporter;
import com.solleren.clusterfinder.adduct.population.IroaLibrarySaveTask;
import com.solleren.clusterfinder.msms.iroa.FragmentAnalysisTask;
import com.solleren.clusterfinder.ltrsqc.QcDataUploadTask;
import com.solleren.clusterfinder.internalstandard.IsOnlyReintegrationTask;
import com.solleren.clusterfinder.internalstandard.TargetedIsOnlySearch;
import com.solleren.clusterfinder.utils.BinNormalizer;
import com.solleren.clusterfinder.utils.FormulaUtils;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.IroaBinner;
import com.solleren.clusterfinder.utils.NeutralLossFinder;
import com.solleren.clusterfinder.utils.ProjectFileUtils;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FeatureUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;

/**
 * Extends BinSelectionHandler, whose fields (currentProject, activeAssay, binTree, binTreeState,
 * spectraPanel, msmsLoader and the shared actions) this class reads and sets without declaring
 * them; searchType is fixed to UNTARGETED_IROA in the constructor.
 */
public class UntargetedAnalysisPanel extends BinSelectionHandler {

    private static final Logger log = LoggerFactory.getLogger(UntargetedAnalysisPanel.class);
    private final static Icon untargetedIcon = SwingComponents.loadSizedIcon("untargetedSearch", 16);
    /**
     * Fixed layout file inside the results directory; setTemplateFile tests whether it exists and
     * getProjectFile returns it.
     */
    private final File layoutFile;
    /**
     * Set by showLtrsSearchSetup. findReferenceLtrsFeatures reads the mass error values from it
     * and uses it as the parent of its messages, so it is null until that setup dialog has been
     * opened at least once.
     */
    private FindLtrsFeaturesDialog searchSetupDialog;
    /**
     * Replaced on every QC or DDA upload request, so only the most recently opened upload dialog
     * is referenced.
     */
    private SaveToDatabaseDialog ltrsQcDialog;
    private static final Icon mergeOrphansIcon = SwingComponents.loadSizedIcon("mergeOrphans", 24);
    private static final Icon switchOrphanTypeIcon = SwingComponents.loadSizedIcon("switchOrphanType", 24);
    private static final Icon replaceC13ShoulderIcon = SwingComponents.loadSizedIcon("replaceC13Shoulder", 24);
    private static final Icon replaceC12ShoulderIcon = SwingComponents.loadSizedIcon("replaceC12Shoulder", 24);
    /**
     * Created in createDockActions; of these five, only ltrsReferenceSearchAction starts enabled,
     * and the four bin-editing actions start disabled.
     */
    private SimpleButtonAction ltrsReferenceSearchAction;
    private SimpleButtonAction mergeOrphansAction;
    private SimpleButtonAction switchOrphanTypeAction;
    private SimpleButtonAction replaceC13ShoulderAction;
    private SimpleButtonAction replaceC12ShoulderAction;

    /**
     * Fixed values passed to LtrsVerificationTask together with parameters read from the assay
     * settings; neither comes from a dialog or from stored preferences.
     */
    private static final double DEFAULT_TOLERANCE = 0.01;
    private static final double DEFAULT_FRACTION = 0.6;




    /**
     * Order matters here: resultsDirectory and searchType are set before buildLayout, the analyze
     * listener is attached to spectraPanel once the layout exists, and the layout file is restored
     * or created before the dock actions and the panels menu are built. The layout file name is
     * constant, so each results directory holds one layout file for this panel.
     */
    public UntargetedAnalysisPanel(Path resultsDirectory) {
        super(CFPanels.UNTARGETED_ANALYSIS.name(), CFPanels.UNTARGETED_ANALYSIS.getName(), untargetedIcon);
        layoutFile = resultsDirectory.resolve("UntargetedAnalysisPanel.layout").toFile();
        this.resultsDirectory = resultsDirectory;
        searchType = SearchType.UNTARGETED_IROA;
        buildLayout(this);
        // Analyze requests from the spectrum view open the S1 relationship matrix for the bin held
        // in activeBin at that moment.
        spectraPanel.addAnalyzeListener(e -> showS1Relationship());
        refreshSpectrum();

        toolBar.setFloatable(false);

        setTemplateFile(layoutFile);
        createDockActions();
        populatePanelsMenu();
    }

    @Override
    protected boolean isSpectraOnlyView() {
        return true;
    }

    /**
     * Get user defined intensity threshold in untargeted project type
     */
    @Override
    protected double getDefaultTolerance() {
        // The value comes from the integer "Exclude peaks below intensity" parameter of the assay,
        // widened to double.
        return getIntensityThreshold();
    }


    @Override
    protected void createDockActions() {
        // Base actions are created first, because the run, IS-only and library setup actions
        // enabled or disabled below belong to the base class and must already exist.
        super.createDockActions();
        ltrsReferenceSearchAction = SwingComponents.createButtonAction(ClusterFinderCommand.REFERENCE_LTRS_FEATURE_SEARCH_SETUP.getName(), ClusterFinderCommand.REFERENCE_LTRS_FEATURE_SEARCH_SETUP.getName(), ltrsLibraryIcon, this);
        mergeOrphansAction = SwingComponents.createButtonAction(ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName(), ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName(), mergeOrphansIcon, this);
        switchOrphanTypeAction = SwingComponents.createButtonAction(ClusterFinderCommand.SWITCH_ORPHAN_TYPE.getName(), ClusterFinderCommand.SWITCH_ORPHAN_TYPE.getName(), switchOrphanTypeIcon, this);
        replaceC13ShoulderAction = SwingComponents.createButtonAction(ClusterFinderCommand.REPLACE_BIN_C13_SHOULDER.getName(), ClusterFinderCommand.REPLACE_BIN_C13_SHOULDER.getName(), replaceC13ShoulderIcon, this);
        replaceC12ShoulderAction = SwingComponents.createButtonAction(ClusterFinderCommand.REPLACE_BIN_C12_SHOULDER.getName(), ClusterFinderCommand.REPLACE_BIN_C12_SHOULDER.getName(), replaceC12ShoulderIcon, this);
        // The five new actions are registered as a single group in commandActions.
        commandActions.add(new DockAction[]{ltrsReferenceSearchAction, mergeOrphansAction, switchOrphanTypeAction, replaceC13ShoulderAction, replaceC12ShoulderAction});
        this. runUntargetedSearchAction.setEnabled(true);
        this. runUntargetedSearchWithReintegrationAction.setEnabled(true);
        runIsOnlySearchAction.setEnabled(true);
        ltrsReferenceSearchAction.setEnabled(true);
        targetedIroaLibrarySetupAction.setEnabled(false);
        mergeOrphansAction.setEnabled(false);
        switchOrphanTypeAction.setEnabled(false);
        replaceC13ShoulderAction.setEnabled(false);
        replaceC12ShoulderAction.setEnabled(false);
    }


    /**
     * Each command is compared with its own if rather than else-if, so every branch is tested for
     * every event. The command strings come from ClusterFinderCommand names, and the handlers
     * below assume a project and an active assay are present.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String p = e.getActionCommand();

        // DDA list export is checked before the project guard, so it works even when no project or
        // assay is loaded.
        if(p.equals(ClusterFinderCommand.EXPORT_DDA_LIST_FOR_INSTRUMENT.getName())){
            showDdaListExportDialog();
        }

        // All other commands, including those the base class handles, need both a project and an
        // active assay; without them the event is dropped silently.
        if (currentProject == null || activeAssay == null) {
            return;
        }

        // The base class handles its own commands first; the checks below then run for every
        // command, whether or not the base class has already acted on it.
        super.actionPerformed(e);

        // Untargeted analysis
        if (p.equals(ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName())) {
            runUntargetedSearch(false);
        }
        if (p.equals(ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName())) {
            runUntargetedSearch(true);
        }
        if (p.equals(ClusterFinderCommand.CLEAR_RESULTS_AND_RUN_IROA_SEARCH.getName())) {
            clearAndRunIroaSearch();
        }
        if (p.equals(ClusterFinderCommand.CLEAR_RESULTS_AND_RUN_IROA_SEARCH_WITH_REINTEGRATION.getName())) {
            clearAndRunIroaSearchWithReintegration();
        }
        if (p.equals(ClusterFinderCommand.RUN_IS_ONLY_SEARCH_BASED_ON_LTRS.getName())) {
            runIsOnlySearch();
        }
        if (p.equals(ClusterFinderCommand.AUTO_MERGE_ORPHANS_IN_BIN.getName())) {
            autoMergeOrphansInBin();
        }
        if (p.equals(ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName())) {
            mergeOrphansInBin();
        }
        if (p.equals(ClusterFinderCommand.SWITCH_ORPHAN_TYPE.getName())) {
            switchOrphanType();
        }
        if (p.equals(ClusterFinderCommand.REPLACE_BIN_C13_SHOULDER.getName())) {
            replaceC13Shoulder();
        }
        if (p.equals(ClusterFinderCommand.REPLACE_BIN_C12_SHOULDER.getName())) {
            replaceC12Shoulder();
        }
        if (p.equals(ClusterFinderCommand.FILTER_BINS_BY_TYPE.getName())) {
            // Uses the pattern classes currently selected in binTypeFilterDialog, the field that
            // switchDataSet and the filter handlers recreate each time they run.
            applyBinFilter(currentProject.getUntargetedResultsMap().get(activeAssay), binTypeFilterDialog.getSelectedPatterns());
        }
        if (p.equals(ClusterFinderCommand.FILTER_BINS.getName())) {
            filterBins();
        }
        if (p.equals(ClusterFinderCommand.RERUN_BINNING.getName())) {
            rerunBinning2();
        }
        if (p.equals(ClusterFinderCommand.REFERENCE_LTRS_FEATURE_SEARCH_SETUP.getName())) {
            showLtrsSearchSetup();
        }
        if (p.equals(ClusterFinderCommand.FIND_REFERENCE_LTRS_FEATURES_COMMAND.getName())) {
            findReferenceLtrsFeatures();
        }
        if (p.equals(ClusterFinderCommand.VERIFY_LTRS_BIN_NAMES_COMMAND.getName())) {
            verifyLtrsBinNames();
        }
        if (p.equals(ClusterFinderCommand.SAVE_LTRS_LIBRARY_TO_DATABASE_DIALOG.getName())) {
            exportLtrsLibrary();
        }
        if (p.equals(ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName())) {
            showQcUploadDialog();
        }

        if (p.equals(ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName())) {
            showDdaUploadDialog();
        }
        if (p.equals(ClusterFinderCommand.SWITCH_TO_IS_ONLY_DATA_SET.getName())) {
            switchDataSet(DiscoverySearchResultType.IS);
        }
        if (p.equals(ClusterFinderCommand.SWITCH_TO_REGULAR_DATA_SET.getName())) {
            switchDataSet(DiscoverySearchResultType.Regular);
        }
        // Both toggle commands share applyBinFilter, which tells them apart by the command string
        // it receives.
        if (p.equals(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName()) || p.equals(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName())) {
            applyBinFilter(p);
        }
    }


    /**
     * Narrows the display to the bins currently selected in the tree, through the base class
     * search filter.
     */
    private void filterBins(){
        applyBinSearchFilter(binTree.getSelectedBins());
    }

    /**
     * Collects LTRS bins from the untargeted results and IS bins from the IS-only results by
     * identifier prefix. It keeps those whose primary identity carries an LTRS reference id, then
     * opens the upload dialog with the data files behind them. The first check returns quietly
     * only when both maps lack the assay; getOrDefault covers the case where just one of them
     * lacks it.
     */
    private void showQcUploadDialog() {
        if (currentProject.getUntargetedResultsMap().get(activeAssay) == null && currentProject.getIsOnlyResultsMap().get(activeAssay) == null) {
            return;
        }

        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showWarning("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }

        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().getOrDefault(activeAssay, Collections.emptyList()).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        Collection<IROAFeatureBin> isBins = currentProject.getIsOnlyResultsMap().getOrDefault(activeAssay, Collections.emptyList()).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_IS_BIN.getName())).collect(Collectors.toList());

        if ((ltrsBins == null || ltrsBins.isEmpty()) && (isBins == null || isBins.isEmpty())) {
            MessageDialogs.showWarning("No LTRS or IS search results present.\nNo QC data to upload for " + activeAssay.getMethodName(), getContentPane());
            return;
        }

        // A bin counts as matched only if it has a primary identity with a non-null LTRS reference
        // id; the first filter keeps the second from dereferencing a null identity.
        List<IROAFeatureBin> ltrsReferenceBins = ltrsBins.stream().filter(b -> b.getPrimaryIdentity() != null).filter(b2 -> b2.getPrimaryIdentity().getLtrsReferenceId() != null).
                collect(Collectors.toList());
        List<IROAFeatureBin> isReferenceBins = isBins.stream().filter(b -> b.getPrimaryIdentity() != null).filter(b3 -> b3.getPrimaryIdentity().getLtrsReferenceId() != null).
                collect(Collectors.toList());

        if ((ltrsReferenceBins == null || ltrsReferenceBins.isEmpty())
                && (isReferenceBins == null || isReferenceBins.isEmpty())) {
            MessageDialogs.showWarning("No matches to LTRS reference library found in LTRS and/or IS samples.\nNo QC data to upload for " + activeAssay.getMethodName(), getContentPane());
            return;
        }

        // Collecting into a set removes data files shared by several bins; for example, three bins
        // drawn from the same two files give two entries.
        final Set<DataFile> ltrsDataFiles = ltrsReferenceBins.
                stream().
                flatMap(bin -> bin.getDistinctDataFiles().stream()).
                collect(Collectors.toSet());
        
        final Set<DataFile> isDataFiles = isReferenceBins.
                stream().
                flatMap(bin -> bin.getDistinctDataFiles().stream()).
                collect(Collectors.toSet());

        ltrsQcDialog = new SaveToDatabaseDialog(ltrsDataFiles, ltrsReferenceBins, isDataFiles, isReferenceBins);
        ltrsQcDialog.setLocationRelativeTo(getContentPane());
        ltrsQcDialog.setVisible(true);
    }

    /**
     * Unlike the QC upload, every LTRS-prefixed bin is passed, matched to the reference library or
     * not, and IS-only results play no part beyond the first check.
     */
    private void showDdaUploadDialog() {
        if (currentProject.getUntargetedResultsMap().get(activeAssay) == null && currentProject.getIsOnlyResultsMap().get(activeAssay) == null) {
            return;
        }

        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showWarning("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }

        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());

        if (ltrsBins == null || ltrsBins.isEmpty()) {
            MessageDialogs.showWarning("No LTRS search results present.\nNo data to upload for " + activeAssay.getMethodName(), getContentPane());
            return;
        }

        ltrsQcDialog = new SaveToDatabaseDialog(ltrsBins);
        ltrsQcDialog.setLocationRelativeTo(getContentPane());
        ltrsQcDialog.setVisible(true);
    }

    private void showDdaListExportDialog(){
        DDAListExportDialog dialog = new DDAListExportDialog();
        dialog.setLocationRelativeTo(getContentPane());
        dialog.setVisible(true);
    }


    /**
     * Checks that LTRS bins exist and come only from LTRS samples, asks before overwriting earlier
     * reference results, and makes sure LTRS files are enabled. It then queues an
     * LtrsIdentificationTask with the mass error taken from searchSetupDialog. That dialog is
     * disposed only once the task is queued, so a failed check leaves it open for correction.
     */
    private void findReferenceLtrsFeatures() {
        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", searchSetupDialog);
            return;
        }

        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        if (ltrsBins == null || ltrsBins.isEmpty()) {
            MessageDialogs.showWarning("No LTRS search results present.\nReference LTRS search can not be performed for " + activeAssay.getMethodName(), searchSetupDialog);
            return;
        }

        // Parent samples of all data files behind the LTRS bins, deduplicated; control levels are
        // compared by their name strings, not by identity.
        List<ExperimentalSample> ltrsSamples = ltrsBins.stream().flatMap(bin -> bin.getDistinctDataFiles().stream()).map(file -> file.getParentSample()).distinct().
                filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).collect(Collectors.toList());
        if (ltrsSamples == null || ltrsSamples.isEmpty()) {
            MessageDialogs.showWarning("Available search input data are not coming from LTRS samples.\nPlease rerun \"Discovery\" phase search using LTRS samples only.", searchSetupDialog);
            return;
        }

        // Only TENTATIVE and CONFIRMED bins count as existing identifications; bins with NONE or
        // no status at all do not trigger the overwrite confirmation.
        final long tentativeAndConfirmedBinsCount = ltrsBins.stream().filter(bin -> bin.getLtrsReferenceStatus() != null).
                filter(bin -> bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.TENTATIVE) ||
                        bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.CONFIRMED)).count();
        if (tentativeAndConfirmedBinsCount > 0
                && MessageDialogs.showConfirmDialog("This operation will clear existing LTRS reference feature identifications.\nContinue?", searchSetupDialog) != JOptionPane.YES_OPTION) {
            return;
        }


        // Any non-LTRS sample among the bins' sources blocks the search, even when LTRS samples
        // are present as well.
        List<ExperimentalSample> nonLtrsSamples = ltrsBins.stream().flatMap(bin -> bin.getDistinctDataFiles().stream()).map(file -> file.getParentSample()).distinct().
                filter(s -> !s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).collect(Collectors.toList());
        if (nonLtrsSamples != null && !nonLtrsSamples.isEmpty()) {
            MessageDialogs.showWarning("Available search input data are not coming from LTRS samples only.\nPlease rerun \"Discovery\" phase search using LTRS samples only.", searchSetupDialog);
            return;
        }


        // Enabled data files of the active assay from the LTRS samples in the design, independent
        // of which files produced the bins.
        final List<DataFile> ltrsDataFiles = currentProject.getExperimentDesign().getSamples().stream().
                filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).
                flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).
                filter(f -> f.isEnabled()).collect(Collectors.toList());
        if (ltrsDataFiles.isEmpty()) {
            final int result = MessageDialogs.showYesNoDialog("No LTRS files selected for the analysis.\nDo you want to automatically select LTRS files?", getContentPane());
            if(result != JOptionPane.YES_OPTION){
                return;
            }else{
                // Answering yes switches the design to LTRS samples through ProjectFileUtils, and
                // the search then continues with the setup dialog values.
                ProjectFileUtils.enableLtrsSamplesOnly(currentProject, false);
            }
        }

        final double massError = searchSetupDialog.getMassError();
        final MassErrorType massErrorType = searchSetupDialog.getMassErrorType();
        // A zero or negative mass error, or no error type, stops here with the setup dialog still
        // open.
        if(massError <= 0.0 || massErrorType == null){
            MessageDialogs.showWarning("M/Z error value and type must be specified", searchSetupDialog);
            return;
        }

        final LtrsIdentificationTask task = new LtrsIdentificationTask(currentProject, activeAssay, ltrsBins, massError, massErrorType);
        // Registering the panel as listener lets statusChanged call onLtrsReferenceSearchFinished
        // when the task finishes.
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
        searchSetupDialog.dispose();
    }


    /**
     * Untargeted IROA parameter set of the active assay. The getters below look parameters up by
     * their display label, so renaming a label in the settings breaks these lookups, and a
     * parameter of a different type makes the cast throw ClassCastException.
     */
    private ParameterSet getUntargetedParameters() {
        return currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
    }

    private double getMzTolerance() {
        return ((DoubleParameter) getUntargetedParameters().getParameter("M/Z tolerance, ppm")).getDoubleValue();
    }

    private double getIntensityThreshold() {
        return ((IntegerParameter) getUntargetedParameters().getParameter("Exclude peaks below intensity")).getIntegerValue();
    }


    /**
     * Number of scans on each side of the feature apex; buildRelationshipData passes it to
     * FeatureUtils.featureRetentionRange to build the S1 window.
     */
    private int getS1ScanWidth() {
        return ((IntegerParameter) getUntargetedParameters().getParameter("S1 scan width, scans either side of apex")).getIntegerValue();
    }

    /**
     * Retention time tolerance in minutes, used when matching LTRS bins to points of the S1 scan.
     */
    private double getS1RtTolerance() {
        return ((DoubleParameter) getUntargetedParameters().getParameter("S1 co-elution RT tolerance, min")).getDoubleValue();
    }


    /**
     * Requires at least one LTRS bin that already carries a reference status other than NONE, as
     * findReferenceLtrsFeatures produces. It then queues an LtrsVerificationTask with the assay's
     * m/z tolerance, intensity threshold and S1 settings, plus the two fixed defaults.
     */
    private void verifyLtrsBinNames() {
        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }

        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        if (ltrsBins == null || ltrsBins.isEmpty()) {
            MessageDialogs.showWarning("No LTRS search results present.\nLTRS name verification can not be performed for " + activeAssay.getMethodName(), getContentPane());
            return;
        }

        // Bins with a null status are excluded before the NONE comparison, so a null status never
        // reaches equals.
        final long confirmedBinsCount = ltrsBins.stream().
                filter(bin -> bin.getLtrsReferenceStatus() != null && !bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE)).count();
        if(confirmedBinsCount == 0){
            MessageDialogs.showWarning("No bins with LTRS reference identifications found.\nPlease run \"Find reference LTRS features\" first.", getContentPane());
            return;
        }


        final LtrsVerificationTask task = new LtrsVerificationTask(currentProject, activeAssay, ltrsBins, getMzTolerance(), DEFAULT_TOLERANCE,
                DEFAULT_FRACTION, getIntensityThreshold(),
                getS1ScanWidth(), getS1RtTolerance());

        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }


    private static final Double massTolerance = 0.01; // tolerance for extracting the MS1 points of the S1 scan





    // === S1 relationship matrix ===

    private RelationshipMatrixDialog relationshipPanel;
    private static final double DEFAULT_FORMULA_TOLERANCE = 0.01; // minimal tolerance when matching modification masses (Da)
    private static final String ADDUCT_PREFIX = "M+";

    /**
     * Builds the matrix data for activeBin on a RelationshipWorker under a progress dialog; the
     * worker's done method shows the result or the error message.
     */
    private void showS1Relationship() {
        IROAFeatureBin bin = activeBin;
        if (bin == null) {
            MessageDialogs.showWarning("No bin selected.", getContentPane());
            return;
        }

        RelationshipWorker worker = new RelationshipWorker(bin);
        ProgressDialog progressDialog = new ProgressDialog("Analyzing S1 relationship ...", getContentPane(), worker);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }



    /**
     * Refreshes the S1 relationship matrix whenever the bin selection changes while
     * the dialog is open.
     */
    @Override
    protected void onBinSelected(IROAFeatureBin bin) {
        // Acts only when the matrix dialog exists and is visible, so changing the selection with
        // the dialog closed does no raw data work.
        if (relationshipPanel == null || !relationshipPanel.isVisible() || bin == null) {
            return;
        }
        // Unlike the worker path, the data is built on the calling thread and error messages are
        // dropped rather than shown; only the dialog update is posted to the event thread with
        // invokeLater.
        try {
            RelationshipData data = buildRelationshipData(bin);
            if (data == null || data.errorMessage != null) {
                return;
            }
            SwingUtilities.invokeLater(() -> relationshipPanel.showRelationships(
                    data.title, data.peaks, data.binByPeak, data.neutralLossDifferences,
                    data.generatedMFMap, data.residualFormulas, data.generatedResiduals,
                    data.adductCells, data.sumConfirmedCells, data.residualAdducts,
                    data.dictionaryHits));
        } catch (Exception e) {
            // Failures are only logged, and showRelationships is not called, so the matrix keeps
            // its previous content.
            log.warn("Could not refresh the S1 relationship matrix for {}: {}", bin.getName(), e.getMessage(), e);
        }
    }

    /**
     * Result of buildRelationshipData, passed field by field to
     * RelationshipMatrixDialog.showRelationships. Cell maps are keyed by row times 10000 plus
     * column over the peak list sorted by descending m/z, and per-peak maps are keyed by the
     * MsPoint itself.
     */
    private static final class RelationshipData {
        String title;
        List<MsPoint> peaks;
        Map<MsPoint, IROAFeatureBin> binByPeak;
        List<NeutralLossDifference> neutralLossDifferences;
        /**
         * Formulas generated for unmatched differences in the upper triangle; the cell at row 2,
         * column 5 has key 20005.
         */
        Map<Long, String> generatedMFMap;
        Map<MsPoint, String> residualFormulas;
        Set<MsPoint> generatedResiduals;
        /**
         * Cells whose difference matched an adduct, mapped to the absolute mass difference
         * formatted with four decimals.
         */
        Map<Long, String> adductCells;
        /**
         * Cells where the lower residual formula combined with the difference formula equals the
         * upper residual formula.
         */
        Set<Long> sumConfirmedCells;
        Map<MsPoint, String> residualAdducts;
        Map<MsPoint, List<String>> dictionaryHits;
        String errorMessage; // non-null -> no dialog, show message instead
    }

    /** Elements of the identified formulas in the matrix, or the assay's allowed elements if there are none. */
    private Set<String> getElementsForRelationship(RelationshipData data) {
        // Gathers the neutralized formulas of the bins shown in the matrix; peaks without a bin,
        // or whose bin has no formula, are skipped.
        List<String> formulas = new ArrayList<>();
        for (MsPoint peak : data.peaks) {
            String formula = getBinFormula(data.binByPeak.get(peak));
            if (formula != null && !formula.isBlank()) {
                formulas.add(formula);
            }
        }
        Set<String> elements = FormulaUtils.collectElements(formulas);
        // If no bin has a formula, for example when every peak is unidentified, the assay's
        // enabled elements are used instead.
        return elements.isEmpty() ? getAllowedElementSymbols() : elements;
    }

    /**
     * The element symbols flagged as allowed for this assay via the
     * {@code ElementLimit} descriptors of the "Elements allowed in generated
     * formulas" compound identification parameter. Falls back to the defaults if
     * the parameter cannot be read from the current preferences.
     */
    private Set<String> getAllowedElementSymbols() {
        // A missing compound identification set, or a parameter of another type, falls back to
        // ElementLimit.defaults(); only limits marked enabled contribute their symbols.
        ParameterSet compoundId = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.COMPOUND_ID);
        return (compoundId != null && compoundId.getParameter("Elements allowed in generated formulas") instanceof ElementLimitsParameter p
                ? p.getElementLimits() : ElementLimit.defaults()).stream()
                .filter(ElementLimit::isEnabled)
                .map(ElementLimit::getSymbol)
                .collect(Collectors.toSet());
    }

    /**
     * Keeps the modifications whose removed group uses only elements from
     * {@code allowed}. Modifications without a removed group, or whose removed
     * group yields no elements, are always kept.
     */
    private static List<ChemicalModification> filterModificationsByElements(Collection<ChemicalModification> mods,
                                                                            Set<String> allowed) {
        // Example: with allowed {C, H, O}, a removed group whose elements are {N, H} is dropped,
        // and one whose elements are {H, O} is kept.
        List<ChemicalModification> kept = new ArrayList<>();
        for (ChemicalModification mod : mods) {
            String formula = mod.getRemovedGroup();
            if (formula == null || formula.isBlank()) {
                kept.add(mod);
                continue;
            }
            Set<String> elements = FormulaUtils.collectElements(Collections.singletonList(formula));
            if (elements.isEmpty() || allowed.containsAll(elements)) {
                kept.add(mod);
            }
        }
        return kept;
    }

    /** Formula of a bin's primary identity, with the removed group of the primary adduct (if any) taken out. */
    private static String getBinFormula(IROAFeatureBin bin) {
        // A missing bin, primary identity or compound identity yields null, which callers treat as
        // an unidentified peak.
        if (bin == null
                || bin.getPrimaryIdentity() == null
                || bin.getPrimaryIdentity().getCompoundIdentity() == null) {
            return null;
        }
        String formula = bin.getPrimaryIdentity().getCompoundIdentity().getFormula();
        if (formula == null || formula.isBlank()) {
            return null;
        }
        ChemicalModification primaryAdduct = bin.getPrimaryIdentity().getPrimaryAdduct();
        if (primaryAdduct != null) {
            String adductFormula = primaryAdduct.getRemovedGroup();
            if (adductFormula != null && !adductFormula.isBlank()) {
                // If the subtraction yields null or blank, the full formula is returned unchanged
                // instead of dropping the identity.
                String neutralized = FormulaUtils2.subtractFormulaString(formula, adductFormula);
                if (neutralized != null && !neutralized.isBlank()) {
                    return neutralized;
                }
            }
        }
        return formula;
    }

    /**
     * Builds the S1 matrix data for one bin. It reads MS1 points in an RT window around the
     * representative feature's apex and matches the LTRS bins found in the same file to those
     * points. It then finds known losses and adducts between peak pairs, generates formulas for
     * unmatched differences and residual formulas for unidentified peaks, and marks adduct and
     * sum-confirmed cells. Recoverable problems set errorMessage and leave the other fields null,
     * while exceptions from reading raw data reach the caller.
     */
    private RelationshipData buildRelationshipData(IROAFeatureBin bin) throws Exception {
        RelationshipData data = new RelationshipData();

        // Both the data file and the C12 base peak are required; a feature lacking either cannot
        // place the bin in the S1 scan.
        IROAFeature feature = bin.getRepresentativeFeature();
        if (feature == null || feature.getDataFile() == null || feature.getC12basePeak() == null) {
            data.errorMessage = "No raw data available for bin \"" + bin.getName() + "\".";
            return data;
        }

        DataFile dataFile = feature.getDataFile();

        // S1 scan window around the representative feature apex.
        Range rtWindow = FeatureUtils.featureRetentionRange(feature, getS1ScanWidth());
        if (rtWindow == null) {
            data.errorMessage = "Could not determine an apex retention time window for bin \"" + bin.getName() + "\".";
            return data;
        }

        // LTRS bins; those found in the data file are matched to the S1 scan peaks.
        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay)
                .stream()
                .filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName()))
                .collect(Collectors.toList());

        // A null assay defaults to positive mode; the project's polarity is mapped to the raw data
        // library's own Polarity enum, which readPoints uses.
        Polarity polarity = activeAssay != null ? activeAssay.getPolarity() : Polarity.Positive;
        umich.ms.datatypes.scan.props.Polarity ms1Polarity = polarity == Polarity.Negative
                ? umich.ms.datatypes.scan.props.Polarity.NEGATIVE : umich.ms.datatypes.scan.props.Polarity.POSITIVE;

        double mzTolerance = getMzTolerance();

        // Only this one file is loaded, and its memory is released in the finally block whether or
        // not reading the points succeeds.
        LCMSData rawData = RawDataReader.loadLcmsData(Collections.singletonList(dataFile), 1, this)
                .get(dataFile);
        Collection<MsPoint> s1Points;
        try {
            s1Points = RawDataReader.readPoints(rawData, rtWindow, massTolerance, MassErrorType.ppm, ms1Polarity, getIntensityThreshold());
        } finally {
            if (rawData != null) {
                rawData.releaseMemory();
            }
        }
        if (s1Points.isEmpty()) {
            data.errorMessage = "No MS1 points found in the S1 scan for bin \"" + bin.getName() + "\".";
            return data;
        }

        // Only LTRS bins whose features include this data file are candidates, and each matched
        // bin maps to a single S1 point within the m/z and RT tolerances.
        Map<IROAFeatureBin, MsPoint> peaksByBin = FeatureUtils.matchBinsToPoints(s1Points,
                FeatureUtils.binsContainingFile(ltrsBins, dataFile), mzTolerance, rtWindow, getS1RtTolerance());
        // The selected bin must itself be among the matches, because the matrix is read around its
        // own peak; a bin without the LTRS prefix is never a candidate and stops here.
        if (!peaksByBin.containsKey(bin)) {
            data.errorMessage = "Bin \"" + bin.getName()
                    + "\" own monoisotopic mass was not found in its own S1 scan - cannot evaluate relationships.";
            return data;
        }

        List<ChemicalModification> allKnownAdducts = ChemicalModificationCache.getAdductsByPolarity(polarity);

        // The bin-to-point map is inverted so each point can look up its bin, and the points
        // become the axes of the matrix.
        data.title = bin.getName() + "  in  " + dataFile.getFileName();
        data.binByPeak = new HashMap<>();
        List<MsPoint> peaks = new ArrayList<>();
        for (Map.Entry<IROAFeatureBin, MsPoint> e : peaksByBin.entrySet()) {
            data.binByPeak.put(e.getValue(), e.getKey());
            peaks.add(e.getValue());
        }
        // Descending m/z: row and column 0 is the heaviest peak, so in every upper-triangle cell
        // the row peak is at least as heavy as the column peak.
        peaks.sort(Comparator.comparingDouble(MsPoint::getMz).reversed());
        data.peaks = peaks;

        // Elements used to restrict the candidate neutral losses.
        Set<String> elementsAllowed = getElementsForRelationship(data);

        // Candidates: known neutral losses restricted to the allowed elements,
        // plus the adducts, which are not restricted by element.
        List<ChemicalModification> candidateMods = new ArrayList<>(
                filterModificationsByElements(ChemicalModificationCache.getLosses(), elementsAllowed));
        // Adducts pass through exchangeModifications and are added without the element filter, so
        // they can match whatever elements the formulas contain.
        List<ChemicalModification> adducts = FeatureUtils.exchangeModifications(allKnownAdducts);
        candidateMods.addAll(adducts);

        // The heaviest peak is passed as the reference; peaks cannot be empty here, because the
        // selected bin's own point was found above.
        data.neutralLossDifferences = NeutralLossFinder.findNeutralLosses(peaks, peaks.isEmpty() ? null : peaks.get(0), candidateMods, mzTolerance);

        int n = peaks.size();

        // Differences indexed by (row, col) with row < col.
        NeutralLossDifference[][] matchedDiff = new NeutralLossDifference[n][n];
        // Only differences whose from-peak comes before its to-peak in the sorted order are kept;
        // lower-triangle pairs and points outside the list are ignored, and a later difference for
        // the same pair overwrites an earlier one.
        for (NeutralLossDifference nld : data.neutralLossDifferences) {
            int r = peaks.indexOf(nld.getFromPeak());
            int c = peaks.indexOf(nld.getToPeak());
            if (r >= 0 && c >= 0 && r < c) {
                matchedDiff[r][c] = nld;
            }
        }

        // Upper triangle: formula generated for the mass difference of each
        // unmatched difference, constrained by the row's bin formula.
        Map<Long, String> generatedMFMap = new HashMap<>();
        // Rows with no bin formula, or with a formula that cannot be turned into a range, get no
        // generated formulas; parse failures are logged and skipped.
        for (int r = 0; r < n; r++) {
            String rowFormula = getBinFormula(data.binByPeak.get(peaks.get(r)));
            if (rowFormula == null) {
                continue;
            }
            org.openscience.cdk.formula.MolecularFormulaRange rowRange;
            try {
                rowRange = FormulaUtils.toFormulaRange(rowFormula);
            } catch (Exception ex) {
                log.warn("Could not build a formula range from \"{}\" for row {} of the S1 matrix: {}", rowFormula, r, ex.getMessage(), ex);
                continue;
            }
            if (rowRange == null) {
                continue;
            }
            for (int c = r + 1; c < n; c++) {
                NeutralLossDifference nld = matchedDiff[r][c];
                // Matched differences already name a known loss, so only unmatched ones get a
                // generated formula, constrained by the row bin's formula range.
                if (nld != null && !nld.isMatched()) {
                    String genFormula = FormulaUtils.findFormula(nld.getMassDifference(), mzTolerance, rowRange, true);
                    if (genFormula != null) {
                        // Cell key example: row 3, column 7 becomes 30007; keys stay unique while
                        // there are fewer than 10000 peaks.
                        generatedMFMap.put((long) r * 10000L + c, genFormula);
                    }
                }
            }
        }
        data.generatedMFMap = generatedMFMap;

        // Residual formulas of the peaks.
        generateResidualFormulas(data, polarity, mzTolerance, elementsAllowed);

        annotateAdductCells(data, matchedDiff, adducts, mzTolerance);

        return data;
    }

    /**
     * Marks the cells whose difference matches a known adduct, and the cells
     * whose lower residual formula equals the upper residual formula combined
     * with the difference formula.
     */
    private void annotateAdductCells(RelationshipData data,
                                     NeutralLossDifference[][] matchedDiff,
                                     List<ChemicalModification> adducts,
                                     double mzTolerance) {
        // Both collections are rebuilt on every call and use the same row times 10000 plus column
        // keys as generatedMFMap.
        data.adductCells = new HashMap<>();
        data.sumConfirmedCells = new HashSet<>();

        List<MsPoint> peaks = data.peaks;
        int n = peaks.size();
        for (int r = 0; r < n; r++) {
            String upperFormula = data.residualFormulas.get(peaks.get(r));
            for (int c = r + 1; c < n; c++) {
                NeutralLossDifference nld = matchedDiff[r][c];
                if (nld == null) {
                    continue;
                }

                long key = (long) r * 10000L + c;

                // The adduct check takes precedence: a cell that matches an adduct is never
                // considered for the sum check.
                ChemicalModification matchedAdduct = findMatchingModification(nld.getMassDifference(), adducts, mzTolerance);
                if (matchedAdduct != null) {
                    // Example: a mass difference of -21.98194 is stored as the text 21.9819.
                    data.adductCells.put(key, String.format("%.4f", Math.abs(nld.getMassDifference())));
                } else {
                    // Sum check, skipped when either peak carries a generated residual.
                    boolean touchesGenerated = data.generatedResiduals.contains(peaks.get(r))
                            || data.generatedResiduals.contains(peaks.get(c));
                    if (!touchesGenerated) {
                        String upper = upperFormula;
                        String lower = data.residualFormulas.get(peaks.get(c));
                        // The difference formula comes from getDifferenceFormula, which gives null
                        // for exchanges, empty removed groups and cells with no generated formula.
                        if (FormulaUtils2.isSumEqualStrict(lower, getDifferenceFormula(
                                matchedDiff, data.generatedMFMap, r, c), upper)) {
                            data.sumConfirmedCells.add(key);
                        }
                    }
                }
            }
        }
    }

    /** Returns the known modification whose mass difference matches within ppm and fixed tolerances. */
    private static ChemicalModification findMatchingModification(double massDiff,
                                                                 List<ChemicalModification> modifications,
                                                                 double ppm) {
        // Compares absolute values, so the direction of a loss or gain is ignored, and returns the
        // first match in list order. The tolerance is the ppm window or 0.01 Da, whichever is
        // larger: at mass 100 and 10 ppm the window is 0.001, so 0.01 applies, while at mass 2000
        // it is 0.02.
        double absDiff = Math.abs(massDiff);
        for (ChemicalModification mod : modifications) {
            double m = Math.abs(mod.getMassCorrection());
            double tol = Math.max((m * ppm) / 1e6, DEFAULT_FORMULA_TOLERANCE);
            if (Math.abs(absDiff - m) <= tol) {
                return mod;
            }
        }
        return null;
    }

    /**
     * Formula of the difference in a cell: the removed group of a matched loss
     * without a leading '-', or the generated formula of an unmatched difference.
     */
    private static String getDifferenceFormula(NeutralLossDifference[][] matchedDiff,
                                               Map<Long, String> generatedMFMap,
                                               int row, int col) {
        NeutralLossDifference nld = matchedDiff[row][col];
        if (nld == null) {
            return null;
        }
        if (nld.isMatched()) {
            ChemicalModification mod = nld.getMatchedLoss();
            // Exchanges are not used in the sum check.
            if (mod.getModificationType() == ModificationType.EXCHANGE) {
                return null;
            }
            String formula = mod.getRemovedGroup();
            if (formula == null || formula.isBlank()) {
                return null;
            }
            // Example: a removed group written "-H2O" becomes "H2O", and surrounding spaces are
            // trimmed.
            return formula.startsWith("-") ? formula.substring(1).trim() : formula.trim();
        }
        // Unmatched differences use their generatedMFMap entry, which may be absent, in which case
        // the result is null.
        return generatedMFMap.get((long) row * 10000L + col);
    }


    /**
     * For every peak whose bin has no identified formula, converts the peak m/z
     * into a neutral mass using the active polarity and generates a residual
     * formula, first without the adduct elements. If that fails and the polarity
     * is not negative, the adduct elements are allowed too; when the result then
     * contains an adduct, the adduct is split off and the dictionary is queried.
     */
    private void generateResidualFormulas(RelationshipData data, Polarity polarity, double tolerance,
                                          Set<String> allowedElements) {
        // All four per-peak collections are reset here, so every build starts from empty maps.
        data.residualFormulas = new HashMap<>();
        data.generatedResiduals = new HashSet<>();
        data.residualAdducts = new HashMap<>();
        data.dictionaryHits = new HashMap<>();

        // Two element sets: nonPfElements without the adduct elements, and pfElements with them
        // added back, both kept sorted by TreeSet. The adduct elements are added even when the
        // assay does not allow them.
        Set<String> nonPfElements = new TreeSet<>(allowedElements);
        nonPfElements.removeAll(FormulaUtils2.ADDUCT_ELEMENTS);
        Set<String> pfElements = new TreeSet<>(nonPfElements);
        pfElements.addAll(FormulaUtils2.ADDUCT_ELEMENTS);

        // charge is 1 except in negative mode, and it only gates the second attempt, so
        // negative-mode peaks never try the adduct elements.
        final int charge = polarity != Polarity.Negative ? 1 : 0;

        for (MsPoint peak : data.peaks) {
            IROAFeatureBin bin = data.binByPeak.get(peak);
            String formula = getBinFormula(bin);
            // Identified bins keep their neutralized formula and are not marked as generated, so
            // the sum check may use them.
            if (formula != null && !formula.isBlank()) {
                data.residualFormulas.put(peak, formula);
                continue;
            }

            // Peaks without a bin get no residual formula.
            if (bin == null) {
                continue;
            }
            // The neutral mass comes from the peak m/z for the active polarity, and the bin's
            // carbon count constrains the formula search.
            double neutralMass = FormulaUtils.adjustForIonMode(peak.getMz(), polarity);
            int carbons = bin.getNumberOfCarbons();

            // First attempt: without the adduct elements.
            String generatedFormula = generateResidualFormula(nonPfElements, carbons, neutralMass, tolerance);
            // Second attempt: with the adduct elements.
            if (generatedFormula == null && charge != 0) {
                generatedFormula = generateResidualFormula(pfElements, carbons, neutralMass, tolerance);
                // If the second result holds no single adduct element, neutral stays null and the
                // generated formula is stored below as a plain generated residual.
                String adduct = FormulaUtils2.getSingleAdductElement(generatedFormula);
                String neutral = adduct != null ? FormulaUtils2.replaceAdductWithHydrogen(generatedFormula, adduct) : null;
                if (neutral != null) {
                    // The reported residual is the neutral formula; the adduct is recorded separately.
                    recordDictionaryResidual(data, peak, neutral, adduct);
                    continue;
                }
            }
            // Peaks with no formula from either attempt stay out of residualFormulas and therefore
            // take no part in the sum check.
            if (generatedFormula == null) {
                continue;
            }
            data.residualFormulas.put(peak, generatedFormula);
            data.generatedResiduals.add(peak);
        }
    }


    /**
     * Generates a residual formula for one element set and carbon count, allowing
     * at most one atom of each contained adduct element.
     */
    private String generateResidualFormula(Set<String> elements, int carbons, double mass, double tolerance) {
        // A null range from buildElementRange means no search is possible for this mass and
        // element set.
        MolecularFormulaRange range = FormulaUtils.buildElementRange(elements, carbons, mass);
        if (range == null) {
            return null;
        }

        for (String adductElement : FormulaUtils2.ADDUCT_ELEMENTS) {
            if (elements.contains(adductElement))
                FormulaUtils.setElementBounds(range, adductElement, 0, 1);
        }
        return FormulaUtils.findFormula(mass, tolerance, range, true);
    }

    /** Record an adduct residual plus its compound-dictionary names. */
    private void recordDictionaryResidual(RelationshipData data, MsPoint peak, String neutral, String adduct) {
        // The residual is marked as generated, which excludes it from the sum check, and
        // residualAdducts shows the adduct as "M+" followed by the element symbol, for example M+X
        // for symbol X.
        data.residualFormulas.put(peak, neutral);
        data.generatedResiduals.add(peak);
        data.residualAdducts.put(peak, ADDUCT_PREFIX + adduct);
        try {
            // Names are deduplicated and blank ones dropped; a null or empty lookup result leaves
            // no dictionaryHits entry for the peak.
            Collection<CompoundIdentity> entries = CompoundDao.findByFormula(neutral);
            if (entries != null && !entries.isEmpty()) {
                data.dictionaryHits.put(peak, entries.stream()
                        .map(CompoundIdentity::getName)
                        .filter(n -> n != null && !n.isBlank())
                        .distinct()
                        .collect(Collectors.toList()));
            }
        } catch (Exception e) {
            // Dictionary lookup is informational; the residual formula is already recorded
            log.error("Compound dictionary lookup failed for {} residual \"{}\": {}", adduct, neutral, e.getMessage(), e);
        }
    }

    /**
     * Background task that builds the matrix data off the caller, then in done either shows a
     * warning for errorMessage or opens the matrix. The dialog is created on first use and kept in
     * relationshipPanel, which onBinSelected later refreshes.
     */
    private class RelationshipWorker extends BackgroundTask {

        private final IROAFeatureBin bin;
        private RelationshipData relationshipData;

        RelationshipWorker(IROAFeatureBin bin) {
            this.bin = bin;
        }

        @Override
        public Void computeInBackground() throws Exception {
            // If the build throws, relationshipData stays null and done returns without showing
            // anything.
            relationshipData = buildRelationshipData(bin);
            return null;
        }

        @Override
        public void done() {
            super.done();

            if (relationshipData == null) {
                return;
            }
            if (relationshipData.errorMessage != null) {
                MessageDialogs.showWarning(relationshipData.errorMessage, getContentPane());
                return;
            }

            if (relationshipPanel == null) {
                relationshipPanel = new RelationshipMatrixDialog();
            }
            relationshipPanel.showRelationships(
                    relationshipData.title,
                    relationshipData.peaks,
                    relationshipData.binByPeak,
                    relationshipData.neutralLossDifferences,
                    relationshipData.generatedMFMap,
                    relationshipData.residualFormulas,
                    relationshipData.generatedResiduals,
                    relationshipData.adductCells,
                    relationshipData.sumConfirmedCells,
                    relationshipData.residualAdducts,
                    relationshipData.dictionaryHits);
        }

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }
    }


    /**
     * Works on the active assay's untargeted results; an empty collection reports an error and
     * does not rebin.
     */
    private void rerunBinning2() {
        Collection<IROAFeatureBin> bins = currentProject.getUntargetedResultsMap().get(activeAssay);
        if (bins.isEmpty()) {
            MessageDialogs.showError("No results available for analysis!", getContentPane());
            return;
        }

        rebinFeatures(currentProject.getUntargetedResultsMap().get(activeAssay));

    }


    /**
     * Rebuilds bins from the features of the given bins, using the RT window and mass accuracy
     * from binRecreateDialog, which must already be open. Complete-pattern features and C12 or C13
     * orphan features are binned separately, and only the main bins get normalization, statistics
     * and compound identification. The given collection is cleared and refilled, so any other
     * holder of it sees the new bins.
     */
    private void rebinFeatures(Collection<IROAFeatureBin> bins) {

        final double massAccuracy = binRecreateDialog.getMassAccuracy();
        final double rtDifference = binRecreateDialog.getRtWindow();


        final List<IROAFeature> completedIroaFeatures = bins.stream().flatMap(b -> b.getFeatures().stream()).
                filter(f -> f.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).
                collect(Collectors.toList());

        final IroaBinner mainBinner = new IroaBinner(completedIroaFeatures, rtDifference, massAccuracy);
        try {
            // A binning exception is printed, and the run continues with whatever getBins returns.
            mainBinner.binFeatures();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final Collection<IROAFeatureBin> mainBins = mainBinner.getBins();
        int binCounter = 1;
        for (final IROAFeatureBin bin : mainBins) {
            // Main bins are numbered from 1 in iteration order, padded to six digits with zeros:
            // bin 7 becomes the IROA_BIN prefix followed by 000007.
            bin.setBinIdentifier(DataPrefix.IROA_BIN.getName() + StringUtils.leftPad(Integer.toString(binCounter), 6, '0'));
            binCounter++;
        }

        // Normalization uses the assay's suppression correction type and sample-to-sample
        // normalization type, both read by their labels.
        final ParameterSet normalizationParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.NORMALIZATION);

        final SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) normalizationParameters.getParameter("Suppression correction type").getValue();
        final SampleToSampleNormalizationType sampleToSampleNormalizationType = (SampleToSampleNormalizationType) normalizationParameters.getParameter("Sample-to-sample normalization type").getValue();
        BinNormalizer.normalize(mainBins, suppressionCorrectionType, sampleToSampleNormalizationType);
        BinNormalizer.calculateStatistics(mainBins);

        final List<IROAFeature> elvisIroaFeatures = new ArrayList<>();

        elvisIroaFeatures.addAll(
                bins.stream().flatMap(b -> b.getFeatures().stream()).
                        filter(f -> f.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || f.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).
                        collect(Collectors.toList()));

        Collection<IROAFeatureBin> elvisBins = null;
        // Without orphan features elvisBins stays null, and only the main bins are stored.
        if (!elvisIroaFeatures.isEmpty()) {
            final IroaBinner elvisBinner = new IroaBinner(elvisIroaFeatures, rtDifference, massAccuracy);

            try {
                elvisBinner.binFeatures();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            elvisBins = elvisBinner.getBins();
            int elvisBinCounter = 1;
            // Orphan bins are numbered separately, again starting from 1, under the orphan bin
            // prefix.
            for (final IROAFeatureBin bin : elvisBins) {
                bin.setBinIdentifier(DataPrefix.IROA_ORPHAN_BIN.getName() + StringUtils.leftPad(Integer.toString(elvisBinCounter), 6));
                elvisBinCounter++;
            }

        }


        // The dialog's values are saved and the dialog is closed only after binning has finished.
        binRecreateDialog.savePreferences();
        binRecreateDialog.dispose();

        bins.clear();
        bins.addAll(mainBins);
        if (elvisBins != null) {
            bins.addAll(elvisBins);
        }

        // The map entry is set to the same collection, and the panel reloads before identification
        // is queued.
        currentProject.getUntargetedResultsMap().put(activeAssay, bins);
        loadProject(currentProject, activeAssay);

        // CompoundIdentificationTask receives only the main bins; orphan bins are not passed for
        // identification.
        final CompoundIdentificationTask task = new CompoundIdentificationTask(currentProject, activeAssay, mainBins);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);

    }

    /**
     * Opens the reference search setup only if LTRS-prefixed bins exist; the dialog is kept in
     * searchSetupDialog for findReferenceLtrsFeatures.
     */
    private void showLtrsSearchSetup() {
        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        if (ltrsBins == null || ltrsBins.isEmpty()) {
            MessageDialogs.showError("No IROA bins based on LTRS samples present.\nPlease run the discovery search on the LTRS samples first.", getContentPane());
            return;
        }

        searchSetupDialog = new FindLtrsFeaturesDialog(this);
        searchSetupDialog.setLocationRelativeTo(getContentPane());
        searchSetupDialog.setVisible(true);
    }

    /**
     * Requires at least one CONFIRMED LTRS bin, and if TENTATIVE ones exist the user must agree to
     * leave them out. The upload dialog is set to the LTRS reference category with a zero QC
     * cutoff and filtering turned off. It is named after the active assay's method plus the
     * current date and time, and the same text is used as its description.
     */
    protected void exportLtrsLibrary() {
        final List<IROAFeatureBin> ltrsConfirmedFeatures = currentProject.getUntargetedResultsMap().get(activeAssay).
                stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).
                filter(b -> LTRSReferenceStatus.CONFIRMED.equals(b.getLtrsReferenceStatus())).collect(Collectors.toList());

        if (ltrsConfirmedFeatures.isEmpty()) {
            MessageDialogs.showError("No confirmed LTRS reference features available for upload", getContentPane());
            return;
        }

        final List<IROAFeatureBin> undecidedFeatures = currentProject.getUntargetedResultsMap().get(activeAssay).
                stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).
                filter(b -> LTRSReferenceStatus.TENTATIVE.equals(b.getLtrsReferenceStatus())).collect(Collectors.toList());
        if (!undecidedFeatures.isEmpty()) {
            int result = MessageDialogs.showConfirmDialog("Some LTRS reference features with ambiguous identifications are not approved.\nDo you want to omit them from upload?", getContentPane());
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }


        // The LTRS library is uploaded like any result library: the upload dialog sends
        // SAVE_LIBRARY_TO_DATABASE, which saves the confirmed LTRS reference bins.
        saveLibraryDialog = new LibraryUploadDialog(this);
        saveLibraryDialog.setBinExportCategory(IROABinExportCategory.LTRS_REFERENCE_IROA_BINS);
        saveLibraryDialog.setQcScoreCutoff(0.0d);
        saveLibraryDialog.setFilterEnabled(false);

        final String dateSuffix = " " + ClusterFinderConfiguration.getDateTimeFormat().format(new Date());
        final String libraryName = "IROA LTRS reference library (method: " + currentProject.getActiveAssay().getMethodName() + ")" + dateSuffix;
        saveLibraryDialog.setLibraryName(libraryName);
        saveLibraryDialog.setLibraryDescription(libraryName);

        saveLibraryDialog.setLocationRelativeTo(getContentPane());
        saveLibraryDialog.setVisible(true);
    }


    @Override
    protected void extractMsms() {

        Collection<IROAFeatureBin> bins = currentProject.getUntargetedResultsMap().get(activeAssay);
        if (bins.isEmpty()) {
            MessageDialogs.showError("No results available for analysis!", getContentPane());
            return;
        }

    }



    @Override
    protected void generateFormulas() {

    }

    @Override
    protected void findCorrelatedBins() {

    }


    @Override
    protected void addPeakToLibrary() {

    }

    private void autoMergeOrphansInBin() {

    }

    private void mergeOrphansInBin() {

    }

    private void switchOrphanType() {

    }

    private void replaceC13Shoulder() {

    }

    private void replaceC12Shoulder() {

    }


    /**
     * Entry point for both run commands: it checks for active files, offers to restrict TruQuant
     * projects to LTRS samples, then opens RunAnalysisDialog with the reintegration flag. The
     * dialog is kept in msmsLoader, which clearPreviousResults later reads and disposes.
     */
    public void runUntargetedSearch(boolean reintegrate) {
        if (currentProject == null || activeAssay == null) {
            return;
        }
        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }

        if (currentProject.getProjectType().equals(ProjectType.TRU_QUANT) || currentProject.getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION)) {
            // check that only LTRS samples are included in experiment design

            long disabledSampleCount = currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).filter(s -> s.isEnabled()==false).count();
            // For both TruQuant project types, any disabled LTRS sample or any enabled non-LTRS
            // sample triggers the prompt. For example, four enabled LTRS samples plus one enabled
            // sample of another control level gives a count of 1. Answering no continues with the
            // design unchanged.
            long activeNonLtrsSampleCount = currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName()) == false).filter(s -> s.isEnabled()).count();
            if(disabledSampleCount > 0 || activeNonLtrsSampleCount > 0){
                int result = MessageDialogs.showYesNoDialog("For TruQuant project it is recommended to analyze only LTRS samples in the discovery mode.\nCurrent experiment design does not follow this rule. Do you want to correct it?" +
                        "\nClick \"Yes\" to adjust the design, \"No\" - to continue as is.", getContentPane());
                if(result == JOptionPane.YES_OPTION){
                    ProjectFileUtils.enableLtrsSamplesOnly(currentProject, true);
                }
            }
        }



        msmsLoader = new RunAnalysisDialog(searchType, currentProject, activeAssay, this, reintegrate);
        msmsLoader.setLocationRelativeTo(getContentPane());
        msmsLoader.setVisible(true);
    }


    /**
     * Clears the results, then queues DiscoveryIroaTask; statusChanged routes its completion to
     * onDiscoveryFinished.
     */
    protected void clearAndRunIroaSearch() {
        clearPreviousResults();
        DiscoveryIroaTask task = new DiscoveryIroaTask(currentProject, activeAssay);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Same sequence with IroaDiscoveryTask, whose completion goes to onIroaDiscoveryFinished.
     */
    protected void clearAndRunIroaSearchWithReintegration() {
        clearPreviousResults();
        IroaDiscoveryTask task = new IroaDiscoveryTask(currentProject, activeAssay);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Checks in order that IS-only samples exist, that they have files for the assay, that LTRS
     * bins exist and come only from LTRS samples, and that only IS-only files are enabled. It then
     * empties the assay's IS-only results and queues TargetedIsOnlySearch, whose completion starts
     * the reintegration task.
     */
    protected void runIsOnlySearch() {
        if (currentProject == null || activeAssay == null) {
            return;
        }
        if (currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }

        final List<ExperimentalSample> isOnlySamples = currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.getControlLevel().getName().equals(ControlLevel.IS_ONLY.getName())).collect(Collectors.toList());
        if (isOnlySamples.isEmpty()) {
            MessageDialogs.showWarning("IS-only samples not present in the project for assay " + activeAssay.getMethodName(), ClusterFinderCore.getMainWindow());
            return;
        }

        // All IS-only files for the assay, enabled or not; only the enabled ones are compared with
        // the whole selection below.
        final List<DataFile> allIsOnlyFiles = isOnlySamples.stream().flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).collect(Collectors.toList());
        if (allIsOnlyFiles.isEmpty()) {
            MessageDialogs.showWarning("No data files associated with IS-only samples present in the project for assay " + activeAssay.getMethodName(), ClusterFinderCore.getMainWindow());
            return;
        }

        final List<ExperimentalSample> enabledIsOnlySamples = isOnlySamples.stream().filter(s -> s.isEnabled()).collect(Collectors.toList());
        final List<DataFile> enabledIsOnlyFiles = enabledIsOnlySamples.stream().flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).collect(Collectors.toList());


        Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        if (ltrsBins == null || ltrsBins.isEmpty()) {
            MessageDialogs.showWarning("No LTRS search results present.\nIS-only search can not be performed for " + activeAssay.getMethodName(), ClusterFinderCore.getMainWindow());
            return;
        }

        List<ExperimentalSample> ltrsSamples = ltrsBins.stream().flatMap(bin -> bin.getDistinctDataFiles().stream()).map(file -> file.getParentSample()).distinct().
                filter(s -> s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).collect(Collectors.toList());
        if (ltrsSamples == null || ltrsSamples.isEmpty()) {
            MessageDialogs.showWarning("Available search input data are not coming from LTRS samples.\nPlease rerun \"Discovery\" phase search using LTRS samples only.", ClusterFinderCore.getMainWindow());
            return;
        }

        List<ExperimentalSample> nonLtrsSamples = ltrsBins.stream().flatMap(bin -> bin.getDistinctDataFiles().stream()).map(file -> file.getParentSample()).distinct().
                filter(s -> !s.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).collect(Collectors.toList());
        if (nonLtrsSamples != null && !nonLtrsSamples.isEmpty()) {
            MessageDialogs.showWarning("Available search input data are not coming from LTRS samples only.\nPlease rerun \"Discovery\" phase search using LTRS samples only.", ClusterFinderCore.getMainWindow());
            return;
        }


        // If more files are enabled across all samples than among the IS-only samples, other files
        // are selected; for example, six enabled files with four from IS-only samples triggers the
        // prompt.
        if (currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.isEnabled()).flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).collect(Collectors.toList()).size() > enabledIsOnlyFiles.size()) {
            int result = MessageDialogs.showYesNoDialog("Some files other than IS-only are selected for the analysis.\nThis is incompatible with IS-only analysis mode.\nDo you want to automatically select IS-only files?", getContentPane());
            if(result != JOptionPane.YES_OPTION){
                return;
            }else{
                ProjectFileUtils.enableIsSamplesOnly(currentProject, false);
            }

        }

        if(enabledIsOnlyFiles.isEmpty()){
            int result = MessageDialogs.showYesNoDialog("No IS-only files selected for the analysis.\nDo you want to automatically select IS-only files?", getContentPane());
            if(result != JOptionPane.YES_OPTION){
                return;
            }else{
                ProjectFileUtils.enableIsSamplesOnly(currentProject, false);
            }
        }

        // IS-only results are reset before the task starts, so the new search fills an empty
        // collection.
        currentProject.getIsOnlyResultsMap().put(activeAssay, new HashSet<>());
        final TargetedIsOnlySearch task = new TargetedIsOnlySearch(currentProject, activeAssay, false);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }


    /**
     * Empties both result maps and the untargeted correlation results for the active assay, then
     * clears targeted results and targeted correlation if those options were chosen in msmsLoader.
     * msmsLoader must hold the RunAnalysisDialog opened by runUntargetedSearch, and it is disposed
     * here.
     */
    protected void clearPreviousResults() {
        clearPanel();
        currentProject.getUntargetedResultsMap().put(activeAssay, new HashSet<>());
        currentProject.getIsOnlyResultsMap().put(activeAssay, new HashSet<>());

        // clear peak correlation analysis results
        if (currentProject.getCorrelationAnalysisResults(activeAssay, SearchType.UNTARGETED_IROA).isEmpty() == false) {
            currentProject.setCorrelationAnalysisResults(activeAssay, SearchType.UNTARGETED_IROA, new ArrayList<>());
            ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).clearPanel();
        }
        // clear targeted results as selected in the search dialog

        if (msmsLoader.isClearTargetedResults()) {
            ClusterFinderCore.getMainWindow().getPanel(CFPanels.TARGETED_ANALYSIS).clearPanel();
            currentProject.getTargetedResultsMap().put(activeAssay, new HashSet<>());
        }
        if (msmsLoader.isClearTargetedCorrAnalysis()) {
            currentProject.setCorrelationAnalysisResults(activeAssay, SearchType.TARGETED_IROA, new ArrayList<>());
            ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).clearPanel();
        }

        msmsLoader.dispose();

    }


    /**
     * Existence is checked on layoutFile while reading or writing uses the argument; the
     * constructor passes layoutFile, so both agree on that path. Exceptions are printed and not
     * rethrown.
     */
    @Override
    public void setTemplateFile(File file) {
        if (layoutFile.exists() == true) { //file exists, restore from xml
            try {
                this.control.readXML(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { //newly created project
            try {
                this.control.writeXML(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * saveDockables runs first, so the XML written afterwards holds the current dock state.
     */
    @Override
    public void setProjectFile(File file) {
        saveDockables();
        try {
            this.control.writeXML(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * On FINISHED the panel first stops listening to the task, then dispatches by exact class, so
     * a subclass of a listed task matches none of the branches. On ERROR or CANCELED only the
     * progress is reset; the listener is not removed and no handler runs.
     */
    @Override
    public void statusChanged(TaskStatusEvent evt) {
        super.statusChanged(evt);

        TaskState state = evt.getState();

        if (state == TaskState.FINISHED) {

            ((BaseTask) evt.getTask()).removeTaskListener(this);

            if (evt.getTask().getClass().equals(DiscoveryIroaTask.class)) {
                onDiscoveryFinished((DiscoveryIroaTask) evt.getTask());
            }

            if (evt.getTask().getClass().equals(IroaDiscoveryTask.class)) {
                onIroaDiscoveryFinished((IroaDiscoveryTask) evt.getTask());
            }

            if (evt.getTask().getClass().equals(IroaLibraryExporter.class)) {
                MessageDialogs.showInfo("Library export completed.", getContentPane());
            }
            if (evt.getTask().getClass().equals(IroaLibrarySaveTask.class)) {
                MessageDialogs.showInfo("Library saved to database.", getContentPane());
            }
            if (evt.getTask().getClass().equals(IroaResultsExportTask.class)) {
                MessageDialogs.showInfo("Search results exported to file.", getContentPane());
            }
            if (evt.getTask().getClass().equals(TargetedIsOnlySearch.class)) {
                onTargetedIsOnlyFinished((TargetedIsOnlySearch) evt.getTask());
            }
            if (evt.getTask().getClass().equals(IsOnlyReintegrationTask.class)) {
                onIroaSearchFinished((IsOnlyReintegrationTask) evt.getTask());
            }
            if (evt.getTask().getClass().equals(LtrsIdentificationTask.class)) {
                onLtrsReferenceSearchFinished((LtrsIdentificationTask) evt.getTask());
            }
            if (evt.getTask().getClass().equals(LtrsVerificationTask.class)) {
                onLtrsNameVerificationFinished((LtrsVerificationTask) evt.getTask());
            }

            if (evt.getTask().getClass().equals(QcDataUploadTask.class)) {
                onQcUploadFinished((QcDataUploadTask) evt.getTask());
            }

        }
        if (state == TaskState.ERROR || state == TaskState.CANCELED) {
            MainWindow.resetProgress();
        }

    }

    /**
     * Only shows a confirmation message; the finished task's contents are not read.
     */
    private void onQcUploadFinished(QcDataUploadTask task) {
        MessageDialogs.showInfo("LTRS QC data uploaded to database", getContentPane());
    }

    /**
     * After a reference search the tree shows only LTRS bins whose reference status is set and
     * other than NONE.
     */
    private void onLtrsReferenceSearchFinished(LtrsIdentificationTask task) {
        resetAllViews();

        applyBinFilter(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName());


        updateFilterPreferences();
    }

    private void onLtrsNameVerificationFinished(LtrsVerificationTask task) {
        resetAllViews();
        applyBinFilter(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName());
        updateFilterPreferences();
    }

    /**
     * Handles the end of IsOnlyReintegrationTask. It replaces the assay's IS-only results with the
     * merged bins and copies each IS bin's median C13 area onto the complete-pattern untargeted
     * bin with the matching identifier, as its minimally suppressed value. It then lists complete
     * bins that got no IS match and switches the view to the merged bins with the C13 orphan
     * pattern.
     */
    private void onIroaSearchFinished(IsOnlyReintegrationTask task) {
        // update results
        final Collection<IROAFeatureBin> isOnlyBins = currentProject.getIsOnlyResultsMap().get(task.getActiveAssay());
        // Clearing and refilling keeps the collection object that is stored in the map.
        isOnlyBins.clear();
        final Collection<IROAFeatureBin> mergedBins = task.getMergedBins();
        isOnlyBins.addAll(mergedBins);


        final Collection<IROAFeatureBin> completeLtrsBins = currentProject.getUntargetedResultsMap().get(task.getActiveAssay()).stream().
                filter(b -> b.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).collect(Collectors.toList());

        if (completeLtrsBins != null && !completeLtrsBins.isEmpty()) {
            for (final IROAFeatureBin isBin : isOnlyBins) {
                final String ltrsBinID = isBin.getLtrsBinIdentifier();
                // Linked by identifier: the IS bin's LTRS bin identifier must equal an untargeted
                // bin identifier, and unmatched IS bins change nothing.
                final IROAFeatureBin ltrsBin = completeLtrsBins.stream().filter(b -> b.getBinIdentifier().equals(ltrsBinID)).findFirst().orElse(null);

                if (ltrsBin != null) {
                    ltrsBin.setMinimallySuppressedValue(isBin.getMedianC13Area(), SuppressionCorrectionValueSource.CURRENT_EXPERIMENT_IS);
                }
            }
        }


        // find ltrs bins without IS data
        final Set<String> foundBinIds = isOnlyBins.stream().map(b -> b.getLtrsBinIdentifier()).collect(Collectors.toSet());
        // Complete bins with no IS bin pointing to them, sorted by RT for the message.
        final Collection<IROAFeatureBin> absentIsOnlyBins = completeLtrsBins.stream().filter(b -> !foundBinIds.contains(b.getBinIdentifier())).
                sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList());


        // show IS-bins
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        // The pattern filter is set through a temporary dialog and copied into binTreeState before
        // that dialog is disposed.
        final Set<IROAPatternClass> patterns = Collections.singleton(IROAPatternClass.C13_ORPHAN);
        binTypeFilterDialog.setSelectedPatterns(patterns);

        binTreeState.setPatternClasses(binTypeFilterDialog.getSelectedPatterns());
        binTypeFilterDialog.dispose();
        binTree.refreshTree(mergedBins, binTreeState);
        binTable.setBins(mergedBins);

        // Clears the task manager's whole task list, not only the finished task.
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.resetProgress();
        GuiRefresher.refresh();
        updateFilterPreferences();

        String message = null;
        if (absentIsOnlyBins.isEmpty()) {
            MessageDialogs.showInfo("IS sample reintegration completed", getContentPane());
        } else {
            // Each absent bin's toString goes on its own line in the details passed to TaskError.
            final String binNames = StringUtils.join(absentIsOnlyBins.stream().map(b -> b.toString()).
                    collect(Collectors.toList()), "\n");
            final TaskError errorDialog = new TaskError("Undetected LTRS Features", "Some LTRS Features were not detected in the IS samples", binNames, getContentPane());
        }


    }

    /**
     * Starts the second IS-only stage with the bins of the finished search; the task list is
     * cleared before the new task is added.
     */
    private void onTargetedIsOnlyFinished(TargetedIsOnlySearch task) {
        // dispatch IS-only reintegration task
        final IsOnlyReintegrationTask qtask = new IsOnlyReintegrationTask(currentProject, activeAssay, task.getBins());

        MainWindow.getTaskManager().getTasks().clear();
        qtask.addTaskListener(this);
        MainWindow.getTaskManager().addTask(qtask);

        updateFilterPreferences();
    }

    /**
     * Replaces the assay's untargeted results with the feature bins plus any overlap bins, then
     * reloads the panel and refreshes the GUI.
     */
    private void onIroaDiscoveryFinished(IroaDiscoveryTask task) {
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.resetProgress();

        final Collection<IROAFeatureBin> bins = currentProject.getUntargetedResultsMap().get(task.getActiveAssay());
        bins.clear();
        bins.addAll(task.getFeatureBins());
        if (task.getOverlapBins() != null) {
            bins.addAll(task.getOverlapBins());
        }

        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        final Set<IROAPatternClass> patterns = Collections.singleton(IROAPatternClass.COMPLETE_PATTERN);
        binTypeFilterDialog.setSelectedPatterns(patterns);


        binTypeFilterDialog.dispose();
        loadProject(currentProject, task.getActiveAssay());
        GuiRefresher.refresh();
        updateFilterPreferences();

        String message = null;
        MessageDialogs.showInfo("Discovery search with reintegration completed.", getContentPane());
    }

    /**
     * Same replacement for DiscoveryIroaTask: the main bins, plus the orphan bins when present.
     */
    private void onDiscoveryFinished(DiscoveryIroaTask task) {
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.resetProgress();

        final Collection<IROAFeatureBin> bins = currentProject.getUntargetedResultsMap().get(task.getActiveAssay());
        bins.clear();
        bins.addAll(task.getBins());
        if (task.getOrphanBins() != null) {
            bins.addAll(task.getOrphanBins());
        }

        loadProject(currentProject,  task.getActiveAssay());
        GuiRefresher.refresh();
        updateFilterPreferences();

        String message = null;
        MessageDialogs.showInfo("Discovery search completed.", getContentPane());
    }


    private void runMsmsPatternAnalysis() {
        final Collection<IROAFeatureBin> bins = collectIroaBins(false);
        if (bins == null || bins.isEmpty()) {
            return;
        }


        final Preferences prefs = Preferences.userRoot().node("com.solleren.IroaMsmsPatternAnalysisSetupDilaog");

        final double msmsPrecursorMassTolerance = prefs.getDouble("MSMS_PRECURSOR_MASS_ERROR", 50);
        final MassErrorType msmsPrecursorMassToleranceType = MassErrorType.getTypeByName(prefs.get("PRECURSOR_MASS_ERROR_TYPE", MassErrorType.ppm.name()));

        final double msmsIntensityCutoff = prefs.getDouble("MSMS_RELATIVE_INTENSITY_CUTOOF", 0.3);
        final double patternMatch = prefs.getDouble("PATTERN_MASS_ERROR", 20);
        final MassErrorType patternMatchType = MassErrorType.getTypeByName(prefs.get("FRAGMENT_MASS_ERROR_TYPE", MassErrorType.ppm.name()));
        final double fragmentFormulaTolerance = prefs.getDouble("FORMULA_MASS_ERROR", 5);
        final double maxMfgMass = prefs.getDouble("MFG_UPPER_MASS_CUTOFF", 400);
        final double retentionIndexDifference = prefs.getDouble("MAX_RI_DIFFERENCE", 0.2);
        double isolationWindow = 0.7;
        if (currentProject.getAssayPreferences(activeAssay) != null) {
            final ParameterSet parameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(searchType.equals(SearchType.TARGETED_IROA) ? SettingsClassMap.TARGETED_IROA : SettingsClassMap.UNTARGETED_IROA);
            if (parameters != null) {
                isolationWindow = ((DoubleParameter) parameters.getParameter("Precursor isolation window, Da")).getDoubleValue();
            }
        }

        final FragmentAnalysisTask task = new FragmentAnalysisTask(bins, false, msmsPrecursorMassTolerance, msmsPrecursorMassToleranceType, msmsIntensityCutoff, isolationWindow, patternMatch, patternMatchType, fragmentFormulaTolerance, maxMfgMass, retentionIndexDifference);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }


    @Override
    public File getProjectFile() {
        return layoutFile;
    }


    @Override
    public void experimentDesignChanged(final ExperimentDesignChangeEvent evt) {

    }

    @Override
    public void experimentDesignSubsetChanged(final ExperimentDesignSubsetChangeEvent evt) {

    }

    /**
     * Finds the untargeted bin whose identifier equals the feature's parent bin identifier, clears
     * any existing tree selection and selects that bin; if none matches, the selection is left as
     * it was.
     */
    @Override
    public void selectFeatureBin(final IROAFeature feature){
        if (currentProject == null || activeAssay == null) {
            return;
        }

        final String binID = feature.getParentBin().getBinIdentifier();

        final IROAFeatureBin bin = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().equals(binID)).findFirst().orElse(null);
        final Collection<IROAFeatureBin> selectedBins = binTree.getTree().getSelectedObjects().
                stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).
                collect(Collectors.toList());
        if(bin != null) {
            if (!selectedBins.isEmpty()) {
                binTree.getTree().clearSelection();
            }
            binTree.selectBins(Collections.singleton(bin));
        }
    }

    /**
     * Switches the tree between IS-only and untargeted results. The IS view shows C13 orphan bins;
     * the regular or LTRS view shows complete-pattern bins if any exist, otherwise every pattern
     * present. Requesting the type already shown does nothing.
     */
    public void switchDataSet(DiscoverySearchResultType type) {
        if (type.equals(binTreeState.getResultType())) {
            return;
        }
        resetAllViews();
        spectraPanel.setActiveBin(null);
        binTreeState.setResultType(type);
        if (type.equals(DiscoverySearchResultType.IS)) {
            // The IS view turns show-all off and toggles the reference-bin control with the
            // show-all command.
            binTreeState.setShowAll(false);
            binTree.toggleReferenceBins(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName());
        }
        binTree.updateSwitchAction(type);

        final Collection<IROAFeatureBin> displayedBins = new HashSet<>();
        Collection<IROAFeatureBin> sourceBins = null;
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        if (binTreeState.getResultType().equals(DiscoverySearchResultType.IS)) {
            sourceBins = currentProject.getIsOnlyResultsMap().get(activeAssay);
            binTypeFilterDialog.setSelectedPatterns(Collections.singleton(IROAPatternClass.C13_ORPHAN));
        }
        if (binTreeState.getResultType().equals(DiscoverySearchResultType.Regular) || binTreeState.getResultType().equals(DiscoverySearchResultType.LTRS)) {
            sourceBins = currentProject.getUntargetedResultsMap().get(activeAssay);
            // Example: patterns {COMPLETE_PATTERN, C12_ORPHAN} show only complete bins, while
            // {C12_ORPHAN, C13_ORPHAN} show both orphan kinds.
            final Set<IROAPatternClass> patterns = sourceBins.stream().map(b -> b.getIroaPatternClass()).collect(Collectors.toSet());
            if (patterns.contains(IROAPatternClass.COMPLETE_PATTERN)) {
                binTypeFilterDialog.setSelectedPatterns(Collections.singleton(IROAPatternClass.COMPLETE_PATTERN));
            } else {
                binTypeFilterDialog.setSelectedPatterns(patterns);
            }
        }
        binTreeState.setPatternClasses(binTypeFilterDialog.getSelectedPatterns());
        final Collection<IROAPatternClass> visiblePatterns = binTreeState.getPatternClasses();
        final Collection<IROAFeatureBin> filteredBins = sourceBins.stream().
                filter(b -> visiblePatterns.contains(b.getIroaPatternClass())).collect(Collectors.toList());
        binTypeFilterDialog.dispose();
        if (filteredBins != null) {
            displayedBins.addAll(filteredBins);
            binTree.refreshTree(displayedBins, binTreeState);
            binTable.setBins(displayedBins);
            updateFilterPreferences();
        }
    }

    /**
     * Ignored in the IS view. Both commands start from the LTRS-prefixed untargeted bins: show-all
     * keeps them all, and reference-only keeps those with a status other than NONE. Pattern
     * classes in binTreeState are reset to COMPLETE_PATTERN, and show-all is switched off in both
     * cases.
     */
    private void applyBinFilter(String command) {
        if (binTreeState.getResultType().equals(DiscoverySearchResultType.IS)) {
            return;
        }
        binTree.toggleReferenceBins(command);
        Collection<IROAFeatureBin> shownBins = null;
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        binTypeFilterDialog.setSelectedPatterns(Collections.singleton(IROAPatternClass.COMPLETE_PATTERN));
        binTreeState.setPatternClasses(binTypeFilterDialog.getSelectedPatterns());
        binTypeFilterDialog.dispose();

        final Collection<IROAFeatureBin> ltrsBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).collect(Collectors.toList());
        if (command.equals(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName())) {
            shownBins = ltrsBins;
            binTreeState.setShowAll(false);
        }
        if (command.equals(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName())) {
            shownBins = ltrsBins.stream().filter(b -> b.getLtrsReferenceStatus() != null).
                    filter(b -> !b.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE)).collect(Collectors.toList());
            binTreeState.setShowAll(false);
        }
        if (shownBins != null) {
            binTree.refreshTree(shownBins, binTreeState);
            binTable.setBins(shownBins);
            updateFilterPreferences();
        }
    }

}
