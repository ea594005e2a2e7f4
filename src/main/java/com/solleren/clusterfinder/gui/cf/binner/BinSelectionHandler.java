/*
 * Abstract docked panel that lists the active assay's feature bins in a tree and table, draws them
 * in spectrum, chromatogram, structure and MSMS views, and turns commands into edits of the
 * project's result collections or into queued tasks. A tree selection reaches valueChanged, which
 * starts a BinDataLoader behind a ProgressDialog; the loader fills every view and records
 * activeBin. Commands arrive as name strings in actionPerformed. Many first open a dialog kept in
 * a field, whose confirm command later returns through actionPerformed and reads that dialog's
 * settings. Merges, splits, deletes and reintegration replace bins in the search type's collection
 * and renormalize all of it; finished tasks come back through statusChanged.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrumCollection;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CutoffDirection;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.MsClusterGrouping;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.cf.binner.featurewindows.FeatureDataPanel;
import com.solleren.clusterfinder.gui.cf.binner.identity.BinIdentityEditorDialog;
import com.solleren.clusterfinder.gui.cf.binner.msms.IroaMsmsAnalysisSetupDialog;
import com.solleren.clusterfinder.gui.cf.binner.msms.MsmsAnalysisPanel;
import com.solleren.clusterfinder.gui.cf.binner.msms.WideWindowMsmsDialog;
import com.solleren.clusterfinder.gui.cf.binner.msms.library.AddMsmsDialog;
import com.solleren.clusterfinder.gui.cf.binner.summary.BinDataPanel;
import com.solleren.clusterfinder.gui.cf.binner.tree.BinTree;
import com.solleren.clusterfinder.gui.cf.binner.tree.BinTypeFiltrerDilaog;
import com.solleren.clusterfinder.gui.cf.binner.tree.DataTreePanel;
import com.solleren.clusterfinder.gui.cf.binner.tree.TreeViewSettings;
import com.solleren.clusterfinder.gui.bubblechart.BinsDockable;
import com.solleren.clusterfinder.gui.plot.chromatogram.ChromatogramPanel;
import com.solleren.clusterfinder.gui.chartdata.IroaBinBubbleDataset;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.features.LtrsReferencePanel;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.manint.ManualIntegrationWindow;
import com.solleren.clusterfinder.gui.manint.ReintegrationDialog;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.gui.mslib.table.AddBinToLibraryDialog;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.LcmsDataProvider;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.dbdump.IroaResultsExportTask;
import com.solleren.clusterfinder.dbdump.ResultsExporter;
import com.solleren.clusterfinder.dbdump.TruQuantReportWriter;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.adduct.population.IroaLibraryExporter;
import com.solleren.clusterfinder.adduct.population.IroaLibrarySaveTask;
import com.solleren.clusterfinder.msms.iroa.IroaMsmsExtractionTask;
import com.solleren.clusterfinder.msms.iroa.FragmentAnalysisTask;
import com.solleren.clusterfinder.extraction.chromatogram.IroaChromatogramTask;
import com.solleren.clusterfinder.utils.BinNormalizer;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.FragmentClusterer;
import com.solleren.clusterfinder.utils.IsotopeDiagnostics;
import com.solleren.clusterfinder.utils.PeakSplitter;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.FeatureUtils;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.xy.XYDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Relies on currentProject, activeAssay, grid, control and commandActions inherited from
 * DockablePanel. Subclasses supply selectFeatureBin, extractMsms, generateFormulas,
 * findCorrelatedBins and addPeakToLibrary, and should set searchType and resultsDirectory before
 * calling buildLayout, because the panels built there receive both values.
 */
public abstract class BinSelectionHandler extends DockablePanel implements TreeSelectionListener, ChartMouseListener {

    private static final Logger LOG = LoggerFactory.getLogger(BinSelectionHandler.class);

    // Defaults for the S1 cluster split (see plotSpectrum()).
    private static final double DEFAULT_MZ_TOLERANCE_PPM = 30.0;
    /**
     * Handed to FragmentClusterer.findFragments as the peak limit through getMaxPeaks; unlike the
     * m/z tolerance, no project setting overrides it.
     */
    private static final int MAX_CLUSTER_PEAKS = 100;

    /**
     * Passed to RawDataReader.readPoints together with the S1 scan range in loadScanData.
     */
    private static final Double SCAN_CUTOFF = 0.01;


    protected BinnerToolBar toolBar;
    /**
     * Tree of bins and their features. Its selection drives what every other view shows, and most
     * commands take their targets from binTree.getSelectedObjects(), skipping nodes of other
     * types.
     */
    protected DataTreePanel binTree;
    /**
     * Shares the left grid column with the tree; updateFilterPreferences shows the current result
     * type on it.
     */
    protected FeatureStatsDockable binTreeToolbar;
    /**
     * A BinDataPanel that wraps molStructurePanel; changes to its table reach
     * IdentityChangeListener, which can change a bin's primary identity.
     */
    protected BinDataPanel molStructureView;
    protected FeatureDataPanel binInfoPanel;
    protected MsmsAnalysisPanel msmsPanel;
    protected BinsDockable binTable;
    protected StructureView molStructurePanel;
    protected ChromatogramPanel chromatogramPanel;
    protected SpectrumPanel spectraPanel;
    /**
     * Dialogs are kept in fields because their confirm buttons send a second command through
     * actionPerformed, and that command's handler reads the settings back from the same field
     * before disposing it.
     */
    protected BinFilterDialog binFilterDialog;
    protected BinTypeFiltrerDilaog binTypeFilterDialog;
    protected LibrarySearchDialog librarySearchDialog;
    /**
     * First bin of the most recent bin load, or the parent bin of a loaded feature, as set by
     * BinDataLoader. The isotopic-pattern log, per-bin correlations, the add-MSMS-to-library
     * dialog and S1 loading act on this bin, not on the current tree selection.
     */
    protected IROAFeatureBin activeBin;
    protected BinCorrelationSetupDilaog binCorrelationDialog;
    protected BinningRerunDialog binRecreateDialog;
    protected ResultExportDialog resultExportDialog;
    protected IROALibraryExportDialog libraryExportDialog;
    protected LibraryUploadDialog saveLibraryDialog;

    /**
     * Identification dialog shared by runCompoundIdWorkflow, which opens it, and runIdWorkflow,
     * which reads its settings and disposes it.
     */
    protected IdentificationParametersDialog compoundIdDialog;
    protected BinIdentityEditorDialog identityEditDialog;
    protected BinMergeDialog binMergeDialog;
    protected TruQuantReportExportDialog truQuantReportDialog;
    protected WideWindowMsmsDialog msmsInterpretationDialog;
    /**
     * Chooses whether commands read getTargetedResultsMap or getUntargetedResultsMap for the
     * active assay, and which preference set (TARGETED_IROA or UNTARGETED_IROA) supplies
     * tolerances and 13C incorporation values.
     */
    protected SearchType searchType;
    protected Path resultsDirectory;
    /**
     * Tree view settings shared by the sort, group, filter and reset commands. They are changed in
     * place and then handed to binTree again, so every change must be followed by applySettings or
     * refreshTree to become visible.
     */
    protected TreeViewSettings binTreeState = new TreeViewSettings();

    /**
     * Replaced by each background load; only the most recent dialog is held.
     */
    protected ProgressDialog progressDialog;
    protected RunAnalysisDialog msmsLoader;
    protected IroaMsmsAnalysisSetupDialog msmsAnalysisDialog;
    protected AddMsmsDialog msmsLibraryDialog;
    /**
     * Created on first use and then reused, so it keeps the position set at creation; clearPanel
     * clears it when it exists.
     */
    protected ManualIntegrationWindow manualIntegrationWindow;
    protected Map<DataFile, Collection<SearchLogObject>> searchLogs;

