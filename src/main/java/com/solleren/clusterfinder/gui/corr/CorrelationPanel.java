/*
 * Hosts the correlation-analysis workspace: a dock grid with a cluster tree on the left and detail
 * views for the selected cluster, file, identity or feature, driven by toolbar and popup commands.
 * actionPerformed routes each command name to a handler. Handlers either change clusters held in
 * the project's correlation results and in the displayed clusterList, or queue background tasks
 * whose completion comes back through statusChanged. A full analysis runs as a chain:
 * CorrelationTask, then ClusterMergeTask, then InterpretationTask, after which the clusters are
 * stored and the tree is rebuilt. Tree and table selection events update activeCluster and the
 * last-shown file, identity and feature, which decide when ClusterLoadTask or the narrower show
 * methods refill the views.
 */
package com.solleren.clusterfinder.gui.corr;

import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.MsClusterGrouping;
import com.solleren.clusterfinder.data.enums.PrimaryFeatureSelectionType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.cf.binner.BinSelectionHandler;
import com.solleren.clusterfinder.gui.cf.binner.identity.BinIdentityEditorDialog;
import com.solleren.clusterfinder.gui.corr.clustertree.ClusterDockable;
import com.solleren.clusterfinder.gui.corr.clustertree.ClusterFilterDialog;
import com.solleren.clusterfinder.gui.corr.clustertree.ClusterTree;
import com.solleren.clusterfinder.gui.corr.vis.ClusterVisualizerFrame;
import com.solleren.clusterfinder.gui.corr.vis.table.CompoundResultsTable;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.dock.FeatureTableDockable;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.chemmod.ModificationEditorDialog;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.gui.mslib.adduct.AdductDockable;
import com.solleren.clusterfinder.gui.mslib.table.AddBinToLibraryDialog;
import com.solleren.clusterfinder.gui.plot.chromatogram.ChromatogramPanel;
import com.solleren.clusterfinder.gui.scatterBox.BoxPlotDockable;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.gui.table.FeatureTableDock;
import com.solleren.clusterfinder.gui.table.correlation.FeatureCorrelationDockable;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.pubchem.search.CompoundSearchTask;
import com.solleren.clusterfinder.task.analysis.correlation.AdductCombinationFinder;
import com.solleren.clusterfinder.task.analysis.correlation.ClusterInterpretationTask;
import com.solleren.clusterfinder.task.analysis.correlation.ClusterMergeTask;
import com.solleren.clusterfinder.task.analysis.correlation.CorrelationTask;
import com.solleren.clusterfinder.task.analysis.correlation.InterpretationTask;
import com.solleren.clusterfinder.task.analysis.correlation.MassDifferenceTask;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * The panel listens to its own cluster tree (it is passed to ClusterDockable as both owner and
 * listener), to the search-type selector through itemStateChanged, to list selections in feature
 * tables, and to task status through statusChanged, so most of its behaviour is driven by
 * callbacks rather than direct calls.
 */
public class CorrelationPanel extends DockablePanel implements ItemListener, ListSelectionListener, TreeSelectionListener, ChartMouseListener {

    private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 16);
    /**
     * Per-project docking layout file with a fixed name under the project folder. setTemplateFile
     * reads it if it exists and otherwise writes the default grid to it, and getProjectFile
     * returns it.
     */
    private final File layoutFile;
    private static final Icon filterClustersIcon = SwingComponents.loadSizedIcon("filterClusters", 24);
    private static final Icon resetFilterIcon = SwingComponents.loadSizedIcon("resetFilterClusters", 24);
    private static final Icon expandTreeIcon = SwingComponents.loadSizedIcon("expandTree", 24);
    private static final Icon collapseTreeIcon = SwingComponents.loadSizedIcon("collapseTree", 24);
    private static final Icon heatmapIcon = SwingComponents.loadSizedIcon("heatmap", 24);
    private static final Icon calculateAnnotationIcon = SwingComponents.loadSizedIcon("calculateAnnotation", 24);
    private static final Icon recalculateCorrelationsIcon = SwingComponents.loadSizedIcon("recalculateCorrelations", 24);
    private static final Icon clearSearchIcon = SwingComponents.loadSizedIcon("clearSearch", 24);
    private static final Icon groupByFileIcon = SwingComponents.loadSizedIcon("groupByFile", 24);
    private static final Icon groupByIdentityIcon = SwingComponents.loadSizedIcon("groupByIdentity", 24);
    private static final Icon multipleIdBinIcon = SwingComponents.loadSizedIcon("multipleIdBin", 24);
    private static final Icon singleIdBinIcon = SwingComponents.loadSizedIcon("singleIdBin", 24);
    private SimpleButtonAction batchAnnotateAction;
    private SimpleButtonAction clearResultsAction;
    private SimpleButtonAction groupTreeAction;
    private SimpleButtonAction singleMultipleIdAction;
    private SimpleButtonAction expandCollapseAction;
    private SimpleButtonAction filterClustersAction;
    private SimpleButtonAction visualizationAction;
    private SimpleButtonAction resetFilterAction;
    private SimpleButtonAction setupAction;
    private ClusterDockable clusterTree;
    /**
     * Cluster whose details fill the views. Handlers that rebuild the tree copy it to a local
     * first and restore it afterwards, because clearing or regrouping the tree can fire selection
     * events, and valueChanged sets this field to null when no cluster is selected.
     */
    private MsFeatureCluster activeCluster;
    /**
     * Cluster built by a merge or a split, kept until handleInterpretationFinished selects it in
     * the tree and sets this back to null; while null, that method selects the first stored
     * cluster with more than one identity instead.
     */
    private MsFeatureCluster newCluster;
    /**
     * Last data file whose features were shown; valueChanged compares against it so the file views
     * reload only when the selection moves to a different file.
     */
    private DataFile lastDataFile;
    /**
     * Last identity whose features were shown; used by valueChanged the same way as lastDataFile,
     * but for identity nodes and feature nodes under identity grouping.
     */
    private MsFeatureIdentity lastIdentity;
    /**
     * Set when a feature node is selected and cleared when a file or identity node is selected
     * next; a non-null value forces that file or identity to reload even if it equals the last one
     * shown.
     */
    private LCMSFeature lastFeature;
    private ClusterFeatureDockable clusterDetailPanel;
    /**
     * Same table object that clusterDetailPanel owns; valueChanged recognises events from it by
     * finding this reference among the selection model's listeners.
     */
    private ClusterFeatureTable featureTable;
    private CorrelationSetupDialog setupDialog;
    private SearchTypePanel searchTypePanel;
    private AdductDockable isotopicPatternTable;
    private SpectrumPanel isotopicPatternPanel;
    private SpectrumPanel spectrumPanel;
    private FeatureTableDock signalIntensityTable;
    private FeatureCorrelationDockable featureCorrelationPanel;
    private BoxPlotDockable hierarchyPanel;
    private FeatureTableDockable identificationsPanel;
    private StructureView molStructurePanel;
    private ChromatogramPanel chromatogramPanel;
    /**
     * Clusters currently shown in the tree, which can be a filtered subset of the project's stored
     * results. filterClusters filters this list, so repeated filters narrow it further;
     * refreshClusters and showSearchType refill it from the stored results.
     */
    private Collection<MsFeatureCluster> clusterList;
    private ClusterFilterDialog filterDialog;
    private SearchType searchType;
    private MsClusterGrouping clusterGrouping;
    /**
     * Overwritten on every non-adjusting list selection event with the listeners of the event's
     * selection model.
     */
    private ListSelectionListener[] selectionListeners;
    private BatchAnnotatePreferencesDialog preferencesDialog;
    private ClusterVisualizerFrame correlationVisualizer;
    private BinIdentityEditorDialog binEditDialog;
    private CompoundResultsTable resultsTable;
    private ProgressDialog progressDialog;
    private ModificationEditorDialog modEditor;
    /**
     * Project folder passed on to the visualizer, the bin editor and the compound results table;
     * the layout file is resolved against it.
     */
    private final Path projectPath;

    /**
     * Builds the view in a fixed order: header, docking control with its theme, dockables, grid
     * placement, deployment, and only then the saved layout, so a stored layout overrides the
     * default grid. Toolbar actions are created after the layout and the panels menu last.
     */
    public CorrelationPanel(Path projectPath) {
        super(CFPanels.PEAK_CORRELATION_ANALYSIS.name(), CFPanels.PEAK_CORRELATION_ANALYSIS.getName(), correlationIcon);

        this.projectPath = projectPath;
        layoutFile = projectPath.resolve("CorrelationAnalysisPanel.layout").toFile();

        setLayout(new BorderLayout(0, 0));
        // Grouping starts by identity and is pushed to both the header panel and the tree so that
        // they agree before any cluster is loaded.
        clusterGrouping = MsClusterGrouping.BY_FEATURE_IDENTITY;
        searchTypePanel = new SearchTypePanel(this);
        searchTypePanel.setClusterGrouping(clusterGrouping);
        add(searchTypePanel, BorderLayout.NORTH);
        activeCluster = null;
        clusterList = new ArrayList<>();

        control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        applyEclipseColors(control);

        grid = new CGrid(control);
        clusterTree = new ClusterDockable("Feature clusters", this, this);
        clusterTree.getTree().setClusterGrouping(clusterGrouping);
        signalIntensityTable = new FeatureTableDock("Signal intensity table");
        isotopicPatternPanel = new SpectrumPanel("Isotopic patterns");
        spectrumPanel = new SpectrumPanel("Spectrum");
        featureCorrelationPanel = new FeatureCorrelationDockable("Feature correlation");
        isotopicPatternTable = new AdductDockable("Isotopic pattern table");
        identificationsPanel = new FeatureTableDockable("Identifications");
        molStructurePanel = new StructureView();
        clusterDetailPanel = new ClusterFeatureDockable(this);
        // The feature table is taken from the detail dockable rather than created, so both refer
        // to one table.
        featureTable = clusterDetailPanel.getFeatureTable();
        chromatogramPanel = new ChromatogramPanel("Chromatograms");

        // Grid cells are proportions: the cluster table takes the left 80 of the top 30, the
        // structure view the right 20, identifications the full width from 30 to 50, and the
        // bottom half is split into two tab stacks, chromatograms with intensities on the left and
        // the isotope views with the spectrum on the right.
        grid.add(0.0, 0.0, 80.0, 30.0, clusterDetailPanel);
        grid.add(80.0, 0.0, 20.0, 30.0, molStructurePanel);
        grid.add(0.0, 30.0, 100.0, 20.0, identificationsPanel);
        grid.add(0.0, 50.0, 50.0, 50.0, chromatogramPanel, signalIntensityTable);
        grid.add(50.0, 50.0, 50.0, 50.0, isotopicPatternPanel, isotopicPatternTable, spectrumPanel);
        // An x of -25 with width 25 puts the cluster tree left of the 0 to 100 detail area, so it
        // takes 25 of the 125 total width and the full height.
        grid.add(-25.0, 0.0, 25.0, 100.0, clusterTree);

        // Makes the cluster tree the selected dockable in its cell.
        grid.select(-25.0, 0.0, 25.0, 100.0, clusterTree);
        control.getContentArea().deploy(grid);
        add(control.getContentArea(), BorderLayout.CENTER);
        correlationVisualizer = new ClusterVisualizerFrame(this, projectPath);
        binEditDialog = new BinIdentityEditorDialog(this, projectPath);
        // Passing layoutFile here means the first run saves the default grid as the project's
        // layout and later runs restore the stored one.
        setTemplateFile(layoutFile);

        createDockActions();

        populatePanelsMenu();
    }

    /**
     * Adds the panel's toolbar buttons after the base actions. The grouping, expand or collapse
     * and single or multiple identity buttons are toggles: each handler rewrites the button's
     * command, text and icon to offer the opposite state, so one button alternates between two
     * commands.
     */
    @Override
    protected void createDockActions() {
        super.createDockActions();

        // The initial command re-applies identity grouping, which is the starting grouping;
        // setClusterGrouping then switches the button to the by-file command.
        groupTreeAction = SwingComponents.createButtonAction(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName(),
                ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName(), groupByFileIcon, this);
        commandActions.add(groupTreeAction);

        expandCollapseAction = SwingComponents.createButtonAction(ClusterFinderCommand.EXPAND_CLUSTERS_COMMAND.getName(),
                ClusterFinderCommand.EXPAND_CLUSTERS_COMMAND.getName(), expandTreeIcon, this);
        commandActions.add(expandCollapseAction);
        commandActions.addSeparator();

        filterClustersAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_CLUSTER_FILTER_COMMAND.getName(),
                ClusterFinderCommand.SHOW_CLUSTER_FILTER_COMMAND.getName(), filterClustersIcon, this);
        commandActions.add(filterClustersAction);

        resetFilterAction = SwingComponents.createButtonAction(ClusterFinderCommand.RESET_FILTER_CLUSTERS_COMMAND.getName(),
                ClusterFinderCommand.RESET_FILTER_CLUSTERS_COMMAND.getName(), resetFilterIcon, this);
        commandActions.add(resetFilterAction);

        // The initial command shows single-identity clusters, which matches the state
        // showClustersByIdCount(true) leaves after a project loads.
        singleMultipleIdAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_SINGLE_ID_CLUSTERS_COMMAND.getName(),
                ClusterFinderCommand.SHOW_SINGLE_ID_CLUSTERS_COMMAND.getName(), multipleIdBinIcon, this);
        commandActions.add(singleMultipleIdAction);
        commandActions.addSeparator();

        setupAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_CORRELATIONS_ANALYSIS_SETUP_COMMAND.getName(),
                ClusterFinderCommand.SHOW_CORRELATIONS_ANALYSIS_SETUP_COMMAND.getName(), recalculateCorrelationsIcon, this);
        commandActions.add(setupAction);

        clearResultsAction = SwingComponents.createButtonAction(ClusterFinderCommand.CLEAR_CORRELATION_RESULTS_COMMAND.getName(),
                ClusterFinderCommand.CLEAR_CORRELATION_RESULTS_COMMAND.getName(), clearSearchIcon, this);
        commandActions.add(clearResultsAction);
        commandActions.addSeparator();

        batchAnnotateAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_BATCH_ANNOTATE_PREFERENCES_COMMAND.getName(),
                ClusterFinderCommand.SHOW_BATCH_ANNOTATE_PREFERENCES_COMMAND.getName(), calculateAnnotationIcon, this);
        commandActions.add(batchAnnotateAction);
        batchAnnotateAction.setEnabled(false);

        visualizationAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_CORRELATION_VIZUALIZATION_COMMAND.getName(),
                ClusterFinderCommand.SHOW_CORRELATION_VIZUALIZATION_COMMAND.getName(), heatmapIcon, this);
        commandActions.add(visualizationAction);

    }

    /**
     * All commands are ignored until a project, an active assay and a search type are set. Each
     * command name is tested in turn and the handler of every matching name runs; several handlers
     * assume a prior step, such as a selection in the tree or an open dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // currentProject and activeAssay are inherited fields refreshed by updateActiveAssay in
        // onProjectChanged; searchType is set by onProjectChanged and showSearchType.
        if (currentProject == null || activeAssay == null || searchType == null) {
            return;
        }
        String actionCommand = e.getActionCommand();
        if (actionCommand.equals(ClusterFinderCommand.EXPAND_CLUSTERS_COMMAND.getName())) {
            setTreeExpanded(true);
        }

        if (actionCommand.equals(ClusterFinderCommand.COLLAPSE_CLUSTERS_COMMAND.getName())) {
            setTreeExpanded(false);
        }

        if (actionCommand.equals(ClusterFinderCommand.SHOW_CLUSTER_FILTER_COMMAND.getName())) {
            showClusterFilter();
        }

        if (actionCommand.equals(ClusterFinderCommand.FILTER_CLUSTERS_COMMAND.getName())) {
            filterClusters();
        }

        if (actionCommand.equals(ClusterFinderCommand.RESET_FILTER_CLUSTERS_COMMAND.getName())) {
            refreshClusters();
        }

        if (actionCommand.equals(ClusterFinderCommand.SHOW_SINGLE_ID_CLUSTERS_COMMAND.getName())) {
            showClustersByIdCount(false);
        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_MULTIPLE_ID_CLUSTERS_COMMAND.getName())) {
            showClustersByIdCount(true);
        }
        if (actionCommand.equals(ClusterFinderCommand.EDIT_CLUSTER_COMMAND.getName())) {
            editCluster();
        }
        if (actionCommand.equals(ClusterFinderCommand.REMOVE_SELECTED_FROM_CLUSTER_COMMAND.getName())) {
            removeSelectedFromCluster();
        }
        if (actionCommand.equals(ClusterFinderCommand.TOGGLE_CLUSTER_LOCK_COMMAND.getName())) {
            toggleClusterLock();

        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_CORRELATIONS_ANALYSIS_SETUP_COMMAND.getName())) {
            showCorrelationSetup();
        }
        if (actionCommand.equals(ClusterFinderCommand.CALCULATE_FEATURE_CORRELATIONS_COMMAND.getName())) {
            calculateCorrelations();
        }
        if (actionCommand.equals(ClusterFinderCommand.INTERPRET_MASS_DIFFERENCES_FOR_CLUSTER_COMMAND.getName())) {
            // The stored parameters for the current assay and search type are passed with force
            // false, so a cluster that already carries annotations is not interpreted again.
            interpretMassDifferences(false, currentProject.getCorrelationAnalysisParameters(activeAssay, searchType));
        }
        if (actionCommand.equals(ClusterFinderCommand.CLEAR_CORRELATION_RESULTS_COMMAND.getName())) {
            clearCorrelationResults();
        }
        if (actionCommand.equals(ClusterFinderCommand.ANNOTATE_CLUSTER_COMMAND.getName())) {
            annotateCluster();
        }
        if (actionCommand.equals(ClusterFinderCommand.ANNOTATE_MASS_DIFFERENCES_COMMAND.getName())) {
            annotateMassDifferences();
        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_BATCH_ANNOTATE_PREFERENCES_COMMAND.getName())) {
            showBatchAnnotatePreferences();
        }
        if (actionCommand.equals(ClusterFinderCommand.BATCH_ANNOTATE_CLUSTERS_COMMAND.getName())) {
            batchAnnotateClusters();
        }
        if (actionCommand.equals(ClusterFinderCommand.DELETE_CLUSTER_COMMAND.getName())) {
            deleteCluster();
        }
        if (actionCommand.equals(ClusterFinderCommand.MERGE_SELECTED_CLUSTERS_COMMAND.getName())) {
            mergeSelectedClusters();
        }
        if (actionCommand.equals(ClusterFinderCommand.REMOVE_DATA_FILE.getName())) {
            removeDataFile();
        }
        if (actionCommand.equals(ClusterFinderCommand.DELETE_COMPOUND_FROM_CLUSTER_COMMAND.getName())) {
            deleteCompoundFromCluster();
        }
        if (actionCommand.equals(ClusterFinderCommand.NEW_CLUSTER_FROM_SELECTED_IDS_COMMAND.getName())) {
            newClusterFromSelectedIds();
        }
        if (actionCommand.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName())) {
            openLibraryAddDialog();
        }
        if (actionCommand.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY.getName())) {
            addBinToLibrary();
        }
        if (actionCommand.equals(ClusterFinderCommand.GO_TO_ORIGINAL_BIN.getName())) {
            goToOriginalBin();
        }
        if (actionCommand.equals(ClusterFinderCommand.UPDATE_LIBRARY_ADDUCTS_FROM_CLUSTER.getName())) {
            updateLibraryAdducts();
        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_ALL_CLUSTER_SPECTRA_COMMAND.getName())) {
            showAllClusterSpectra();
        }
        if (actionCommand.equals(ClusterFinderCommand.RECALCULATE_CORRRELATIONS_4CLUSTER_COMMAND.getName())) {
            recalculateClusterCorrelations();
        }
        if (actionCommand.equals(ClusterFinderCommand.SEARCH_FEATURE_AGAINST_LIBRARY_COMMAND.getName())) {
            searchFeatureAgainstLibrary();
        }
        if (actionCommand.equals(ClusterFinderCommand.SEARCH_FEATURE_AGAINST_DATABASE_COMMAND.getName())) {
            searchFeatureAgainstDatabase();
        }
        if (actionCommand.equals(ClusterFinderCommand.EDIT_FEATURE_METADATA_COMMAND.getName())) {
            editFeatureMetadata();
        }
        if (actionCommand.equals(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName())) {
            setClusterGrouping(MsClusterGrouping.BY_FEATURE_IDENTITY);
        }
        if (actionCommand.equals(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName())) {
            setClusterGrouping(MsClusterGrouping.BY_DATA_FILE);
        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_CORRELATION_VIZUALIZATION_COMMAND.getName())) {
            // The visualizer frame is built once in the constructor and reused; this only
            // positions it over the panel and shows it.
            correlationVisualizer.setLocationRelativeTo(getContentPane());
            correlationVisualizer.setVisible(true);
        }
        if (actionCommand.equals(ClusterFinderCommand.SAVE_BIN_IDENTIFICATION_CHANGES.getName())) {
            saveIdentificationChanges();
        }

        if (actionCommand.equals(ClusterFinderCommand.ASSIGN_SELECTED_MODIFICATION_TO_BIN_COMMAND.getName())) {
            assignModificationToBin();
        }
        if (actionCommand.equals(ClusterFinderCommand.LOOKUP_NEUTRAL_MASS_IN_DB_COMMAND.getName())) {
            lookupNeutralMassInDb();
        }
        if (actionCommand.equals(ClusterFinderCommand.ASSIGN_BIN_PAIR_IDENTITIES.getName())) {
            assignBinPairIdentities();
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_NAME.getName())) {
            sortClusters(SortProperty.Name, SortDirection.ASC);
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_RT.getName())) {
            sortClusters(SortProperty.RT, SortDirection.ASC);
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_FNUM.getName())) {
            sortClusters(SortProperty.featureCount, SortDirection.DESC);
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_MZ.getName())) {
            sortClusters(SortProperty.MZ, SortDirection.ASC);
        }

        if (actionCommand.equals(ClusterFinderCommand.ADD_SELECTED_FORMULA_AS_NEUTRAL_LOSS.getName())) {
            addNeutralLoss();
        }
        if (actionCommand.equals(ClusterFinderCommand.SEARCH_FEATURE_FORMULA_IN_DATABASE_COMMAND.getName())) {
            searchFormulaInDatabase();
        }
        if (actionCommand.equals(ClusterFinderCommand.SAVE_MODIFICATION_DATA_COMMAND.getName())) {
            saveModification();
        }

    }

    /**
     * Acts only on an identity node. The bin is taken from the first feature of that identity in
     * the active cluster, which the cast requires to be an IROAFeature, and the main window's
     * shared dialog is reused for it.
     */
    private void openLibraryAddDialog() {
        //open the add-to-library dialog for the bin of the selected identity
        Object o = clusterTree.getSelectedObject();
        if (o == null) {
            return;
        }
        if (!(o instanceof MsFeatureIdentity)) {
            return;
        }
        MsFeatureIdentity id = (MsFeatureIdentity) o;
        // activeCluster must be set here; the selected identity is used as a key into the
        // cluster's identity-to-features map.
        List<LCMSFeature> featureList = activeCluster.getIdentityFeatureMap().get(id);
        if (featureList == null || featureList.isEmpty()) {
            return;
        }
        IROAFeatureBin bin = ((IROAFeature) featureList.iterator().next()).getParentBin();
        if (bin == null) {
            return;

        }
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return;

        }
        AssayMethod assay = project.getActiveAssay();
        if (assay == null) {
            return;

        }
        // The check is made before the dialog opens, so a bin is never offered for adding when the
        // assay has no libraries to receive it.
        if (project.getCompoundLibrariesForMethod(project.getActiveAssay()).isEmpty()) {
            MessageDialogs.showErrorMessage("No libraries loaded for assay \"" + assay.getMethodName() + "\"!", getContentPane());
            return;
        }
        AddBinToLibraryDialog dialog = ClusterFinderCore.getMainWindow().getAddBinToLibraryDialog();
        dialog.setBinToAdd(bin);
        dialog.setLocationRelativeTo(getContentPane());
        dialog.setVisible(true);
    }

    /**
     * Copies the adducts seen in the active cluster into the library entry of the selected
     * compound. For example, a cluster holding identities of one compound as two different adducts
     * yields both adducts, minus any already in the library spectrum. Only identities whose
     * compound equals the selected one count, and the result is written to the database, annotated
     * and refreshed in the library panel.
     */
    private void updateLibraryAdducts() {
        Object o = clusterTree.getSelectedObject();
        if (!(o instanceof MsFeatureIdentity)) {
            return;
        }
        MsFeatureIdentity id = (MsFeatureIdentity) o;
        CompoundIdentity chemId = id.getCompoundIdentity();
        if (chemId == null || activeCluster == null) {
            return;
        }
        Map<MsFeatureIdentity, List<LCMSFeature>> identityFeatureMap = activeCluster.getIdentityFeatureMap();
        if (identityFeatureMap == null) {
            return;
        }
        // Comparing with chemId on the left keeps identities without a compound from failing the
        // filter; collecting into a set drops duplicate adducts from several identities.
        Set<ChemicalModification> adductsToAdd = identityFeatureMap.keySet().stream().filter(i -> chemId.equals(i.getCompoundIdentity())).map(MsFeatureIdentity::getPrimaryAdduct).filter(Objects::nonNull).collect(Collectors.toSet());
        if (adductsToAdd.isEmpty()) {
            return;
        }
        LibraryManagementPanel librariesPanel = ClusterFinderCore.getMainWindow().getLibraryManagementPanel();
        CompoundLibrary library = librariesPanel.getCurrentLibrary();
        if (library == null) {
            MessageDialogs.showErrorMessage("No library is currently loaded.", getContentPane());
            return;
        }
        Collection<LibraryMsFeature> libFeatures = library.getFeaturesForCompoundId(chemId);
        if (libFeatures.isEmpty()) {
            MessageDialogs.showErrorMessage("\"" + chemId.getCommonName() + "\" is not present in the current library.", getContentPane());
            return;
        }
        LibraryMsFeature featureToUpdate;
        // With one library entry it is used directly; with several, the entry nearest in retention
        // time to the cluster is chosen.
        if (libFeatures.size() == 1) {
            featureToUpdate = libFeatures.iterator().next();
        } else {
            // Worked case: if the cluster range averages 5.2 and the library entries sit at 4.9
            // and 5.8, the distances are 0.3 and 0.6, so the 4.9 entry is updated. get() cannot
            // fail because this branch has more than one entry.
            final double clusterRt = activeCluster.getRtRange().getAverage();
            featureToUpdate = libFeatures.stream().min((f1, f2) -> Double.compare(Math.abs(f1.getRt() - clusterRt), Math.abs(f2.getRt() - clusterRt))).get();

        }
        MassSpectrum spectrum = featureToUpdate.getLibrarySpectrum();
        // A missing spectrum counts as holding no adducts, so every collected adduct is new.
        Set<ChemicalModification> existingAdducts = spectrum != null ? spectrum.getAdducts() : Collections.emptySet();
        Set<ChemicalModification> newAdducts = adductsToAdd.stream().filter(a -> !existingAdducts.contains(a)).collect(Collectors.toSet());
        if (newAdducts.isEmpty()) {
            return;
        }
        // The spectrum is created only after it is known there is something to add, so nothing is
        // attached to the entry when no adduct is new.
        if (spectrum == null) {
            spectrum = new MassSpectrum();
            featureToUpdate.setLibrarySpectrum(spectrum);
        }
        String formula = null;
        if (featureToUpdate.getPrimaryIdentity() != null) {
            formula = featureToUpdate.getPrimaryIdentity().getCompoundIdentity().getFormula();

        }

        // Predicted peaks need the library entry's formula; without a primary identity no peaks
        // are added, but the entry is still saved and annotated below.
        if (formula != null) {
            for (ChemicalModification adduct : newAdducts) {
                Collection predictedPeaks = SpectrumUtils.defaultFormulaPattern(formula, adduct);
                // An adduct whose pattern cannot be predicted is skipped while the others are
                // still added.
                if (predictedPeaks != null) {
                    spectrum.addSpectrumForAdduct(adduct, predictedPeaks);
                }
            }
        }

        try {
            // A failed database write stops before the annotation and the row refresh, so the
            // library panel does not show an unsaved change.
            LibraryDao.replaceFeature(featureToUpdate);
        } catch (Exception ex) {

            MessageDialogs.showErrorMessage("Failed to update library: " + ex.getMessage(), getContentPane());
            return;
        }
        // Adduct names are sorted before joining, so the note text does not depend on set order;
        // adducts named B and A give "A, B".
        String addedAdducts = newAdducts.stream().map(ChemicalModification::getName).sorted().collect(Collectors.joining(", "));
        FeatureTextAnnotation annotation = new FeatureTextAnnotation("Adduct update: added " + addedAdducts + " - correlation (manual)");
        // The in-memory annotation is added only after the database insert succeeds; an insert
        // failure is ignored and the row is still refreshed with the saved adducts.
        try {
            LibraryDao.insertAnnotation(annotation, featureToUpdate.getUniqueId());
            featureToUpdate.addAnnotation(annotation);
        } catch (Exception ex) {

        }
        librariesPanel.refreshFeatureRow(featureToUpdate);
    }

    protected void addBinToLibrary() {

    }

    /**
     * Resolves the selection to an IROA feature, either the selected feature or, for an identity
     * node, the first active-cluster feature whose primary identity equals it, then switches to
     * the targeted or untargeted results panel that matches searchType and refreshes that
     * feature's node there.
     */
    private void goToOriginalBin() {
        Object o = clusterTree.getSelectedObject();
        if (o == null) {
            return;
        }
        IROAFeature feature = null;
        if (o instanceof IROAFeature) {
            feature = (IROAFeature) o;
        }
        if (o instanceof MsFeatureIdentity) {
            // The comparison calls equals on each feature's primary identity, so every feature in
            // the active cluster needs one.
            feature = (IROAFeature) activeCluster.getFeatures().stream().filter(f -> f.getPrimaryIdentity().equals(o)).findFirst().orElse(null);

        }
        if (feature == null) {
            return;
        }
        BinSelectionHandler resultsPanel = null;
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            resultsPanel = ClusterFinderCore.getMainWindow().getTargetedResultsPanel();
            ClusterFinderCore.getMainWindow().showPanel(CFPanels.TARGETED_ANALYSIS);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            resultsPanel = ClusterFinderCore.getMainWindow().getUntargetedResultsPanel();
            ClusterFinderCore.getMainWindow().showPanel(CFPanels.UNTARGETED_ANALYSIS);
        }
        // Search types other than the two IROA types have no results panel, so nothing happens for
        // them.
        if (resultsPanel == null) {
            return;
        }
        resultsPanel.refreshTreeNode(feature);

    }

    /**
     * Rebuilds the tree from the stored results, keeping clusters with more than one identity when
     * showMultiple is true and exactly one otherwise; clusters with no identities fall in neither
     * group. Because it reads the stored results, any name or range filter is undone.
     */
    private void showClustersByIdCount(boolean showMultiple) {
        if (currentProject == null || activeAssay == null) {
            return;
        }
        // With no stored results only the header state changes; the tree and the toggle button are
        // left as they are.
        if (currentProject.getCorrelationAnalysisResults(activeAssay, searchType) == null || currentProject.getCorrelationAnalysisResults(activeAssay, searchType).isEmpty()) {
            searchTypePanel.setShowMultipleIds(showMultiple);

            return;
        }
        Collection<MsFeatureCluster> newClusters = null;
        if (showMultiple) {
            newClusters = currentProject.getCorrelationAnalysisResults(activeAssay, searchType).stream().filter(c -> c.getIdentities().size() > 1).collect(Collectors.toList());

        } else {
            newClusters = currentProject.getCorrelationAnalysisResults(activeAssay, searchType).stream().filter(c -> c.getIdentities().size() == 1).collect(Collectors.toList());

        }
        // When nothing matches, the current tree stays, but the button below still flips to the
        // opposite view.
        if (newClusters.isEmpty()) {
            MessageDialogs.showMessage("No clusters found matching all the criteria.");

        } else {
            clearAll();
            clusterList.addAll(newClusters);
            clusterTree.setClusters(newClusters);
        }
        // The button always offers the other view: after showing multiple-identity clusters it
        // sends the single-identity command, and the reverse.
        if (showMultiple) {
            singleMultipleIdAction.setText(ClusterFinderCommand.SHOW_SINGLE_ID_CLUSTERS_COMMAND.getName());
            singleMultipleIdAction.setCommand(ClusterFinderCommand.SHOW_SINGLE_ID_CLUSTERS_COMMAND.getName());
            singleMultipleIdAction.setIcon(multipleIdBinIcon);
        } else {
            singleMultipleIdAction.setText(ClusterFinderCommand.SHOW_MULTIPLE_ID_CLUSTERS_COMMAND.getName());
            singleMultipleIdAction.setCommand(ClusterFinderCommand.SHOW_MULTIPLE_ID_CLUSTERS_COMMAND.getName());
            singleMultipleIdAction.setIcon(singleIdBinIcon);

        }
        searchTypePanel.setShowMultipleIds(showMultiple);

    }

    private void searchFormulaInDatabase() {
        String formula = correlationVisualizer.getSelectedName();
        if (formula == null) {
            return;
        }
    }

    /**
     * Prefills the modification editor with a loss built from the formula selected in the
     * visualizer; for a selected formula of H2O the name becomes "-H2O" and the removed group
     * "H2O". Saving returns through the save-modification command to saveModification.
     */
    private void addNeutralLoss() {
        String formula = correlationVisualizer.getSelectedName();
        if (formula == null) {
            return;
        }
        ChemicalModification mod = new ChemicalModification("-" + formula, "Loss of " + formula, 0, 1, ModificationType.LOSS);
        mod.setRemovedGroup(formula);
        // A new editor is created each time, and saveModification and validateModification read
        // this field, so they act on the most recently opened editor.
        modEditor = new ModificationEditorDialog(this);
        modEditor.setModification(mod);
        modEditor.setLocationRelativeTo(correlationVisualizer);
        modEditor.setVisible(true);
    }

    /**
     * Builds a new modification from the editor's fields rather than reusing the prefilled object.
     * Validation failures leave the editor open; a failed cache insert is only printed, and the
     * editor is closed and the change event fired either way.
     */
    private void saveModification() {
        if (!validateModification()) {
            return;
        }
        ChemicalModification chemMod = new ChemicalModification(modEditor.getModificationName(),
                modEditor.getModificationDescription(), modEditor.getCharge(), modEditor.getOligomericState(), 0.000, modEditor.getModificationType());
        chemMod.setAddedGroup(modEditor.getAddedGroup());
        chemMod.setRemovedGroup(modEditor.getRemovedGroup());
        // The nominal correction is read only after finalizeModification; adduct types keep the
        // 0.000 correction given to the constructor, while all other types take the nominal value.
        chemMod.finalizeModification();
        if (!modEditor.getModificationType().equals(ModificationType.ADDUCT)) {
            chemMod.setMassCorrection(chemMod.getNominalMassCorrection());

        }
        try {
            ChemicalModificationCache.addModification(chemMod);
            ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        modEditor.dispose();
        ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
    }

    /**
     * Runs every check and gathers all messages instead of stopping at the first failure, then
     * shows them together, one per line, over the editor. An empty added or removed group is
     * allowed and skipped.
     */
    private boolean validateModification() {
        boolean result = true;
        //check mod name
        ArrayList<String> errorMessages = new ArrayList<>();
        if (modEditor.getModificationName().isEmpty()) {
            errorMessages.add("Please specify a name for modification!");
            result = false;
        }
        if (!modEditor.getAddedGroup().isEmpty()) {
            try {
                // The computed mass is discarded; only an exception thrown while parsing the
                // formula or computing its mass marks the group as invalid.
                MolecularFormulaManipulator.getMajorIsotopeMass(MolecularFormulaManipulator.getMolecularFormula(modEditor.getAddedGroup(), DefaultChemObjectBuilder.getInstance()));
            } catch (Exception ex) {
                errorMessages.add("Added group formula invalid!");
                result = false;
            }

        }
        if (!modEditor.getRemovedGroup().isEmpty()) {
            try {
                MolecularFormulaManipulator.getMajorIsotopeMass(MolecularFormulaManipulator.getMolecularFormula(modEditor.getRemovedGroup(), DefaultChemObjectBuilder.getInstance()));
            } catch (Exception ex) {
                errorMessages.add("Removed group formula invalid!");
                result = false;
            }

        }

        //check if a modification with this name already exists
        if (ChemicalModificationCache.getModificationByExactName(modEditor.getModificationName()) != null) {
            errorMessages.add("Modification with this name already exists, please choose a different name!");
            result = false;
        }
        //check if type of mod is selected

        if (modEditor.getModificationType() == null) {
            errorMessages.add("Please select the type of modification!");
            result = false;
        }
        if (!result) {
            MessageDialogs.showErrorMessage(StringUtils.join(errorMessages, "\n"), modEditor);

        }
        return result;
    }

    /**
     * Assigns the compound chosen in the results table to both bins of the correlated pair
     * selected in the visualizer. Each bin gets a new identity with ACCURATE_MASS_NUMC confidence
     * and an adduct match pairing the visualizer's second or third modification with the bin's
     * current primary adduct at score 100. resultsTable must already exist, which
     * showModificationTable ensures after a neutral-mass lookup.
     */
    private void assignBinPairIdentities() {

        CompoundIdentity selectedCompound = resultsTable.getSelectedCompoundIdentity();
        if (selectedCompound == null) {
            return;

        }
        CorrelationDataObject corData = correlationVisualizer.getSelectedCorrelationData();
        IROAFeatureBin binOne = corData.getFeatureOne().getParentBin();
        IROAFeatureBin binTwo = corData.getFeatureTwo().getParentBin();
        int choice = MessageDialogs.showConfirmDialog("Do you want to change identifications for "
                + binOne.getPrimaryIdentity().getIdentityName() + " and " + binTwo.getPrimaryIdentity().getIdentityName() + "?", resultsTable);
        // Only a return value of 0 goes on to reassign both identities. Other results abort.
        if (choice != 0) {
            return;

        }

        // When no cluster is active, the visualizer's cluster is used so that the matrix updates
        // below have a target.
        if (activeCluster == null) {
            activeCluster = correlationVisualizer.getCluster();
        }

        //first bin
        MsFeatureIdentity oldId = binOne.getPrimaryIdentity();
        ChemicalModification mod = correlationVisualizer.getSecondModification();
        MsFeatureIdentity newId = new MsFeatureIdentity(selectedCompound, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
        AdductMatch adductMatch = new AdductMatch(mod, binOne.getPrimaryAdduct(), 100);
        newId.getAdductScoreMap().add(adductMatch);
        binOne.setPrimaryIdentity(newId);
        // The cluster's correlation matrix is keyed by identity, so each old identity is swapped
        // for its replacement to keep the matrix consistent with the bins.
        activeCluster.getClusterCorrelationMatrix().replaceIdentity(oldId, newId);

        //second bin
        oldId = binTwo.getPrimaryIdentity();
        mod = correlationVisualizer.getThirdModification();
        newId = new MsFeatureIdentity(selectedCompound, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
        adductMatch = new AdductMatch(mod, binTwo.getPrimaryAdduct(), 100);
        newId.getAdductScoreMap().add(adductMatch);
        binTwo.setPrimaryIdentity(newId);
        activeCluster.getClusterCorrelationMatrix().replaceIdentity(oldId, newId);

        // Both changed bins are reloaded in the results panel for the current search type, the
        // cluster views are refilled, and the compound table is closed.
        Collection<IROAFeatureBin> binList = new ArrayList<>();
        binList.add(binOne);
        binList.add(binTwo);
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            ClusterFinderCore.getMainWindow().getTargetedResultsPanel().loadBinData(binList);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            ClusterFinderCore.getMainWindow().getUntargetedResultsPanel().loadBinData(binList);
        }
        loadClusterAsync(activeCluster);
        resultsTable.dispose();

    }

    /**
     * Starts a compound search over a ppm window derived from the visualizer's tolerance and mass
     * error, passing the visualizer's selected row index as the charge argument. Both
     * modifications must be selected. When the task finishes, statusChanged hands it to
     * showModificationTable.
     */
    private void lookupNeutralMassInDb() {
        if (correlationVisualizer.getSecondModification() == null || correlationVisualizer.getThirdModification() == null) {
            return;

        }
        final double searchTolerance = correlationVisualizer.getSearchTolerance();
        final double massError = correlationVisualizer.getMassError();
        final int charge = correlationVisualizer.getSelectedRowIndex();
        CompoundSearchTask searchTask = new CompoundSearchTask("", "", "", "",
                SpectrumUtils.ppmRange(searchTolerance, massError), false, false, charge);
        searchTask.addListener(this);

        //run the task
        MainWindow.getTaskManager().addTask(searchTask);

    }

    /**
     * Proposes an identity for one bin of the selected pair from the other. Exactly one of the two
     * features must be locked: the locked one supplies the compound, and the unlocked one is the
     * target. For example, if feature one is unlocked, its bin is the target and the second
     * modification is used; otherwise feature two's bin is the target with the third modification.
     */
    private void assignModificationToBin() {
        if (correlationVisualizer.getSecondModification() == null || correlationVisualizer.getThirdModification() == null) {
            return;

        }

        CorrelationDataObject corData = correlationVisualizer.getSelectedCorrelationData();
        MsFeatureCluster cluster = correlationVisualizer.getCluster();
        if (cluster.isFeatureIdLocked(corData.getFeatureOne())
                && cluster.isFeatureIdLocked(corData.getFeatureTwo())) {
            MessageDialogs.showWarningMessage("Both selected identies are locked and can not be changed",
                    correlationVisualizer.getContentPane());
            return;
        }
        if (!cluster.isFeatureIdLocked(corData.getFeatureOne())
                && !cluster.isFeatureIdLocked(corData.getFeatureTwo())) {
            MessageDialogs.showWarningMessage("Both selected identies are unlocked and new identity can not be defined.\n"
                    + "Please lock " + corData.getFeatureOne().getPrimaryIdentity().getIdentityName()
                    + " or " + corData.getFeatureTwo().getPrimaryIdentity().getIdentityName()
                    + "\nand  recalculate possible modifications to continue.", correlationVisualizer.getContentPane());
            return;

        }

        IROAFeatureBin targetBin = null;
        IROAFeatureBin sourceBin = null;
        ChemicalModification mod = null;
        if (!cluster.isFeatureIdLocked(corData.getFeatureOne())) {
            targetBin = corData.getFeatureOne().getParentBin();// the unlocked bin
            sourceBin = corData.getFeatureTwo().getParentBin();
            mod = correlationVisualizer.getSecondModification();
        } else {
            sourceBin = corData.getFeatureOne().getParentBin();
            targetBin = corData.getFeatureTwo().getParentBin(); // the unlocked bin
            mod = correlationVisualizer.getThirdModification();

        }
        // The shared bin editor is reset and shown for the target bin with the proposed identity;
        // saving returns through the save-identification command to saveIdentificationChanges.
        binEditDialog.clearPanels();
        binEditDialog.setBinDataPanelVisible(true);
        binEditDialog.showBin(targetBin, false);
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {

            ex.printStackTrace();
        }

        // The proposed identity gets ACCURATE_MASS confidence and an adduct match between the
        // chosen modification and the target bin's current primary adduct at score 100.
        MsFeatureIdentity newId = new MsFeatureIdentity(sourceBin.getPrimaryIdentity().getCompoundIdentity(),
                CompoundIdentificationConfidence.ACCURATE_MASS);
        AdductMatch match = new AdductMatch(mod, targetBin.getPrimaryAdduct(), 100.00);
        newId.getAdductScoreMap().add(match);
        binEditDialog.showNewIdentity(newId);
        binEditDialog.setLocationRelativeTo(getContentPane());
        binEditDialog.setVisible(true);

    }

    /**
     * Entry point for other views to open the shared bin editor for a bin, positioned over the
     * main window instead of this panel.
     */
    public void openBinEditor(IROAFeatureBin activeBin) {
        binEditDialog.clearPanels();
        binEditDialog.setBinDataPanelVisible(true);
        binEditDialog.showBin(activeBin, true);
        binEditDialog.setLocationRelativeTo(ClusterFinderCore.getMainWindow());
        binEditDialog.setVisible(true);
    }

    /**
     * Takes the cluster from the visualizer, replacing activeCluster, and removes the bin only on
     * a confirmation result of 0.
     */
    public void confirmDeleteBin(IROAFeatureBin activeBin) {
        activeCluster = correlationVisualizer.getCluster();
        if (activeCluster == null) {
            return;

        }
        int choice = MessageDialogs.showConfirmDialog("Do you want to delete " + activeBin.getPrimaryIdentity().getIdentityName()
                + "\nfrom " + activeCluster.toString() + "?", getContentPane());
        if (choice != 0) {
            return;
        }
        removeBin(activeBin);
    }

    /**
     * Removes the bin's primary identity from the active cluster in place, so the stored results,
     * which hold the same object, reflect it once the tree is refreshed. activeCluster must be
     * set.
     */
    public void removeBin(IROAFeatureBin activeBin) {

        MsFeatureIdentity id = activeBin.getPrimaryIdentity();
        activeCluster.removeIdentity(id);
        MsFeatureCluster workingCluster = activeCluster;
        refreshClusters();
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);

    }

    /**
     * Runs from the preferences dialog, so showBatchAnnotatePreferences must have created
     * preferencesDialog first. The preferences are saved before the task reads the mass error and
     * the primary feature option. On completion statusChanged shows a message and reloads the
     * current search type.
     */
    private void batchAnnotateClusters() {
        preferencesDialog.savePreferences();
        preferencesDialog.setVisible(false);

        double massErrorPpm = preferencesDialog.getMassError();
        PrimaryFeatureSelectionType primaryFeatureOption = preferencesDialog.getPrimaryFeatureSelectionType();
        AdductCombinationFinder annotationTask
                = new AdductCombinationFinder(primaryFeatureOption, massErrorPpm, 1000, searchType);
        annotationTask.addListener(this);

        //run the task
        MainWindow.getTaskManager().addTask(annotationTask);

    }

    /**
     * Regroups the tree while keeping its current sort, then sets the button to offer the other
     * grouping: after grouping by data file it sends the group-by-compound command, and after
     * grouping by identity the group-by-file command. The active cluster is restored, re-added to
     * the tree and reloaded.
     */
    public void setClusterGrouping(MsClusterGrouping clusterGroup) {
        MsFeatureCluster workingCluster = activeCluster;
        clusterGrouping = clusterGroup;
        clusterTree.groupAndSort(clusterTree.getSortProperty(), clusterTree.getSortDirection(), clusterGrouping);
        searchTypePanel.setClusterGrouping(clusterGrouping);

        if (clusterGroup.equals(MsClusterGrouping.BY_DATA_FILE)) {
            groupTreeAction.setIcon(groupByFileIcon);
            groupTreeAction.setCommand(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName());
            groupTreeAction.setText(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName());
        }
        if (clusterGroup.equals(MsClusterGrouping.BY_FEATURE_IDENTITY)) {
            groupTreeAction.setIcon(groupByIdentityIcon);
            groupTreeAction.setCommand(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName());
            groupTreeAction.setText(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName());
        }
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);
    }

    /**
     * Keeps the current grouping. actionPerformed calls this with name, retention time and m/z
     * ascending and feature count descending.
     */
    public void sortClusters(SortProperty property, SortDirection direction) {
        MsFeatureCluster workingCluster = activeCluster;
        clusterTree.groupAndSort(property, direction, clusterGrouping);
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);
    }

    /**
     * A new setup dialog is created on every call; calculateCorrelations reads from the most
     * recent one.
     */
    private void showCorrelationSetup() {
        setupDialog = new CorrelationSetupDialog(this);
        setupDialog.setLocationRelativeTo(getContentPane());
        setupDialog.setVisible(true);
    }

    /**
     * Same as the setup command, but with the retention-time range preset when one is given and
     * the dialog placed over the main window.
     */
    public void showSetupWithRange(Range rtRange) {
        setupDialog = new CorrelationSetupDialog(this);
        if (rtRange != null) {
            setupDialog.setRtRange(rtRange);
        }
        setupDialog.setLocationRelativeTo(ClusterFinderCore.getMainWindow());
        setupDialog.setVisible(true);
    }

    /**
     * Checks that the active assay has stored search results for the current search type. The
     * assay must be a key of the matching results map. Search types other than the two IROA types
     * pass.
     */
    private boolean hasSearchData() {
        if (searchType.equals(SearchType.UNTARGETED_IROA)
                && currentProject.getUntargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showErrorMessage("No discovery search data available for " + activeAssay.getMethodName(), getContentPane());
            return false;
        }
        if (searchType.equals(SearchType.TARGETED_IROA)
                && currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()) {
            MessageDialogs.showErrorMessage("No targeted search data available for " + activeAssay.getMethodName(), getContentPane());
            setupDialog.dispose();
            return false;
        }
        return true;
    }

    /**
     * Order matters: check for search data, validate the dialog (on errors the dialog stays open
     * for correction), confirm deleting old results (a refusal closes the dialog), store the
     * parameters on the project, then queue the task. Storing the parameters first lets later
     * steps, such as mass-difference interpretation and the visualizer, read the same set.
     */
    private void calculateCorrelations() {
        if (!hasSearchData()) {
            setupDialog.dispose();
            return;
        }
        Collection<String> errors = setupDialog.getValidationErrors();
        if (!errors.isEmpty()) {
            MessageDialogs.showErrorMessage(StringUtils.join(errors, "\n"), setupDialog);
            return;

        }
        if (!clearCorrelationResults()) {
            setupDialog.dispose();
            return;
        }
        CorrelationAnalysisParameterSet p = new CorrelationAnalysisParameterSet(setupDialog.getRtRange(),
                setupDialog.getApexRtWindow(), setupDialog.getCorrelationCutoff(), setupDialog.getMassError(),
                setupDialog.getMdaMassError(), setupDialog.getMassErrorTypeSwitchCutoff(),
                setupDialog.getMaxThreads(), setupDialog.getMaxClusterSizeForInterpretation());
        currentProject.setCorrelationAnalysisParameters(activeAssay, searchType, p);

        // Starts the chain: on completion handleCorrelationResult queues a ClusterMergeTask, then
        // handleFoundClusters queues an InterpretationTask, and handleInterpretationFinished
        // stores the clusters.
        CorrelationTask task = new CorrelationTask(currentProject, activeAssay, searchType, p);
        task.addListener(this);
        //run the task
        MainWindow.getTaskManager().addTask(task);
        setupDialog.savePreferences();
        setupDialog.dispose();
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.PEAK_CORRELATION_ANALYSIS);
    }

    /**
     * Queues interpretation for the active cluster. With force false a cluster whose matrix
     * already has annotations is skipped with a message. Null params fall back to the stored set.
     * choice starts at 0, so only clusters larger than the size limit ask first: with a limit of
     * 50, a 60-identity cluster shows the dialog and continues only on 0. On completion
     * statusChanged reloads the active cluster.
     */
    public void interpretMassDifferences(boolean force, CorrelationAnalysisParameterSet params) {
        if (activeCluster == null) {
            return;
        }
        if (!force && activeCluster.getClusterCorrelationMatrix() != null
                && activeCluster.getClusterCorrelationMatrix().hasAnnotations()) {
            MessageDialogs.showInfoMessage("Selected cluster already has the interpretattion data", getContentPane());
            return;
        }
        if (params == null) {
            params = currentProject.getCorrelationAnalysisParameters(activeAssay, searchType);
        }
        int choice = 0;
        if (activeCluster.getIdentities().size() > params.getMaxClusterSizeForInterpretation()) {
            choice = MessageDialogs.showConfirmDialog("Selected cluster includes " + Integer.toString(activeCluster.getIdentities().size())
                    + " compound identities.\nIt may take a significant time to interprete the data\nDo you wish to proceede?",
                    getContentPane());
        }
        if (choice == 0) {
            ClusterInterpretationTask task = new ClusterInterpretationTask(activeCluster, params);
            task.addListener(this);
            MainWindow.getTaskManager().addTask(task);
        }
    }

    /**
     * Keeps a displayed cluster when at least one of its features passes every active criterion,
     * and stops checking that cluster at the first such feature. A null name or range disables
     * that criterion. Because it filters clusterList, successive filters narrow the list; the
     * reset command reloads everything.
     */
    private void filterClusters() {
        Collection<MsFeatureCluster> filteredClusterList = new ArrayList<>();
        boolean useOnlyNamedCompounds = filterDialog.isNamedOnly();

        String nameFilter = filterDialog.getNameFilter();
        Pattern regexFilter = null;
        if (nameFilter != null) {
            // The name is quoted, so it matches as a literal, case-insensitive substring of the
            // feature name or its primary identity name: "ala" matches "Alanine", and characters
            // such as "+" or "(" have no regex meaning.
            regexFilter = Pattern.compile(Pattern.quote(nameFilter), Pattern.CASE_INSENSITIVE);
        }
        Range rtRange = filterDialog.getRtRange();

        Range mzRange = filterDialog.getMzRange();
        for (MsFeatureCluster cluster : clusterList) {
            for (MsFeature feature : cluster.getFeatures()) {
                boolean toAdd = true;
                if (regexFilter != null) {
                    if (!regexFilter.matcher(feature.getName()).find()
                            && !regexFilter.matcher(feature.getPrimaryIdentity().getIdentityName()).find()) {
                        toAdd = false;
                    }
                }
                if (rtRange != null) {
                    if (!rtRange.contains(feature.getRt())) {
                        toAdd = false;
                    }
                }
                if (mzRange != null) {
                    if (!mzRange.contains(feature.getMonoisotopicMz())) {
                        toAdd = false;
                    }
                }
                // This test depends only on the cluster, so with named-only set, a cluster with
                // one or no named members is excluded whatever its features match.
                if (useOnlyNamedCompounds && cluster.getNumberOfNamed() <= 1) {
                    toAdd = false;
                }
                if (toAdd) {
                    filteredClusterList.add(cluster);
                    break;
                }
            }
        }
        if (filteredClusterList.isEmpty()) {
            MessageDialogs.showMessage("No clusters found matching all the criteria.");
        } else {
            // clearAll empties clusterList, which is why the matches were gathered in a separate
            // list before being added back.
            clearAll();
            clusterList.addAll(filteredClusterList);
            clusterTree.setClusters(filteredClusterList);
            // A name filter expands the tree so that the matching members are visible.
            if (nameFilter != null) {
                setTreeExpanded(true);
            }
        }
        filterDialog.setVisible(false);

    }

    /**
     * Undoes any filter by reloading the stored results for the current search type, then
     * restores, re-adds and reloads the previously active cluster.
     */
    private void refreshClusters() {
        MsFeatureCluster workingCluster = activeCluster;
        clearAll();
        showSearchType(searchType);
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);
    }

    private void showClusterFilter() {
        filterDialog = new ClusterFilterDialog(this);
        filterDialog.setLocationRelativeTo(getContentPane());
        filterDialog.setVisible(true);
    }

    /**
     * Expanding calls refresh on the tree rather than an expand-all, while collapsing uses
     * collapseAll; either way the button then offers the opposite action and the header is kept in
     * step.
     */
    private void setTreeExpanded(boolean expanded) {
        if (expanded) {
            clusterTree.refresh();
            expandCollapseAction.setText(ClusterFinderCommand.COLLAPSE_CLUSTERS_COMMAND.getName());
            expandCollapseAction.setCommand(ClusterFinderCommand.COLLAPSE_CLUSTERS_COMMAND.getName());
            expandCollapseAction.setIcon(collapseTreeIcon);

        } else {
            clusterTree.collapseAll();
            expandCollapseAction.setText(ClusterFinderCommand.EXPAND_CLUSTERS_COMMAND.getName());
            expandCollapseAction.setCommand(ClusterFinderCommand.EXPAND_CLUSTERS_COMMAND.getName());
            expandCollapseAction.setIcon(expandTreeIcon);
        }
        searchTypePanel.setTreeExpanded(expanded);
    }

    private void editFeatureMetadata() {
    }

    private void searchFeatureAgainstDatabase() {

    }

    private void searchFeatureAgainstLibrary() {
    }

    private void removeSelectedFromCluster() {
    }

    private void recalculateClusterCorrelations() {
    }

    private void showAllClusterSpectra() {
    }

    /**
     * Removes the selected cluster from both the stored results and the displayed list, so a later
     * reset does not bring it back, then clears the detail views.
     */
    private void deleteCluster() {
        Object o = clusterTree.getSelectedObject();
        if (o == null) {
            return;
        }
        if (!(o instanceof MsFeatureCluster)) {
            return;
        }
        MsFeatureCluster cluster = (MsFeatureCluster) o;
        int choice = MessageDialogs.showConfirmDialog("Do you want to delete cluster " + cluster.toString() + " from the analysis?", getContentPane());
        if (choice != 0) {
            return;
        }
        currentProject.getCorrelationAnalysisResults(activeAssay, searchType).remove(cluster);
        clusterList.remove(cluster);
        clusterTree.selectItem(cluster);
        clearDetailPanels();

    }

    /**
     * Removes the selected data file from the active cluster in place; the confirmation names the
     * active cluster, so a cluster must be active. The tree is then rebuilt and the cluster
     * reloaded.
     */
    private void removeDataFile() {
        Object o = clusterTree.getSelectedObject();
        if (o == null) {
            return;
        }
        if (!(o instanceof DataFile)) {
            return;
        }
        DataFile dataFile = (DataFile) o;
        int choice = MessageDialogs.showConfirmDialog("Do you want to delete data file " + dataFile.getFileName() + "\n"
                + "from " + activeCluster.toString() + "?", getContentPane());
        if (choice != 0) {
            return;
        }
        activeCluster.removeDataFile(dataFile);
        MsFeatureCluster workingCluster = activeCluster;
        refreshClusters();
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);

    }

    /**
     * Removes the selected identity from the active cluster in place after a confirmation result
     * of 0, then rebuilds the tree and reloads the cluster as removeDataFile does.
     */
    private void deleteCompoundFromCluster() {
        Object o = clusterTree.getSelectedObject();
        if (o == null) {
            return;
        }
        if (!(o instanceof MsFeatureIdentity)) {
            return;
        }
        MsFeatureIdentity id = (MsFeatureIdentity) o;
        int choice = MessageDialogs.showConfirmDialog("Do you want to delete " + id.getIdentityName() + "\n"
                + "from " + activeCluster.toString() + "?", getContentPane());
        if (choice != 0) {
            return;
        }
        activeCluster.removeIdentity(id);
        MsFeatureCluster workingCluster = activeCluster;
        refreshClusters();
        activeCluster = workingCluster;
        clusterTree.addCluster(activeCluster);
        loadClusterAsync(activeCluster);

    }

    /**
     * Moves the identities selected in the tree into one new cluster. Identity grouping is
     * required because the selected identities come from identity nodes. For each identity, the
     * features of every tree cluster that holds it are copied to the new cluster and the identity
     * is removed from the source.
     */
    private void newClusterFromSelectedIds() {
        Collection<MsFeatureIdentity> selectedIds = clusterTree.getIdentities();
        if (selectedIds.isEmpty()) {
            return;
        }
        if (!clusterGrouping.equals(MsClusterGrouping.BY_FEATURE_IDENTITY)) {
            MessageDialogs.showErrorMessage("Cluster tree should be grouped by compound identity to preform this operation", getContentPane());
            return;
        }
        int choice = MessageDialogs.showConfirmDialog("Do you want to create a new cluster from selected identities\n"
                + "and remove them from the existing cluster?", getContentPane());
        if (choice != 0) {
            return;
        }

        newCluster = null;
        Collection<MsFeatureCluster> allClusters = clusterTree.getClusterList();

        MsFeatureCluster newC = MsFeatureCluster.create();
        for (MsFeatureIdentity selectedId : selectedIds) {
            for (MsFeatureCluster cluster : allClusters) {
                List<LCMSFeature> forIdentity = cluster.getIdentityFeatureMap().get(selectedId);
                if (forIdentity == null || forIdentity.isEmpty()) {
                    continue;

                }
                forIdentity.stream().forEach(f -> {
                    newC.addFeature(f);
                });

                cluster.removeIdentity(selectedId);
            }
        }
        // All tree clusters are taken out of the stored results and re-interpreted together with
        // the new one; handleInterpretationFinished adds them back, which avoids duplicates in the
        // stored list.
        currentProject.getCorrelationAnalysisResults(activeAssay, searchType).removeAll(allClusters);
        allClusters.add(newC);
        newCluster = newC;
        CorrelationAnalysisParameterSet params = currentProject.getCorrelationAnalysisParameters(activeAssay, searchType);
        // getAsInt cannot fail because the list holds at least the new cluster.
        int maxIdNumber = allClusters.stream().mapToInt(c -> c.getIdentities().size()).max().getAsInt();
        // The size limit is raised above the largest identity count so no cluster is skipped: with
        // a limit of 20 and a largest cluster of 35 identities, it becomes 36. Threads are raised
        // to the configured maximum.
        if (params.getMaxClusterSizeForInterpretation() < maxIdNumber) {
            params.setMaxClusterSizeForInterpretation(maxIdNumber + 1);
        }
        if (params.getMaxThreads() < ClusterFinderConfiguration.getMaxThreadNumber()) {
            params.setMaxThreads(ClusterFinderConfiguration.getMaxThreadNumber());
        }
        InterpretationTask iTask = new InterpretationTask(allClusters, params);
        // Marking the task complete makes handleInterpretationFinished store its input clusters
        // and select newCluster.
        iTask.setInterpretationComplete(true);
        iTask.addListener(this);
        MainWindow.getTaskManager().addTask(iTask);
    }

    /**
     * A new preferences dialog is created on each call; its batch command then reaches
     * batchAnnotateClusters, which reads this field.
     */
    private void showBatchAnnotatePreferences() {
        preferencesDialog = new BatchAnnotatePreferencesDialog(this);
        preferencesDialog.setLocationRelativeTo(getContentPane());
        preferencesDialog.setVisible(true);
    }

    /**
     * Needs at least two clusters selected. The local array and the local newCluster shadow the
     * fields of the same names; the merged cluster is also stored in the field so it is selected
     * once interpretation finishes.
     */
    private void mergeSelectedClusters() {
        MsFeatureCluster[] clusterList = clusterTree.getClusters();
        if (clusterList == null || clusterList.length < 2) {
            return;

        }
        int choice = MessageDialogs.showConfirmDialog("Do you want to merge selected clusters into singe new cluster?", getContentPane());
        if (choice != 0) {
            return;
        }
        MsFeatureCluster newCluster = MsFeatureCluster.create();
        for (MsFeatureCluster cluster : clusterList) {
            cluster.getFeatures().stream().forEach(f -> newCluster.addFeature(f));

        }
        this.newCluster = newCluster;
        // Only the merged source clusters leave the stored results; only the new cluster is
        // interpreted and added back, so the other stored clusters stay as they were.
        currentProject.getCorrelationAnalysisResults(activeAssay, searchType).removeAll(Arrays.asList(clusterList));
        CorrelationAnalysisParameterSet params = currentProject.getCorrelationAnalysisParameters(activeAssay, searchType);
        int idCount = newCluster.getIdentities().size();
        // Same limit rule as for a split: 12 identities against a limit of 10 raise the limit to
        // 13.
        if (params.getMaxClusterSizeForInterpretation() < idCount) {
            params.setMaxClusterSizeForInterpretation(idCount + 1);
        }
        if (params.getMaxThreads() < ClusterFinderConfiguration.getMaxThreadNumber()) {
            params.setMaxThreads(ClusterFinderConfiguration.getMaxThreadNumber());
        }
        InterpretationTask iTask = new InterpretationTask(Collections.singleton(newCluster), params);
        iTask.setInterpretationComplete(true);
        iTask.addListener(this);
        MainWindow.getTaskManager().addTask(iTask);
    }

    /**
     * Runs the mass-difference task over a set copy of all stored clusters for the current assay
     * and search type, with the configured mass accuracy and a range from zero upward; completion
     * is reported in statusChanged.
     */
    private void annotateMassDifferences() {
        double massAccuracy = ClusterFinderConfiguration.getMassAccuracy();
        MassDifferenceTask md = new MassDifferenceTask(new HashSet<>(currentProject.getCorrelationAnalysisResults(activeAssay, searchType)),
                new Range(0.0d, Double.MAX_VALUE), massAccuracy, 1, Integer.MAX_VALUE);
        md.addListener(this);
        MainWindow.getTaskManager().addTask(md);
    }

    private void annotateCluster() {
    }

    /**
     * Returns true when there is nothing to clear, including when no search type is set, or when
     * the stored results were cleared; it returns false only when the confirmation is refused,
     * which makes calculateCorrelations close its dialog without running.
     */
    private boolean clearCorrelationResults() {
        if (searchType == null) {
            return true;
        }
        if (currentProject.getCorrelationAnalysisResults(activeAssay, searchType).isEmpty()) {
            return true;
        }
        int choice = MessageDialogs.showConfirmDialog("Do you want to delete current correlation analysis results? "
                + "(" + activeAssay.getMethodName() + ", " + searchType.getName() + ")", getContentPane());
        // Only a return value of 0 goes on to delete the stored results. Any other dialog result
        // cancels.
        if (choice != 0) {
            return false;
        }
        // Clearing the project's stored list empties it in place, and clearAll then empties the
        // tree and the views.
        currentProject.getCorrelationAnalysisResults(activeAssay, searchType).clear();
        clearAll();
        return true;
    }

    private void toggleClusterLock() {

    }

    private void editCluster() {
    }

    /**
     * Clears everything, then stops unless both a project and an assay are given. If the header
     * has no search type, targeted is chosen when targeted results exist, otherwise untargeted.
     */
    @Override
    public void onProjectChanged(ClusterFinderProject project, AssayMethod assay) {
        clearAll();
        if (project == null || assay == null) {
            return;
        }
        super.updateActiveAssay();
        searchType = searchTypePanel.getSearchType();
        if (searchType == null) {
            if (!project.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).isEmpty()) {
                searchType = SearchType.TARGETED_IROA;
            } else {
                searchType = SearchType.UNTARGETED_IROA;
            }
            // The listener is removed while the selector is set, so this change does not call
            // itemStateChanged and load the results a second time.
            searchTypePanel.removeSearchTypeListener(this);
            searchTypePanel.setSearchType(searchType);
            searchTypePanel.addSearchTypeListener(this);
        }
        // The clusters are loaded and then narrowed to those with more than one identity, which
        // also sets the toggle button's first state.
        showSearchType(searchType);
        showClustersByIdCount(true);
    }

    /**
     * The parameter shadows the field and is copied into it. clusterList receives its own copy of
     * the stored results, so later filtering does not change the project's list.
     */
    public void showSearchType(SearchType searchType) {
        clearAll();
        if (currentProject == null || activeAssay == null || searchType == null) {
            return;

        }
        this.searchType = searchType;
        clusterList.clear();
        clusterList.addAll(currentProject.getCorrelationAnalysisResults(activeAssay, searchType));
        clusterTree.setClusters(clusterList);

    }

    /**
     * Lighter than clearDetailPanels: it clears the feature table's selection but keeps its rows,
     * and leaves the spectrum, identifications and cluster detail views unchanged.
     */
    public void clearSelections() {
        featureTable.clearSelection();
        signalIntensityTable.clearTable();
        isotopicPatternPanel.clearAll();
        featureCorrelationPanel.clearResults();
        isotopicPatternTable.clearTable();
        molStructurePanel.clearStructure();
        chromatogramPanel.clearChromatograms();
    }

    /**
     * Clears every detail view but leaves the tree, clusterList and the visualizer as they are.
     */
    public void clearDetailPanels() {
        signalIntensityTable.clearTable();
        isotopicPatternPanel.clearAll();
        spectrumPanel.clearAll();
        featureCorrelationPanel.clearResults();
        isotopicPatternTable.clearTable();
        identificationsPanel.clearTable();
        molStructurePanel.clearStructure();
        clusterDetailPanel.clearFeatures();
        featureTable.clearTable();
        chromatogramPanel.clearChromatograms();

    }

    /**
     * Resets what is displayed: the cluster list, the tree's open node, the detail views and the
     * visualizer; the project's stored results are not touched.
     */
    @Override
    public void clearAll() {
        clusterList.clear();
        clusterTree.collapseSelected();
        clearDetailPanels();
        correlationVisualizer.refreshAll();

    }

    /**
     * Selection changes are batched between setValueIsAdjusting calls so listeners, including
     * valueChanged here, which ignores adjusting events, react once at the end. Features with no
     * row in the table, reported as -1, are skipped.
     */
    public void selectFeatureRows(Collection<? extends MsFeature> features) {
        ListSelectionModel model = featureTable.getSelectionModel();
        model.clearSelection();
        model.setValueIsAdjusting(true);
        for (MsFeature feature : features) {
            int row = featureTable.getFeatureRow(feature);
            if (row > -1) {
                model.addSelectionInterval(row, row);
            }

        }
        model.setValueIsAdjusting(false);

    }

    /**
     * Shows the given features in the intensity, isotope and chromatogram views and the IROA
     * features among them in the spectrum view. The first feature drives the isotope table, the
     * identifications and the structure, but only when it has an observed spectrum. An empty list
     * returns at once and leaves the views as they were.
     */
    public void showFeatureDetails(Collection<LCMSFeature> featureList) {
        if (featureList.isEmpty()) {
            return;

        }
        signalIntensityTable.setFeatures(featureList);

        LCMSFeature f = featureList.stream().findFirst().get();
        isotopicPatternPanel.showLcmsFeatures(featureList, false, false);
        chromatogramPanel.showChromatograms(featureList);
        List<IROAFeature> iroaFeatures = featureList.stream().filter(IROAFeature.class::isInstance).map(IROAFeature.class::cast).collect(Collectors.toList());
        spectrumPanel.showIroaFeatures(iroaFeatures);
        if (f.getObservedSpectrum() != null) {
            isotopicPatternTable.setFeature(f);
            identificationsPanel.addFeature(f);
            if (f.getPrimaryIdentity() != null) {
                try {
                    // A structure that cannot be drawn is only printed, so the other views still
                    // fill.
                    molStructurePanel.depictSmiles(f.getPrimaryIdentity().getCompoundIdentity().getSmiles());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (featureList.size() > 1) {
                MsFeature[] features = featureList.toArray(new MsFeature[featureList.size()]);
            }

        }
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent cme) {
    }

    /**
     * Only FINISHED events are handled. The listener is removed, finished tasks are cleared, and
     * the handler is chosen by the task's exact class, so a subclass of a listed task matches none
     * of the branches.
     */
    @Override
    public void statusChanged(TaskStatusEvent event) {
        if (event.getState() == TaskState.FINISHED) {
            ((BaseTask) (event.getTask())).removeListener(this);
            MainWindow.getTaskManager().getTaskTable().removeFinishedTasks();
            if (event.getTask().getClass().equals(CorrelationTask.class)) {
                handleCorrelationResult((CorrelationTask) event.getTask());

            }
            if (event.getTask().getClass().equals(ClusterMergeTask.class)) {
                handleFoundClusters((ClusterMergeTask) event.getTask());
            }
            // Both the mass-difference task and batch annotation end the same way: a message, then
            // the stored results for the current search type are reloaded into the tree.
            if (event.getTask().getClass().equals(MassDifferenceTask.class) || event.getTask().getClass().equals(AdductCombinationFinder.class)) {

                MessageDialogs.showInfoMessage("Mass differences has been analyzed", getContentPane());
                showSearchType(searchType);
            }
            if (event.getTask().getClass().equals(InterpretationTask.class)) {
                handleInterpretationFinished((InterpretationTask) event.getTask());
            }
            if (event.getTask().getClass().equals(CompoundSearchTask.class)) {
                showModificationTable((CompoundSearchTask) event.getTask());
            }
            // Interpretation of a single cluster changes it in place, so the active cluster is
            // reloaded to show the new annotations.
            if (event.getTask().getClass().equals(ClusterInterpretationTask.class)) {
                loadClusterAsync(activeCluster);
                MainWindow.getTaskManager().getTaskTable().clear();
                MainWindow.refreshTaskStatus();
            }
        }
    }

    /**
     * Second step of the analysis chain: an empty merge result ends it with a warning; otherwise
     * the merged clusters are interpreted with the merge task's parameters and flagged complete so
     * that they are stored when done.
     */
    private void handleFoundClusters(ClusterMergeTask result) {
        if (result.getMergedClusters().isEmpty()) {
            MessageDialogs.showWarningMessage("No clusters found.", getContentPane());
            MainWindow.getTaskManager().getTaskTable().clear();
            MainWindow.refreshTaskStatus();

            return;
        }
        MainWindow.getTaskManager().getTaskTable().clear();
        InterpretationTask iTask = new InterpretationTask(result.getMergedClusters(), result.getParameterSet());
        iTask.setInterpretationComplete(true);
        iTask.addListener(this);
        MainWindow.getTaskManager().addTask(iTask);
    }

    /**
     * First step of the analysis chain: an empty result ends it with a warning; otherwise the
     * clusters go to a merge task with the same parameters.
     */
    private void handleCorrelationResult(CorrelationTask corResult) {
        if (corResult.getClusters().isEmpty()) {
            MessageDialogs.showWarningMessage("No clusters found.", getContentPane());
            MainWindow.getTaskManager().getTaskTable().clear();
            MainWindow.refreshTaskStatus();

            return;
        }
        MainWindow.getTaskManager().getTaskTable().clear();
        Collection<MsFeatureCluster> clusters = corResult.getClusters();
        ClusterMergeTask task = new ClusterMergeTask(clusters, corResult.getParameters());
        task.addListener(this);
        MainWindow.getTaskManager().addTask(task);
    }

    /**
     * Replaces the stored results for the current assay and search type with the task's result
     * clusters in one step, mirrors them into the displayed list and reloads the tree.
     */
    private void applyCorrelationResults(CorrelationTask corResult) {
        Collection<MsFeatureCluster> clusterTargetList = currentProject.getCorrelationAnalysisResults(activeAssay, searchType);
        clusterTargetList.clear();
        clusterTargetList.addAll(corResult.getResultClusters());
        clusterList.clear();
        clusterList.addAll(corResult.getResultClusters());
        showSearchType(searchType);
        MainWindow.getTaskManager().getTaskTable().clear();
        MainWindow.refreshTaskStatus();
    }

    /**
     * The task table is cleared even when the search found nothing. A new results table is created
     * each time and kept in resultsTable, which assignBinPairIdentities reads.
     */
    private void showModificationTable(CompoundSearchTask task) {
        MainWindow.getTaskManager().getTaskTable().clear();
        MainWindow.refreshTaskStatus();
        if (task.getResults().isEmpty()) {
            return;

        }
        resultsTable = new CompoundResultsTable(this, task.getResults(), projectPath);
        resultsTable.setLocationRelativeTo(correlationVisualizer);
        resultsTable.setVisible(true);
    }

    /**
     * Last step of the chain. A task flagged complete appends its input clusters to the stored
     * results; the merge and split paths removed those clusters earlier, so none are stored twice.
     * The tree then shows multiple-identity clusters and selects either newCluster, clearing it
     * afterwards, or the first stored cluster with more than one identity, and the visualizer gets
     * the stored parameters.
     */
    private void handleInterpretationFinished(InterpretationTask iTask) {
        if (iTask.isInterpretationComplete()) {
            currentProject.getCorrelationAnalysisResults(activeAssay, searchType).addAll(iTask.getInputClusters());
            showSearchType(searchType);
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                ((BinSelectionHandler) ClusterFinderCore.getMainWindow().getPanel(CFPanels.UNTARGETED_ANALYSIS)).updateFilterPreferences();
            }
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                ((BinSelectionHandler) ClusterFinderCore.getMainWindow().getPanel(CFPanels.TARGETED_ANALYSIS)).updateFilterPreferences();
            }
        }
        showClustersByIdCount(true);

        if (newCluster == null) {
            MsFeatureCluster firstMultiplIdCluster = currentProject.getCorrelationAnalysisResults(activeAssay, searchType).stream().filter(c -> c.getIdentities().size() > 1).findFirst().orElse(null);
            if (firstMultiplIdCluster != null) {
                clusterTree.addCluster(firstMultiplIdCluster);
            }
        } else {
            clusterTree.addCluster(newCluster);
            newCluster = null;
        }
        correlationVisualizer.applyParameters(currentProject.getCorrelationAnalysisParameters(activeAssay, searchType));
        MainWindow.getTaskManager().getTaskTable().clear();
        MainWindow.refreshTaskStatus();

    }

    /**
     * The existence test uses layoutFile while the read or write uses the argument; the
     * constructor passes layoutFile itself, so both refer to one file there. A read failure is
     * printed and the default grid stays.
     */
    @Override
    public void setTemplateFile(File templateFile) {
        if (layoutFile.exists()) {
            try {
                control.readXML(templateFile);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        } else {
            try {
                control.writeXML(templateFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Each dockable that handles project files, and the visualizer, is given its own current file
     * again, then the docking layout is written to the given file. A write failure is only
     * printed.
     */
    @Override
    public void setProjectFile(File projectFile) {
        for (int i = 0; i < control.getCDockableCount(); i++) {
            CDockable dock = control.getCDockable(i);
            if (dock instanceof ProjectFileHandler) {
                File pathToSetup = ((ProjectFileHandler) dock).getProjectFile();
                ((ProjectFileHandler) dock).setProjectFile(pathToSetup);
            }

        }
        File corVisFile = correlationVisualizer.getProjectFile();
        correlationVisualizer.setProjectFile(corVisFile);
        try {
            control.writeXML(projectFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the layout file resolved in the constructor, not the file last given to
     * setProjectFile.
     */
    @Override
    public File getProjectFile() {
        return layoutFile;
    }

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent event) {

    }

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {

    }

    /**
     * Adjusting events are skipped so a multi-row change is handled once. The source table is
     * identified by searching its selection model's listeners: the feature table shows its
     * selected features, and any FeaturePairTable shows the features of its selected pair.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        selectionListeners = null;

        if (e.getSource() instanceof DefaultListSelectionModel) {
            selectionListeners = ((DefaultListSelectionModel) e.getSource()).getListSelectionListeners();
            for (ListSelectionListener listener : selectionListeners) {

                if (listener.equals(featureTable)) {
                    showFeatureDetails(featureTable.getSelectedFeatures());

                }
                if (listener instanceof FeaturePairTable) {
                    Collection<LCMSFeature> featureList = ((FeaturePairTable) listener).getSelectedFeatures();
                    showFeatureDetails(featureList);
                }

            }

        }

    }

    /**
     * Updates the views for the tree selection. A cluster node loads that cluster if it is new, or
     * reloads it when a file or identity was shown last, so the full cluster view returns. For
     * other nodes the owning cluster is found first; with none, the views are cleared and
     * activeCluster becomes null.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        if (!(e.getSource() instanceof ClusterTree)) {
            return;

        }

        ClusterTree tree = (ClusterTree) e.getSource();
        Object selected = tree.getSelectedUserObject();

        boolean isClusterChanged = false;
        boolean isFileChanged = false;
        boolean isIdenChanged = false;

        if (selected instanceof MsFeatureCluster) {
            if (!selected.equals(activeCluster)) {
                activeCluster = (MsFeatureCluster) selected;
                loadClusterAsync(activeCluster);

            }
            // Resetting lastDataFile and lastIdentity makes the next file or identity selection
            // reload even if it is the one shown before.
            if (lastDataFile != null || lastIdentity != null) {
                lastDataFile = null;
                lastIdentity = null;
                loadClusterAsync(activeCluster);
            }
            return;

        }

        // For file, identity and feature nodes the cluster above the node is used, so selecting
        // inside another cluster switches and loads that cluster.
        MsFeatureCluster cluster = tree.getSelectedCluster();
        if (cluster == null) {
            clearDetailPanels();
            activeCluster = null;
        } else {
            if (!cluster.equals(activeCluster)) {
                activeCluster = cluster;
                isClusterChanged = true;

            }

        }

        if (isClusterChanged) {
            if (activeCluster != null) {
                loadClusterAsync(activeCluster);
            }

        }

        // A feature node reloads the file or identity view only when it differs from the last one;
        // in both cases all tree features sharing that file or identity are then selected in the
        // table. For example, after identity A is shown, selecting a feature of A only selects
        // rows, with no reload.
        if (selected instanceof LCMSFeature) {
            LCMSFeature selectedFeature = (LCMSFeature) selected;
            lastFeature = selectedFeature;
            if (clusterGrouping.equals(MsClusterGrouping.BY_DATA_FILE)) {

                if (!selectedFeature.getDataFile().equals(lastDataFile)) {
                    lastDataFile = selectedFeature.getDataFile();
                    isFileChanged = true;

                }
                if (isFileChanged) {
                    showDataFileFeatures(activeCluster, selectedFeature.getDataFile());
                }
                Collection<LCMSFeature> fileFeatures = clusterTree.getFeatures().stream().filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast).filter(f -> f.getDataFile().equals(selectedFeature.getDataFile())).collect(Collectors.toList());
                selectFeatureRows(fileFeatures);
            }
            if (clusterGrouping.equals(MsClusterGrouping.BY_FEATURE_IDENTITY)) {
                if (!selectedFeature.getPrimaryIdentity().equals(lastIdentity)) {
                    isIdenChanged = true;
                    lastIdentity = selectedFeature.getPrimaryIdentity();
                }
                if (isIdenChanged) {
                    showIdentityFeatures(activeCluster, selectedFeature.getPrimaryIdentity());
                }
                Collection<MsFeature> idNodeFeatures = clusterTree.getFeatures().stream().filter(f -> f.getPrimaryIdentity().equals(selectedFeature.getPrimaryIdentity())).collect(Collectors.toList());
                selectFeatureRows(idNodeFeatures);
            }

        }

        // A file node reloads when it differs from the last file or when a feature was selected
        // last; selecting the same file after one of its features therefore shows the whole file
        // again.
        if (selected instanceof DataFile) {
            if (!selected.equals(lastDataFile)) {
                lastDataFile = (DataFile) selected;
                showDataFileFeatures(activeCluster, (DataFile) selected);
            }
            if (lastFeature != null) {
                lastFeature = null;
                showDataFileFeatures(activeCluster, (DataFile) selected);
            }
        }
        // Identity nodes follow the same rule as file nodes, using lastIdentity.
        if (selected instanceof MsFeatureIdentity) {
            if (!selected.equals(lastIdentity)) {
                lastIdentity = (MsFeatureIdentity) selected;
                showIdentityFeatures(activeCluster, (MsFeatureIdentity) selected);
            }
            if (lastFeature != null) {
                lastFeature = null;
                showIdentityFeatures(activeCluster, (MsFeatureIdentity) selected);
            }
        }

    }

    /**
     * Fills every view from a whole cluster away from the calling thread. The views and visualizer
     * are always cleared first, so a null cluster leaves them empty. The visualizer gets the
     * cluster's primary data file, and the cluster's primary feature drives the single-feature
     * views when it has an observed spectrum.
     */
    class ClusterLoadTask extends BackgroundTask {

        private MsFeatureCluster cluster;

        public ClusterLoadTask(MsFeatureCluster cluster) {
            this.cluster = cluster;
        }

        @Override
        public Void computeInBackground() {
            clearDetailPanels();
            correlationVisualizer.refreshAll();
            if (cluster == null) {
                return null;
            }
            featureTable.setCluster(cluster);
            Collection<LCMSFeature> featureList = cluster.getFeatures();
            signalIntensityTable.setFeatures(featureList);
            isotopicPatternPanel.showLcmsFeatures(featureList, false, false);
            chromatogramPanel.showChromatograms(featureList);
            cluster.getPrimaryDataFile();
            correlationVisualizer.showCluster(cluster, cluster.getPrimaryDataFile());
            // The primary feature must not be null for a non-null cluster, as it is read without a
            // check.
            LCMSFeature f = cluster.getPrimaryFeature();
            if (f.getObservedSpectrum() != null) {
                isotopicPatternTable.setFeature(f);
                identificationsPanel.addFeature(f);
                if (f.getPrimaryIdentity() != null) {
                    try {
                        molStructurePanel.depictSmiles(f.getPrimaryIdentity().getCompoundIdentity().getSmiles());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (featureList.size() > 1) {
                    MsFeature[] features = featureList.toArray(new MsFeature[featureList.size()]);
                }

            }
            return null;
        }

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }

    }

    /**
     * Each call creates a new load task and a progress dialog that is handed the task;
     * progressDialog holds only the most recent one.
     */
    public void loadClusterAsync(MsFeatureCluster cluster) {
        ClusterLoadTask loadTask = new ClusterLoadTask(cluster);
        progressDialog = new ProgressDialog("Loading cluster data ...", getContentPane(), loadTask);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    /**
     * Shows only the features whose primary identity equals the given one, in the table and in the
     * detail views; the first of them drives the single-feature views.
     */
    private void showIdentityFeatures(MsFeatureCluster cluster, MsFeatureIdentity id) {
        clearDetailPanels();
        List<LCMSFeature> featureList = cluster.getFeatures().stream().filter(f -> f.getPrimaryIdentity().equals(id)).collect(Collectors.toList());
        featureTable.showFeatures(cluster, featureList);
        showFeatureDetails(featureList);
    }

    /**
     * Shows one data file of a cluster: the table lists that file's features, showFileFeatures
     * fills the detail views, and the visualizer is switched to the same file.
     */
    public void showDataFileFeatures(MsFeatureCluster cluster, DataFile fileId) {
        clearDetailPanels();

        List<LCMSFeature> featureList = cluster.getFeatures().stream().filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast).filter(f -> f.getDataFile().equals(fileId)).collect(Collectors.toList());
        featureTable.showDataFileFeatures(cluster, fileId);
        showFileFeatures(cluster, fileId);
        correlationVisualizer.showCluster(cluster, fileId);
    }

    /**
     * Uses the cluster's file-to-features map, so the file must be a key there. Unlike
     * showFeatureDetails, the file's primary feature, not the first in the list, drives the
     * isotope table, identifications and structure.
     */
    private void showFileFeatures(MsFeatureCluster cluster, DataFile file) {

        List<LCMSFeature> featureList = cluster.getFileFeatureMap().get(file);
        if (featureList.isEmpty()) {
            return;
        }
        signalIntensityTable.setFeatures(featureList);
        LCMSFeature primaryFeature = cluster.getFilePrimaryFeature(file);
        isotopicPatternPanel.showLcmsFeatures(featureList, false, false);
        chromatogramPanel.showChromatograms(featureList);
        if (primaryFeature.getObservedSpectrum() != null) {
            isotopicPatternTable.setFeature(primaryFeature);
            identificationsPanel.addFeature(primaryFeature);
            if (primaryFeature.getPrimaryIdentity() != null) {
                try {
                    molStructurePanel.depictSmiles(primaryFeature.getPrimaryIdentity().getCompoundIdentity().getSmiles());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (featureList.size() > 1) {
                MsFeature[] features = featureList.toArray(new MsFeature[featureList.size()]);
            }

        }

    }

    /**
     * Only SELECTED events are handled, so switching the search type loads results once rather
     * than also on the deselect event; items that are not search types are ignored.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (!(e.getItem() instanceof SearchType)) {
                return;
            }
            SearchType searchType = (SearchType) e.getItem();
            showSearchType(searchType);
        }
    }

    private void saveIdentificationChanges() {
        //replace the identity for the active bin

        IROAFeatureBin activeBin = binEditDialog.getActiveBin();
        // Replaces the active bin's identity with the one set in the bin editor. When the editor
        // has no new identity, the current identity is renamed in place to the editor's bin name
        // and reused. If validateIdentity fails, nothing changes and the editor stays open.
        MsFeatureIdentity currentId = activeBin.getPrimaryIdentity();
        MsFeatureIdentity newId = binEditDialog.getNewIdentity();
        if (newId == null) {
            newId = currentId;
            newId.setIdentityName(binEditDialog.getBinName());
        }
        if (binEditDialog.validateIdentity(newId)) {
            activeBin.setPrimaryIdentity(newId);
            if (activeCluster == null) {
                activeCluster = correlationVisualizer.getCluster();
            }
            // The matrix swap keeps the cluster's correlation data keyed by the bin's new
            // identity; with no active cluster the visualizer's cluster is used.
            activeCluster.getClusterCorrelationMatrix().replaceIdentity(currentId, newId);
            Collection<IROAFeatureBin> binList = new ArrayList<>();
            binList.add(activeBin);

            // The results panel for the current search type splits the bin at its valley point and
            // then reloads it.
            if (searchType.equals(SearchType.TARGETED_IROA)) {

                ClusterFinderCore.getMainWindow().getTargetedResultsPanel().splitBinAtValleyPoint(activeBin);
                ClusterFinderCore.getMainWindow().getTargetedResultsPanel().loadBinData(binList);
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                ClusterFinderCore.getMainWindow().getUntargetedResultsPanel().splitBinAtValleyPoint(activeBin);
                ClusterFinderCore.getMainWindow().getUntargetedResultsPanel().loadBinData(binList);

            }

            // With file grouping the bin's existing tree nodes are only repainted; with identity
            // grouping the identity node itself is replaced by a node for the new identity.
            if (clusterGrouping.equals(MsClusterGrouping.BY_DATA_FILE)) {
                List<DefaultMutableTreeNode> treeNodeList = clusterTree.getNodesForBin(activeBin);
                for (DefaultMutableTreeNode node : treeNodeList) {
                    clusterTree.getTreeModel().nodeChanged(node);
                }
            }
            if (clusterGrouping.equals(MsClusterGrouping.BY_FEATURE_IDENTITY)) {
                clusterTree.insertNode(currentId, newId);
            }
            loadClusterAsync(activeCluster);
            binEditDialog.setVisible(false);
        }
    }

    /**
     * Only clears the tree selection; the clusters shown are unchanged.
     */
    public void refreshClusterTree() {
        clusterTree.clearSelection();
    }

    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * Searches only the displayed clusters, so a bin in a cluster hidden by a filter is not found;
     * the first displayed cluster listing the bin among its parent bins is added to the tree and
     * selected.
     */
    public void selectClusterContaining(IROAFeatureBin activeBin) {
        MsFeatureCluster cluster = clusterList.stream().filter(c -> c.getParentBins().contains(activeBin)).findFirst().orElse(null);
        if (cluster != null) {
            clusterTree.addCluster(cluster);
            clusterTree.selectCluster(cluster);
        }

    }

    /**
     * The grouping is read by the tree and dialogs; valueChanged and saveIdentificationChanges
     * also branch on it.
     */
    public MsClusterGrouping getClusterGrouping() {
        return clusterGrouping;
    }

}