    /**
     * Icons are loaded once, when the class is loaded, at size 24, and all instances share them.
     */
    protected static final Icon showBinsAndOrphansIcon = SwingComponents.loadSizedIcon("showBinsAndOrphans", 24);
    protected static final Icon expandTreeIcon = SwingComponents.loadSizedIcon("expandTree", 24);
    protected static final Icon collapseTreeIcon = SwingComponents.loadSizedIcon("collapseTree", 24);
    protected static final Icon groupByBinIcon = SwingComponents.loadSizedIcon("groupByBin", 24);
    protected static final Icon groupByFileIcon = SwingComponents.loadSizedIcon("groupByFile", 24);
    protected static final Icon rebinIcon = SwingComponents.loadSizedIcon("rebin", 24);
    protected static final Icon createLibraryIcon = SwingComponents.loadSizedIcon("createLibrary", 24);
    protected static final Icon targetSearchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);
    protected static final Icon tqSearchIcon = SwingComponents.loadSizedIcon("tqSearch", 24);
    protected static final Icon filterBinsIcon = SwingComponents.loadSizedIcon("filterBins", 24);
    protected static final Icon showAllBinsIcon = SwingComponents.loadSizedIcon("showAllBins", 24);
    protected static final Icon exportLibIcon = SwingComponents.loadSizedIcon("exportLib", 24);
    protected static final Icon library2DatabaseIcon = SwingComponents.loadSizedIcon("library2Database", 24);
    protected static final Icon idWorkflowIcon = SwingComponents.loadSizedIcon("idWorkflow", 24);
    protected static final Icon exportRIcon = SwingComponents.loadSizedIcon("exportR", 24);
    protected static final Icon tqReportIcon = SwingComponents.loadSizedIcon("tqReport", 24);
    protected static final Icon submitForAnalysisIcon = SwingComponents.loadSizedIcon("submitForAnalysis", 24);
    protected static final Icon findC12OrphansIcon = SwingComponents.loadSizedIcon("findC12Orphans", 24);
    protected static final Icon analyzeMsmsIcon = SwingComponents.loadSizedIcon("analyzeMsms", 24);
    protected static final Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration", 24);
    protected static final Icon seachWithReintegrationIcon = SwingComponents.loadSizedIcon("seachWithReintegration", 24);
    protected static final Icon searchISIcon = SwingComponents.loadSizedIcon("searchIS", 24);
    protected static final Icon ltrsLibraryIcon = SwingComponents.loadSizedIcon("ltrsLibrary", 24);
    protected static final Icon saveQCToDatabaseIcon = SwingComponents.loadSizedIcon("saveQCToDatabase", 24);
    protected static final Icon saveDDAToDatabaseIcon = SwingComponents.loadSizedIcon("saveDDAToDatabase", 24);
    // Toolbar actions
    protected SimpleButtonAction deleteBinAction;
    protected SimpleButtonAction showBinTypeFilterAction;
    protected SimpleButtonAction resetViewAction;
    protected SimpleButtonAction searchLogAction;
    protected SimpleButtonAction runUntargetedSearchAction;
    protected SimpleButtonAction runUntargetedSearchWithReintegrationAction;
    protected SimpleButtonAction runIsOnlySearchAction;
    protected SimpleButtonAction showMsmsLibraryAction;
    protected SimpleButtonAction targetedIroaLibrarySetupAction;
    protected SimpleButtonAction targetedTruQuantSearchAction;
    protected SimpleButtonAction addToLibraryAction;
    protected SimpleButtonAction manualIntegrationAction;
    protected SimpleButtonAction mergeBinsAction;
    protected SimpleButtonAction splitBinAction;
    protected SimpleButtonAction editBinAction;
    protected SimpleButtonAction showBinFilterAction;
    protected SimpleButtonAction resetBinFilterAction;
    protected SimpleButtonAction approveBinAction;
    protected SimpleButtonAction compoundIdWorkflowAction;
    protected SimpleButtonAction createTruQuantReportAction;
    protected SimpleButtonAction targetedC12OrphanSearchAction;
    protected SimpleButtonAction reintegrateTargetedBinsAction;
    protected SimpleButtonAction rerunBinningAction;
    protected SimpleButtonAction iroaMsmsSetupAction;
    protected SimpleButtonAction exportLibraryAction;
    protected SimpleButtonAction saveLibraryToDatabaseAction;
    protected SimpleButtonAction saveLtrsLibraryAction;
    protected SimpleButtonAction exportStatsAction;
    protected SimpleButtonAction saveLtrsQcAction;
    protected SimpleButtonAction saveDdaAction;
    /**
     * Created by reintegrateSelectedBin; runReintegration reads its mass tolerance, error type,
     * smoothing width and peak ratio tolerance, then disposes it.
     */
    private ReintegrationDialog reintegrationDialog;

    /**
     * Only passes through to DockablePanel; the views and dialogs are created later by
     * buildLayout.
     */
    public BinSelectionHandler(String name, String description, Icon icon) {
        super(name, description, icon);
    }

    /**
     * Builds the toolbar and the docked views on a grid 100 by 100 in size, with each add taking
     * x, y, width and height. The toolbar and tree are wired to the handler passed in, while
     * selection events and chromatogram actions go to this object. The tree column spans x 0 to
     * 26; spectra and chromatograms share the upper half to its right; the lower half holds the
     * identity, feature and MSMS stack, then the structure view above the bin table.
     */
    protected void buildLayout(BinSelectionHandler binSelectionHandler) {
        setLayout(new BorderLayout(0, 0));

        toolBar = new BinnerToolBar(binSelectionHandler);
        add(toolBar, BorderLayout.NORTH);

        binTree = new DataTreePanel(binSelectionHandler);
        // Every tree selection reaches this handler's valueChanged, which decides between a bin
        // load and a feature load.
        binTree.addSelectionListener(this);

        // Receives searchType at construction, so its value at this moment decides what the stats
        // view is built for.
        binTreeToolbar = new FeatureStatsDockable(searchType);
        // Tree and stats share one cell 26 wide and 100 high at the left edge.
        grid.add(0d, 0d, 26d, 100d, binTree, binTreeToolbar);

        spectraPanel = new SpectrumPanel("Spectra", false, isSpectraOnlyView());
        // Spectra take the upper left of the remaining area (x 26, 37 wide, 50 high);
        // isSpectraOnlyView lets a subclass change how the panel is built.
        grid.add(26d, 0d, 37d, 50d, spectraPanel);

        chromatogramPanel = new ChromatogramPanel("Chromatograms");
        chromatogramPanel.addChromatogramListener(new ChromatogramActionListener(this));
        chromatogramPanel.initChart();
        // Chromatograms fill the upper right cell, x 63 to 100; the listener is attached and
        // initChart is called before the panel is docked.
        grid.add(63d, 0d, 37d, 50d, chromatogramPanel);

        molStructurePanel = new StructureView();
        molStructureView = new BinDataPanel(this, molStructurePanel, resultsDirectory);
        // Setting an identity as Default in this table changes the bin's primary identity; see
        // IdentityChangeListener.
        molStructureView.addTableModelListener(new IdentityChangeListener());

        binInfoPanel = new FeatureDataPanel(resultsDirectory);
        msmsPanel = new MsmsAnalysisPanel(resultsDirectory);
        // Three dockables stacked in one cell at x 26, y 50, 40 wide and 50 high, sharing the same
        // results directory.
        grid.add(26d, 50d, 40d, 50d, molStructureView, binInfoPanel, msmsPanel);

        binTable = new BinsDockable(this);
        // The structure picture and the bin table split the lower right area into two cells 25
        // high, both at x 66 and 34 wide.
        grid.add(66d, 50d, 34d, 25d, molStructurePanel);
        grid.add(66d, 75d, 34d, 25d, binTable);

        // Deploys the grid only after every dockable has been added, then narrows the divider
        // between areas to 8.
        control.getContentArea().deploy(grid);
        control.getContentArea().getCenter().setDividerSize(8);

        add(control.getContentArea(), BorderLayout.CENTER);

        // Built once here; showSearchBinVsLibDialog replaces it with a new instance each time it
        // opens.
        librarySearchDialog = new LibrarySearchDialog(this);
        identityEditDialog = new BinIdentityEditorDialog(this, resultsDirectory);

        // Needs binTree, so it runs after the tree has been created.
        registerDeleteKey();
    }

    /**
     * Creates one toolbar button per command, using the command's name as both label and tooltip
     * and this handler as listener, so a click delivers that name to actionPerformed. Separators
     * group bin filters, searches, reprocessing, library output and result export.
     */
    @Override
    protected void createDockActions() {
        super.createDockActions();
        showBinTypeFilterAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_BIN_TYPE_FILTER.getName(), ClusterFinderCommand.SHOW_BIN_TYPE_FILTER.getName(), showBinsAndOrphansIcon, this);
        commandActions.add(new DockAction[]{showBinTypeFilterAction});
        commandActions.addSeparator();

        showBinFilterAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_BIN_FILTER.getName(), ClusterFinderCommand.SHOW_BIN_FILTER.getName(), filterBinsIcon, this);
        commandActions.add(new DockAction[]{showBinFilterAction});

        resetBinFilterAction = SwingComponents.createButtonAction(ClusterFinderCommand.RESET_BIN_FILTER.getName(), ClusterFinderCommand.RESET_BIN_FILTER.getName(), showAllBinsIcon, this);
        commandActions.add(new DockAction[]{resetBinFilterAction});

        commandActions.addSeparator();
        runUntargetedSearchAction = SwingComponents.createButtonAction(ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(), ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(), createLibraryIcon, this);
        commandActions.add(new DockAction[]{runUntargetedSearchAction});

        runUntargetedSearchWithReintegrationAction = SwingComponents.createButtonAction(ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(), ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(), seachWithReintegrationIcon, this);
        commandActions.add(new DockAction[]{runUntargetedSearchWithReintegrationAction});

        runIsOnlySearchAction = SwingComponents.createButtonAction(ClusterFinderCommand.RUN_IS_ONLY_SEARCH_BASED_ON_LTRS.getName(), ClusterFinderCommand.RUN_IS_ONLY_SEARCH_BASED_ON_LTRS.getName(), searchISIcon, this);
        commandActions.add(new DockAction[]{runIsOnlySearchAction});

        targetedIroaLibrarySetupAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(), ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(), targetSearchIcon, this);
        commandActions.add(new DockAction[]{targetedIroaLibrarySetupAction});

        targetedTruQuantSearchAction = SwingComponents.createButtonAction(ClusterFinderCommand.SET_UP_TARGETED_TRU_QUANT_SEARCH.getName(), ClusterFinderCommand.SET_UP_TARGETED_TRU_QUANT_SEARCH.getName(), tqSearchIcon, this);
        commandActions.add(new DockAction[]{targetedTruQuantSearchAction});

        targetedC12OrphanSearchAction = SwingComponents.createButtonAction(ClusterFinderCommand.SETUP_TARGETED_C12_ORPHAN_SEARCH.getName(), ClusterFinderCommand.SETUP_TARGETED_C12_ORPHAN_SEARCH.getName(), findC12OrphansIcon, this);
        commandActions.add(new DockAction[]{targetedC12OrphanSearchAction});

        commandActions.addSeparator();
        reintegrateTargetedBinsAction = SwingComponents.createButtonAction(ClusterFinderCommand.REINTEGRATE_TARGETED_BINS.getName(), ClusterFinderCommand.REINTEGRATE_TARGETED_BINS.getName(), manualIntegrationIcon, this);
        commandActions.add(new DockAction[]{reintegrateTargetedBinsAction});

        rerunBinningAction = SwingComponents.createButtonAction(ClusterFinderCommand.RERUN_BINNING_DIALOG.getName(), ClusterFinderCommand.RERUN_BINNING_DIALOG.getName(), rebinIcon, this);
        commandActions.add(new DockAction[]{rerunBinningAction});

        compoundIdWorkflowAction = SwingComponents.createButtonAction(ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG.getName(), ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG.getName(), idWorkflowIcon, this);
        commandActions.add(new DockAction[]{compoundIdWorkflowAction});

        iroaMsmsSetupAction = SwingComponents.createButtonAction(ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(), ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(), analyzeMsmsIcon, this);
        commandActions.add(new DockAction[]{iroaMsmsSetupAction});

        commandActions.addSeparator();
        exportLibraryAction = SwingComponents.createButtonAction(ClusterFinderCommand.EXPORT_LIBRARY_DIALOG.getName(), ClusterFinderCommand.EXPORT_LIBRARY_DIALOG.getName(), exportLibIcon, this);
        commandActions.add(new DockAction[]{exportLibraryAction});

        saveLibraryToDatabaseAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE_DIALOG.getName(), ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE_DIALOG.getName(), library2DatabaseIcon, this);
        commandActions.add(new DockAction[]{saveLibraryToDatabaseAction});

        saveLtrsLibraryAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_LTRS_LIBRARY_TO_DATABASE_DIALOG.getName(), ClusterFinderCommand.SAVE_LTRS_LIBRARY_TO_DATABASE_DIALOG.getName(), ltrsLibraryIcon, this);
        commandActions.add(new DockAction[]{saveLtrsLibraryAction});

        commandActions.addSeparator();
        exportStatsAction = SwingComponents.createButtonAction(ClusterFinderCommand.EXPORT_ALL_FOR_STATS_DIALOG.getName(), ClusterFinderCommand.EXPORT_ALL_FOR_STATS_DIALOG.getName(), exportRIcon, this);
        commandActions.add(new DockAction[]{exportStatsAction});

        createTruQuantReportAction = SwingComponents.createButtonAction(ClusterFinderCommand.CREATE_TRUQUANT_REPORT_DIALOG.getName(), ClusterFinderCommand.CREATE_TRUQUANT_REPORT_DIALOG.getName(), tqReportIcon, this);
        commandActions.add(new DockAction[]{createTruQuantReportAction});

        saveLtrsQcAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName(), ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName(), saveQCToDatabaseIcon, this);
        commandActions.add(new DockAction[]{saveLtrsQcAction});

        saveDdaAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName(), ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName(), saveDDAToDatabaseIcon, this);
        commandActions.add(new DockAction[]{saveDdaAction});
    }

    /**
     * Binds the Delete key on the tree, active whenever the tree or a component inside it has
     * focus. The key runs deleteBin, which still asks for confirmation; any exception is printed
     * so it does not escape the key handler.
     */
    private void registerDeleteKey() {
        ActionListener action = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    deleteBin();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Zero modifiers and false for onKeyRelease mean a plain Delete press.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false);
        binTree.getTree().registerKeyboardAction(action, keyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Dispatches on the action command string; nothing runs without a project and an active assay.
     * Each if is tested in turn, so a command runs more than one branch only when two commands
     * share a name. Most setup commands open a dialog, and the matching run command reads that
     * dialog's fields.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (currentProject == null || activeAssay == null) return;
        String command = e.getActionCommand();
        if (command.equals(ClusterFinderCommand.EXTRACT_MSMS.getName())) extractMsms();
        if (command.equals(ClusterFinderCommand.RERUN_BINNING_DIALOG.getName())) rerunBinning();
        if (command.equals(ClusterFinderCommand.CUSTOM_LIBRARY_SEARCH_DIALOG.getName())) {
            librarySearchDialog.setLocationRelativeTo(getContentPane());
            librarySearchDialog.setVisible(true);
        }
        // Null asks for the workflow over all results. The string "SELECTED" only marks the
        // selected-bin path; the callee tests for null and never reads the value.
        if (command.equals(ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG.getName()))
            runCompoundIdWorkflow(null);
        if (command.equals(ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG_FOR_SELECTED_BIN.getName()))
            runCompoundIdWorkflow("SELECTED");
        if (command.equals(ClusterFinderCommand.RUN_ID_WORKFLOW.getName())) runIdWorkflow(null);
        if (command.equals(ClusterFinderCommand.RUN_ID_WORKFLOW_FOR_SELECTED_BIN.getName()))
            runIdWorkflow("SELECTED");
        if (command.equals(ClusterFinderCommand.EXPORT_LIBRARY_DIALOG.getName())) showLibraryExportDialog();
        if (command.equals(ClusterFinderCommand.EXPORT_LIBRARY.getName())) exportLibrary();
        if (command.equals(ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE_DIALOG.getName())) showSaveLibraryDialog();
        if (command.equals(ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE.getName())) saveLibraryToDatabase();
        if (command.equals(ClusterFinderCommand.EXPORT_ALL_FOR_STATS_DIALOG.getName())) showResultExportDialog();
        if (command.equals(ClusterFinderCommand.EXPORT_ALL_FOR_STATS.getName())) exportStats();
        if (command.equals(ClusterFinderCommand.DELETE_BIN.getName())) deleteBin();
        if (command.equals(ClusterFinderCommand.MERGE_BINS.getName())) mergeBins();
        if (command.equals(ClusterFinderCommand.SPLIT_BIN.getName())) splitBin();
        if (command.equals(ClusterFinderCommand.DISMISS_SPLIT_PEAK_WARNING.getName())) dismissSplitPeakWarning();
        if (command.equals(ClusterFinderCommand.SPLIT_BIN_AT_VALLEY.getName())) splitBinAtValley();
        if (command.equals(ClusterFinderCommand.RETEST_BIN_FOR_SPLIT_PEAK.getName())) retestBinForSplitPeak();
        if (command.equals(ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName())) mergeOrphansInBin();
        if (command.equals(ClusterFinderCommand.FINALIZE_ORPHAN_MERGE.getName())) finalizeOrphanMerge();
        if (command.equals(ClusterFinderCommand.FINALIZE_BINS_MERGE.getName())) finalizeBinsMerge();
        if (command.equals(ClusterFinderCommand.EDIT_BIN.getName())) editBin();
        if (command.equals(ClusterFinderCommand.SAVE_BIN_IDENTIFICATION_CHANGES.getName())) saveIdentificationChanges();
        if (command.equals(ClusterFinderCommand.APPROVE_BIN.getName())) setApprovedStatus(true);
        if (command.equals(ClusterFinderCommand.DISAPPROVE_BIN.getName())) setApprovedStatus(false);
        if (command.equals(ClusterFinderCommand.SHOW_SEARCH_BIN_VS_LIB_DIALOG.getName())) showSearchBinVsLibDialog();
        if (command.equals(ClusterFinderCommand.SEARCH_BIN_VS_LIB.getName())) searchBinVsLib();
        if (command.equals(ClusterFinderCommand.GENERATE_FORMULAS_SETUP.getName())) showFormulaSetup();
        if (command.equals(ClusterFinderCommand.GENERATE_FORMULAS.getName())) generateFormulas();
        if (command.equals(ClusterFinderCommand.GENERATE_FORMULAS_FOR_SELECTED.getName())) generateFormulasForSelected();
        if (command.equals(ClusterFinderCommand.SHOW_DATABASE_SEARCH_COMMAND.getName())) showDatabaseSearchCommand();
        if (command.equals(ClusterFinderCommand.SETUP_BIN_CORRELATION_ANALYSIS.getName())) setupBinCorrelation();
        if (command.equals(ClusterFinderCommand.FIND_CORRELATED_BINS.getName())) findCorrelatedBins();
        if (command.equals(ClusterFinderCommand.RUN_CORRELATIONS_FOR_SELECTED_BIN.getName())) runCorrelationsForSelected();
        if (command.equals(ClusterFinderCommand.LOG_ISOTOPIC_PATTERN_DIAGNOSTIC.getName())) logIsotopicPattern();
        if (command.equals(ClusterFinderCommand.GO_TO_BIN_IN_CLUSTER.getName())) goToBinInCluster();
        if (command.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName())) addBinToLibraryDialog();
        if (command.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY.getName())) addBinToLibrary();
        if (command.equals(ClusterFinderCommand.ADD_COMPOUND_ID_TO_LTRS_REFERENCE_LIBRARY.getName()))
            addCompoundIdToLtrsLibrary();
        if (command.equals(ClusterFinderCommand.REMOVE_BIN_PEAK.getName())) removeBinPeak();
        if (command.equals(ClusterFinderCommand.ADD_PEAK_TO_LIBRARY.getName())) addPeakToLibrary();
        // Sort commands set the sort property and direction in binTreeState and apply it again.
        // Name, m/z, RT and carbon number sort ascending; quality, peak count and area sort
        // descending.
        if (command.equals(ClusterFinderCommand.SORT_BY_NAME.getName())) {
            binTreeState.setSortProperty(SortProperty.Name);
            binTreeState.setSortDirection(SortDirection.ASC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_MZ.getName())) {
            binTreeState.setSortProperty(SortProperty.MZ);
            binTreeState.setSortDirection(SortDirection.ASC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_RT.getName())) {
            binTreeState.setSortProperty(SortProperty.RT);
            binTreeState.setSortDirection(SortDirection.ASC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_CARBON_NUMBER.getName())) {
            binTreeState.setSortProperty(SortProperty.numberOfCarbons);
            binTreeState.setSortDirection(SortDirection.ASC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_QUALITY.getName())) {
            binTreeState.setSortProperty(SortProperty.Quality);
            binTreeState.setSortDirection(SortDirection.DESC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_PEAK_COUNT.getName())) {
            binTreeState.setSortProperty(SortProperty.featureCount);
            binTreeState.setSortDirection(SortDirection.DESC);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.SORT_BY_AREA.getName())) {
            binTreeState.setSortProperty(SortProperty.Area);
            binTreeState.setSortDirection(SortDirection.DESC);
            binTree.applySettings(binTreeState);
        }
        // Expand and collapse also turn binTreeState's filter-enabled flag on and off
        // respectively.
        if (command.equals(ClusterFinderCommand.EXPAND_TREE.getName())) {
            binTreeState.setFilterEnabled(true);
            binTree.setTreeExpanded(true);
        }
        if (command.equals(ClusterFinderCommand.COLLAPSE_TREE.getName())) {
            binTreeState.setFilterEnabled(false);
            binTree.setTreeExpanded(false);
        }
        // Grouping by data file or by spectrum bin changes only the tree's layout, not which bins
        // are shown.
        if (command.equals(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName())) {
            binTreeState.setTreeGrouping(GroupBy.BY_DATA_FILE);
            binTree.applySettings(binTreeState);
        }
        if (command.equals(ClusterFinderCommand.GROUP_TREE_BY_BIN.getName())) {
            binTreeState.setTreeGrouping(GroupBy.BY_SPECTRUM_BIN);
            binTree.applySettings(binTreeState);
        }
        // A new type-filter dialog is built each time it is shown, replacing the field that later
        // commands read.
        if (command.equals(ClusterFinderCommand.SHOW_BIN_TYPE_FILTER.getName())) {
            binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
            binTypeFilterDialog.setLocationRelativeTo(getContentPane());
            binTypeFilterDialog.setVisible(true);
        }
        if (command.equals(ClusterFinderCommand.SHOW_BIN_FILTER.getName())) {
            binFilterDialog = new BinFilterDialog(this);
            binFilterDialog.setLocationRelativeTo(getContentPane());
            binFilterDialog.setVisible(true);
        }
        if (command.equals(ClusterFinderCommand.RESET_BIN_FILTER.getName())) {
            resetBinFilter();
        }
        if (command.equals(ClusterFinderCommand.CREATE_TRUQUANT_REPORT_DIALOG.getName())) showTruQuantReportDialog();
        if (command.equals(ClusterFinderCommand.CREATE_TRUQUANT_REPORT.getName())) exportTruQuantReport();
        if (command.equals(ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName()))
            showMsmsInterpretationSetup(false);
        if (command.equals(ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName()))
            showMsmsInterpretationSetup(true);
        if (command.equals(ClusterFinderCommand.RUN_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName()))
            runIroaMsmsAnalysis();
        if (command.equals(ClusterFinderCommand.SETUP_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName())) {
            return;
        }
        if (command.equals(ClusterFinderCommand.SETUP_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName())) {
            return;
        }
        // The wide-window run commands read msmsInterpretationDialog, which MsmsFileLoader.done
        // creates once it has found LTRS files with MS2 data.
        if (command.equals(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName()))
            runMsmsInterpretation(false);
        if (command.equals(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName()))
            runMsmsInterpretation(true);
        if (command.equals(ClusterFinderCommand.ADD_MSMS_TO_LIBRARY_DIALOG.getName())) showMsmsToLibraryDialog();
        if (command.equals(ClusterFinderCommand.ADD_MSMS_TO_LIBRARY.getName())) addMsmsToLibrary();
        if (command.equals(ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_BIN.getName()))
            showManualIntegratorForBin();
        if (command.equals(ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_PEAKS.getName()))
            showManualIntegratorForPeaks();
        // Reintegration takes two steps: this command checks the selection and opens
        // ReintegrationDialog, and the REINTEGRATE_ACTIVE_BIN command below runs runReintegration
        // with the dialog's settings.
        if (command.equals(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName()))
            reintegrateSelectedBin();
        if (command.equals(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN.getName()))
            runReintegration();
    }

    /**
     * Opens the reintegration dialog only when exactly one non-orphan bin is selected, ignoring
     * feature and other nodes, and the chromatogram has a selected RT range of non-zero size. Each
     * failed check shows its own warning and returns.
     */
    protected void reintegrateSelectedBin() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> featureBins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (featureBins.isEmpty()) return;
        if (featureBins.size() > 1) {
            MessageDialogs.showWarning("More than one bin selected.\nPlease select a single bin for reintegration.", getContentPane());
            return;
        }
        IROAFeatureBin bin = featureBins.get(0);
        // Both C12 and C13 orphans are refused; every other pattern class passes.
        if ((bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))) {
            MessageDialogs.showWarning("Reintegration of orphan bins is not supported at the moment.", getContentPane());
            return;
        }
        // The range is the region highlighted on the chromatogram panel; a null range or one of
        // zero size stops here.
        Range rtRange = chromatogramPanel.getSelectedRange();
        if (rtRange == null || rtRange.getSize() == 0.0) {
            MessageDialogs.showWarning("No valid intergation range selected.\nUse \"Shift\" + mouse drag to highlight the region of interest.", getContentPane());
            return;
        }
        reintegrationDialog = new ReintegrationDialog(this);
        reintegrationDialog.setLocationRelativeTo(getContentPane());
        reintegrationDialog.setVisible(true);
    }

    /**
     * Repeats the checks of reintegrateSelectedBin against the current selection, which can differ
     * from the one the dialog was opened for. It then maps each data file of every enabled sample
     * for the active assay to a feature and queues an IroaChromatogramTask over the chosen range.
     */
    protected void runReintegration() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        // An empty selection returns without a message.
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> featureBins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (featureBins.isEmpty()) return;
        if (featureBins.size() > 1) {
            MessageDialogs.showWarning("More than one bin selected.\nPlease select a single bin for reintegration.", getContentPane());
            return;
        }
        IROAFeatureBin bin = featureBins.get(0);
        if ((bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))) {
            MessageDialogs.showWarning("Reintegration of orphan bins is not supported at the moment.", getContentPane());
            return;
        }
        Range rtRange = chromatogramPanel.getSelectedRange();
        if (rtRange == null || rtRange.getSize() == 0.0) {
            MessageDialogs.showWarning("No valid intergation range selected.\nUse \"Shift\" + mouse drag to highlight the region of interest.", getContentPane());
            return;
        }
        // collect features
        Collection<DataFile> dataFiles = currentProject.getExperimentDesign().getSamples()
                .stream()
                .filter(ExperimentalSample::isEnabled)
                .flatMap(sample -> sample.getDataFilesForMethod(activeAssay).stream())
                .collect(Collectors.toList());
        // Disabled samples are dropped above; the data files themselves are not filtered by their
        // own enabled flag. A TreeMap keyed by DataFile needs DataFile to be Comparable, and a
        // file met twice keeps the feature put last.
        Map<DataFile, IROAFeature> features = new TreeMap<>();
        for (DataFile dataFile : dataFiles) {
            IROAFeature feature = bin.getFeatureForDataFile(dataFile);
            // A file with no feature in the bin gets a new feature spanning the range, with the
            // bin's charge and primary identity. onReintegrationFinished later adds these to the
            // bin, while existing features are filled again in place.
            if (feature == null) {
                feature = new IROAFeature(dataFile, rtRange);
                feature.setParentBin(bin);
                feature.setCharge(bin.getCharge());
                feature.setPrimaryIdentity(bin.getPrimaryIdentity());
            }
            features.put(dataFile, feature);
        }
        // Every feature is given the same RT range as its peak region.
        Map<IROAFeature, Range> peakRegions = new HashMap<>();
        for (IROAFeature feature : features.values()) {
            peakRegions.put(feature, rtRange);
        }
        // All reintegration settings are read from reintegrationDialog here, before it is disposed
        // two lines below.
        IroaChromatogramTask task = new IroaChromatogramTask(bin, peakRegions, reintegrationDialog.getMassTolerance(), reintegrationDialog.getMassErrorType(),
                true, reintegrationDialog.getSmoothingFilterWidth(), searchType, reintegrationDialog.getPeakRatioTolerance());
        // Completion returns through statusChanged, which calls onReintegrationFinished.
        task.addTaskListener(this);
        reintegrationDialog.dispose();
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Shows only the first selected bin in the shared manual integration window, along with the
     * current search type; an empty selection or one without bins does nothing.
     */
    private void showManualIntegratorForBin() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> featureBins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (featureBins.isEmpty()) return;
        if (manualIntegrationWindow == null) {
            manualIntegrationWindow = new ManualIntegrationWindow();
            manualIntegrationWindow.setLocationRelativeTo(getContentPane());
        }
        // The first bin in the selection's iteration order is the one shown; other selected bins
        // are ignored.
        manualIntegrationWindow.setBin(featureBins.get(0));
        manualIntegrationWindow.setSearchType(searchType);
        manualIntegrationWindow.setVisible(true);
    }

    /**
     * Sends the selected features to the manual integration window, but only those whose parent
     * bin equals the first feature's parent. For example, two features of bin A and one of bin B,
     * with an A feature first, send the two A features.
     */
    private void showManualIntegratorForPeaks() {
        // check selected features
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeature> features = (List<IROAFeature>) selectedNodes.stream().filter(IROAFeature.class::isInstance).map(IROAFeature.class::cast).collect(Collectors.toList());
        if (features.isEmpty()) return;
        // The first selected feature decides which bin the window works on.
        IROAFeatureBin bin = features.get(0).getParentBin();
        List<IROAFeature> filteredFeatures = features.stream().filter(feature -> feature.getParentBin().equals(bin)).collect(Collectors.toList());
        if (manualIntegrationWindow == null) {
            manualIntegrationWindow = new ManualIntegrationWindow();
            manualIntegrationWindow.setLocationRelativeTo(getContentPane());
        }
        manualIntegrationWindow.setFeatures(filteredFeatures);
        manualIntegrationWindow.setSearchType(searchType);
        manualIntegrationWindow.setVisible(true);
    }

    /**
     * Requires an active bin that has a composite tandem spectrum; the dialog receives activeBin,
     * not the tree selection.
     */
    private void showMsmsToLibraryDialog() {
        if (activeBin == null || activeBin.getCompositeTandemMs() == null) return;
        msmsLibraryDialog = new AddMsmsDialog(this, activeAssay, activeBin);
        msmsLibraryDialog.setLocationRelativeTo(getContentPane());
        msmsLibraryDialog.setVisible(true);
    }

    /**
     * Copies the fragment pattern of the dialog's bin into the chosen library entry, stores the
     * entry, and then opens the library view on it. No chosen entry, or a bin without fragments,
     * stops before anything changes.
     */
    private void addMsmsToLibrary() {
        LibraryMsFeature feature = msmsLibraryDialog.getSelectedFeature();
        if (feature == null) return;
        IROAFeatureBin bin = msmsLibraryDialog.getActiveBin();
        // A bin without a composite tandem spectrum is treated as having no fragments.
        Collection fragments = bin.getCompositeTandemMs() == null ? Collections.emptySet() : bin.getCompositeTandemMs().getIroaFragments();
        // a fragment pattern of the bin is required, not just its raw spectra
        if (fragments.isEmpty()) {
            // The warning is shown over the add-MSMS dialog, which stays open so the user can
            // retry after running the analysis.
            MessageDialogs.showWarning("This bin has no IROA/DIA fragment pattern yet.\n"
                    + "Run \"IROA MSMS fragment analysis setup for selected bins\" first, then retry \"Add MSMS to library\".", msmsLibraryDialog);
            return;
        }
        // An entry that already has fragments is replaced only on Yes; any other answer closes the
        // dialog and leaves the entry untouched.
        if (!feature.getIroaFragments().isEmpty()) {
            int dialogResult = MessageDialogs.showYesNoDialog("This library entry already has an IROA MSMS pattern.\n" +
                    "Do you want to replace it with the new one?", msmsLibraryDialog);
            if (dialogResult == JOptionPane.YES_OPTION) {
                feature.getIroaFragments().clear();
            } else {
                msmsLibraryDialog.dispose();
                return;
            }
        }
        feature.getIroaFragments().addAll(fragments);
        try {
            // The library entry is deleted and saved again to store the new fragments. A failure
            // is reported and the dialog stays open, so the panel switch below does not happen.
            LibraryDao.deleteFeature(feature);
            // Delete runs before save. If either throws, the error is shown over the still-open
            // dialog and the method returns before the library view switches.
            LibraryDao.saveFeature(feature);
        } catch (Exception e) {
            e.printStackTrace();
            MessageDialogs.showError("Failed to save the library entry:\n" + e.getMessage(), msmsLibraryDialog);
            return;
        }
        msmsLibraryDialog.dispose();
        // show the library the feature belongs to, switching to it if another one is active
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.LIBRARY_MANAGEMENT);
        // The panel switch above happens first, so the library management panel is on screen
        // before its library and row are selected.
        LibraryManagementPanel lmp = ClusterFinderCore.getMainWindow().getLibraryManagementPanel();
        String targetLibId = feature.getLibraryId();
        // The active library is switched only when none is active or its ID differs from the
        // entry's. An ID not found among the loaded libraries returns without selecting the row.
        if (lmp.getActiveLibrary() == null || !lmp.getActiveLibrary().getLibraryId().equals(targetLibId)) {
            CompoundLibrary lib = ClusterFinderCore.getCompoundLibraries().stream()
                    .filter(l -> l.getLibraryId().equals(targetLibId))
                    .findFirst().orElse(null);
            if (lib == null) {
                return;
            }
            lmp.selectLibrary(lib);
        }
        // Selects the entry's row, then refreshes it so the new fragment pattern is shown.
        lmp.selectFeatureRow(feature);
        lmp.refreshFeatureRow(feature);
    }

    /**
     * Returns complete-pattern bins that have a composite tandem spectrum, taken either from the
     * selected bins or from the whole result collection of the search type. For example, a
     * selection of a complete bin with MSMS, a complete bin without it and a C12 orphan returns
     * only the first.
     */
    protected Collection<IROAFeatureBin> collectIroaBins(boolean selectedOnly) {
        Collection<IROAFeatureBin> result = new ArrayList<>();
        if (selectedOnly) {
            Collection<Object> selectedNodes = binTree.getSelectedObjects();
            if (selectedNodes.isEmpty()) return result;
            List<IROAFeatureBin> candidates = selectedNodes.stream()
                    .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                    .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                    .collect(Collectors.toList());
            // Selected bins are already limited to complete patterns here; the shared filter below
            // also removes those without MSMS.
            result = candidates;
        } else {
            // For a whole-result request, the project's own collection is read; the final stream
            // copies the bins into a new list, so the caller gets a list it can change without
            // touching the project.
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                result = currentProject.getTargetedResultsMap().get(activeAssay);
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                result = currentProject.getUntargetedResultsMap().get(activeAssay);
            }
            // A missing or empty collection is returned as is, without the final filter.
            if (result == null || result.isEmpty()) return result;
        }
        return result.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .filter(bin -> bin.getCompositeTandemMs() != null)
                .collect(Collectors.toList());
    }

    /**
     * The bins are collected only to check that some exist. The dialog receives just the
     * selectedOnly flag, and runIroaMsmsAnalysis collects the bins again when it runs.
     */
    protected void showMsmsInterpretationSetup(boolean selectedOnly) {
        Collection<IROAFeatureBin> iroaBins = collectIroaBins(selectedOnly);
        if (iroaBins.isEmpty()) {
            MessageDialogs.showWarning("No MSMS data available for interpretation.", getContentPane());
            return;
        }
        msmsAnalysisDialog = new IroaMsmsAnalysisSetupDialog(this, selectedOnly);
        msmsAnalysisDialog.setLocationRelativeTo(getContentPane());
        msmsAnalysisDialog.setVisible(true);
    }

    /**
     * Background step of the wide-window MSMS workflow: it finds enabled LTRS data files of the
     * active assay that contain MS2 scans, then opens WideWindowMsmsDialog with them. The flag is
     * only passed on to the dialog.
     */
    class MsmsFileLoader extends BackgroundTask {

        private boolean selectedOnly;
        private List<DataFile> dataFiles;

        public MsmsFileLoader(boolean selectedOnly) {
            this.selectedOnly = selectedOnly;
        }

        @Override
        public Void computeInBackground() {
            // Stored in a field because done() reads the list after the background step ends.
            dataFiles = findLtrsFilesWithMsms();
            return null;
        }

        @Override
        public void done() {
            super.done();
            // With no matching files, a warning names the assay and no dialog opens.
            if (dataFiles.isEmpty()) {
                MessageDialogs.showWarning("No (enabled) LTRS files with MSMS data found for method " + activeAssay.getMethodName(), getContentPane());
                return;
            }
            msmsInterpretationDialog = new WideWindowMsmsDialog(BinSelectionHandler.this, selectedOnly, dataFiles);
            msmsInterpretationDialog.setLocationRelativeTo(getContentPane());
            msmsInterpretationDialog.setVisible(true);
        }

        /**
         * Selects the enabled LTRS data files of the active assay that contain MS2 scans,
         * loading the scan structure of a file first when it is not loaded yet.
         */
        private List<DataFile> findLtrsFilesWithMsms() {
            // Files qualify only if their sample is an LTRS sample, the sample is enabled and the
            // file itself is enabled.
            List<DataFile> filesForActiveMethod = currentProject.getExperimentDesign().getSamples()
                    .stream().filter(ControlLevel::isLtrsSample).filter(ExperimentalSample::isEnabled)
                    .flatMap(sample -> sample.getDataFilesForMethod(activeAssay).stream())
                    .filter(DataFile::isEnabled)
                    .collect(Collectors.toList());
            if (filesForActiveMethod.isEmpty()) {
                return filesForActiveMethod;
            }
            List<DataFile> filesWithMs2Data = new ArrayList<>();
            for (DataFile dataFile : filesForActiveMethod) {
                LCMSData lcmsData = LcmsDataProvider.getLcmsData(dataFile);
                // A file whose scan list is empty is loaded structure-only first. A parse failure
                // is printed, and the file is then tested with whatever scans it has.
                if (lcmsData.getScans().isEmpty()) {
                    try {
                        lcmsData.load(LCMSDataSubset.STRUCTURE_ONLY, ClusterFinderCore.getMainWindow());
                    } catch (FileParsingException e) {
                        e.printStackTrace();
                    }
                }
                // Kept only when the scan index by MS level has an entry for level 2.
                if (lcmsData.getScans().getMapMsLevel2index().containsKey(2)) {
                    filesWithMs2Data.add(dataFile);
                }
            }
            return filesWithMs2Data;
        }
    }

    /**
     * Entry point of the wide-window MSMS workflow: MsmsFileLoader runs behind a ProgressDialog
     * and opens the settings dialog when it is done.
     */
    protected void loadMsmsFiles(boolean selectedOnly) {
        MsmsFileLoader msmsFileLoader = new MsmsFileLoader(selectedOnly);
        progressDialog = new ProgressDialog("Loading bin data ...", getContentPane(), msmsFileLoader);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    /**
     * Validates the wide-window dialog, reads its files, limits and tolerances, picks bins with
     * findIroaBins and queues an IroaMsmsExtractionTask. On a validation error or when no bin
     * matches, the error is shown over the dialog, which stays open for correction.
     */
    protected void runMsmsInterpretation(boolean selectedOnly) {
        // Validate parameters
        Collection<String> errors = msmsInterpretationDialog.validateSettings();
        if (!errors.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(errors, "\n"), msmsInterpretationDialog);
            return;
        }
        Collection<DataFile> dataFiles = msmsInterpretationDialog.getSelectedDataFiles();
        // getMaxMz is used as the upper limit for each bin's C13 monoisotopic m/z in findIroaBins.
        double selectedMzValue = msmsInterpretationDialog.getMaxMz();
        Range retentionRange = msmsInterpretationDialog.getRtRange();
        double selectedRetentionTimeWindow = msmsInterpretationDialog.getAveragingWindow();
        MassErrorType massErrorType = msmsInterpretationDialog.getMassErrorType();
        int maxCharge = msmsInterpretationDialog.getMaxCharge();
        double intensityCutoff = msmsInterpretationDialog.getDenoizeCutoff();
        // Get list of IROA bins according to selected searching parameters
        Collection<IROAFeatureBin> bins = findIroaBins(selectedMzValue, maxCharge, retentionRange);
        // The dialog is disposed only after a bin set is found, so its settings stay available for
        // another try.
        if (bins.isEmpty()) {
            MessageDialogs.showError("No IROA bins for MSMS interpretation found using the specified mass, charge and RT limits", msmsInterpretationDialog);
            return;
        }
        msmsInterpretationDialog.dispose();
        // Completion returns through statusChanged to onMsmsAnalysisFinished.
        IroaMsmsExtractionTask task = new IroaMsmsExtractionTask(bins, dataFiles, selectedRetentionTimeWindow, massErrorType, intensityCutoff);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Copies every bin of the search type's result into a new list, then keeps complete-pattern
     * bins with C13 monoisotopic m/z at or below the limit and charge at or below maxCharge. A
     * non-null RT range also requires the average of the bin's RT range to lie inside it. For
     * example, limits 800, charge 1 and RT 2 to 5 keep a bin at 650.3, charge 1 and RT average
     * 3.2, but drop one at 812.1.
     */
    protected Collection<IROAFeatureBin> findIroaBins(double selectedMzValue, int maxCharge, Range retentionRange) {
        Collection<IROAFeatureBin> bins = new ArrayList<>();
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            bins.addAll(currentProject.getTargetedResultsMap().get(activeAssay));
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            bins.addAll(currentProject.getUntargetedResultsMap().get(activeAssay));
        }
        if (bins.isEmpty()) return bins;
        // Both limits include their boundary: a bin at exactly the maximum m/z or charge is kept.
        List<IROAFeatureBin> resultBins = bins.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .filter(bin -> bin.getC13MonoisotopicMz() <= selectedMzValue)
                .filter(bin -> bin.getCharge() <= maxCharge)
                .collect(Collectors.toList());
        // A null range means no RT limit.
        if (retentionRange != null) {
            resultBins = resultBins.stream()
                    .filter(bin -> retentionRange.contains(bin.getRtRange().getAverage()))
                    .collect(Collectors.toList());
        }
        return resultBins;
    }

    /**
     * Collects the bins again for the dialog's selected-only flag, since the selection may have
     * changed after setup. It then queues FragmentAnalysisTask with the dialog's precursor,
     * fragment and formula tolerances plus the isolation window from the search preferences. With
     * no bins left it warns and disposes the dialog.
     */
    protected void runIroaMsmsAnalysis() {
        Collection<IROAFeatureBin> iroaBins = collectIroaBins(msmsAnalysisDialog.isSelectedOnly());
        if (iroaBins.isEmpty()) {
            MessageDialogs.showWarning("No MSMS data available for interpretation.", getContentPane());
            msmsAnalysisDialog.dispose();
            return;
        }
        // The argument order matches the task's constructor as used in runMsmsPatternAnalysis;
        // there the same positions are filled from stored preferences.
        FragmentAnalysisTask task = new FragmentAnalysisTask(iroaBins,
                msmsAnalysisDialog.isReextractMsms(), msmsAnalysisDialog.getPrecursorMzTolerance(),
                msmsAnalysisDialog.getPrecursorMassErrorType(), msmsAnalysisDialog.getRiCutoff(),
                getPrecursorIsolationWindow(), msmsAnalysisDialog.getFragmentMassError(), msmsAnalysisDialog.getFragmentMassErrorType(),
                msmsAnalysisDialog.getFormulaMassError(), msmsAnalysisDialog.getMfgUpperMassCutoff(), msmsAnalysisDialog.getMaxRiDifference());
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
        msmsAnalysisDialog.dispose();
    }

    /**
     * Finds the first selected bin among the parent bins of the correlation clusters by comparing
     * bin identifiers, not object identity. It then switches the correlation panel to this search
     * type and to feature-identity grouping before selecting the cluster that contains the bin and
     * showing the panel.
     */
    protected void goToBinInCluster() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> featureBins = (List<IROAFeatureBin>) selectedNodes.stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .collect(Collectors.toList());
        if (featureBins.isEmpty()) return;
        // Only the first selected bin is looked up; other selected bins are ignored.
        String binId = featureBins.iterator().next().getBinIdentifier();
        Collection<MsFeatureCluster> clusters = currentProject.getCorrelationAnalysisResults(activeAssay, searchType);
        // distinct() avoids testing a bin twice when it belongs to several clusters; findFirst
        // returns the first one with the same identifier.
        IROAFeatureBin match = clusters.stream()
                .flatMap(c -> c.getParentBins().stream())
                .distinct()
                .filter(b -> b.getBinIdentifier().equals(binId))
                .findFirst().orElse(null);
        if (match == null) {
            MessageDialogs.showWarning("Selected bin is not included in any of the existing MegaBins.", getContentPane());
            return;
        }
        CorrelationPanel panel = (CorrelationPanel) ClusterFinderCore.getMainWindow()
                .getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS);
        // Search type and grouping are set only when they differ from what the panel already
        // shows.
        if (!panel.getSearchType().equals(searchType)) {
            panel.showSearchType(searchType);
        }
        if (!panel.getClusterGrouping().equals(MsClusterGrouping.BY_FEATURE_IDENTITY)) {
            panel.setClusterGrouping(MsClusterGrouping.BY_FEATURE_IDENTITY);
        }
        panel.selectClusterContaining(match);
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.PEAK_CORRELATION_ANALYSIS);
    }

    /**
     * Called by onReintegrationFinished with the first reintegrated feature; each subclass decides
     * how that feature and its bin are selected.
     */
    public abstract void selectFeatureBin(IROAFeature feature);

    /**
     * Refuses to open the report dialog while any sample has an incomplete design, and switches to
     * the project setup panel first so the missing design can be filled in.
     */
    protected void showTruQuantReportDialog() {
        if (!currentProject.getExperimentDesign().getSamplesWithIncompleteDesign().isEmpty()) {
            ClusterFinderCore.getMainWindow().showPanel(CFPanels.IROA_PROJECT_SETUP);
            MessageDialogs.showError("Experimental design for some of the samples is not defined.\n" +
                    "Please complete the design to be able to generate the report.", getContentPane());
            return;
        }
        truQuantReportDialog = new TruQuantReportExportDialog(this);
        truQuantReportDialog.setLocationRelativeTo(getContentPane());
        truQuantReportDialog.setVisible(true);
    }

    /**
     * Applies the identity editor's choice to its bin. When no new identity is chosen, the bin's
     * current identity object is reused and renamed in place with the dialog's bin name before
     * validation. Only a valid identity is set on the bin, its views reloaded and the dialog
     * hidden; the tree node is refreshed in every case.
     */
    private void saveIdentificationChanges() {
        IROAFeatureBin bin = identityEditDialog.getActiveBin();
        MsFeatureIdentity oldIdentity = bin.getPrimaryIdentity();
        MsFeatureIdentity newIdentity = identityEditDialog.getNewIdentity();
        // A null new identity means only the name was edited.
        if (newIdentity == null) {
            newIdentity = oldIdentity;
            newIdentity.setIdentityName(identityEditDialog.getBinName());
        }
        // On failed validation the dialog stays visible, so the user can correct the entry.
        if (identityEditDialog.validateIdentity(newIdentity)) {
            bin.setPrimaryIdentity(newIdentity);
            loadBinData(Collections.singleton(bin));
            identityEditDialog.setVisible(false);
        }
        binTree.updateNode(bin);
    }

    public void refreshTreeNode(Object node) {
        binTree.updateNode(node);
    }

    /**
     * Null target: asks to confirm erasing all identification data, then opens the parameters
     * dialog for the whole result. Any other target: works on the selected bins, refusing when
     * every one is a C13 orphan, and relabels the dialog's save button with the selected-bin
     * command so confirming runs runIdWorkflow for the selection.
     */
    private void runCompoundIdWorkflow(String targetBin) {
        if (targetBin == null) {
            // 1 is the No answer (JOptionPane.NO_OPTION); every other result continues.
            int dialogResult = MessageDialogs.showYesNoDialog("This will erase all current compound identification data.\n\nProceed?", getContentPane());
            if (dialogResult == 1) return;
            compoundIdDialog = new IdentificationParametersDialog(this);
            compoundIdDialog.setLocationRelativeTo(getContentPane());
            compoundIdDialog.setVisible(true);
        } else {
            // check selected bin
            Collection<Object> selectedNodes = binTree.getSelectedObjects();
            if (selectedNodes.isEmpty()) return;
            List<IROAFeatureBin> featureBins = selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
            List<IROAFeatureBin> filteredBins = selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).filter(bin -> !bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).collect(Collectors.toList());
            // Warns only when bins were selected and all of them are C13 orphans; a selection with
            // no bins just returns.
            if (!featureBins.isEmpty() && filteredBins.isEmpty()) {
                MessageDialogs.showWarning("C13 orphan bins can not be identified.", getContentPane());
                return;
            }
            if (filteredBins.isEmpty()) return;
            int dialogResult = MessageDialogs.showYesNoDialog("This will erase compound identification data for selected bin.\n\nProceed?", getContentPane());
            if (dialogResult == 1) return;
            compoundIdDialog = new IdentificationParametersDialog(this);
            compoundIdDialog.setSaveButtonText(ClusterFinderCommand.RUN_ID_WORKFLOW_FOR_SELECTED_BIN.getName());
            compoundIdDialog.setLocationRelativeTo(getContentPane());
            compoundIdDialog.setVisible(true);
        }
    }

    /**
     * getPreferenceNames is treated as a list of validation errors; a non-empty list keeps the
     * dialog open and shows the errors joined by line breaks.
     */
    protected void runIdWorkflow(String targetBin) {
        if (currentProject == null || activeAssay == null) return;
        Collection<String> validationErrors = compoundIdDialog.getPreferenceNames();
        if (!validationErrors.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(validationErrors, "\n"), getContentPane());
            return;
        }
        compoundIdDialog.dispose();
        // For the whole result, the project's own collection for the search type goes to the task.
        // For the selection, C13 orphans are removed first, matching the check in
        // runCompoundIdWorkflow.
        Collection<IROAFeatureBin> bins = null;
        if (targetBin == null) {
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                bins = currentProject.getTargetedResultsMap().get(activeAssay);
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                bins = currentProject.getUntargetedResultsMap().get(activeAssay);
            }
        } else {
            Collection<Object> selectedNodes = binTree.getSelectedObjects();
            if (selectedNodes.isEmpty()) return;
            // The selection is read again here, so it can differ from the one present when the
            // dialog was opened.
            bins = selectedNodes.stream()
                    .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                    .filter(bin -> !bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                    .collect(Collectors.toList());
        }
        if (bins == null || bins.isEmpty()) return;
        // Completion returns through statusChanged to onIroaSearchFinished, which reloads the tree
        // and selects the processed bins.
        CompoundIdentificationTask task = new CompoundIdentificationTask(currentProject, activeAssay, bins);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Opens the rebinning dialog only after the user accepts that identification data will be
     * erased; an answer of 1 cancels.
     */
    private void rerunBinning() {
        int dialogResult = MessageDialogs.showYesNoDialog("Recreating bins will erase all identification data, proceed?", getContentPane());
        if (dialogResult == 1) return;
        binRecreateDialog = new BinningRerunDialog(this);
        binRecreateDialog.setLocationRelativeTo(getContentPane());
        binRecreateDialog.setVisible(true);
    }

    private void showFormulaSetup() {
    }

    private void showDatabaseSearchCommand() {
    }

    /**
     * Uses only the first selected bin and refuses C13 orphans, whose C12 monoisotopic mass is
     * unknown. It then shows the shared formula generator, clears earlier results and passes the
     * bin's monoisotopic m/z, primary adduct and carbon count.
     */
    private void generateFormulasForSelected() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> featureBins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (featureBins.isEmpty()) return;
        IROAFeatureBin bin = featureBins.iterator().next();
        if (bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
            MessageDialogs.showWarning("Cannot determine C12 monoisotopic mass for C13 orphan peak.", getContentPane());
            return;
        }
        // generate formulas
        MainWindow.getFormulaGeneratorDialog().setVisible(true);
        // Results are cleared after the dialog is shown and before new parameters are set, so old
        // formulas never appear next to the new search values.
        MainWindow.getFormulaGeneratorDialog().clearResults();
        MainWindow.getFormulaGeneratorDialog().setSearchParameters(bin.getMonoisotopicMz(), bin.getPrimaryAdduct(), bin.getNumberOfCarbons());
    }

    /**
     * Opens the correlation setup dialog; the correlation search itself is left to subclasses
     * through findCorrelatedBins.
     */
    private void setupBinCorrelation() {
        binCorrelationDialog = new BinCorrelationSetupDilaog(this);
        binCorrelationDialog.setLocationRelativeTo(getContentPane());
        binCorrelationDialog.setVisible(true);
    }

    /**
     * Writes the IsotopeDiagnostics description of activeBin to the log at info level, then tells
     * the user where the text went. activeBin is the last loaded bin, not necessarily the current
     * tree selection.
     */
    private void logIsotopicPattern() {
        if (activeBin == null) {
            MessageDialogs.showWarning("No bin selected.", getContentPane());
            return;
        }
        // The line separator first makes the multi-line description start on its own line after
        // the log prefix.
        LOG.info("{}{}", System.lineSeparator(), IsotopeDiagnostics.describeBin(activeBin));
        MessageDialogs.showInfo("Isotopic pattern details for " + activeBin.getName()
                + " written to the log.", getContentPane());
    }

    /**
     * Uses activeBin's RT range to preset the setup of the correlation panel; a bin without a
     * range shows an error.
     */
    private void runCorrelationsForSelected() {
        if (activeBin == null) return;
        Range rtRange = activeBin.getRtRange();
        if (rtRange == null) {
            MessageDialogs.showError("Selected bin has no RT range.", getContentPane());
            return;
        }
        // The panel is fetched by key and cast; only its setup is changed here and no panel switch
        // follows.
        CorrelationPanel correlationPanel = (CorrelationPanel) ClusterFinderCore.getMainWindow()
                .getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS);
        correlationPanel.showSetupWithRange(rtRange);
    }

    /**
     * Clears the selection before resetting the tree, then the stats view and every data view;
     * loadProject calls this before showing a new project.
     */
    @Override
    public void clearPanel() {
        binTree.getTree().clearSelection();
        binTree.reset();
        binTreeToolbar.clearFeatures();
        resetAllViews();
        if (manualIntegrationWindow != null) manualIntegrationWindow.clearAll();
    }

    /**
     * Clears every view, including the bin table; clearViews below does the same but keeps the
     * table.
     */
    protected void resetAllViews() {
        spectraPanel.clearAll();
        binTree.getTree().clearSelection();
        molStructureView.clearAll();
        binInfoPanel.clearTables();
        msmsPanel.clearAll();
        binTable.clear();
        chromatogramPanel.clearAll();
        spectraPanel.clearAll();
    }

    /**
     * Leaves the bin table alone, so the filter methods can clear the plots and then set the
     * table's new content themselves.
     */
    public void clearViews() {
        binTree.getTree().clearSelection();
        molStructureView.clearAll();
        binInfoPanel.clearTables();
        msmsPanel.clearAll();
        chromatogramPanel.clearAll();
        spectraPanel.clearAll();
    }

    /**
     * Reads the shown pattern classes from a newly built BinTypeFiltrerDilaog, which is disposed
     * right after and also replaces the binTypeFilterDialog field. Loading, deleting, merging and
     * splitting call this to choose which bins the table shows.
     */
    public Collection<IROAPatternClass> getSelectedPatternClasses() {
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        Collection<IROAPatternClass> selectedPatterns = binTypeFilterDialog.getSelectedPatterns();
        binTypeFilterDialog.dispose();
        return selectedPatterns;
    }

    /**
     * Stores the classes in binTreeState and shows only bins of those classes in both tree and
     * table. For example, classes {COMPLETE_PATTERN} over 40 bins with 25 complete patterns shows
     * those 25. The open type-filter dialog is disposed at the end, so it must exist.
     */
    protected void applyBinFilter(Collection<IROAFeatureBin> bins, Collection<IROAPatternClass> patternClasses) {
        binTreeState.setPatternClasses(patternClasses);
        Collection<IROAFeatureBin> binsAfterTypeFilter = bins.stream()
                .filter(bin -> patternClasses.contains(bin.getIroaPatternClass()))
                .collect(Collectors.toList());
        binTree.getTree().clearSelection();
        clearViews();
        binTree.refreshTree(binsAfterTypeFilter, binTreeState);
        binTable.setBins(binsAfterTypeFilter);
        binTypeFilterDialog.dispose();
    }

    /**
     * Applies the bin filter dialog's criteria in order: pattern class, RT, m/z, case-insensitive
     * name substring, minimum quality, exact carbon count, then median base-peak intensity above
     * or below a cutoff. When an active criterion leaves nothing, a warning appears and the method
     * returns with the dialog open and the views untouched. For example, RT 2 to 4 then 6 carbons
     * on 50 bins might keep 12 and then 3, and those 3 fill tree and table.
     */
    protected void applyBinSearchFilter(Collection<IROAFeatureBin> bins) {
        Range retentionRange = binFilterDialog.getRetentionRange();
        Range mzRange = binFilterDialog.getMzRange();
        String binName = binFilterDialog.getNameFilter();
        double qcScore = binFilterDialog.getQcScoreCutoff();
        int numCarbons = binFilterDialog.getNumCarbons();
        double intensityCutoff = binFilterDialog.getIntensityCutoff();
        CutoffDirection cutoffDirection = binFilterDialog.getCutoffDirection();
        // Zero values, a null range and an empty name mean a criterion is not set. With none set,
        // nothing happens, not even the pattern-class step; the cutoff direction alone does not
        // count.
        if (retentionRange == null &&
                mzRange == null &&
                binName.isEmpty() &&
                qcScore == 0.0 &&
                numCarbons == 0 &&
                intensityCutoff == 0.0) return;
        // pre-filter
        Collection<IROAPatternClass> selectedPatterns = getSelectedPatternClasses();
        // Bins of classes not selected in the type filter are dropped before any search criterion.
        Collection<IROAFeatureBin> binsAfterTypeFilter = bins.stream()
                .filter(bin -> selectedPatterns.contains(bin.getIroaPatternClass()))
                .collect(Collectors.toList());
        Collection<IROAFeatureBin> filteredBins = binsAfterTypeFilter;
        // Search by retention time
        if (retentionRange != null) {
            filteredBins = binsAfterTypeFilter.stream()
                    .filter(bin -> retentionRange.contains(bin.getRetentionTime()))
                    .collect(Collectors.toList());
            if (filteredBins.isEmpty()) {
                MessageDialogs.showWarning("No matches found!", binFilterDialog);
                return;
            }
        } else {
            // Without an RT range the list is copied, so later steps never replace the pre-filter
            // result itself.
            filteredBins = new ArrayList<>(binsAfterTypeFilter);
        }
        // Search by mz value
        if (mzRange != null) {
            // Compared against the monoisotopic m/z; the range's own contains decides whether the
            // ends count.
            filteredBins = filteredBins.stream()
                    .filter(bin -> mzRange.contains(bin.getMonoisotopicMz()))
                    .collect(Collectors.toList());
            if (filteredBins.isEmpty()) {
                MessageDialogs.showWarning("No matches found!", binFilterDialog);
                return;
            }
        }
        // Search by bin name
        if (!binName.isEmpty()) {
            // Both sides are lower-cased, so "glu" matches a bin named "Glutamate".
            filteredBins = filteredBins.stream()
                    .filter(bin -> bin.getName().toLowerCase().contains(binName.toLowerCase()))
                    .collect(Collectors.toList());
            if (filteredBins.isEmpty()) {
                MessageDialogs.showWarning("No matches found!", binFilterDialog);
                return;
            }
        }
        // Search by QC score
        if (qcScore > 0.0) {
            // At or above the cutoff: a bin whose score equals the cutoff is kept.
            filteredBins = filteredBins.stream()
                    .filter(bin -> bin.getQualityScore() >= qcScore)
                    .collect(Collectors.toList());
            if (filteredBins.isEmpty()) {
                MessageDialogs.showWarning("No matches found!", binFilterDialog);
                return;
            }

        }
        // Search by number of carbons
        if (numCarbons > 0) {
            // The carbon count must match exactly; it is not a minimum.
            filteredBins = filteredBins.stream()
                    .filter(bin -> bin.getNumberOfCarbons() == numCarbons)
                    .collect(Collectors.toList());
            if (filteredBins.isEmpty()) {
                MessageDialogs.showWarning("No matches found!", binFilterDialog);
                return;
            }

        }
        // Search by intensity cutoff
        if (intensityCutoff > 0.0) {
            // ABOVE keeps bins at or above the cutoff; any other direction keeps those at or
            // below, so a bin equal to the cutoff passes either way.
            if (cutoffDirection.equals(CutoffDirection.ABOVE)) {
                filteredBins = filteredBins.stream()
                        .filter(bin -> bin.getMedianBasePeakIntensity() >= intensityCutoff)
                        .collect(Collectors.toList());
                if (filteredBins.isEmpty()) {
                    MessageDialogs.showWarning("No matches found!", binFilterDialog);
                    return;
                }
            } else {
                filteredBins = filteredBins.stream()
                        .filter(bin -> bin.getMedianBasePeakIntensity() <= intensityCutoff)
                        .collect(Collectors.toList());
                if (filteredBins.isEmpty()) {
                    MessageDialogs.showWarning("No matches found!", binFilterDialog);
                    return;
                }
            }
        }
        // Filter LTRS bins
        if (binTreeState.isShowAll()) {
            // With showAll set, only bins that have an LTRS reference status other than NONE are
            // kept. Unlike the steps above, an empty result here still goes on to refresh the
            // views.
            filteredBins = filteredBins.stream()
                    .filter(bin -> bin.getLtrsReferenceStatus() != null)
                    .filter(bin -> !bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE))
                    .collect(Collectors.toList());
        }
        if (!filteredBins.isEmpty()) {
            // A set removes duplicates by equals and hashCode but drops any order the tree might
            // otherwise follow.
            filteredBins = filteredBins.stream().collect(Collectors.toSet()); // remove duplicates
        }
        binTree.getTree().clearSelection();
        clearViews();
        // Refresh tree
        binTreeState.setSelectedBins(filteredBins);
        // The filtered bins are stored in binTreeState as selected bins first, so the refresh
        // reads the same set.
        binTree.refreshTree(filteredBins, binTreeState);
        // Disables search on the toolbar after a filter is applied; resetBinFilter does the same.
        toolBar.setSearchEnabled(false);
        binTable.setBins(filteredBins);
        // Save parameter settings and exit dialog
        binFilterDialog.savePreferences();
        // Preferences are saved, and the dialog closed, only after a filter has been applied.
        binFilterDialog.dispose();
    }

    /**
     * Updates approval of each selected bin according to its LTRS status. Bins with status NONE
     * get the approved flag. Approving a TENTATIVE bin makes it CONFIRMED, and disapproving a
     * CONFIRMED bin makes it TENTATIVE. Since approving sets CONFIRMED before the third check,
     * that check still fails because approved is true, so one call never flips a bin twice.
     */
    protected void setApprovedStatus(boolean approved) {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (bins.isEmpty()) return;
        // The tree is not refreshed here; the new status shows when a node is next redrawn.
        for (IROAFeatureBin bin : bins) {
            if (bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE)) {
                bin.setApproved(approved);
            }
            if (bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.TENTATIVE) && approved) {
                bin.setLtrsReferenceStatus(LTRSReferenceStatus.CONFIRMED);
            }
            if (bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.CONFIRMED) && !approved) {
                bin.setLtrsReferenceStatus(LTRSReferenceStatus.TENTATIVE);
            }
        }
    }

    /**
     * Requires results for the active assay under the current search type and a complete
     * experimental design. A design gap also switches to the project setup panel before the error
     * is shown.
     */
    protected void showResultExportDialog() {
        if (searchType.equals(SearchType.TARGETED_IROA) && currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA) && currentProject.getUntargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        if (!currentProject.getExperimentDesign().getSamplesWithIncompleteDesign().isEmpty()) {
            ClusterFinderCore.getMainWindow().showPanel(CFPanels.IROA_PROJECT_SETUP);
            MessageDialogs.showError("Experimental design for some of the samples is not defined.\n" +
                    "Please complete the design to be able to generate the report.", getContentPane());
            return;
        }
        resultExportDialog = new ResultExportDialog(this);
        resultExportDialog.setLocationRelativeTo(getContentPane());
        resultExportDialog.setVisible(true);
    }

    /**
     * Same results check as showResultExportDialog, but without the experimental design check.
     */
    protected void showLibraryExportDialog() {
        if (searchType.equals(SearchType.TARGETED_IROA) && currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA) && currentProject.getUntargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        libraryExportDialog = new IROALibraryExportDialog(this);
        libraryExportDialog.setLocationRelativeTo(getContentPane());
        libraryExportDialog.setVisible(true);
    }

    /**
     * Same results check as the export dialogs; name validation and filtering happen later in
     * saveLibraryToDatabase.
     */
    protected void showSaveLibraryDialog() {
        if (searchType.equals(SearchType.TARGETED_IROA) && currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA) && currentProject.getUntargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showError("No results to export!", getContentPane());
            return;
        }
        saveLibraryDialog = new LibraryUploadDialog(this);
        saveLibraryDialog.setLocationRelativeTo(getContentPane());
        saveLibraryDialog.setVisible(true);
    }

    /**
     * Shows only bins of the given pattern classes, storing the classes both in a new type-filter
     * dialog and in binTreeState. Targeted search reads the targeted results; untargeted search
     * reads the IS-only results for the IS result type, and the untargeted results for Regular and
     * LTRS.
     */
    public void filterByPatternClass(Collection<IROAPatternClass> patterns) {
        resetAllViews();
        // The dialog is used only to hold the classes and is disposed at once.
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        binTypeFilterDialog.setSelectedPatterns(patterns);
        binTypeFilterDialog.dispose();
        binTreeState.setPatternClasses(patterns);
        Collection<IROAFeatureBin> filteredBins;
        Collection<IROAFeatureBin> allBins = new HashSet<>();
        Set<IROAFeatureBin> bins = new HashSet<>();
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            filteredBins = currentProject.getTargetedResultsMap().get(activeAssay);
            if (filteredBins != null) {
                allBins.addAll(filteredBins);
            }
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            // IS reads the IS-only map; Regular and LTRS both read the untargeted map, and another
            // result type adds nothing.
            if (binTreeState.getResultType().equals(DiscoverySearchResultType.IS)) {
                filteredBins = currentProject.getIsOnlyResultsMap().get(activeAssay);
                if (filteredBins != null) {
                    allBins.addAll(filteredBins);
                }
            }
            if (binTreeState.getResultType().equals(DiscoverySearchResultType.Regular) ||
                    binTreeState.getResultType().equals(DiscoverySearchResultType.LTRS)) {
                filteredBins = currentProject.getUntargetedResultsMap().get(activeAssay);
                if (filteredBins != null) {
                    allBins.addAll(filteredBins);
                }
            }
        }
        if (allBins != null) {
            allBins.stream()
                    .filter(bin -> patterns.contains(bin.getIroaPatternClass()))
                    .forEach(bins::add);
        }
        // Unlike applyBinSearchFilter, no LTRS status step is applied here.
        binTree.refreshTree(bins, binTreeState);
        binTable.setBins(bins);
    }

    /**
     * Rebuilds the unfiltered view for the current result type and search type. Untargeted Regular
     * or LTRS results preselect complete-pattern bins when any exist, otherwise every class
     * present. IS results preselect C13 orphans. Targeted search keeps the classes already stored
     * in binTreeState.
     */
    protected void resetBinFilter() {
        resetAllViews();
        Set<IROAFeatureBin> bins = new HashSet<>();
        Collection<IROAFeatureBin> filteredBins = null;
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        // get bin list
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            // Targeted results skip all class selection; only the classes already in binTreeState
            // decide what is shown.
            filteredBins = currentProject.getTargetedResultsMap().get(activeAssay);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            if (binTreeState.getResultType().equals(DiscoverySearchResultType.Regular)
                    || binTreeState.getResultType().equals(DiscoverySearchResultType.LTRS)) {
                filteredBins = currentProject.getUntargetedResultsMap().get(activeAssay);
                if (filteredBins != null) {
                    // show complete-pattern bins if there are any, else all bin types present
                    Set<IROAPatternClass> binTypes = filteredBins.stream()
                            .map(bin -> bin.getIroaPatternClass())
                            .collect(Collectors.toSet());
                    // For example, untargeted bins of classes {C12_ORPHAN, C13_ORPHAN,
                    // COMPLETE_PATTERN} show only complete patterns, while {C12_ORPHAN,
                    // C13_ORPHAN} shows both orphan classes.
                    if (binTypes.contains(IROAPatternClass.COMPLETE_PATTERN)) {
                        binTypeFilterDialog.setSelectedPatterns(Collections.singleton(IROAPatternClass.COMPLETE_PATTERN));
                    } else {
                        binTypeFilterDialog.setSelectedPatterns(binTypes);
                    }
                }
            }
            // IS-only results show C13 orphans only.
            if (binTreeState.getResultType().equals(DiscoverySearchResultType.IS)) {
                filteredBins = currentProject.getIsOnlyResultsMap().get(activeAssay);
                binTypeFilterDialog.setSelectedPatterns(Collections.singleton(IROAPatternClass.C13_ORPHAN));
            }
            // Read back from the dialog, so an untargeted result type that found no bins keeps
            // whatever selection the new dialog starts with.
            binTreeState.setPatternClasses(binTypeFilterDialog.getSelectedPatterns());
        }
        if (filteredBins != null) {
            bins.addAll(filteredBins);
        }
        // Filter bins by type
        Collection<IROAPatternClass> patterns = binTreeState.getPatternClasses();
        // bins is a HashSet, so duplicates across the collected results are gone before this
        // filter.
        filteredBins = bins.stream()
                .filter(bin -> patterns.contains(bin.getIroaPatternClass()))
                .collect(Collectors.toList());
        // Filter LTRS bins
        if (binTreeState.isShowAll()) {
            // The same LTRS status rule as in applyBinSearchFilter: with showAll set, only bins
            // with a status other than NONE remain.
            filteredBins = filteredBins.stream()
                    .filter(bin -> bin.getLtrsReferenceStatus() != null)
                    .filter(bin -> !bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE))
                    .collect(Collectors.toList());
        }
        // refresh tree
        binTree.refreshTree(filteredBins, binTreeState);
        binTable.setBins(filteredBins);
        toolBar.setSearchEnabled(false);
        binTypeFilterDialog.dispose();
    }

    /**
     * Runs for the EXTRACT_MSMS command; each subclass supplies the extraction.
     */
    protected abstract void extractMsms();

    /**
     * Loads the first selected bin into the identity editor, pauses 500 ms on the calling thread,
     * then reloads the bin's identifications and shows the editor. An interrupt during the pause
     * is printed and the remaining steps still run.
     */
    protected void editBin() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).findFirst().orElse(null);
        if (bin == null) return;
        identityEditDialog.clearPanels();
        identityEditDialog.showBin(bin, true);


        // The pause sits between showBin and reloadBinIdentifications; moving either call changes
        // the order in which the editor gets its data.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reloads after the pause, then places and shows the dialog over this panel.
        identityEditDialog.reloadBinIdentifications();
        identityEditDialog.setLocationRelativeTo(getContentPane());
        identityEditDialog.setVisible(true);
    }

    /**
     * Needs a selected bin and at least one library for the active assay. The bin is not passed to
     * the dialog; searchBinVsLib reads the selection again when the search runs.
     */
    private void showSearchBinVsLibDialog() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).findFirst().orElse(null);
        if (bin == null) return;

        // Checks the libraries for the active assay only, not across all assays.
        if (currentProject.getCompoundLibrariesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No libraries selected for assay \"" + activeAssay.getMethodName() + "\"!", getContentPane());
            return;
        }

        // A new dialog replaces the one built in buildLayout each time this opens.
        librarySearchDialog = new LibrarySearchDialog(this);
        librarySearchDialog.setLocationRelativeTo(getContentPane());
        librarySearchDialog.setVisible(true);
    }

    /**
     * Runs identification for the first selected bin against custom libraries only: database
     * search, formula generation and MSMS search are turned off, and the m/z and RT tolerances
     * come from the dialog. Preferences are saved and the dialog disposed before the task is
     * queued.
     */
    protected void searchBinVsLib() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).findFirst().orElse(null);
        if (bin == null) return;
        // Prepare task
        CompoundIdentificationTask task = new CompoundIdentificationTask(currentProject, activeAssay, Collections.singleton(bin));
        // These flags are set before the task is queued, so the task starts with them in place.
        task.setSearchDatabase(false);
        task.setGenerateFormulas(false);
        task.setSearchCustomLibraries(true);
        task.setMsmsSearchEnabled(false);
        task.setMzTolerance(librarySearchDialog.getMassAccuracy());
        task.setRtTolerance(librarySearchDialog.getRtWindow());
        task.addTaskListener(this);
        librarySearchDialog.savePreferences();
        librarySearchDialog.dispose();
        MainWindow.getTaskManager().addTask(task);
    }

    protected abstract void generateFormulas();

    protected abstract void findCorrelatedBins();

    /**
     * Hands the first selected bin to the main window's shared add-to-library dialog; an assay
     * without libraries gets an error instead.
     */
    protected void addBinToLibraryDialog() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .collect(Collectors.toList());
        if (bins.isEmpty()) return;
        if (currentProject.getCompoundLibrariesForMethod(activeAssay).isEmpty()) {
            MessageDialogs.showError("No libraries loaded for assay \"" + activeAssay.getMethodName() + "\"!", getContentPane());
            return;
        }
        // The dialog belongs to the main window and is reused, so it is given the bin each time it
        // opens.
        AddBinToLibraryDialog addBinToLibraryDialog = ClusterFinderCore.getMainWindow().getAddBinToLibraryDialog();
        addBinToLibraryDialog.setBinToAdd(bins.get(0));
        addBinToLibraryDialog.setLocationRelativeTo(getContentPane());
        addBinToLibraryDialog.setVisible(true);
    }

    protected void addBinToLibrary() {
    }

    /**
     * Takes the first selected bin's primary adduct and compound identity and adds them to the
     * LTRS reference panel, showing that panel first. An identity without a primary database ID is
     * refused, and a missing panel returns without a message.
     */
    protected void addCompoundIdToLtrsLibrary() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (bins.isEmpty()) return;
        IROAFeatureBin bin = bins.iterator().next();
        ChemicalModification adduct = bin.getPrimaryAdduct();
        CompoundIdentity identity = bin.getPrimaryIdentity().getCompoundIdentity();
        // A null or empty primary database ID means the identity is not a specific compound from a
        // compound database.
        if (identity.getPrimaryDatabaseId() == null || identity.getPrimaryDatabaseId().isEmpty()) {
            MessageDialogs.showError("Identity must be specific compound from compound database", getContentPane());
            return;
        }
        LtrsReferencePanel panel = (LtrsReferencePanel) ClusterFinderCore.getMainWindow().getPanel(CFPanels.LTRS_REFERENCE_MANAGEMENT);
        if (panel == null) return;
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.LTRS_REFERENCE_MANAGEMENT);
        panel.addFeature(identity, adduct);
    }

    /**
     * Deletes the selected features of one bin after confirmation, then recomputes the bin's
     * suppression correction and reloads it. For example, in a bin of 8 features with 3 selected,
     * 5 remain; selecting all 8 shows an error and removes nothing.
     */
    protected void removeBinPeak() {
        // check selected features
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeature> features = (List<IROAFeature>) selectedNodes.stream().filter(IROAFeature.class::isInstance).map(IROAFeature.class::cast).collect(Collectors.toList());
        if (features.isEmpty()) return;
        // Confirmation comes before any filtering, so a selection spanning several bins is
        // confirmed as a whole but acts only on one.
        if (MessageDialogs.showYesNoDialog("Do you want to delete selected features?", getContentPane()) == 1) return;
        // The first selected feature's parent decides the bin; selected features of other bins are
        // ignored.
        IROAFeatureBin bin = features.toArray(new IROAFeature[features.size()])[0].getParentBin();
        List<IROAFeature> filteredFeatures = features.stream()
                .filter(feature -> feature.getParentBin().equals(bin))
                .collect(Collectors.toList());
        // The count compares only features of that bin, so the bin keeps at least one feature.
        if (filteredFeatures.size() == bin.getFeatures().size()) {
            MessageDialogs.showError("Can not delete all features form the bin!", getContentPane());
            return;
        }
        // The suppression correction coefficients are recomputed after all removals, from the
        // remaining features and the project.
        filteredFeatures.stream().forEach(feature -> bin.removeFeature(feature));
        bin.calculateSupressionCorrectionCoefficients(currentProject);
        binTree.showNodes(filteredFeatures);
        loadBinData(Collections.singleton(bin));
    }

    protected abstract void addPeakToLibrary();

    /**
     * Needs at least two selected bins. The dialog collects the RT window, mass tolerance and the
     * bin whose identity survives; finalizeBinsMerge reads them and performs the merge.
     */
    protected void mergeBins() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (bins.size() < 2) return;
        // Initialize merge dialog
        binMergeDialog = new BinMergeDialog(this, bins);
        // A new merge dialog is built for every request, holding exactly the bins selected now.
        binMergeDialog.setLocationRelativeTo(getContentPane());
        binMergeDialog.setVisible(true);
    }

    /**
     * Opens the merge dialog only when exactly two bins are selected and they are one C12 orphan
     * and one C13 orphan, in either order. Its confirm command is set to FINALIZE_ORPHAN_MERGE;
     * any other selection does nothing and shows no message.
     */
    private void mergeOrphansInBin() {
        List<IROAFeatureBin> bins = binTree.getSelectedObjects().stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .collect(Collectors.toList());
        // Features and other node types do not count toward the two.
        if (bins.size() != 2) return;
        IROAPatternClass type1 = bins.get(0).getIroaPatternClass();
        IROAPatternClass type2 = bins.get(1).getIroaPatternClass();
        if ((type1.equals(IROAPatternClass.C12_ORPHAN) && type2.equals(IROAPatternClass.C13_ORPHAN)) ||
                (type1.equals(IROAPatternClass.C13_ORPHAN) && type2.equals(IROAPatternClass.C12_ORPHAN))) {
            binMergeDialog = new BinMergeDialog(this, bins);
            // Pointing the dialog at FINALIZE_ORPHAN_MERGE sends confirmation to
            // finalizeOrphanMerge rather than finalizeBinsMerge.
            binMergeDialog.setActionCommand(ClusterFinderCommand.FINALIZE_ORPHAN_MERGE.getName());
            binMergeDialog.setLocationRelativeTo(getContentPane());
            binMergeDialog.setVisible(true);
        }
    }

    /**
     * Validates the selected orphans against the dialog's RT window and mass tolerance, then after
     * Yes merges them. It rescores every merged feature with the sample and control 13C
     * incorporation from the search preferences, keeps the approved bin's identifier, swaps the
     * merged bin in for the originals and renormalizes the whole collection.
     */
    private void finalizeOrphanMerge() {
        // filter selected nodes
        List<IROAFeatureBin> bins = binTree.getSelectedObjects().stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .collect(Collectors.toList());
        // Validation messages are shown together, joined by line breaks, and the dialog stays
        // open.
        Collection<String> messages = FeatureBinFilter.validateOrphanMerge(bins,
                binMergeDialog.getRtWindow(), binMergeDialog.getMassTolerance());
        if (!messages.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(messages, "\n"), getContentPane());
            return;
        }
        IROAFeatureBin approvedBin = binMergeDialog.getApprovedBin(); // to preserve the bin ID
        int dialogResult = MessageDialogs.showYesNoDialog("Do you want to merge selected orphans into new bin?", getContentPane());
        // Only 0, the Yes answer, proceeds; any other answer leaves the dialog open and the bins
        // unchanged.
        if (dialogResult == 0) {
            binMergeDialog.savePreferences();
            binMergeDialog.dispose();
            Collection<IROAFeatureBin> allBins = null;
            ParameterSet parameters = null;
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                allBins = currentProject.getTargetedResultsMap().get(activeAssay);
                parameters = currentProject.getAssayPreferences(activeAssay)
                        .getParametersMap()
                        .get(SettingsClassMap.TARGETED_IROA);
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
                parameters = currentProject.getAssayPreferences(activeAssay)
                        .getParametersMap()
                        .get(SettingsClassMap.UNTARGETED_IROA);
            }
            // Both incorporation values come from the preference set of the current search type.
            double control13CIncorporation = ((DoubleParameter) parameters
                    .getParameter("% [13C] incorporation in control"))
                    .getDoubleValue();
            double sample13CIncorporation = ((DoubleParameter) parameters
                    .getParameter("% [13C] incorporation in sample"))
                    .getDoubleValue();
            // Merge bins
            IROAFeatureBin mergedBin = FeatureBinFilter.mergeBins(bins);
            for (IROAFeature feature : mergedBin.getFeatures()) { // recalculate quality scores for all features
                feature.setQualityScore(SpectrumUtils.computeLabelingScore(feature, sample13CIncorporation, control13CIncorporation));
            }
            // finalizeBin runs after every feature has its new score and before the identifier is
            // copied from the approved bin.
            mergedBin.finalizeBin();
            mergedBin.setBinIdentifier(approvedBin.getBinIdentifier()); // to preserve the bin ID
            // removeAll uses equals, so the original orphans leave the collection before the
            // merged bin is added.
            allBins.removeAll(bins);
            allBins.add(mergedBin);
            // Normalization settings come from the assay's NORMALIZATION parameters, whatever the
            // search type.
            ParameterSet normalizationSet = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.NORMALIZATION);
            SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) normalizationSet
                    .getParameter("Suppression correction type")
                    .getValue();
            SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) normalizationSet
                    .getParameter("Sample-to-sample normalization type")
                    .getValue();
            // The whole collection is renormalized and its statistics recomputed after the swap,
            // not only the merged bin.
            BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
            BinNormalizer.calculateStatistics(allBins);
            // Refresh tree
            Set<IROAFeatureBin> selectedBins = binTree.getSelectedBins();
            // The tree's selected bins lose the originals and gain the merged bin; this set fills
            // both tree and table.
            selectedBins.removeAll(bins);
            selectedBins.add(mergedBin);
            // COMPLETE_PATTERN is added to the shown classes when missing, so a merged bin of that
            // class is not filtered out of the tree.
            if (!binTreeState.getPatternClasses().contains(IROAPatternClass.COMPLETE_PATTERN)) {
                binTreeState.getPatternClasses().add(IROAPatternClass.COMPLETE_PATTERN);
            }
            binTable.setBins(selectedBins);
            binTree.refreshTreeWithBin(selectedBins, mergedBin, binTreeState);
            // invokeLater runs the bin load after the events already queued on the event thread,
            // including those from the tree refresh above.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    loadBinData(Collections.singleton(mergedBin));
                }
            });
            updateFilterPreferences();
        }
    }

    /**
     * Like finalizeOrphanMerge but with bin-merge validation. The merged bin also takes the
     * approved bin's LTRS identifier, LTRS status and primary identity. Tandem spectra from all
     * merged features' observed spectra are pooled into a new composite spectrum when there are
     * any; otherwise setCompositeTandemMs is not called.
     */
    private void finalizeBinsMerge() {
        // filter selected nodes
        List<IROAFeatureBin> bins = binTree.getSelectedObjects().stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .collect(Collectors.toList());
        // Validation uses the same RT window and mass tolerance fields as the orphan merge,
        // checked by validateBinMerge.
        Collection<String> messages = FeatureBinFilter.validateBinMerge(bins,
                binMergeDialog.getRtWindow(), binMergeDialog.getMassTolerance());
        if (!messages.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(messages, "\n"), getContentPane());
            return;
        }
        // Read before the confirmation, while the dialog is still open.
        IROAFeatureBin approvedBin = binMergeDialog.getApprovedBin();
        int dialogResult = MessageDialogs.showYesNoDialog("Do you want to merge selected bins?", getContentPane());
        if (dialogResult == 0) {
            binMergeDialog.savePreferences();
            binMergeDialog.dispose();
            Collection<IROAFeatureBin> allBins = null;
            ParameterSet parameters = null;
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                allBins = currentProject.getTargetedResultsMap().get(activeAssay);
                parameters = currentProject.getAssayPreferences(activeAssay)
                        .getParametersMap()
                        .get(SettingsClassMap.TARGETED_IROA);
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
                parameters = currentProject.getAssayPreferences(activeAssay)
                        .getParametersMap()
                        .get(SettingsClassMap.UNTARGETED_IROA);
            }
            double control13CIncorporation = ((DoubleParameter) parameters
                    .getParameter("% [13C] incorporation in control"))
                    .getDoubleValue();
            double sample13CIncorporation = ((DoubleParameter) parameters
                    .getParameter("% [13C] incorporation in sample"))
                    .getDoubleValue();
            // Merge bins
            IROAFeatureBin mergedBin = FeatureBinFilter.mergeBins(bins);
            for (IROAFeature feature : mergedBin.getFeatures()) { // recalculate quality scores for all features
                feature.setQualityScore(SpectrumUtils.computeLabelingScore(feature, sample13CIncorporation, control13CIncorporation));
            }
            mergedBin.finalizeBin();
            // The surviving bin is the one approved in the dialog; all four of its identity values
            // are copied after finalizeBin.
            mergedBin.setBinIdentifier(approvedBin.getBinIdentifier()); // preserve ID, LTRS status and identity
            mergedBin.setLtrsBinIdentifier(approvedBin.getLtrsBinIdentifier());
            mergedBin.setLtrsReferenceStatus(approvedBin.getLtrsReferenceStatus());
            mergedBin.setPrimaryIdentity(approvedBin.getPrimaryIdentity());
            // Every merged feature's observed spectrum is read here, so each must be non-null.
            List<TandemMassSpectrum> tandemMassSpectra = mergedBin.getFeatures().stream()
                    .map(peak -> peak.getObservedSpectrum())
                    .flatMap(compositeTms -> compositeTms.getTandemSpectra().stream())
                    .collect(Collectors.toList());
            // An empty pool leaves the merged bin's composite spectrum as mergeBins produced it.
            if (!tandemMassSpectra.isEmpty()) {
                CompositeTandemMs compositeTandemMs = new CompositeTandemMs(tandemMassSpectra);
                mergedBin.setCompositeTandemMs(compositeTandemMs);
            }
            // The originals leave the collection and the merged bin joins before normalization, as
            // in the orphan merge.
            allBins.removeAll(bins);
            allBins.add(mergedBin);
            ParameterSet normalizationSet = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.NORMALIZATION);
            SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) normalizationSet
                    .getParameter("Suppression correction type")
                    .getValue();
            SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) normalizationSet
                    .getParameter("Sample-to-sample normalization type")
                    .getValue();
            BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
            BinNormalizer.calculateStatistics(allBins);
            // Refresh tree
            binTree.showNodes(bins);
            binTree.expandNodes(Collections.singleton(mergedBin));
            binTree.refreshView();
            binTree.selectBins(Collections.singleton(mergedBin));
            // Here the table shows the whole collection filtered by the current pattern classes,
            // whereas the orphan merge shows the tree's selected bins.
            Collection<IROAPatternClass> classes = getSelectedPatternClasses();
            Collection<IROAFeatureBin> filteredBins = allBins.stream()
                    .filter(bin -> classes.contains(bin.getIroaPatternClass()))
                    .collect(Collectors.toList());
            binTable.setBins(filteredBins);
            updateFilterPreferences();
        }
    }

    /**
     * After OK, splits the first selected bin into C12 and C13 orphan bins with FeatureBinFilter
     * and retests each orphan for a split peak. The orphans replace the parent in the collection,
     * which is then renormalized, and every pattern class is shown so both orphans stay visible.
     */
    private void splitBin() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance)
                .map(IROAFeatureBin.class::cast)
                .findFirst().orElse(null);
        if (bin == null) return;
        // Unlike the Yes/No checks elsewhere, this compares against JOptionPane.OK_OPTION; every
        // other answer cancels.
        int dialogResult = MessageDialogs.showOkCancelDialog("Do you want to split selected bin into C12/C13 orphan bins?", getContentPane());
        if (dialogResult != JOptionPane.OK_OPTION) return;
        Collection<IROAFeatureBin> orphans = FeatureBinFilter.splitIntoOrphans(bin);
        // Each orphan is retested before entering the collection, so its split flag reflects its
        // own composite XIC.
        orphans.forEach(retestedBin -> retestSplitPeak(retestedBin));
        Collection<IROAFeatureBin> allBins = null;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            allBins = currentProject.getTargetedResultsMap().get(activeAssay);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
        }
        // remove takes out the single parent bin; addAll adds every orphan returned.
        allBins.remove(bin);
        allBins.addAll(orphans);
        ParameterSet parameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap()
                .get(SettingsClassMap.NORMALIZATION);
        SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) parameters
                .getParameter("Suppression correction type")
                .getValue();
        SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) parameters
                .getParameter("Sample-to-sample normalization type")
                .getValue();
        BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
        BinNormalizer.calculateStatistics(allBins);
        // selectAll on a new dialog makes every class shown, and binTreeState takes that list
        // before the tree refresh.
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        binTypeFilterDialog.selectAll();
        binTreeState.setPatternClasses(binTypeFilterDialog.getSelectedPatterns());
        binTypeFilterDialog.dispose();
        binTree.refreshTree(allBins, binTreeState);
        // A second new dialog decides the table's bins, so the table follows the class selection
        // the dialog reports.
        Collection<IROAPatternClass> classes = getSelectedPatternClasses();
        Collection<IROAFeatureBin> filteredBins = allBins.stream()
                .filter(binToFilter -> classes.contains(binToFilter.getIroaPatternClass()))
                .collect(Collectors.toList());
        binTable.setBins(filteredBins);
        // Selection is deferred until after the refresh events already queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                binTree.selectBins(orphans);
            }
        });
        updateFilterPreferences();
    }

    /**
     * Clears the split flag and valley RT of the first selected bin. A valley RT of 0 is also what
     * splitBinAtValleyPoint treats as no valley, so the bin can no longer be split at a valley
     * until it is retested.
     */
    private void dismissSplitPeakWarning() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance)
                .map(IROAFeatureBin.class::cast)
                .findFirst().orElse(null);
        if (bin == null) return;
        // Only the flags change; the bin's features and data stay as they are.
        bin.setSplitPeak(false);
        bin.setSplitValleyRt(0.0);
        this.binTree.updateNode(bin);
    }

    /**
     * Runs split detection again on the first selected bin and reports the result, with the valley
     * RT formatted by the configured RT format. The detector's reasoning goes to the log.
     */
    private void retestBinForSplitPeak() {
        IROAFeatureBin bin = binTree.getSelectedObjects().stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast)
                .findFirst().orElse(null);
        if (bin == null) {
            MessageDialogs.showWarning("No bin selected.", getContentPane());
            return;
        }
        // The tree node is updated so the split marker matches the new flag.
        retestSplitPeak(bin);
        binTree.updateNode(bin);
        // The message reads the flag retestSplitPeak just set; when search preferences are
        // missing, the flag is left unchanged and that old value is reported.
        MessageDialogs.showInfo((bin.isSplitPeak()
                        ? "Split peak detected at RT " + ClusterFinderConfiguration.getRtFormat().format(bin.getSplitValleyRt())
                        : "No split peak detected.")
                        + System.lineSeparator() + "Detector reasoning written to the log.",
                getContentPane());
    }

    /**
     * Splits the first selected bin at its stored valley RT; there is no confirmation step.
     */
    private void splitBinAtValley() {
        // check selected bin
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        IROAFeatureBin bin = (IROAFeatureBin) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).findFirst().orElse(null);
        if (bin == null) return;
        splitBinAtValleyPoint(bin);
    }

    /**
     * Logs one warning naming how many files each daughter refused and which ones; nothing is
     * logged when neither refused any.
     */
    private void logSplitRejections(IROAFeatureBin bin,
                                    Collection<String> rejectedByEarly, Collection<String> rejectedByLate) {
        // Returns early so a clean split leaves no log entry.
        if (rejectedByEarly.isEmpty() && rejectedByLate.isEmpty()) {
            return;
        }
        LOG.warn("Split of {}: {} file(s) rejected by the earlier daughter {}, {} by the later daughter {}",
                bin.getName(),
                rejectedByEarly.size(), rejectedByEarly,
                rejectedByLate.size(), rejectedByLate);
    }

    /**
     * Splits a bin at its stored valley RT into an early and a late daughter. Each feature's C12
     * and C13 points go by the RT of their scan: before the valley to early, at or after it to
     * late; points whose scan has no RT are dropped. For example, with valley 4.20, points at
     * 4.10, 4.20 and 4.35 give early 4.10 and late 4.20 and 4.35. The daughters replace the
     * parent, are renormalized with the collection, selected and sent to MSMS pattern analysis.
     */
    public void splitBinAtValleyPoint(IROAFeatureBin bin) {
        double valleyRt = bin.getSplitValleyRt();
        // A valley RT of 0 or less means no valley was found, so nothing is split.
        if (valleyRt <= 0) return;
        IROAFeatureBin earlyBin = new IROAFeatureBin();
        IROAFeatureBin lateBin = new IROAFeatureBin();
        // files whose feature a daughter bin rejects, for the log
        Collection<String> rejectedByEarly = new ArrayList<>();
        // These lists record files only for the log; a rejected feature is left out of its
        // daughter.
        Collection<String> rejectedByLate = new ArrayList<>();
        for (IROAFeature feature : bin.getFeatures()) {
            // Raw map from scan number to RT; the lookups below cast each value to Double.
            Map retentionTimes = feature.getScanRetentionMap();
            // Each daughter feature starts from a one-point range at the parent's RT, with the
            // parent's absolute charge, before any points are added.
            IROAFeature earlyFeature = new IROAFeature(feature.getDataFile(), new Range(feature.getRt()));
            earlyFeature.setCharge(feature.getAbsoluteCharge());

            IROAFeature lateFeature = new IROAFeature(feature.getDataFile(), new Range(feature.getRt()));
            lateFeature.setCharge(feature.getAbsoluteCharge());

            for (MsPoint point : feature.getC12points()) {
                Double rt = (Double) retentionTimes.get(point.getScan());
                if (rt == null) {
                    continue;
                }
                // Strictly before the valley goes early; a point exactly at the valley RT goes
                // late.
                if (rt < valleyRt) {
                    earlyFeature.addC12MsPoint(point, rt);
                } else {
                    lateFeature.addC12MsPoint(point, rt);
                }
            }

            for (MsPoint point : feature.getC13points()) {
                Double rt = (Double) retentionTimes.get(point.getScan());
                if (rt == null) {
                    continue;
                }
                if (rt < valleyRt) {
                    earlyFeature.addC13MsPoint(point, rt);
                } else {
                    lateFeature.addC13MsPoint(point, rt);
                }
            }
            // Only daughters that received points are finalized and offered to their bin.
            // addFeature returning false records the file's name for the log.
            if (!earlyFeature.getC12points().isEmpty() || !earlyFeature.getC13points().isEmpty()) {
                earlyFeature.finalizePeak();
                // A daughter feature is finalized before addFeature, so the bin receives a
                // completed peak.
                if (!earlyBin.addFeature(earlyFeature)) {
                    rejectedByEarly.add(feature.getDataFile().getFileName());
                }
            }
            if (!lateFeature.getC12points().isEmpty() || !lateFeature.getC13points().isEmpty()) {
                lateFeature.finalizePeak();
                if (!lateBin.addFeature(lateFeature)) {
                    rejectedByLate.add(feature.getDataFile().getFileName());
                }
            }
        }
        logSplitRejections(bin, rejectedByEarly, rejectedByLate);
        // If either side ends with no features, the split stops before the project collection is
        // touched; this check comes after the rejections have been logged.
        if (earlyBin.getFeatures().isEmpty() || lateBin.getFeatures().isEmpty()) {
            MessageDialogs.showError("Cannot split bin: all features fall on one side of the valley point.", getContentPane());
            return;
        }
        earlyBin.finalizeBin();
        lateBin.finalizeBin();
        // Flags are cleared and then retested, so each daughter gets a fresh verdict from its own
        // composite XIC.
        earlyBin.setSplitPeak(false);
        earlyBin.setSplitValleyRt(0.0);
        lateBin.setSplitPeak(false);
        lateBin.setSplitValleyRt(0.0);
        retestSplitPeak(earlyBin);
        retestSplitPeak(lateBin);
        // Replace in collection
        Collection<IROAFeatureBin> allBins = null;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            allBins = currentProject.getTargetedResultsMap().get(activeAssay);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
        }
        // The parent bin is swapped for its two daughters in the result collection of the current
        // search type. As with merge, split orphans and delete, the whole collection is then
        // renormalized.
        allBins.remove(bin);
        // Both daughters join the collection before normalization and statistics are recomputed
        // over all of it.
        allBins.add(earlyBin);
        allBins.add(lateBin);
        ParameterSet normalizationSet = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap()
                .get(SettingsClassMap.NORMALIZATION);
        SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) normalizationSet
                .getParameter("Suppression correction type")
                .getValue();
        SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) normalizationSet
                .getParameter("Sample-to-sample normalization type")
                .getValue();
        BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
        BinNormalizer.calculateStatistics(allBins);
        // The parent bin's node and the daughters are handed to the tree before the table is
        // rebuilt.
        binTree.showNodes(Collections.singleton(bin));
        Collection<IROAFeatureBin> splitBins = new ArrayList<>();
        splitBins.add(earlyBin);
        splitBins.add(lateBin);
        binTree.expandNodes(splitBins);
        // The table shows the whole collection limited to the classes reported by a new
        // type-filter dialog.
        Collection<IROAPatternClass> classes = getSelectedPatternClasses();
        Collection<IROAFeatureBin> filteredBins = allBins.stream()
                .filter(b -> classes.contains(b.getIroaPatternClass()))
                .collect(Collectors.toList());
        binTable.setBins(filteredBins);
        // Selection of both daughters runs after the events already queued by the tree updates.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                binTree.selectBins(splitBins);
            }
        });
        updateFilterPreferences();
        // MSMS pattern analysis starts last, after the views are updated; identification follows
        // when it finishes.
        runMsmsPatternAnalysis(splitBins);
    }

    /**
     * Runs FragmentAnalysisTask on the given bins with re-extraction forced on and settings read
     * from the user preference node of the MSMS setup dialog. Without stored values it uses 50 ppm
     * precursor error, 0.3 relative intensity, 20 ppm pattern error, 5 formula error, 400 upper
     * mass cutoff and 0.2 RI difference. When the task finishes, identification is queued on the
     * same bins.
     */
    private void runMsmsPatternAnalysis(Collection<IROAFeatureBin> bins) {
        Preferences prefs = Preferences.userRoot()
                .node("com.solleren.IroaMsmsPatternAnalysisSetupDilaog");
        // Stored in selectedMzValue but passed in the precursor tolerance position of
        // FragmentAnalysisTask, the same slot runIroaMsmsAnalysis fills from
        // getPrecursorMzTolerance.
        double selectedMzValue = prefs.getDouble("MSMS_PRECURSOR_MASS_ERROR", 50d);
        MassErrorType massErrorType = MassErrorType.getTypeByName(prefs
                .get("PRECURSOR_MASS_ERROR_TYPE", MassErrorType.ppm.name()));
        double intensityCutoff = prefs.getDouble("MSMS_RELATIVE_INTENSITY_CUTOOF", 0.3d);
        double patternMassError = prefs.getDouble("PATTERN_MASS_ERROR", 20d);
        MassErrorType fragmentMassErrorType = MassErrorType.getTypeByName(prefs
                .get("FRAGMENT_MASS_ERROR_TYPE", MassErrorType.ppm.name()));
        double massErrorForFormulaGeneration = prefs.getDouble("FORMULA_MASS_ERROR", 5d);
        double upperMassCutoff = prefs.getDouble("MFG_UPPER_MASS_CUTOFF", 400d);
        double riTolerance = prefs.getDouble("MAX_RI_DIFFERENCE", 0.2d);
        // The isolation window comes from the project's search preferences, not from the
        // preference node.
        FragmentAnalysisTask patternTask = new FragmentAnalysisTask(bins, true,
                selectedMzValue, massErrorType, intensityCutoff, getPrecursorIsolationWindow(),
                patternMassError, fragmentMassErrorType, massErrorForFormulaGeneration, upperMassCutoff, riTolerance);
        // run compound identification on the bins once the pattern analysis has finished
        patternTask.addTaskListener(new TaskListener() {
            // An anonymous listener is used, so its FINISHED handling runs here and not in this
            // handler's statusChanged.
            @Override
            public void statusChanged(TaskStatusEvent status) {
                // The listener removes itself on any final state, so it acts at most once per
                // task; only FINISHED goes on to queue identification.
                if (status.getState() == TaskState.FINISHED || status.getState() == TaskState.ERROR || status.getState() == TaskState.CANCELED) {
                    ((BaseTask) status.getTask()).removeTaskListener(this);
                }
                if (status.getState() == TaskState.FINISHED) {
                    // The identification task reports to this handler, so its result reaches
                    // onIroaSearchFinished through statusChanged.
                    CompoundIdentificationTask task = new CompoundIdentificationTask(currentProject, activeAssay, bins);
                    task.addTaskListener(BinSelectionHandler.this);
                    MainWindow.getTaskManager().addTask(task);
                }
            }
        });
        MainWindow.getTaskManager().addTask(patternTask);
    }

    /**
     * Reads "Precursor isolation window, Da" from the preferences of the current search type; any
     * other search type gets 0.5.
     */
    private double getPrecursorIsolationWindow() {
        // The default applies only when searchType is neither targeted nor untargeted.
        double isolationWindow = 0.5d;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            isolationWindow = ((DoubleParameter) currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.TARGETED_IROA)
                    .getParameter("Precursor isolation window, Da"))
                    .getDoubleValue();
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            isolationWindow = ((DoubleParameter) currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.UNTARGETED_IROA)
                    .getParameter("Precursor isolation window, Da"))
                    .getDoubleValue();
        }
        return isolationWindow;
    }

    /**
     * Recomputes a bin's split-peak flag and valley RT from the composite XIC of all its features.
     * Too few points clears both values; missing search preferences leave them unchanged;
     * otherwise PeakSplitter.detectSplit decides, using the smoothed curve together with the raw
     * intensities and the cutoffs from the preferences.
     */
    private void retestSplitPeak(IROAFeatureBin bin) {
        // A null bin or one without features is logged and left as it is.
        if (bin == null || bin.getFeatures().isEmpty()) {
            LOG.warn("Split-peak retest skipped: bin is null or holds no features");
            return;
        }
        // the test runs on the composite XIC of the bin
        PeakSplitter.XicSplit composite = PeakSplitter.buildCompositeXic(bin);
        // Too short a composite XIC counts as no split: the flag and valley RT are cleared rather
        // than kept.
        if (!composite.hasEnoughPoints()) {
            LOG.info("Split-peak retest [{}]: composite XIC has too few points to test ({})",
                    bin.getBinIdentifier(), composite.getIntensities().length);
            bin.setSplitPeak(false);
            bin.setSplitValleyRt(0.0);
            return;
        }
        // The describe output is logged before detection, so the log shows the input the detector
        // saw.
        LOG.info("Split-peak retest [{}]: {}", bin.getBinIdentifier(),
                PeakSplitter.describe(bin, composite));
        double[] intensities = composite.getIntensities();
        double[] times = composite.getTimes();
        // get filter params
        ParameterSet parameterSet = null;
        // The preference set follows the search type; another search type leaves it null and is
        // handled just below.
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            parameterSet = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.TARGETED_IROA);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            parameterSet = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.UNTARGETED_IROA);
        }
        // Unlike the too-few-points case, missing preferences keep the old flags.
        if (parameterSet == null) {
            // no search parameters: leave the split flags unchanged
            LOG.warn("Split-peak retest [{}] abandoned: no search parameters for search type {} and assay {}"
                    + " - the bin keeps whatever split flag it already had", bin.getBinIdentifier(), searchType, activeAssay);
            return;
        }
        // The smoothing width and the base peak cutoff are cast to int and Integer, so those
        // preferences must hold integer values.
        int smoothingFilterWidth = (int) parameterSet
                .getParameter("Chromatogram smoothing (Weighted Moving Average) filter width, scans")
                .getValue();
        double intensityCutoff = ((DoubleParameter) parameterSet
                .getParameter("Relative intensity cutoff for splitting overlapping peaks (0.00 - 1.00)"))
                .getDoubleValue();
        // The base peak minimum is widened to double to match the detector's parameter type.
        double baseIntensityCutoff = ((Integer) parameterSet
                .getParameter("Minimum base peak intensity for the feature")
                .getValue())
                .doubleValue();
        // The weighted moving average of the given width smooths the curve; the raw intensities
        // are passed as well, and the last argument is passed as true.
        PeakSplitter.SplitOutcome outcome = PeakSplitter.detectSplit(new CurveSmoother(smoothingFilterWidth).smooth(times, intensities),
                intensities, times, intensityCutoff, baseIntensityCutoff, bin.getBinIdentifier(), true);
        // The valley RT is stored even when no split is found, taking whatever the outcome
        // reports.
        bin.setSplitPeak(outcome.isSplitPeak());
        bin.setSplitValleyRt(outcome.getValleyRt()); // set valley point for split
    }

    /**
     * Removes the selected bins from the search type's result collection after Yes, renormalizes
     * the remaining bins, takes them out of the tree and refills the table with the remaining bins
     * of the shown classes.
     */
    protected void deleteBin() {
        Collection selectedNodes = binTree.getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (bins.isEmpty()) return;
        // Only 0, the Yes answer, continues; any other answer cancels with nothing changed.
        int dialogResult = MessageDialogs.showYesNoDialog("Do you want to delete selected bin and it's component features?", getContentPane());
        if (dialogResult != 0) return;
        // Views are cleared before the collection changes, so no view still shows a removed bin.
        resetAllViews();
        Collection<IROAFeatureBin> allBins = null;
        // Remove from assay results collections
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            // The project's own collection is edited in place, so the removal is part of the
            // project's results.
            allBins = currentProject.getTargetedResultsMap().get(activeAssay);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
        }
        // removeAll compares by equals, removing every selected bin found in the collection.
        allBins.removeAll(bins);
        ParameterSet normalizationSet = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.NORMALIZATION);
        SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) normalizationSet.getParameter("Suppression correction type").getValue();
        SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) normalizationSet.getParameter("Sample-to-sample normalization type").getValue();
        // The rest of the collection is renormalized and its statistics recomputed, as after
        // merges and splits.
        BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
        BinNormalizer.calculateStatistics(allBins);
        // Remove nodes from tree
        binTree.removeObjects(bins);
        // The stats view is updated after the tree nodes have been removed.
        updateFilterPreferences();
        // The table's contents follow the pattern classes reported by a new type-filter dialog,
        // not the tree's selected bins.
        Collection<IROAPatternClass> classes = getSelectedPatternClasses();
        Collection<IROAFeatureBin> filteredBins = allBins.stream()
                .filter(bin -> classes.contains(bin.getIroaPatternClass()))
                .collect(Collectors.toList());
        binTable.setBins(filteredBins);
    }

    // File control dialogs
    protected void exportLibrary() {
        // Builds an IroaLibraryExporter from the export dialog's format, bin category, quality
        // cutoff and orphan flag, writing to the chosen file with its extension changed to the
        // format's. A null file returns with the dialog open.
        File exportFile = libraryExportDialog.getSelectedFile();
        if (exportFile == null) return;
        MsLibraryFormat libraryFormat = libraryExportDialog.getExportFormat();
        IROABinExportCategory exportCategory = libraryExportDialog.getBinExportCategory();
        double qcScoreCutoff = libraryExportDialog.getQcScoreCutoff();
        boolean binsAndOrphans = libraryExportDialog.isIncludeOrphans();
        // The extension follows the format, so a name chosen with another extension is rewritten.
        File libraryFile = DirectoryUtils.changeExtension(exportFile, libraryFormat.getFileExtension());
        // Project and assay come from ClusterFinderCore, not from the panel's own fields; the
        // local activeAssay hides the field.
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        AssayMethod activeAssay = project.getActiveAssay();
        // The dialog's average-MSMS choice is what the exporter receives as onlyPassingFilter.
        boolean onlyPassingFilter = libraryExportDialog.isAverageMsmsSelected();
        IroaLibraryExporter task = new IroaLibraryExporter(project, activeAssay,
                searchType, libraryFormat, exportCategory, qcScoreCutoff,
                binsAndOrphans, libraryFile, onlyPassingFilter);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
        libraryExportDialog.dispose();
    }

    /**
     * Checks that a file and a bin category are chosen and that FeatureBinFilter leaves something
     * to export. It then queues ResultsExporter for the Regular report type or
     * IroaResultsExportTask for the Detailed one.
     */
    protected void exportStats() {
        File exportFile = resultExportDialog.getExportFile();
        if (exportFile == null) return;
        // A null category is shown as an error over the dialog, which stays open.
        IROABinExportCategory exportCategory = resultExportDialog.getBinExportCategory();
        if (exportCategory == null) {
            MessageDialogs.showError("Feature subset for export not defined", resultExportDialog);
            return;
        }
        double qcScoreCutoff = resultExportDialog.getQcScoreCutoff();
        boolean binsAndOrphans = resultExportDialog.isIncludeOrphans();
        // The path is given the TSV extension and passed on as the export directory.
        File exportDirectory = DirectoryUtils.changeExtension(exportFile, MsLibraryFormat.TSV.getFileExtension());
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        AssayMethod selectedAssay = project.getActiveAssay();
        // With all assays combined, the assay becomes null; the check below then gathers bins of
        // every assay, and the export tasks receive null.
        if (resultExportDialog.isCombineAllAssays()) {
            selectedAssay = null;
        }
        // This collection serves only the emptiness check; the export tasks collect their own
        // bins.
        Collection<IROAFeatureBin> completeBins = new ArrayList<>();
        if (selectedAssay != null) {
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                completeBins.addAll(project.getTargetedResultsMap().get(selectedAssay));
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                completeBins.addAll(project.getUntargetedResultsMap().get(selectedAssay));
            }
        } else {
            for (AssayMethod method : project.getAssays()) {
                if (searchType.equals(SearchType.TARGETED_IROA)) {
                    completeBins.addAll(project.getTargetedResultsMap().get(method));
                }
                if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                    completeBins.addAll(project.getUntargetedResultsMap().get(method));
                }
            }
        }
        // refuse the export when the current settings select no features
        Collection<IROAFeatureBin> filteredBins = FeatureBinFilter.filterBins(
                completeBins, qcScoreCutoff, binsAndOrphans, exportCategory);
        // The check uses the same cutoff, orphan flag and category that the export tasks receive.
        if (filteredBins.isEmpty()) {
            MessageDialogs.showWarning("Nothing to export when using selected settings", resultExportDialog);
            return;
        }
        // The design name is used by the Regular report only.
        BinViewMode binViewMode = resultExportDialog.getReportType();
        Task task = null;
        // A report type other than Regular or Detailed leaves task null, and the dialog then stays
        // open with nothing queued.
        if (binViewMode.equals(BinViewMode.Regular)) {
            String design = resultExportDialog.getSelectedDesign();
            task = new ResultsExporter(project, selectedAssay, design,
                    searchType, exportCategory, qcScoreCutoff, binsAndOrphans, exportDirectory);
        }
        if (binViewMode.equals(BinViewMode.Detailed)) {
            task = new IroaResultsExportTask(project, selectedAssay,
                    searchType, exportCategory, qcScoreCutoff, exportDirectory);
        }
        // The dialog is disposed only once a task has been queued.
        if (task != null) {
            task.addTaskListener(this);
            MainWindow.getTaskManager().addTask(task);
            resultExportDialog.dispose();
        }
    }

    /**
     * Checks the library name is non-empty and not already used, filters the bins, builds a
     * CompoundLibrary with the dialog's type and the assay's polarity, and queues
     * IroaLibrarySaveTask with the 13C incorporation of sample and control. Validation errors are
     * shown together over the dialog, which stays open.
     */
    protected void saveLibraryToDatabase() {
        Collection<IROAFeatureBin> completeBins = new ArrayList<>();
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            completeBins.addAll(currentProject.getUntargetedResultsMap().get(activeAssay));
        }
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            completeBins.addAll(currentProject.getTargetedResultsMap().get(activeAssay));
        }
        // Both name errors can appear together, for example an empty name that the availability
        // check also rejects.
        ArrayList<String> validationErrors = new ArrayList<>();
        String libraryName = saveLibraryDialog.getLibraryName();
        if (libraryName.isEmpty()) {
            validationErrors.add("Library name can not be empty");
        }
        boolean available = false;
        // A failed lookup leaves available false and so is reported as a name already in use.
        try {
            available = LibraryDao.isLibraryNameAvailable(libraryName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!available) {
            validationErrors.add("Different library named \"" + libraryName + "\" already exists.\n" +
                    "Please select unique name!");
        }
        if (!validationErrors.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(validationErrors, "\n"), saveLibraryDialog);
            return;
        }
        // The general filter uses the dialog's quality cutoff, orphan flag and category.
        Collection<IROAFeatureBin> filteredBins = FeatureBinFilter.filterBins(
                completeBins, saveLibraryDialog.getQcScoreCutoff(),
                saveLibraryDialog.isIncludeOrphans(),
                saveLibraryDialog.getBinExportCategory());
        // For the LTRS reference category, the filter result is replaced with untargeted bins
        // whose identifier starts with the LTRS bin prefix and whose status is CONFIRMED, whatever
        // the search type or quality cutoff.
        if (saveLibraryDialog.getBinExportCategory().equals(IROABinExportCategory.LTRS_REFERENCE_IROA_BINS)) {
            filteredBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream()
                    .filter(bin -> bin.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName()))
                    .filter(bin -> bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.CONFIRMED))
                    .collect(Collectors.toList());
        }
        if (filteredBins.isEmpty()) {
            MessageDialogs.showError("No features to upload using selected filtering options.", saveLibraryDialog);
            return;
        }
        // The name is read from the dialog again, returning the same text that was validated
        // above.
        CompoundLibrary library = new CompoundLibrary(saveLibraryDialog.getLibraryName(), saveLibraryDialog.getLibraryDescription());
        library.setLibraryType(saveLibraryDialog.getLibraryType());
        library.setPolarity(activeAssay.getPolarity());
        ParameterSet parameters = null;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            parameters = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.TARGETED_IROA);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            parameters = currentProject.getAssayPreferences(activeAssay)
                    .getParametersMap()
                    .get(SettingsClassMap.UNTARGETED_IROA);
        }
        // Incorporation values come from the current search type's preferences and are passed to
        // the save task with the bins.
        double control13CIncorporation = ((DoubleParameter) parameters
                .getParameter("% [13C] incorporation in control"))
                .getDoubleValue();
        double sample13CIncorporation = ((DoubleParameter) parameters
                .getParameter("% [13C] incorporation in sample"))
                .getDoubleValue();
        // Preferences are saved and the dialog disposed after the task is queued.
        IroaLibrarySaveTask task = new IroaLibrarySaveTask(library, filteredBins, control13CIncorporation, sample13CIncorporation);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
        saveLibraryDialog.savePreferences();
        saveLibraryDialog.dispose();
    }

    /**
     * Handles finished tasks that report to this handler, matching the exact runtime class, so
     * subclasses of these task types reach no branch. The listener is removed only on FINISHED; an
     * error or cancel just refreshes the main window's status.
     */
    @Override
    public void statusChanged(TaskStatusEvent status) {
        if (status.getState() == TaskState.FINISHED) {
            ((BaseTask) status.getTask()).removeTaskListener(this);
            // getClass().equals chooses at most one handler per task, since the four classes
            // differ.
            if (status.getTask().getClass().equals(CompoundIdentificationTask.class)) {
                onIroaSearchFinished((CompoundIdentificationTask) status.getTask());
            }
            if (status.getTask().getClass().equals(FragmentAnalysisTask.class)) {
                onMsmsPatternFinished((FragmentAnalysisTask) status.getTask());
            }
            if (status.getTask().getClass().equals(IroaChromatogramTask.class)) {
                onReintegrationFinished((IroaChromatogramTask) status.getTask());
            }
            if (status.getTask().getClass().equals(IroaMsmsExtractionTask.class)) {
                onMsmsAnalysisFinished((IroaMsmsExtractionTask) status.getTask());
            }
        }
        // Failed or cancelled tasks keep this listener registered.
        if (status.getState() == TaskState.ERROR || status.getState() == TaskState.CANCELED) {
            MainWindow.refreshStatus();
        }
    }

    /**
     * Clears the views, refreshes the tree and fills the table with the tree's selected bins.
     * After the events already queued, it selects the processed bins in the tree. Synchronized on
     * this handler, like the other completion handlers.
     */
    protected synchronized void onIroaSearchFinished(CompoundIdentificationTask task) {
        resetAllViews();
        Collection<IROAFeatureBin> processedBins = task.getFeatureBins();
        binTree.refreshView();
        binTable.setBins(binTree.getSelectedBins());
        // A HashSet copy of the task's bins is handed to the tree for selection.
        SwingUtilities.invokeLater(() -> binTree.selectBins(new HashSet<>(processedBins)));
    }

    /**
     * Rebuilds the unfiltered view for the new results, then clears the task manager's list and
     * refreshes the status.
     */
    protected synchronized void onMsmsAnalysisFinished(IroaMsmsExtractionTask task) {
        resetAllViews();
        resetBinFilter();
        // Clears the whole task list, not only this task's entry.
        MainWindow.getTaskManager().getTaskList().clear();
        MainWindow.refreshStatus();
    }

    /**
     * Shows the task's warnings, then rebuilds each reintegrated feature from its XIC points,
     * dividing them into C12 and C13 at the midpoint m/z of the bin's isotopic pattern. Features
     * new to the bin are added to it, the bin is finalized, the collection renormalized, new
     * features added to the tree and the first feature selected. The bin is taken from the first
     * XIC's feature.
     */
    protected synchronized void onReintegrationFinished(IroaChromatogramTask task) {
        Collection<ExtractedIROAPeakChromatogram> xics = task.getChromatograms();
        Collection<String> messages = task.getWarnings();
        // Warnings are shown even when some XICs were extracted; the steps below still run.
        if (!messages.isEmpty()) {
            new TaskError("Bin reintegration log",
                    "The following problems were found during bin features reintegration:",
                    StringUtils.join(messages, "\n"),
                    getContentPane());
        }
        // No chromatograms means nothing changes, after any warnings have been shown.
        if (xics == null || xics.isEmpty()) return;
        IROAFeatureBin bin = xics.iterator().next().getParentFeature().getParentBin();
        // midpoint m/z of the isotopic pattern separates C12 from C13 points
        MsPoint[] isotopePattern = bin.getIsotopicPattern();
        // Midpoint between the first and last isotope m/z. For example, 180.06 and 186.08 give
        // 180.06 + 6.02 / 2 = 183.07, and a point at exactly 183.07 counts as C12 because the test
        // is at or below.
        double delta = isotopePattern[0].getMz() + (isotopePattern[isotopePattern.length - 1].getMz() - isotopePattern[0].getMz()) / 2.0d;
        Collection<IROAFeature> newFeatures = new ArrayList<>();
        for (ExtractedIROAPeakChromatogram xic : xics) {
            IROAFeature feature = xic.getParentFeature();
            // Old points are removed first, so the feature holds only points from the new
            // chromatogram.
            feature.clearDataPoints();
            for (Map.Entry<MsPoint, Double> point : xic.getPointRtMap().entrySet()) {
                if (point.getKey().getMz() <= delta) {
                    feature.addC12MsPoint(point.getKey(), point.getValue());
                } else {
                    feature.addC13MsPoint(point.getKey(), point.getValue());
                }
            }
            feature.finalizePeak();
            // Add feature to bins
            if (!bin.getFeatures().contains(feature)) {
                // contains decides which features are new; only these go to the tree below.
                bin.addFeature(feature);
                newFeatures.add(feature);
            }
        }
        // The bin is finalized once, after all of its features have been rebuilt.
        bin.finalizeBin();
        Collection<IROAFeatureBin> allBins = null;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            allBins = currentProject.getTargetedResultsMap().get(activeAssay);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            allBins = currentProject.getUntargetedResultsMap().get(activeAssay);
        }
        // A missing or empty collection stops before normalization, tree update and selection.
        if (allBins == null || allBins.isEmpty()) return;
        ParameterSet parameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap()
                .get(SettingsClassMap.NORMALIZATION);
        SuppressionCorrectionType suppressionCorrectionType = (SuppressionCorrectionType) parameters
                .getParameter("Suppression correction type")
                .getValue();
        SampleToSampleNormalizationType sampleCorrectionType = (SampleToSampleNormalizationType) parameters
                .getParameter("Sample-to-sample normalization type")
                .getValue();
        BinNormalizer.normalize(allBins, suppressionCorrectionType, sampleCorrectionType);
        BinNormalizer.calculateStatistics(allBins);
        // Existing features are already in the tree; only the added ones are inserted.
        if (!newFeatures.isEmpty()) {
            binTree.getTree().addFeatures(newFeatures);
        }
        // Selection is left to the subclass through selectFeatureBin.
        selectFeatureBin(xics.iterator().next().getParentFeature());
    }

    /**
     * Clears the task list, reloads the project view for the active assay and selects the first
     * bin processed by the task.
     */
    synchronized private void onMsmsPatternFinished(FragmentAnalysisTask task) {
        MainWindow.getTaskManager().getTaskList().clear();
        MainWindow.refreshStatus();
        // loadProject clears and rebuilds everything, so earlier filters are replaced by the
        // default pattern classes.
        loadProject(currentProject, activeAssay);
        // The first bin in the task's collection is the one selected.
        IROAFeatureBin bin = task.getBins().iterator().next();
        if (bin != null) {
            binTree.selectBins(Collections.singleton(bin));
        }
    }

    /**
     * Routes a tree selection by node type. Any bins load bin data; otherwise any features load
     * feature data. Otherwise a spectrum collection, a single tandem spectrum and a consensus
     * spectrum are each tested in turn and traced back to their owning feature or bin through
     * findUserObject.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The tree passed in the event is used, not the binTree field.
        Collection selectedNodes = ((BinTree) e.getSource()).getSelectedObjects();
        if (selectedNodes.isEmpty()) return;
        // Bins take priority: a mixed selection of bins and features loads only the bins.
        List<IROAFeatureBin> bins = (List<IROAFeatureBin>) selectedNodes.stream()
                .filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
        if (!bins.isEmpty()) {
            loadBinData(bins);
            return;
        }
        // Reached only when no bin is selected.
        List<IROAFeature> peaks = (List<IROAFeature>) selectedNodes.stream()
                .filter(IROAFeature.class::isInstance).map(IROAFeature.class::cast).collect(Collectors.toList());
        if (!peaks.isEmpty()) {
            loadFeatureData(peaks);
            return;
        }
        // o.getClass().isAssignableFrom(X.class) is true when the node's runtime class is X or a
        // supertype of it, so nodes of a subclass of X do not match.
        TandemMassSpectrumCollection compositeMsn = (TandemMassSpectrumCollection) selectedNodes.stream()
                .filter(o -> o.getClass().isAssignableFrom(TandemMassSpectrumCollection.class))
                .map(TandemMassSpectrumCollection.class::cast).findFirst().orElse(null);
        if (compositeMsn != null) {
            // The user object found for the spectrum collection is cast to IROAFeature.
            peaks = Collections.singletonList((IROAFeature) binTree.findUserObject(compositeMsn));
            loadFeatureData(peaks);
        }
        // Not exclusive of the case above: if several spectrum types are selected, each one
        // triggers its own load.
        TandemMassSpectrum tandemSpectrum = (TandemMassSpectrum) selectedNodes.stream()
                .filter(o -> o.getClass().isAssignableFrom(TandemMassSpectrum.class))
                .map(TandemMassSpectrum.class::cast).findFirst().orElse(null);
        if (tandemSpectrum != null) {
            // Two findUserObject steps lead from the tandem spectrum to the feature; the second
            // result is cast to IROAFeature.
            Object node = binTree.findUserObject(tandemSpectrum);
            IROAFeature peak = (IROAFeature) binTree.findUserObject(node);
            loadFeatureData(Collections.singletonList(peak));
            msmsPanel.showSpectrum(tandemSpectrum);
        }
        // A consensus spectrum may belong to a feature or to a bin; each owner type loads its own
        // view.
        CompositeTandemMs consensusSpectrum = (CompositeTandemMs) selectedNodes.stream()
                .filter(o -> o.getClass().isAssignableFrom(CompositeTandemMs.class))
                .map(CompositeTandemMs.class::cast).findFirst().orElse(null);
        if (consensusSpectrum != null) {
            Object node = binTree.findUserObject(consensusSpectrum);
            // For a feature, its data loads and the MSMS view shows the consensus spectrum with
            // that feature.
            if (node instanceof IROAFeature) {
                IROAFeature peak = (IROAFeature) node;
                loadFeatureData(Collections.singletonList(peak));
                msmsPanel.showFeatureSpectra(consensusSpectrum, peak);
            }
            // For a bin, only the bin data loads; the MSMS view fills through the bin loader.
            if (node instanceof IROAFeatureBin) {
                IROAFeatureBin bin = (IROAFeatureBin) node;
                loadBinData(Collections.singletonList(bin));
            }
        }
    }

    /**
     * Loads the given features behind a ProgressDialog; BinDataLoader's feature branch fills the
     * views.
     */
    private void loadFeatureData(List<IROAFeature> features) {
        BinDataLoader loader = new BinDataLoader(features);
        progressDialog = new ProgressDialog("Loading feature data ...", getContentPane(), loader);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    /**
     * Loads bin data for at most the first 10 bins in iteration order; for example, 25 selected
     * bins show 10, and the first of them becomes activeBin.
     */
    public void loadBinData(Collection<IROAFeatureBin> bins) {
        // show at most 10 bins
        Collection<IROAFeatureBin> visibleBins = bins;
        // A collection of exactly 10 is passed through without a copy.
        if (bins.size() > 10) {
            visibleBins = bins.stream().limit(10).collect(Collectors.toList());
        }
        // A new loader and progress dialog are created for every load; progressDialog keeps only
        // the latest.
        BinDataLoader loader = new BinDataLoader(visibleBins);
        progressDialog = new ProgressDialog("Loading bin data ...", getContentPane(), loader);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    /**
     * Hook for subclasses. buildLayout passes it to SpectrumPanel, so only its value at layout
     * time counts.
     */
    protected boolean isSpectraOnlyView() {
        return false;
    }

    /**
     * Hook for subclasses; passed to RawDataReader.readPoints as the tolerance when S1 points are
     * read.
     */
    protected double getDefaultTolerance() {
        return 0.0d;
    }

    /**
     * Makes loadS1Scan run when the spectrum panel signals its S1 tab, so the S1 scan loads on
     * demand.
     */
    protected void refreshSpectrum() {
        spectraPanel.addS1TabListener(this::loadS1Scan);
    }

    // Bin whose S1 scan was last requested and the bin it was last rendered for.
    private IROAFeatureBin s1ScanBin;
    /**
     * A null value, or a value different from s1ScanBin, makes loadS1Scan load again.
     */
    private IROAFeatureBin loadedS1ScanBin;

    /**
     * Loads the S1 spectrum for the last requested bin in the background, unless it is already shown.
     */
    private void loadS1Scan() {
        // Nothing to do if no bin was requested or the requested bin is already shown; the
        // comparison uses equals.
        if (s1ScanBin == null || s1ScanBin.equals(loadedS1ScanBin)) {
            return;
        }
        // Each request gets its own loader and a local progress dialog.
        S1ScanLoader loader = new S1ScanLoader(s1ScanBin);
        ProgressDialog progress = new ProgressDialog("Loading S1 scan ...", getContentPane(), loader);
        progress.setLocationRelativeTo(getContentPane());
        progress.setVisible(true);
    }

    /**
     * Background wrapper around loadS1ScanFor for a fixed bin.
     */
    private class S1ScanLoader extends BackgroundTask {
        private final IROAFeatureBin bin;

        S1ScanLoader(IROAFeatureBin bin) {
            this.bin = bin;
        }

        /**
         * Returns null since the loader produces no value; the result is the S1 panel's content.
         */
        @Override
        public Void computeInBackground() {
            loadS1ScanFor(bin);
            return null;
        }
    }

    /**
     * Loads the S1 spectrum of the bin; on failure the S1 panel is cleared and the error is logged.
     */
    private void loadS1ScanFor(IROAFeatureBin bin) {
        // Any failure while reading or plotting is caught here, so the caller never sees it.
        try {
            loadScanData(bin);
            // Set only after success, so a failed bin is loaded again on the next S1 tab request.
            loadedS1ScanBin = bin;
        } catch (Exception ex) {
            // The bin's identifier is logged, or null when no bin is given, with the exception's
            // stack trace.
            LOG.warn("Failed to load S1 scan for bin {}: {}", bin != null ? bin.getBinIdentifier() : null, ex.getMessage(), ex);
            spectraPanel.showAverageSpectrum((AverageMassSpectrum) null);
            loadedS1ScanBin = null;
        }
    }

    /**
     * Number of scans to include on each side of the representative peak apex (default 2), from
     * the assay's untargeted-IROA preferences.
     */
    private int getS1ScanWidth() {
        // Always reads the untargeted preferences, whatever the search type.
        ParameterSet params = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
        // A missing parameter set, a missing parameter or a parameter of another type all fall
        // back to 2.
        if (params != null && params.getParameter("S1 scan width, scans either side of apex")
                instanceof IntegerParameter) {
            IntegerParameter p = (IntegerParameter) params.getParameter("S1 scan width, scans either side of apex");
            return p.getIntegerValue();
        }
        return 2;
    }

    /** Largest-area feature from an enabled LTRS data file, else the bin's representative feature. */
    private IROAFeature findBestFeature(IROAFeatureBin bin) {
        // Control files are the enabled data files of enabled LTRS samples for the active assay;
        // features from other files are ignored.
        Set<DataFile> enabledControlFiles = currentProject.getExperimentDesign().getSamples().stream()
                .filter(ControlLevel::isLtrsSample).filter(ExperimentalSample::isEnabled)
                .flatMap(s -> s.getDataFilesForMethod(activeAssay).stream())
                .filter(DataFile::isEnabled)
                .collect(Collectors.toSet());
        // For example, LTRS features with total areas 1.2e6, 3.4e6 and 0.9e6 give the one at
        // 3.4e6; with no LTRS feature, the bin's representative feature is used.
        IROAFeature rep = bin.getFeatures().stream()
                .filter(f -> f.getDataFile() != null && enabledControlFiles.contains(f.getDataFile()))
                .max(Comparator.comparingDouble(IROAFeature::getTotalArea))
                .orElse(null);
        // The fallback can still be null; callers check for that.
        return rep != null ? rep : bin.getRepresentativeFeature();
    }

    /**
     * Splits the S1 points into the clusters found by {@link FragmentClusterer} and plots them,
     * together with the C12/C13 monoisotopic m/z of the best feature and the IROA peaks.
     */
    private void plotSpectrum(IROAFeatureBin bin, Collection<MsPoint> s1Points) {
        // The tolerance comes from the untargeted preferences, or 30 ppm; the peak limit is fixed
        // at 100.
        FragmentClusterer.ClusterResult split = FragmentClusterer.findFragments(s1Points,
                getMzTolerancePpm(), getMaxPeaks());
        Set<MsPoint> mPoints = split.getLeftPeaks();
        Set<MsPoint> mPlus1Points = split.getRightPeaks();
        // clusterPoints take left peaks, m1Points right peaks and m2Points the remainder.
        List<MsPoint> clusterPoints = new ArrayList<>();
        List<MsPoint> m1Points = new ArrayList<>();
        List<MsPoint> m2Points = new ArrayList<>();
        // Each point goes to exactly one list; left peaks are tested before right peaks, so a
        // point in both counts as left.
        for (MsPoint point : s1Points) {
            if (mPoints.contains(point)) {
                clusterPoints.add(point);
            } else if (mPlus1Points.contains(point)) {
                m1Points.add(point);
            } else {
                m2Points.add(point);
            }
        }
        // The unclustered points are passed first, then left and right.
        spectraPanel.showS1Clusters(m2Points, clusterPoints, m1Points);
        // The same best-feature choice as loadScanData, so the parent markers match the file the
        // points were read from.
        IROAFeature representative = findBestFeature(bin);
        // Parent markers are drawn only when the feature has both a C12 and a C13 monoisotopic
        // peak.
        if (representative != null && representative.getC12monoisotopicPeak() != null
                && representative.getC13monoisotopicPeak() != null) {
            spectraPanel.showS1Parents(representative.getC12monoisotopicPeak().getMz(),
                    representative.getC13monoisotopicPeak().getMz(), s1Points);
        }
        // The fragments found by the clusterer are drawn with the bin.
        spectraPanel.showIroaPeaks(split.getFragments(), bin);
    }

    /**
     * Reads "M/Z tolerance, ppm" from the untargeted preferences when it is a DoubleParameter,
     * otherwise 30 ppm; targeted search reads the same untargeted value.
     */
    private double getMzTolerancePpm() {
        ParameterSet params = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
        if (params != null && params.getParameter("M/Z tolerance, ppm") instanceof DoubleParameter) {
            return ((DoubleParameter) params.getParameter("M/Z tolerance, ppm")).getDoubleValue();
        }
        return DEFAULT_MZ_TOLERANCE_PPM;
    }

    /**
     * Fixed limit with no preference lookup.
     */
    private int getMaxPeaks() {
        return MAX_CLUSTER_PEAKS;
    }

    /**
     * Reads the S1 points around the apex of the bin's best feature and plots them; clears the
     * S1 panel when no feature or apex scan range is available.
     */
    private void loadScanData(IROAFeatureBin bin) throws Exception {
        // A null bin clears the average spectrum and returns without the empty-state message.
        if (bin == null) {
            spectraPanel.showAverageSpectrum((AverageMassSpectrum) null);
            return;
        }
        // The feature with the largest area in the LTRS files, or the representative feature.
        IROAFeature feature = findBestFeature(bin);
        // no usable feature: clear the S1 panel
        if (feature == null || feature.getDataFile() == null || feature.getC12basePeak() == null) {
            // A feature without a data file or a C12 base peak counts as unusable as well, and
            // here the empty-state message is shown too.
            spectraPanel.showAverageSpectrum((AverageMassSpectrum) null);
            spectraPanel.showEmptyState();
            return;
        }
        DataFile dataFile = feature.getDataFile();
        // The apex scan range widened by the S1 width on each side; null means no range can be
        // built.
        Range s1ScanNumbers = FeatureUtils.featureRetentionRange(feature, getS1ScanWidth());
        // A null range clears the panel without the empty-state message.
        if (s1ScanNumbers == null) {
            spectraPanel.showAverageSpectrum((AverageMassSpectrum) null);
            return;
        }
        // translate the assay polarity to the raw data polarity
        Polarity polarity = (activeAssay != null ? activeAssay.getPolarity()
                : com.solleren.clusterfinder.data.enums.Polarity.Positive)
                == com.solleren.clusterfinder.data.enums.Polarity.Negative ? Polarity.NEGATIVE : Polarity.POSITIVE;
        // Raw data is loaded for this single file only.
        Map<DataFile, LCMSData> lcmsDataMap = RawDataReader.loadLcmsData(
                Collections.singletonList(dataFile), 1, this);
        LCMSData lcmsData = lcmsDataMap.get(dataFile);
        // readPoints uses ppm error type, the polarity found above and the subclass's default
        // tolerance.
        try {
            plotSpectrum(bin, RawDataReader.readPoints(lcmsData, s1ScanNumbers,
                    SCAN_CUTOFF, MassErrorType.ppm, polarity, getDefaultTolerance()));
        } finally {
            // The raw data's memory is released in finally, whether plotting succeeds or throws;
            // the caller's catch then handles any error.
            if (lcmsData != null) lcmsData.releaseMemory();
        }
    }

    /**
     * Fills all views for either bins or features, depending on which constructor was used. An
     * exception in one view is printed and does not stop the others.
     */
    class BinDataLoader extends BackgroundTask {

        /**
         * Only one of bins and features is set at construction; the feature branch can set bins
         * later.
         */
        private Collection<IROAFeatureBin> bins;
        private List<IROAFeature> features;

        public BinDataLoader(Collection<IROAFeatureBin> bins) {
            this.bins = bins;
        }

        public BinDataLoader(List<IROAFeature> features) {
            this.features = features;
        }

        @Override
        public Void computeInBackground() {
            // The bin branch returns before the feature branch, even if both were set.
            if (bins != null) {
                if (bins.isEmpty()) {
                    return null;
                }
                // Views are cleared before activeBin changes, so no view keeps data of the
                // previous bin.
                molStructureView.clearAll();
                binInfoPanel.clearTables();
                msmsPanel.clearAll();
                chromatogramPanel.clearAll();
                spectraPanel.clearAll();
                try {
                    // The first bin becomes activeBin before onBinSelected and before any view
                    // fills.
                    activeBin = bins.iterator().next();
                    onBinSelected(activeBin);
                    try {
                        // Spectra for all bins of the load, up to the 10 passed by loadBinData.
                        spectraPanel.showIroaBins(bins);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // remember the bin for the S1 tab, which is loaded when it is selected
                    s1ScanBin = activeBin;
                    // Clearing loadedS1ScanBin makes loadS1Scan reload for the new bin. If the S1
                    // tab is already open, the scan loads right away inside this background task.
                    loadedS1ScanBin = null;
                    spectraPanel.showAverageSpectrum((AverageMassSpectrum) null);
                    if (spectraPanel.isS1TabSelected()) {
                        loadS1ScanFor(activeBin);
                    }
                    try {
                        chromatogramPanel.showBins(bins);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        molStructureView.showBins(bins);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // The feature table shows the active bin's representative feature.
                        binInfoPanel.showFeature(activeBin.getRepresentativeFeature());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        binTable.updateBins(bins);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The MSMS view fills only when the active bin has a composite tandem
                    // spectrum; it was cleared above in every case.
                    if (activeBin.getCompositeTandemMs() != null) {
                        try {
                            msmsPanel.showBin(activeBin);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            if (features != null) {
                if (features.isEmpty()) {
                    return null;
                }
                // Only the first feature decides the bin and the MSMS and feature tables; all
                // features are plotted.
                IROAFeature feature = features.iterator().next();
                // With no active bin yet, the first feature's bin becomes active, and the
                // bin-level reload below is then skipped.
                if (activeBin == null) {
                    activeBin = feature.getParentBin();
                }
                try {
                    // when the feature belongs to another bin, show that bin's data first
                    if (!feature.getParentBin().equals(activeBin)) {
                        // Views are cleared before the bin changes, just as in the bin branch.
                        molStructureView.clearAll();
                        binInfoPanel.clearTables();
                        msmsPanel.clearAll();
                        chromatogramPanel.clearAll();
                        spectraPanel.clearAll();
                        // show bin level data
                        activeBin = feature.getParentBin();
                        // The subclass hook runs for the new bin before its views fill.
                        onBinSelected(activeBin);
                        // Replaces the bins field with the single parent bin, which the structure
                        // view and table then show.
                        bins = Collections.singletonList(activeBin);
                        try {
                            molStructureView.showBins(bins);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            binInfoPanel.showFeature(feature);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            binTable.updateBins(bins);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        msmsPanel.clearAll();
                        // The feature's own composite spectrum fills the MSMS view here; the
                        // tandem check below can still replace or clear it.
                        if (feature.getCompositeTandemMs() != null) {
                            msmsPanel.showFeature(feature);
                        }
                    }
                    // add feature-specific data series to plots
                    try {
                        // Feature series are added to the plots in every case, after any bin-level
                        // reload.
                        spectraPanel.showIroaFeatures(features);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        chromatogramPanel.showFeatures(features);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // tandem mass spectra
                    if (!feature.getObservedSpectrum().getTandemSpectra().isEmpty()) {
                        // Reads the observed spectrum without a null check, so every feature
                        // reaching here must have one.
                        try {
                            msmsPanel.showFeature(feature);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // No tandem spectra clears the MSMS view, even if the bin-level step above
                        // showed something.
                        msmsPanel.clearAll();
                    }
                    try {
                        // The feature table is filled last, so it shows the first feature even
                        // after the bin-level step.
                        binInfoPanel.showFeature(feature);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Hook called from BinDataLoader for each newly active bin, before its views fill; it does
     * nothing here.
     */
    protected void onBinSelected(IROAFeatureBin bin) {
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    /**
     * A click on a bubble chart item selects the bin at that series and item in the tree; other
     * entities and datasets are ignored.
     */
    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
        if (event.getEntity() instanceof XYItemEntity) {
            XYItemEntity item = (XYItemEntity) event.getEntity();
            XYDataset dataset = item.getDataset();
            if (dataset instanceof IroaBinBubbleDataset) {
                IroaBinBubbleDataset bubbleDataset = (IroaBinBubbleDataset) dataset;
                // A null bin at that position selects nothing.
                IROAFeatureBin bin = bubbleDataset.getBinAt(item.getSeriesIndex(), item.getItem());
                if (bin != null) {
                    binTree.selectBins(Collections.singletonList(bin));
                }
            }
        }
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    protected void saveDockables() {
        for (int i = 0; i < control.getCDockableCount(); i++) {
            CDockable dockable = control.getCDockable(i);
            if (dockable instanceof ProjectFileHandler) {
                File file = ((ProjectFileHandler) dockable).getProjectFile();
                ((ProjectFileHandler) dockable).setProjectFile(file);
            }
        }
    }

    /**
     * Reacts only to changes in the Default column. The ID and Bin columns of the first changed
     * row give the identity and the bin; an identity different from the bin's primary one becomes
     * primary, then the tree node is updated and the isobars refreshed. Changes spanning several
     * rows look only at the first row.
     */
    private class IdentityChangeListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent e) {
            ColumnTableModel tableModel = (ColumnTableModel) e.getSource();
            // getColumnIndex supplies the positions, so the check survives reordered columns as
            // long as these column names exist.
            if (e.getColumn() == tableModel.getColumnIndex("Default")) {
                MsFeatureIdentity identity = (MsFeatureIdentity) tableModel.getValueAt(e.getFirstRow(), tableModel.getColumnIndex("ID"));
                IROAFeatureBin bin = (IROAFeatureBin) tableModel.getValueAt(e.getFirstRow(), tableModel.getColumnIndex("Bin"));
                // equals avoids refreshing the tree when the chosen identity is already primary.
                if (!identity.equals(bin.getPrimaryIdentity())) {
                    bin.setPrimaryIdentity(identity);
                    binTree.updateNode(bin);
                    molStructureView.refreshIsobars();
                }
            }
        }
    }

    /**
     * Clears everything, stores the project and assay, and when both exist shows bins of the
     * current pattern classes for the search type. showAll is set to false, so the LTRS-only
     * filter is off after each load.
     */
    @Override
    public void loadProject(ClusterFinderProject project, AssayMethod assay) {
        // clearPanel runs before the fields change, so it still sees the previous project.
        clearPanel();
        this.currentProject = project;
        this.activeAssay = assay;
        // A null project or assay leaves the panel empty.
        if (currentProject == null || activeAssay == null) return;
        // The classes reported by a new type-filter dialog decide which bins are shown, and
        // binTreeState takes them.
        Collection<IROAPatternClass> typesToShow = getSelectedPatternClasses();
        binTreeState.setPatternClasses(typesToShow);
        binTreeState.setShowAll(false);
        Collection<IROAFeatureBin> binsToShow = new HashSet<>();
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            Collection<IROAFeatureBin> untargetedBins = currentProject.getUntargetedResultsMap().get(activeAssay);
            if (untargetedBins != null) {
                binsToShow.addAll(untargetedBins.stream()
                        .filter(bin -> typesToShow.contains(bin.getIroaPatternClass()))
                        .collect(Collectors.toList()));
            }
        }
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            Collection<IROAFeatureBin> targetedBins = currentProject.getTargetedResultsMap().get(activeAssay);
            if (targetedBins != null) {
                binsToShow.addAll(targetedBins.stream()
                        .filter(bin -> typesToShow.contains(bin.getIroaPatternClass()))
                        .collect(Collectors.toList()));
            }
        }
        // A HashSet holds the bins, so each appears once in tree and table.
        binTree.refreshTree(binsToShow, binTreeState);
        binTable.setBins(binsToShow);
        // The stats view then shows the result type kept in binTreeState.
        updateFilterPreferences();
    }

    /**
     * Shows the current result type on the stats view; called after loads, merges, splits and
     * deletes.
     */
    public void updateFilterPreferences() {
        binTreeToolbar.showResults(binTreeState.getResultType());
    }

    /**
     * Queues the spreadsheet report writer for the active assay, or for null, meaning all assays,
     * when combining is chosen. The file is given an XLSX extension. A null file returns with the
     * dialog open.
     */
    public void exportTruQuantReport() {
        File exportFile = truQuantReportDialog.getExportFile();
        if (exportFile == null) return;
        IROABinExportCategory exportCategory = truQuantReportDialog.getBinExportCategory();
        double qcScoreCutoff = truQuantReportDialog.getQcScoreCutoff();
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        AssayMethod selectedAssay = project.getActiveAssay();
        // Combining assays sets the assay to null; the writer receives null instead of an assay.
        if (truQuantReportDialog.isCombineAllAssays()) {
            selectedAssay = null;
        }
        // Add file extension if missing
        File finalFile = DirectoryUtils.changeExtension(exportFile, "XLSX");
        // The writer reports to this handler; statusChanged has no branch for its class, so on
        // FINISHED the listener is only removed.
        TruQuantReportWriter task = new TruQuantReportWriter(project, selectedAssay, searchType,
                exportCategory, qcScoreCutoff, finalFile);
        task.addTaskListener(this);
        MainWindow.getTaskManager().addTask(task);
        truQuantReportDialog.dispose();
    }

    public DiscoverySearchResultType getDiscoverySearchResultType() {
        return binTreeState.getResultType();
    }

    /**
     * Only stores the type; resetBinFilter and filterByPatternClass read it when they next run.
     */
    public void setDiscoverySearchResultType(DiscoverySearchResultType resultType) {
        binTreeState.setResultType(resultType);
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public TreeViewSettings getBinTreeState() {
        return binTreeState;
    }

    public Map<DataFile, Collection<SearchLogObject>> getSearchLogs() {
        return searchLogs;
    }
}
