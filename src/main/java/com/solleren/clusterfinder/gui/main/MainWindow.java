/*
 * Main Swing frame of the application: it builds the docked panel layout, menu bar, toolbar and
 * status bar, and routes every menu and toolbar command through actionPerformed to one handler. It
 * owns the lifecycle of a single open project. Projects are opened through a
 * MutipartProjectOpenDialog, and load tasks report back through statusChanged. Saves go through
 * the ProjectRepository session, whose callbacks are posted to the event thread and run
 * handlePostSaveAction; that method carries out whatever close, exit or open step was queued in
 * pendingPostSaveAction or the flags before the save began. The task controller, toolbar, status
 * bar, progress dialog and tool windows are static, so static helpers elsewhere can reach them
 * once a window exists. Window geometry and the last project folder are kept in a per-user
 * java.util.prefs node.
 */
package com.solleren.clusterfinder.gui.main;

import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.ProjectView;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.impl.TaskControllerImpl;
import com.solleren.clusterfinder.projectload.ProjectLoadTask;
import com.solleren.clusterfinder.projectload.ProjectLoadTask2;
import com.solleren.clusterfinder.projectload.SelectedResultsLoadTask;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.assaymethod.AssayMethodsDialog;
import com.solleren.clusterfinder.gui.chemmod.ChemicalModificationEditor;
import com.solleren.clusterfinder.gui.batch.BatchProcessingPanel;
import com.solleren.clusterfinder.gui.cf.binner.TargetedAnalysisPanel;
import com.solleren.clusterfinder.gui.cf.binner.UntargetedAnalysisPanel;
import com.solleren.clusterfinder.gui.cf.mpproj.FolderLoadTask;
import com.solleren.clusterfinder.gui.cf.mpproj.MigrationDialog;
import com.solleren.clusterfinder.gui.cf.mpproj.MutipartProjectOpenDialog;
import com.solleren.clusterfinder.gui.cf.mpproj.SaveResultsDialog;
import com.solleren.clusterfinder.gui.cf.panel.QaQcPanel;
import com.solleren.clusterfinder.gui.cf.projectsetup.ProjectSetupPanel;
import com.solleren.clusterfinder.gui.cf.projectsetup.StartupDialog;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.features.LtrsReferencePanel;
import com.solleren.clusterfinder.gui.mlsreview.MlsDataReviewPanel;
import com.solleren.clusterfinder.gui.compounds.MlsProjectSetupPanel;
import com.solleren.clusterfinder.gui.compounds.NewProjectDialog;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.gui.mslib.table.AddBinToLibraryDialog;
import com.solleren.clusterfinder.gui.mslib.table.AddMultipleBinsToLibraryDialog;
import com.solleren.clusterfinder.gui.preferences.PreferencesDialog;
import com.solleren.clusterfinder.gui.panels.ClusterPanel;
import com.solleren.clusterfinder.gui.toolbox.FormulaSearchWindow;
import com.solleren.clusterfinder.gui.design.ProjectWizard;
import com.solleren.clusterfinder.main.AppContext;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectRepository;
import com.solleren.clusterfinder.main.StartupChecks;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.RunMode;
import com.solleren.clusterfinder.main.InputSpec;
import com.solleren.clusterfinder.main.SplashScreen;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.solleren.clusterfinder.utils.PreferenceUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application window.
 */
public class MainWindow extends JFrame implements ProjectView, TaskListener,
		PreferencesHandler, ProjectListener, ProjectFileHandler, ActionListener,
		ItemListener, WindowListener {

	private static final long serialVersionUID = 8115172815300424861L;
	private static final Logger log = LoggerFactory.getLogger(MainWindow.class);
	/**
	 * Docking layout file in the configuration directory; setTemplateFile reads it at startup, and
	 * saveAllLayouts rewrites it before shutdown.
	 */
	private final File layoutConfigFile;
	private final ApplicationPaths paths;

	/** Preferences */
	private Preferences preferences;
	/**
	 * Keys under the per-user preferences node named after this class; setPreferences reads them
	 * and savePreferences writes them, so changing any string loses values stored by earlier runs.
	 */
	public static final String KEY_WINDOW_WIDTH = "WINDOW_WIDTH";
	public static final String KEY_WINDOW_HEIGHT = "WINDOW_HEIGTH";
	public static final String KEY_WINDOW_X = "WINDOW_X";
	public static final String KEY_WINDOW_Y = "WINDOW_Y";
	public static final String KEY_BASE_DIRECTORY = "BASE_DIRECTORY";
	/**
	 * Fallback geometry, used for the initial frame size and again whenever the stored bounds
	 * intersect no connected screen.
	 */
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 800;
	private static final int DEFAULT_X = 100;
	private static final int DEFAULT_Y = 100;
	/**
	 * Starting folder for the open choosers; set to the grandparent of the last chosen project
	 * file and persisted under KEY_BASE_DIRECTORY.
	 */
	private File baseDirectory;

	/**
	 * Created in the constructor and shared statically, so the static progress helpers and the
	 * accessor aliases near the end of the class return null until a MainWindow has been built.
	 */
	private static transient TaskController taskRunner;

	/**
	 * Decides which panel set buildUi creates and which new-project dialog showNewProjectWizard
	 * opens.
	 */
	private RunMode runmode;
	/**
	 * Project shown in the window, or null when none is open; the open and close paths also pass
	 * it to ClusterFinderCore.setCurrentProject.
	 */
	private ClusterFinderProject currentProject;
	private AssayMethod activeAssay;

	/**
	 * exitInProgress makes exitProgram return at once while an exit or a save-then-exit is
	 * running, so a second close request cannot open another prompt; saveOnExitRequested is
	 * checked after the queued action in handlePostSaveAction.
	 */
	private boolean saveOnExitRequested=false;
	private boolean exitInProgress=false;
	/**
	 * Set by newProject before it autosaves. handlePostSaveAction tests it before anything else,
	 * and when it is set, showing the wizard is the only thing it does.
	 */
	private boolean showNewProjectDialog = false;
	private boolean showOpenProjectDialog = false;
	/**
	 * Read at the end of handlePostSaveAction; when set, the project is torn down the same way
	 * CLOSE_PROJECT does it, and the flag is cleared.
	 */
	private boolean closeRequested;

	/**
	 * What handlePostSaveAction does once a save has finished; closeProject, exitProgram and
	 * openProjectAction queue a value before they show the save dialog.
	 */
	private enum PostSaveAction { NONE, CLOSE_PROJECT, EXIT_APP, OPEN_PROJECT }

	/**
	 * handlePostSaveAction resets this to NONE as soon as it reads it, so a queued action runs at
	 * most once.
	 */
	private PostSaveAction pendingPostSaveAction = PostSaveAction.NONE;

	/**
	 * Session opened with the task controller; every save, migration check and open dialog in this
	 * class goes through it.
	 */
	private ProjectRepository projectFileService;

	/**
	 * Static so the static helpers and other classes can reach them; building another MainWindow
	 * would replace them.
	 */
	private static TaskProgressPanel progressPanel;
	private static MainToolBar toolBar;
	public static StatusBar statusBar;

	/** Preferences dialog */
	private PreferencesDialog preferencesDialog;

	/** Progress dialog for long-lasting computation tasks */
	private static JDialog progressDialog;

	/**
	 * The toolbox window and the assay method manager are built once in buildUi; the chemical
	 * modification editor is built on first use, by either showChemModEditor or getChemModEditor.
	 */
	private static StartupDialog projectSetupDialog;
	private static FormulaSearchWindow toolboxWindow;
	private static ChemicalModificationEditor chemModEditor;
	private static AssayMethodsDialog assayMethodManager;
	private static ProjectWizard newProjectDialog;
	private static NewProjectDialog newMslsProjectDialog;

	/**
	 * Filled by addShutdownHook and the register methods below; this class only adds to the list.
	 */
	private static List<Runnable> shutdownHooks = new ArrayList<>();

	/**
	 * Docking control that hosts every panel; its content area fills the centre of the frame.
	 */
	private CControl control;
	private CGrid grid;

	private ClusterPanel rawDataExaminerPanel;
	private ProjectSetupPanel iroaProjectSetupPanel;
	private UntargetedAnalysisPanel untargetedAnalysisPanel;
	private CorrelationPanel correlationAnalysisPanel;
	private TargetedAnalysisPanel targetedAnalysisPanel;
	private QaQcPanel iroaQAQCPanel;

	/* MSML panels */
	private MlsProjectSetupPanel mSMLSProjectSetupPanel;
	private MlsDataReviewPanel mSMLSDataReviewPanel;
	private LibraryManagementPanel libraryManagerPanel;

	/**
	 * Panels built for the current run mode, in creation order; its keys are the only panels that
	 * showPanel, hidePanel, the panel toggles in actionPerformed and setProjectAndAssay can reach.
	 */
	private Map<CFPanels, DockablePanel> panelMap;
	/**
	 * Visibility of each panel in panelMap, kept in step with it; showPanel and hidePanel use it
	 * to skip changes that are already in effect.
	 */
	private Map<CFPanels, Boolean> panelShowing;

	/**
	 * Most recent save dialog; saveProjectWithSelectedResults reads its notes and disposes it, so
	 * that command expects openMultipartSaveDialog to have run first.
	 */
	private SaveResultsDialog mpSaveDialog;
	private MutipartProjectOpenDialog mpProjectOpenDialog;
	private MainMenuBar mainMenuBar;
	private LtrsReferencePanel ltrsReferenceManagerPanel;

	private BatchProcessingPanel batchProcessingPanel;
	private final LegacySerializer serializer;

	/**
	 * The order matters here: the task controller must exist before buildUi, because
	 * initProgressDialog takes its progress panel, and the repository session is opened with that
	 * same controller.
	 */
	public MainWindow(RunMode aRunMode, SplashScreen aSplash, AppContext appContext) {
		super(BuildInfo.getFullVersionString());

		paths = appContext.getPaths();
		layoutConfigFile = paths.configDir().resolve("MainWindow.layout").toFile();
		serializer = appContext.getPersistence();

		runmode = aRunMode;
		currentProject = null;
		activeAssay = null;
		saveOnExitRequested = false;
		exitInProgress = false;
		showNewProjectDialog = false;
		showOpenProjectDialog = false;

		// The implementation is initialized before the thread limit is set and this window is
		// registered as its listener; the registration is how statusChanged learns that load tasks
		// have finished.
		taskRunner = new TaskControllerImpl();
		((TaskControllerImpl) taskRunner).initialize();

		// Initialize task thread pool
		taskRunner.setMaxThreads(ClusterFinderConfiguration.getMaxThreadNumber());
		taskRunner.addListener(this);

		// The returned session is the repository that all later saves and open dialogs use.
		this.projectFileService = appContext.openSession(taskRunner);

		buildUi();

		// Once a fixed cut-off moment has passed, the window shows an error, shuts the application
		// down and returns before the startup window is shown.
		LocalDateTime aExpirationDate = LocalDateTime.parse("2027-01-01 23:59",
		        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		if (LocalDateTime.now().isAfter(aExpirationDate)) {
			MessageDialogs.showError(
					"This version of the software has expired.\nPlease contact Acme Labs at acme-labs.example to obtain the latest release.\n",
					getContentPane());

			// Shut down the application
			ClusterFinderCore.shutdown();

			return;
		}

		// False only when StartupChecks reports the application as inactive; in that case the
		// constructor returns with the frame built but no startup window.
		boolean aStartupClear = checkStartupFlags();

		if (aStartupClear) {
			// The startup window replaces the splash screen; the two ready and complete hooks that
			// follow do nothing.
			showStartupWindow(aSplash);
			onStartupReady();
		} else {
			return;
		}

		onStartupComplete();
	}

	/**
	 * Check whether there is any static flag preventing from running the
	 * software
	 *
	 * @return true if the application is active
	 */
	private boolean checkStartupFlags() {

		// Check if application is active
		boolean aActive = true;
		// If the activity check throws, the error is printed and aActive stays true, so a failing
		// check does not block startup.
		try {
			aActive = StartupChecks.isActive();
		} catch (Exception aException) {
			aException.printStackTrace();
		}

		// Check if computation is enabled
		boolean aComputationEnabled = false;
		try {
			aComputationEnabled = StartupChecks.isEnabled();
		} catch (Exception aException) {
			aException.printStackTrace();
		}

		return aActive;
	}

	/**
	 * Builds the frame in a fixed order. The look and feel comes first so that later components
	 * pick up its fonts and tab colours, then come the menu, toolbar, status bar and dialogs, and
	 * last the docking grid, whose panels depend on runmode. The stored layout is applied after
	 * the grid is deployed, so it overrides the default arrangement, and panelShowing is then read
	 * back from the panels.
	 */
	private synchronized void buildUi() {
		applyLookAndFeel();

		setIconImage(((ImageIcon) SwingComponents.loadSizedIcon("IROAIcon", 32)).getImage());

		setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		setMinimumSize(new Dimension(400, 400));
		// Closing goes to windowClosing and exitProgram, which can ask to save or cancel, so the
		// frame must not close by itself.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		mainMenuBar = new MainMenuBar(this);
		setJMenuBar(mainMenuBar);
		// No project exists yet, so the project actions start in their null state.
		mainMenuBar.updateProjectActions(null, null);

		toolBar = new MainToolBar(this);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		toolBar.refresh();

		statusBar = new StatusBar();
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// Create progress dialog for long-lasting tasks
		initProgressDialog();

		// Create the dialog for MS Toolbox (initialize only once)
		toolboxWindow = new FormulaSearchWindow();
		toolboxWindow.setLocationRelativeTo(this);
		
		// Create data-driven assay method manager
		assayMethodManager = new AssayMethodsDialog();
		assayMethodManager.setLocationRelativeTo(this);		
		
		// Create new project dialog
		newProjectDialog = new ProjectWizard(this);

		// The control is created through DockablePanel with this frame as its owner; the theme and
		// colours must be set before panels are added.
		control = DockablePanel.createControl(this);
		
		// Use the Eclipse theme
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		
		add(control.getContentArea(), BorderLayout.CENTER);

		// Stack the dockables in a grid
		grid = new CGrid(control);
		// Insertion order is kept, so iterating over these maps (for panel updates and the panels
		// menu) follows the order in which panels were created.
		panelMap = new LinkedHashMap<>();
		panelShowing = new LinkedHashMap<>();

		// Configuration folder path
		Path aPath = paths.configDir();

		// Create the panels
		rawDataExaminerPanel = new ClusterPanel(aPath, paths.dataHome());
		// These two panels are created in every run mode; the panels added below depend on
		// runmode.
		libraryManagerPanel = new LibraryManagementPanel(aPath, paths);

		// Add panels to collection
		panelMap.put(CFPanels.RAW_DATA_EXAMINER, rawDataExaminerPanel);
		panelMap.put(CFPanels.LIBRARY_MANAGEMENT, libraryManagerPanel);

		// Cluster finder mode: every analysis panel is stacked as a tab in the single grid cell
		// (0,0,1,1), and the project setup panel is the selected tab.
		if (runmode.equals(RunMode.RUN_CLUSTER_FINDER)) {
			iroaProjectSetupPanel = new ProjectSetupPanel(aPath);
			untargetedAnalysisPanel = new UntargetedAnalysisPanel(aPath);
			iroaQAQCPanel = new QaQcPanel(aPath);
			targetedAnalysisPanel = new TargetedAnalysisPanel(aPath);
			correlationAnalysisPanel = new CorrelationPanel(aPath);
			batchProcessingPanel = new BatchProcessingPanel(aPath);

			// Add panels to collection
			panelMap.put(CFPanels.IROA_PROJECT_SETUP, iroaProjectSetupPanel);
			panelMap.put(CFPanels.UNTARGETED_ANALYSIS, untargetedAnalysisPanel);
			panelMap.put(CFPanels.QA_QC, iroaQAQCPanel);
			panelMap.put(CFPanels.TARGETED_ANALYSIS, targetedAnalysisPanel);
			panelMap.put(CFPanels.PEAK_CORRELATION_ANALYSIS, correlationAnalysisPanel);
			panelMap.put(CFPanels.BATCH_PROCESSING, batchProcessingPanel);

			grid.add(0, 0, 1, 1, iroaProjectSetupPanel, rawDataExaminerPanel,
					untargetedAnalysisPanel, targetedAnalysisPanel, iroaQAQCPanel,
					libraryManagerPanel, correlationAnalysisPanel, batchProcessingPanel);
			grid.select(0, 0, 1, 1, iroaProjectSetupPanel); // The default
															// tabbed panel
			ltrsReferenceManagerPanel = new LtrsReferencePanel(aPath);
	        panelMap.put(CFPanels.LTRS_REFERENCE_MANAGEMENT, ltrsReferenceManagerPanel);		    
	        grid.add(0, 0, 1, 1, ltrsReferenceManagerPanel);
		}

		// MSMLS mode reuses the raw data examiner and library panels and adds its own setup and
		// review panels to the same cell.
		if (runmode.equals(RunMode.RUN_MSMLS)) {
			mSMLSProjectSetupPanel = new MlsProjectSetupPanel(aPath);
			mSMLSDataReviewPanel = new MlsDataReviewPanel(aPath);

			// Add panels to collection
			panelMap.put(CFPanels.MLS_PROJECT_SETUP, mSMLSProjectSetupPanel);
			panelMap.put(CFPanels.MLS_DATA_REVIEW, mSMLSDataReviewPanel);

			grid.add(0, 0, 1, 1, mSMLSProjectSetupPanel, rawDataExaminerPanel,
					mSMLSDataReviewPanel, libraryManagerPanel);
			grid.select(0, 0, 1, 1, mSMLSProjectSetupPanel); // The default
																// tabbed panel

		}

		// Deploy content for all the panels
		control.getContentArea().deploy(grid);

		// Register all panels for show/hide
		panelMap.forEach((aPanel, aDockable) -> panelShowing.put(aPanel, true));

		// Restore default layout
		setTemplateFile(layoutConfigFile);

		// Focus Project setup panel if exists
		DockablePanel aSelPanel = panelMap.get(CFPanels.IROA_PROJECT_SETUP);
		// Focus goes to the IROA setup panel if it exists, otherwise to the MLS setup panel; when
		// neither was built, nothing is focused.
		if (aSelPanel == null) {
			aSelPanel = panelMap.get(CFPanels.MLS_PROJECT_SETUP);
		}
		if (aSelPanel != null) {
			control.getController().setFocusedDockable(aSelPanel.intern(), true);
		}
		
		// The panels menu is built from panelShowing after setTemplateFile has refreshed it, so
		// its check marks match the restored layout.
		mainMenuBar.updatePanelsMenu(panelShowing);
		
	}

	/** Unifies the look and feel of all components and their fonts */
	private void applyLookAndFeel() {
		// If the system look and feel cannot be set, the exception is ignored and the current look
		// and feel stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// override the look & feel custom fonts
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		// Every font resource in the look-and-feel defaults is replaced by one plain font at the
		// configured size, so all components share the same text size.
		FontUIResource font = new FontUIResource("Default", Font.PLAIN, ClusterFinderConfiguration.getFontSize());

		// The raw Enumeration walks every key; only values that are FontUIResource instances are
		// replaced, so fonts that components set themselves are left alone.
		Enumeration keys = defaults.keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = defaults.get(key);
			if (value instanceof javax.swing.plaf.FontUIResource)
				defaults.put(key, font);
		}

		// Custom tabbed pane colors
		Color selectedTab = new Color(255, 250, 130);
		Color background = new Color(210, 210, 210);
		Color foreground = Color.BLACK;
		// Tab colours go into UIManager after the look and feel is installed, so they take
		// precedence over its defaults; the focus colour reuses the selected-tab colour.
		UIManager.put( "TabbedPane.selected", selectedTab );
		UIManager.put( "TabbedPane.background", background );
		UIManager.put( "TabbedPane.foreground", foreground );
		UIManager.put( "TabbedPane.selectedForeground", foreground );
		UIManager.put("TabbedPane.unselectedBackground", background );
		UIManager.put("TabbedPane.focus", selectedTab );
	}

	/**
	 * Creates progress dialog
	 */
	private void initProgressDialog() {
		// Create TaskRunner progress panel
		progressPanel = getTaskRunner().getProgressPanel();

		// Create Task progress dialog
		progressDialog = new JDialog(this, "Task in progress...", Dialog.ModalityType.APPLICATION_MODAL);
		// This title replaces the one passed to the constructor.
		progressDialog.setTitle("Operation in progress ...");
		progressDialog.setSize(new Dimension(600, 150));
		progressDialog.setPreferredSize(new Dimension(600, 150));
		// Application-modal and not closable by the user, so it blocks input to every window until
		// hideProgressDialog hides it.
		progressDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		progressDialog.getContentPane().setLayout(new BorderLayout());
		progressDialog.getContentPane().add(progressPanel, BorderLayout.CENTER);

		// Show the progress dialog in the middle of the main window and hide it
		// initially
		progressDialog.setLocationRelativeTo(this);
		// Packed and hidden here; showProgressDialog re-centres it on the main window every time
		// it is shown.
		progressDialog.pack();
		progressDialog.setVisible(false);
	}

	/** Shows the preferences dialog. */
	private void showPreferencesDialog() {
		// A new dialog on each call. When a project with an active assay is open, it is loaded
		// with that assay's stored preferences; otherwise it opens without loading any.
		preferencesDialog = new PreferencesDialog();

		if (currentProject != null && currentProject.getActiveAssay() != null) {
			preferencesDialog.loadForAssay(currentProject.getActiveAssay(),
					currentProject.getAssayPreferences(currentProject.getActiveAssay()));
		}

		preferencesDialog.setLocationRelativeTo(this);
		preferencesDialog.setVisible(true);
	}

	/**
	 * Hides current Progress Bar.
	 */
	public static void hideProgressDialog() {
		// Queued on the event thread so task threads can call it; it does not check whether the
		// dialog is currently showing.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressDialog.setVisible(false);
			}
		});
	}

	/**
	 * Shows current progress bar.
	 */
	public static void showProgressDialog() {
		// Shows the dialog only when it is hidden and the task controller lists running tasks.
		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
		// hidden; any exception while showing it is swallowed.
		if (!progressDialog.isVisible() && !getTaskRunner().getRunningTasks().isEmpty()) {
			try {
				progressDialog.setLocationRelativeTo(ClusterFinderCore.getMainWindow());
				progressDialog.setVisible(true);
			} catch (Exception aException) {
			}
		}
	}

	@Override
	public void refreshAllPanels() {
		// Walks every dockable registered with the control, not just panelMap, and clears those
		// that are DockablePanels; then it resets the toolbar, the status bar and the window
		// title.
		for (int i = 0; i < control.getCDockableCount(); i++) {
			CDockable aDockable = control.getCDockable(i);
			if (aDockable instanceof DockablePanel) {
				((DockablePanel) aDockable).clear();
			}
		}

		toolBar.refresh();
		StatusBar.clearStatus();
		setTitle(BuildInfo.getFullVersionString());
	}

	/**
	 * Main update path for a project or assay change: it stores both, pushes the assay into the
	 * project, notifies every panel in panelMap, then rebuilds the title, toolbar, menu and status
	 * bar. The close paths pass two nulls to clear every view.
	 */
	@Override
	public void setProjectAndAssay(ClusterFinderProject aProject, AssayMethod aAssayMethod) {
		// Set the new project
		currentProject = aProject;
		activeAssay = aAssayMethod;

		// With a null project, the assay is stored in this window only.
		if( currentProject != null )
			currentProject.setActiveAssay(activeAssay);

		// Notify all the panels
		for (Map.Entry<CFPanels, DockablePanel> aPanel : panelMap.entrySet()) {
			aPanel.getValue().updateProject(currentProject, activeAssay);
		}

		// Refresh toolbar
		if( currentProject != null && activeAssay != null ) {
			// Title example: version, then " | Project: P", then " | Assay: A"; the assay part is
			// dropped when no assay is active, and both parts are dropped when no project is open.
			setTitle(BuildInfo.getFullVersionString() + " | Project: " + currentProject.getProjectName() + " | Assay: " + activeAssay.getMethodName());
		} else if( currentProject != null )
			setTitle(BuildInfo.getFullVersionString() + " | Project: " + currentProject.getProjectName());
		else
			setTitle(BuildInfo.getFullVersionString());

		// Refresh toolbar and menu items
		toolBar.updateProject(currentProject, activeAssay);
		// The menu and toolbar get the same pair, so their enabled project actions follow the
		// current selection.
		mainMenuBar.updateProjectActions(currentProject, activeAssay);

		// Update the status bar list and actions
		StatusBar.refreshStatus();
	}

	private void setPanelVisible(CFPanels aPanel, boolean aShow) {
		if (aShow)
			showPanel(aPanel);
		else
			hidePanel(aPanel);
	}

	public void showPanel(CFPanels aPanel) {
		// panelShowing.get is unboxed, so the panel must be a key of panelMap; the panel is
		// focused even when it was already visible.
		if (!panelShowing.get(aPanel)) {
			panelMap.get(aPanel).setVisible(true);
			panelShowing.put(aPanel, true);
		}
		control.getController().setFocusedDockable(panelMap.get(aPanel).intern(), true);
	}

	/**
	 * A panel that is already hidden is left untouched.
	 */
	public void hidePanel(CFPanels aPanel) {
		if (!panelShowing.get(aPanel)) {
			return;
		}
		panelMap.get(aPanel).setVisible(false);
		panelShowing.put(aPanel, false);
	}

	/**
	 * Three outcomes: Cancel changes nothing; Yes queues CLOSE_PROJECT and opens the save dialog,
	 * and the project is torn down later in handlePostSaveAction once the save completes; No tears
	 * it down at once.
	 */
	public void closeProject() {
		if (currentProject == null)
			return;

		int aResponse = MessageDialogs.askSaveChanges("You are going to close current project, do you want to save the results (Yes - save, No - discard)?");
		if( aResponse == JOptionPane.CANCEL_OPTION)
			return;
		
		// Nothing is closed here; the dialog's save command leads to handlePostSaveAction, which
		// runs the queued close.
		if( aResponse == JOptionPane.YES_OPTION) {
			// Wait for all results to be saved first and then close the project
			pendingPostSaveAction = PostSaveAction.CLOSE_PROJECT;

			// Setup save multi-part results dialog
			openMultipartSaveDialog();
		}

		// Same teardown as the CLOSE_PROJECT branch: the project is cleared in the core, all views
		// are reset to null, the loaded LC/MS data is dropped and the panels are cleared.
		if( aResponse == JOptionPane.NO_OPTION) {
			// Close immediately without saving
			currentProject = null;
			activeAssay = null;

			// Clear the project and refresh the app
			ClusterFinderCore.setCurrentProject(null);
			setProjectAndAssay((ClusterFinderProject) null, (AssayMethod) null);
			ClusterFinderCore.getLcmsDataMap().clear();
			refreshWindow(true);
		}

	}

	@Override
	public void setBusy(boolean aIsBusy) {
	}

	@Override
	public void onProgressUpdate(int aProgress) {
	}

	/**
	 * Reacts only to finished load tasks; other states only hide the progress dialog.
	 */
	@Override
	public void statusChanged(TaskStatusEvent aEvent) {
		// The window stops listening to each finished task. The class test uses equals, so only
		// those exact classes are matched, not subclasses.
		if (aEvent.getState() == TaskState.FINISHED) {
			BaseTask aTask = (BaseTask) aEvent.getTask();
			aTask.removeListener(this);

			// The plain project load goes through the delayed path, which picks the first assay;
			// ProjectLoadTask2 goes through openProject, which picks the assay with the most
			// results.
			if (aEvent.getTask().getClass().equals(ProjectLoadTask.class)) {
				openProjectWithDelay(((ProjectLoadTask) aEvent.getTask()).getProject());
			}

			if (aEvent.getTask().getClass().equals(ProjectLoadTask2.class)) {
				openProject(((ProjectLoadTask2) aEvent.getTask()).getProject());
			}

			if (aEvent.getTask().getClass().equals(SelectedResultsLoadTask.class)) {
				onSelectedResultsLoaded(((SelectedResultsLoadTask) aEvent.getTask()));
			}
		}
		// Failed and cancelled tasks only hide the progress dialog; the current project and cursor
		// are not changed.
		if (aEvent.getState() == TaskState.ERROR) {
			hideProgressDialog();
		}
		if (aEvent.getState() == TaskState.CANCELED) {
			hideProgressDialog();
		}
	}

	/**
	 * Installs a loaded project. It picks the active assay, registers every panel in panelMap as a
	 * listener on the experiment design and on each of its design subsets, and registers the
	 * status bar on the design. It then refreshes every view, empties the task list, hides
	 * progress and warns about missing libraries.
	 */
	public synchronized void openProject(ClusterFinderProject aProject) {

		// Prevent further action until project is completely loaded
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		currentProject = aProject;
		ClusterFinderCore.setCurrentProject(currentProject);
		activeAssay = null;

		if (currentProject != null)
			activeAssay = currentProject.getActiveAssay();

		// Fallback when the project has no active assay: the assay with the most results, provided
		// the project has any assays.
		if (activeAssay == null && !currentProject.getAssays().isEmpty())
			activeAssay = currentProject.getAssayWithMostResults();

		// Register listeners from all the panels
		for (Map.Entry<CFPanels, DockablePanel> aPanel : panelMap.entrySet()) {
			// Each panel listens to the design and to every subset the design has now; subsets
			// added later are not covered by this loop.
			currentProject.getExperimentDesign().addListener(aPanel.getValue());
			currentProject.getExperimentDesign().getDesignSubsets()
					.forEach((ExperimentDesignSubset s) -> s.addListener(aPanel.getValue()));
		}

		// Add status bar listeners
		currentProject.getExperimentDesign().addListener(statusBar);

		// Notify about new project changes
		setProjectAndAssay(currentProject, activeAssay);

		// Allow interaction again
		setCursor(Cursor.getDefaultCursor());

		// Hide all progress bars
		getTaskRunner().getRunningTasks().clear();
		// The running-task list is emptied before hiding, so a later showProgressDialog, which
		// needs running tasks, does not reopen the dialog.
		hideProgressDialog();

		// Warn about libraries that are not available
        warnMissingLibraries();		
	}

	/**
	 * For each assay, compares the library ids assigned to it in the project's library map with
	 * the ids of the libraries actually available for that method. For example, assigned {A, B}
	 * with none found lists A and B, by name from the id-name map or by id when no name is stored;
	 * assigned {A, B} with A found reports nothing for that method.
	 */
	private void warnMissingLibraries() {

	    Map<String,String> libMap = currentProject.getLibraryIdNameMap();
        Collection<String> errors = new ArrayList<>();
        
        // Collect warnings for libraries referenced but not loaded
        for( AssayMethod assay : currentProject.getAssays() ) {
            
            // A set, so the membership test below is a hash lookup.
            Collection<String> found = currentProject
                    .getCompoundLibrariesForMethod(assay)
                    .stream()
                    .map( CompoundLibrary::getLibraryId )
                    .collect( Collectors.toSet() );
            
            // Dereferenced without a check, so every assay is expected to have an entry in the
            // library map.
            Collection<String> unavailable = currentProject.getLibraryMap().get(assay)
                    .stream()
                    .filter( id -> !found.contains( id ) )
                    .collect( Collectors.toList() );            
            
            // A method is reported only when none of its libraries is available; a partial match
            // stays silent.
            if( !unavailable.isEmpty() && found.isEmpty() ) {

                errors.add( "Some of the libraries assigned to the method " + assay.getMethodName() + " are not available:" );

                for( String libraryId : unavailable ) {
                    String libraryTitle = libMap.get(libraryId);
                    if( libraryTitle == null )
                        libraryTitle = libraryId;
                    errors.add( libraryTitle );
                }
            }
        }

        // All lines are joined with newlines into one warning, with a hint about loading the
        // libraries added at the end.
        if( !errors.isEmpty() ) {
            errors.add("You have to load the missing libraries into the software database in order to use them");
            MessageDialogs.showWarning(StringUtils.join(errors, "\n"),this.getContentPane());            
        }

    }

    /**
     * The project is already current, so only the views are refreshed, the task list is emptied
     * and the progress dialog is hidden.
     */
    private synchronized void onSelectedResultsLoaded(SelectedResultsLoadTask aSelectedResultsLoadTask) {

		// Notify about new project changes
		setProjectAndAssay(currentProject, activeAssay);

		// Allow interaction again
		setCursor(Cursor.getDefaultCursor());

		// Hide all progress bars
		getTaskRunner().getRunningTasks().clear();
		hideProgressDialog();

	}

	/** Extra time to show the loading arrow */
	public synchronized void openProjectWithDelay(ClusterFinderProject aProject) {

		// Prevent further action until project is completely loaded
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Same setup as openProject, except for the assay fallback and a one-second pause before
		// the views are updated.
		currentProject = aProject;
		ClusterFinderCore.setCurrentProject(currentProject);
		activeAssay = null;

		if (currentProject != null)
			activeAssay = currentProject.getActiveAssay();

		// Here the fallback is the first assay in iteration order, not the one with the most
		// results.
		if (activeAssay == null && !currentProject.getAssays().isEmpty())
			activeAssay = currentProject.getAssays().iterator().next();

		// Register listeners from all the panels
		for (Map.Entry<CFPanels, DockablePanel> aPanel : panelMap.entrySet()) {
			currentProject.getExperimentDesign().addListener(aPanel.getValue());
			currentProject.getExperimentDesign().getDesignSubsets()
					.forEach((ExperimentDesignSubset s) -> s.addListener(aPanel.getValue()));
		}

		// Add status bar listeners
		currentProject.getExperimentDesign().addListener(statusBar);

		// Extra time to show the loading arrow
		try {
			// Sleeps one second with the wait cursor showing. Unlike openProject, this path does
			// not empty the task list or hide the progress dialog.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Notify about new project changes
		setProjectAndAssay(currentProject, activeAssay);

		// Allow interaction again
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        warnMissingLibraries();				
	}

	/**
	 * Runs on the event thread, because every save callback posts it with invokeLater. The
	 * new-project flag is tested first and returns early; otherwise the queued PostSaveAction runs
	 * and is reset, then the exit, open and close flags are checked in that order.
	 */
	private synchronized void handlePostSaveAction() {

		// Clean up tasks and hide progress bar
		getTaskRunner().getRunningTasks().clear();
		hideProgressDialog();

		// The queued action is left in place on this path, so it stays pending for the next save
		// that reaches this method.
		if( showNewProjectDialog) {
			showNewProjectDialog = false;
			showNewProjectWizard();
			return;
		}

		// Read pending save action and reset the identifier
		PostSaveAction pending = pendingPostSaveAction;
		pendingPostSaveAction = PostSaveAction.NONE;

		// Run the pending action
		switch( pending ) {
            // Close: the project is cleared in the core and in this window, the views are reset to
            // null, the LC/MS data is dropped and the panels are cleared.
            case CLOSE_PROJECT:
                {

                    // Tear down the project and refresh the app
                    ClusterFinderCore.setCurrentProject(null);
                    this.currentProject = null;
                    this.activeAssay = null;

                    setProjectAndAssay((ClusterFinderProject) null, (AssayMethod) null);
                    ClusterFinderCore.getLcmsDataMap().clear();
                    refreshWindow(true);
                }
                break;
            // Exit: layouts are written before shutdown so the panel arrangement is kept for the
            // next start.
            case EXIT_APP:
                {

                    // Clear project data and save layouts before shutdown
                    ClusterFinderCore.setCurrentProject(null);
                    currentProject = null;
                    activeAssay = null;

                    saveAllLayouts();
                    ClusterFinderCore.shutdown();
                }
                break;
            // Open: the panels are cleared and the title reset, then the file chooser starts the
            // next load.
            case OPEN_PROJECT:
                {

                    // Refresh the window and select a new project to load
                    refreshWindow(true);
                    setTitle(BuildInfo.getFullVersionString());

                    currentProject = null;

                    openProjectFile();
                }
                break;
            default:
                break;
		}

		// Handled independently of the queued action, with the same steps as EXIT_APP.
		if (saveOnExitRequested) {
			saveOnExitRequested = false;

			// Clear project and save all layouts before exiting
			ClusterFinderCore.setCurrentProject(null);
			currentProject = null;
			activeAssay = null;

			saveAllLayouts();
			ClusterFinderCore.shutdown();
		}

		if (showOpenProjectDialog) {
			showOpenProjectDialog = false;
			openProjectFile();
		}

		// Same teardown as CLOSE_PROJECT.
		if (closeRequested) {

			ClusterFinderCore.setCurrentProject(null);
			currentProject = null;
			activeAssay = null;

			closeRequested = false;

			setProjectAndAssay((ClusterFinderProject) null, (AssayMethod) null);
			ClusterFinderCore.getLcmsDataMap().clear();
			refreshWindow(true);

		}

	}

	/**
	 * Nothing happens when the chooser is cancelled or the chosen file no longer exists; otherwise
	 * a new open dialog loads the file through the repository session.
	 */
	private void openProjectFile() {
		// Load project from file
		File aProjectFile = chooseProjectFile();
		if (aProjectFile != null && aProjectFile.exists()) {
			mpProjectOpenDialog = new MutipartProjectOpenDialog(serializer, projectFileService);
			mpProjectOpenDialog.setProjectFile(aProjectFile);
			mpProjectOpenDialog.setLocationRelativeTo(getContentPane());
			mpProjectOpenDialog.setVisible(true);
		}
	}

	private File chooseProjectCopyLocation() {
		// Choose directory to save project
		JFileChooser chooser = new DirectoryChooser();

		File selFile = null;
		chooser.setCurrentDirectory(new File(ClusterFinderConfiguration.getDefaultProjectDirectory()));
		chooser.setDialogTitle("Select the name and destination for the project copy");
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			selFile = chooser.getSelectedFile();
		}

		return selFile;
	}

	/**
	 * A chosen directory resolves to the first multipart project file inside it, falling back to
	 * the first single-file project; a directory with neither shows a warning and returns null. A
	 * chosen file is returned as it is, after canonicalizing.
	 */
	private File chooseProjectFile() {
		// Choose the project file or its directory
		JFileChooser chooser = new DirectoryChooser();
		chooser.setCurrentDirectory(baseDirectory != null && baseDirectory.isDirectory() ? baseDirectory
				: new File(System.getProperty("user.home")));
		chooser.setDialogTitle("Select project file");
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		File selFile = null;
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selFile = chooser.getSelectedFile();
            // Only the top level of the chosen directory is searched, through DirectoryUtils with
            // the configured extensions.
            if( selFile.isDirectory()) {
                List<String> projFile = DirectoryUtils.listFilesWithExtension(
                        Paths.get(selFile.getAbsolutePath()), ClusterFinderConfiguration.getMultipartProjectFileExtension());
                if( projFile == null ||projFile.isEmpty()) {
                    projFile = DirectoryUtils.listFilesWithExtension(
                            Paths.get(selFile.getAbsolutePath()), ClusterFinderConfiguration.getProjectFileExtension());
                }
                if( projFile != null && !projFile.isEmpty()) {
                    selFile = new File(projFile.get(0));
                } else  {
                    MessageDialogs.showWarning(selFile.getName() + " is not a valid project", chooser);
                    return null;
                }
            }
		}

		if (selFile != null) {
			try {
				selFile = selFile.getCanonicalFile();
			} catch (IOException ex) {
				// not much we can do here
			}
			// The grandparent is stored: for .../projects/P/P.file the next chooser starts in
			// .../projects. savePreferences also stores the current window geometry.
			baseDirectory = selFile.getParentFile().getParentFile();
			savePreferences();
		}

		return selFile;
	}

	@Override
	public void itemStateChanged(ItemEvent aEvent) {
		// Only the selection of an AssayMethod that differs from the active one switches the
		// assay; deselection events and other item types are ignored.
		if (aEvent.getItem() instanceof AssayMethod && aEvent.getStateChange() == ItemEvent.SELECTED) {
			AssayMethod aEventMethod = (AssayMethod) aEvent.getItem();
			if (aEventMethod.equals(activeAssay))
				return;

			setProjectAndAssay(currentProject, aEventMethod);
		}
	}

	@Override
	public void windowActivated(WindowEvent aEvent) {
	}

	@Override
	public void windowClosed(WindowEvent aEvent) {
	}

	/**
	 * The close button behaves exactly like the Exit command, including its prompts and its guard
	 * against re-entry.
	 */
	@Override
	public void windowClosing(WindowEvent aEvent) {
		exitProgram();
	}

	@Override
	public void windowDeactivated(WindowEvent aEvent) {
	}

	@Override
	public void windowDeiconified(WindowEvent aEvent) {
	}

	@Override
	public void windowIconified(WindowEvent aEvent) {
	}

	@Override
	public void windowOpened(WindowEvent aEvent) {
	}

	/**
	 * Routes each command string to its handler; panel toggles are matched first, by panel name.
	 */
	@Override
	public void actionPerformed(ActionEvent aEvent) {

		// Get the action command
		String aAction = aEvent.getActionCommand();

		// Check if it's a panel
		for (Map.Entry<CFPanels, ?> aPanel : panelMap.entrySet()) {
			// The event source must be an AbstractButton, because its selected state decides
			// whether the panel is shown or hidden.
			if (aPanel.getKey().getName().equals(aAction)) {
				boolean aSelected = ((AbstractButton) aEvent.getSource()).getModel().isSelected();
				setPanelVisible(aPanel.getKey(), aSelected);
			}
		}

		// Start a new project
		if (aAction.equals(ClusterFinderCommand.NEW_PROJECT_COMMAND.getName())) {
			newProject();
		}

		if (aAction.equals(ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName())) {
			openProjectAction();
		}

		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_COMMAND.getName())) {
			saveProject();
		}

		// Save results
		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_WITH_SELECTED_RESULTS_DIALOG_COMMAND.getName())) {
			openMultipartSaveDialog();
		}

		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName())) {
			saveProjectWithSelectedResults();
		}

		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_WITHOUT_RESULTS_COMMAND.getName())) {
			saveProjectWithoutResults();
		}

		// Load selected results
		if (aAction.equals(ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_DIALOG_COMMAND.getName())) {
			openProjectWithResultsDialog();
		}

		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_COPY_COMMAND.getName())) {
			saveProjectCopy();
		}

		if (aAction.equals(ClusterFinderCommand.SAVE_PROJECT_TEMPLATE_COMMAND.getName())) {
			saveProjectTemplate();
		}

		if (aAction.equals(ClusterFinderCommand.GO_TO_PROJECT_FOLDER_COMMAND.getName())) {
			openProjectFolder();
		}

		if (aAction.equals(ClusterFinderCommand.CLOSE_PROJECT_COMMAND.getName())) {
			closeProject();
		}

		if (aAction.equals(ClusterFinderCommand.UNLOCK_PANEL_LAYOUT_COMMAND.getName())) {
			// The lock follows the menu: when the menu reports the layout as unlocked, panels are
			// set unlocked.
			DockablePanel.setLocked( !mainMenuBar.isPanelLayoutUnlocked() );
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_MS_TOOLBOX_COMMAND.getName())) {
			showMsToolbox();
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_CHEM_MOD_EDITOR_COMMAND.getName())) {
			showChemModEditor();
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_ASSAY_METHOD_MANAGER_COMMAND.getName())) {
			showAssayMethodManager();
		}

		if (aAction.equals(ClusterFinderCommand.EXPORT_RESULTS_COMMAND.getName())) {
			exportResults();
		}

		if (aAction.equals(ClusterFinderCommand.EDIT_PREFERENCES_COMMAND.getName())) {
			showPreferencesDialog();
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_HELP_COMMAND.getName())) {
			showUserManual();
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_ONLINE_HELP_COMMAND.getName())) {
			openOnlineHelp();
		}

		if (aAction.equals(ClusterFinderCommand.SHOW_ABOUT_BOX_COMMAND.getName())) {
			showAboutBox();
		}

		if (aAction.equals(ClusterFinderCommand.EXIT_COMMAND.getName())) {
			exitProgram();
		}
	}

	/**
	 * Opens the directory of the current project, or of the batch project when one exists, in the
	 * system file manager.
	 */
	private void openProjectFolder() {

		File projDir = null;

		// Find current project
		if (currentProject != null) {
			projDir = currentProject.getProjectDirectory();
		}

		// Find current batch project
		if( ClusterFinderCore.getBatchProject() != null) {
			// Checked after the regular project, so an open batch project takes precedence.
			projDir = ClusterFinderCore.getBatchProject().getProjectFile().getParentFile();
		}

		if( projDir != null && projDir.exists() ) {
	     	 // Only when the desktop API supports opening files; a failure is logged and shown,
	     	 // and an unsupported platform does nothing.
	     	 if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                try {
                    Desktop.getDesktop().open(projDir);
                } catch (IOException ex) {
                    log.error("Failed to open project directory: {}", projDir, ex);
                    MessageDialogs.showError("Could not open project directory:\n"+ex.getMessage(), this.getContentPane());

                }                
	    	 }
		}

	}

	private void showAboutBox() {
	    AboutDialog about = new AboutDialog(paths.configDir());
        about.setLocationRelativeTo(this.getContentPane());
        about.setVisible(true);
    }

    /**
     * Blocked while a batch project is open. With a project open, the user must confirm discarding
     * it before it is torn down. The chooser then accepts a file, or a folder holding a multipart
     * project file; unlike chooseProjectFile, a folder gets no fallback to single-file projects.
     */
    private void openProjectWithResultsDialog() {

		// Check if batch computation is running
		if( ClusterFinderCore.getBatchProject() != null ) {
		    MessageDialogs.showError("Please close current active batch project\n\""+ClusterFinderCore.getBatchProject().getProjectName()+"\"", this.getContentPane());
		    return;
		}

		// Ask user for confirmation of removing data first
		if( currentProject != null ) {
		    // Any answer other than Yes aborts before anything is cleared.
		    if( MessageDialogs.confirmDiscardResults("Unsaved analysis results will be lost!\nProceed?", this.getContentPane()) != JOptionPane.YES_OPTION)
		        return;

			currentProject = null;
			activeAssay = null;

			// Clear project data before loading the new project
			ClusterFinderCore.setCurrentProject(null);

			// Tear down the project and refresh the app
			setProjectAndAssay((ClusterFinderProject) null, (AssayMethod) null);
			ClusterFinderCore.getLcmsDataMap().clear();
			refreshWindow(true);

		}

		// Same chooser setup as chooseProjectFile, starting in baseDirectory when it is a valid
		// directory and otherwise in the user's home.
		JFileChooser chooser = new DirectoryChooser();
		chooser.setCurrentDirectory(
				baseDirectory != null && baseDirectory.isDirectory() ? baseDirectory : new File(System.getProperty("user.home")));
		chooser.setDialogTitle("Select project file");
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		File selFile = null;
		File projFile = null;
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selFile = chooser.getSelectedFile();
			if( selFile.isDirectory()) {
				List<String> projFiles = DirectoryUtils.listFilesWithExtension(
						Paths.get(selFile.getAbsolutePath()), ClusterFinderConfiguration.getMultipartProjectFileExtension());
				// Only the multipart extension is accepted here; a folder holding only a
				// single-file project is rejected.
				if( projFiles == null ||projFiles.isEmpty()) {
		            MessageDialogs.showWarning(selFile.getName() + " is not a valid project", chooser);
					return;
				} else
					projFile = new File(projFiles.get(0));
			} else {
				projFile = selFile;
			}

			try {
				projFile = projFile.getCanonicalFile();
			} catch (IOException ex) {
				// not much we can do here
			}
			// Grandparent of the project file again, for example .../projects for
			// .../projects/P/P.file, and the preferences are written right away.
			baseDirectory = projFile.getParentFile().getParentFile();
			savePreferences();

			// Reset and start loading the new project
			mpProjectOpenDialog = new MutipartProjectOpenDialog(serializer, projectFileService);
			mpProjectOpenDialog.setProjectFile(projFile);
			mpProjectOpenDialog.setLocationRelativeTo(this.getContentPane());
			mpProjectOpenDialog.setVisible(true);

		}
	}

	/**
	 * Checks if current project has saved results
	 *
	 * @return true if the versioned results directory is not empty
	 */
	private boolean hasVersionedResults() {

		// Get the results directory
		File resultDir = currentProject.getVersionedResultsDirectory();

		// Nothing saved
		if( !resultDir.exists() )
			return false;

		// Found some results saved
		if( resultDir.isDirectory() && resultDir.list().length > 0 )
			return true;

		return false;
	}

	private void placeholder() {
	}

	private void showUserManual() {
		Desktop desktop;
	    // Opens the manual PDF in the help directory with the system viewer; an IOException is
	    // ignored, and unsupported platforms do nothing.
	    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
	        try {
	            File myFile = paths.helpDir().resolve("ClusterFinder User Manual.pdf").toFile();
	            desktop = Desktop.getDesktop();
	            desktop.open(myFile);
	        } catch (IOException ex) {
	        }
	    }
	}

	/**
	 * Opens the documentation page in the default browser when the desktop API exists; a malformed
	 * address or a failure to browse is ignored.
	 */
	private void openOnlineHelp() {
		java.net.URL helpURL = null;
		try {
			helpURL = new URL("https://acme-labs.example/CF4Docs/");
			try {
				if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(helpURL.toURI());
				 }
			} catch (Exception e) {
				//not much we can do
			}
		} catch (MalformedURLException e) {
			//not much we can do
		}
	}

	private void exportResults() {
	}

	private void showAssayMethodManager() {
		assayMethodManager.setLocationRelativeTo(this);
		assayMethodManager.setVisible(true);
	}

	private void showChemModEditor() {
		// Created on first use and shared with the static getChemModEditor, so both paths show the
		// same editor.
		if (chemModEditor == null) {
			chemModEditor = new ChemicalModificationEditor(paths.dataHome());
		}
		chemModEditor.setLocationRelativeTo(this);
		chemModEditor.setVisible(true);
	}

	/** Shows the MS Toolbox window */
	public void showMsToolbox() {
		toolboxWindow.setVisible(true);
	}

	public void showToolboxPrimary() {
		// The tab is selected before the window is shown; the secondary variant does the same for
		// the other tab.
		toolboxWindow.showPrimaryTab();
		toolboxWindow.setVisible(true);
	}

	public void showToolboxSecondary() {
		toolboxWindow.showSecondaryTab();
		toolboxWindow.setVisible(true);
	}

	/**
	 * Steps: choose a destination, where null means cancel; choose the legacy snapshots to
	 * convert, where null means cancel and an empty set means none; then save to that location.
	 * The callback only empties the task list and hides progress; it does not run
	 * handlePostSaveAction.
	 */
	private void saveProjectCopy() {
		if (currentProject == null)
			return;

		File location = chooseDirectory(
				"Save project copy to directory", "Save copy here");
		if( location == null ) {
			return;
		}

		// Selection method for legacy snapshots
		Set<String> legacyResultsToConvert = selectLegacySnapshots();
		// An empty set (no migration needed or nothing found) still goes ahead; only null stops
		// the copy.
		if( legacyResultsToConvert == null ) {
			// User cancelled this operation
			return;
		}

		// Set the name of the project file and start saving the file
		projectFileService.save(currentProject, InputSpec.ofFileAndNames(location, legacyResultsToConvert),
				result -> SwingUtilities.invokeLater(() -> {
					// Clean up tasks and hide progress bar
					getTaskRunner().getRunningTasks().clear();
					hideProgressDialog();
				}));
	}

	/**
	 * Returns the chosen directory, or null when the user cancels or declines to overwrite. For
	 * project "Study", it checks for Study plus the multipart extension inside the chosen
	 * directory. It reads currentProject, so a project must be open.
	 */
	private File chooseDirectory(String title, String apply) {
		// Choose directory to save project
		JFileChooser chooser = new DirectoryChooser();
		chooser.setCurrentDirectory(baseDirectory);
		chooser.setDialogTitle(title);
		chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText(apply);
		// Switches the chooser to its details view through the look-and-feel action registered
		// under this key.
		chooser.getActionMap().get("viewTypeDetails").actionPerformed(null);

		if (chooser.showOpenDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		File saveDir = chooser.getSelectedFile();
		// The same name rule as the file the save writes, so the overwrite prompt refers to the
		// file that would be replaced.
		File saveFile = new File(saveDir, currentProject.getProjectName() + "." + ClusterFinderConfiguration.getMultipartProjectFileExtension());

		if ( saveFile.exists() ) {

			if (JOptionPane.showConfirmDialog(getContentPane(),
					"Project file " + saveFile.getName() + " already exists in this directory. Overwrite?",
					"Existing project", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return null;
			}
		}

		return saveDir;
	}

	/**
	 * If legacy results are present, handle migration and return true.
	 * @param legacyResultsToConvert the legacy snapshot folders to convert
	 */
	private boolean migrateProject(Set<String> legacyResultsToConvert) {

		// Convert old results based on user choice, if required
		if (projectFileService.needsMigration( currentProject ) == false)
			return false;
		
		// Ask for target directory
		File targetDir = chooseDirectory("Select new project location for migration", "Migrate here");
		// A cancelled location still returns true, so the caller skips its normal save as well.
		if (targetDir == null) {
			// Do not migrate
			return true;
		}

		// Returns false only when no migration is needed, which tells the caller to do a normal
		// save; otherwise it returns true once the migrating save has started.
		projectFileService.save(currentProject, InputSpec.ofFileAndNames(targetDir, legacyResultsToConvert),
				result -> SwingUtilities.invokeLater(() -> {
					File savedFile = new File(targetDir,
							currentProject.getProjectName() + "." + ClusterFinderConfiguration.getMultipartProjectFileExtension());
					// After the migrating save, the project points at the file in the new
					// location, named after the project with the multipart extension.
					currentProject.updateProjectLocation(savedFile);
					getTaskRunner().getRunningTasks().clear();
					hideProgressDialog();
				}));

		return true;
	}

	/**
	 * The template goes into a "<project name> template" directory inside the chosen folder; an
	 * existing directory of that name needs confirmation, and any failure is reported through
	 * ClusterFinderCore.showException.
	 */
	private void saveProjectTemplate() {
		if (currentProject == null)
			return;

		JFileChooser chooser = new DirectoryChooser();
		chooser.setCurrentDirectory(baseDirectory);
		chooser.setDialogTitle("Save project template to directory");
		chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Save template here");
		chooser.getActionMap().get("viewTypeDetails").actionPerformed(null);

		if (chooser.showOpenDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// Save template: projectName + " template" in the selected directory
		File saveDir = chooser.getSelectedFile();
		// The same name createProjectTemplate gives the template project, so the existence check
		// matches the directory it creates.
		String templateDirName = currentProject.getProjectName() + " template";

		// Check if directory already exists and prompt for override
		File templateDir = new File(saveDir, templateDirName);
		if (templateDir.exists()) {
			int confirm = JOptionPane.showConfirmDialog(getContentPane(),
					"Directory \"" + templateDirName + "\" already exists. Overwrite?",
					"Existing template", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (confirm != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// createProjectTemplate is passed the parent folder and builds the template directory
		// inside it.
		try {
			createProjectTemplate(saveDir);
		} catch (Exception ex) {
			ClusterFinderCore.showException("Failed to save project template", ex);
		}
	}

	/**
	 * Creates the directory structure and metadata files for a project template.
	 * Copies library files only; LC/MS data and results are excluded.
	 */
	private void createProjectTemplate(File templateParentDir) throws Exception {
		// Builds a new project with the same description and type, imports the experiment design
		// through the template import, adds every assay method, and copies the library map and
		// id-name map entries; only the library directory is copied on disk.
		String templateName = currentProject.getProjectName() + " template";

		// Create a fresh project with the same metadata
		ClusterFinderProject template = new ClusterFinderProject(
				templateName,
				currentProject.getProjectDescription(),
				currentProject.getProjectType());

		// Copy design and assay methods
		template.getExperimentDesign().importDataFromTemplate(currentProject.getExperimentDesign());
		for (AssayMethod method : currentProject.getAssays()) {
			template.addAssayMethod(method);
		}

		// Copy library assignments
		for (Map.Entry<AssayMethod, Collection<String>> entry : currentProject.getLibraryMap().entrySet()) {
			template.getLibraryMap().put(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : currentProject.getLibraryIdNameMap().entrySet()) {
			template.getLibraryIdNameMap().put(entry.getKey(), entry.getValue());
		}

		// Create directory structure
		if (!template.createDirectoryStructure(templateParentDir)) {
			// A failed directory build stops here, before any library file is copied, and the
			// error reaches the showException handler in saveProjectTemplate.
			throw new IOException("Failed to create template directory structure");
		}

		// Copy library files
		File srcLibs = currentProject.getLibraryDirectory();
		// The library directory is copied recursively only when the source exists as a directory;
		// otherwise the template has no library files.
		if (srcLibs != null && srcLibs.isDirectory()) {
			FileUtils.copyDirectory(srcLibs, template.getLibraryDirectory());
		}
	}

	/**
	 * Save current project
	 */
	private void saveProject() {
		if (currentProject == null)
			return;

		// Clears any queued action so that a plain save does nothing afterwards; the save itself
		// starts from the dialog's command.
		pendingPostSaveAction = PostSaveAction.NONE;
		openMultipartSaveDialog();
	}

	/**
	 * Lets the user select legacy snapshots to convert
	 * @return the selected legacy snapshot folders
	 */
	private Set<String> selectLegacySnapshots() {
		// Convert old results based on user choice, if required
		if (!projectFileService.needsMigration( currentProject ))
			return Set.of();

		// Scan for legacy versions in a progress dialog
		FolderLoadTask folderLoadTask = new FolderLoadTask(projectFileService, currentProject);
		// The scan runs as a task behind a progress dialog, and its summaries are read once
		// setVisible returns.
		ProgressDialog progressDialog = new ProgressDialog(
				"Scanning legacy snapshots...",
				getContentPane(), folderLoadTask);
		progressDialog.setLocationRelativeTo(getContentPane());
		progressDialog.setVisible(true);

		// Skip migration if nothing to scan
		List summaries = folderLoadTask.getSummaries();
		// Returns an empty set when no migration is needed or the scan finds nothing; otherwise it
		// returns the folders chosen in MigrationDialog, and callers treat null as cancel.
		if (summaries.isEmpty()) {
			return Set.of();
		}

		// Present detected legacy snapshot folders for conversion selection
		MigrationDialog MigrationDialog = new MigrationDialog(this, summaries);
		MigrationDialog.setLocationRelativeTo(getContentPane());
		MigrationDialog.setVisible(true);

		// Get the set of selected legacy results
		return MigrationDialog.getSelectedFolders();
	}

	private void openMultipartSaveDialog() {

		// A new dialog on every call; saveProjectWithSelectedResults later reads its notes from
		// this instance and disposes it.
		mpSaveDialog = new SaveResultsDialog(this);
		mpSaveDialog.setLocationRelativeTo(this.getContentPane());
		mpSaveDialog.setVisible(true);

	}

	/**
	 * Order: take the notes and dispose the dialog, choose legacy snapshots, then migrate if
	 * needed. Both a cancelled choice and a migration clear the pending action and exitInProgress,
	 * so a queued close, exit or open never runs on those paths.
	 */
	private void saveProjectWithSelectedResults() {
		if (currentProject == null)
			return;

		String notes = mpSaveDialog.getNotes();
		mpSaveDialog.dispose();

		// Null means the user cancelled; an empty set means there is nothing to convert.
		Set<String> legacyResultsToConvert = selectLegacySnapshots();
		if( legacyResultsToConvert == null ) {
			// Cancelling this operation
			pendingPostSaveAction = PostSaveAction.NONE;
			exitInProgress = false;
			return;
		}

		// A migration replaces the normal save; the project is saved to the new location inside
		// migrateProject.
		if (migrateProject(legacyResultsToConvert)) {
			// Migrating to new location. Just return
			pendingPostSaveAction = PostSaveAction.NONE;
			exitInProgress = false;
			return;
		}

		// The callback runs handlePostSaveAction on the event thread; afterwards exitInProgress
		// becomes true only when EXIT_APP is queued, which blocks further exit prompts until
		// shutdown.
		projectFileService.save(currentProject, InputSpec.withNotesAndNames(notes, legacyResultsToConvert),
				result -> SwingUtilities.invokeLater(() -> handlePostSaveAction()));

		// Track exit in progress
		exitInProgress = pendingPostSaveAction == PostSaveAction.EXIT_APP;
	}

	public void saveProjectWithoutResults() {
		if (currentProject == null)
			return;

		// Saves with an empty input spec but still runs handlePostSaveAction, so any queued action
		// or flag is carried out afterwards.
		projectFileService.save(currentProject, InputSpec.empty(),
				result -> SwingUtilities.invokeLater(() -> handlePostSaveAction()));
	}

	/**
	 * Blocked while a batch project is open. With a project open, Yes queues OPEN_PROJECT and
	 * opens the save dialog, No discards and opens the chooser at once, and Cancel returns;
	 * without a project, the chooser opens directly.
	 */
	private void openProjectAction() {

		// Can't open a new project if there is an active batch project open
		if( ClusterFinderCore.getBatchProject() != null) {
			MessageDialogs.showError("Please close current active batch project\n\""+ClusterFinderCore.getBatchProject().getProjectName()+"\"",this.getContentPane());
			return;
		}

		// Check if there is any previous results to be saved
		if (currentProject != null) {
			int reply = JOptionPane.showConfirmDialog(getContentPane(),
					"You are going to close current project, do you want to save the results (Yes - save, No - discard)?", "Run analysis",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// The chooser opens later, from the OPEN_PROJECT branch of handlePostSaveAction, once
			// the save completes.
			if (reply == JOptionPane.YES_OPTION) {
				// Wait for all results to be saved first and then open the project
				pendingPostSaveAction = PostSaveAction.OPEN_PROJECT;

				// Select results for saving
				openMultipartSaveDialog();
			} 

			// Without saving: the panels are cleared and the title is reset, then the window's
			// project is dropped before the chooser opens.
			if (reply == JOptionPane.NO_OPTION) {
				// Close immediately without saving
				refreshWindow(true);

				setTitle(BuildInfo.getFullVersionString());

				currentProject = null;

				// Proceed further with opening new project
				openProjectFile();
			}

			if (reply == JOptionPane.CANCEL_OPTION) {
				return;
			}

		} else {

			// Proceed further with opening new project
			openProjectFile();
		}

	}

	/**
	 * Start New project setup wizard
	 */
	private void newProject() {

		// Can't open a new project if there is an active batch project open
		if( ClusterFinderCore.getBatchProject() != null) {
			MessageDialogs.showError("Please close current active batch project\n\""+ClusterFinderCore.getBatchProject().getProjectName()+"\"",this.getContentPane());
			return;
		}

		// With a project open, the user's confirmation saves it with an "Autosave at <timestamp>"
		// note; the wizard then appears from handlePostSaveAction through the showNewProjectDialog
		// flag.
		if (currentProject != null) {

			// Check if there is any previous results to be saved
			int aResponse = MessageDialogs.confirmSaveAndClose("Current project will be saved and closed, proceed?");
			// Only an explicit No aborts; every other answer goes on to the autosave.
			if( aResponse == JOptionPane.NO_OPTION)
			    return;

			// Show the new project wizard once saving is done
		    showNewProjectDialog=true;
			
			// Refresh the window and autosave the current project
			refreshWindow(true);
			// The timestamp uses the configured file time-stamp format and becomes part of the
			// save notes.
			String timestamp = ClusterFinderConfiguration.getFileTimeStampFormat().format( new Date());
		    projectFileService.save(currentProject, InputSpec.withNotes("Autosave at "+timestamp),
					result -> SwingUtilities.invokeLater( () -> handlePostSaveAction() ) );
		    
		} else {

			// Proceed further with opening new project
		    showNewProjectWizard();
		}

	}

	/**
	 * Builds a new wizard on each call, replacing the one made in buildUi.
	 */
	private void showNewProjectWizard() {
		if (runmode.equals(RunMode.RUN_CLUSTER_FINDER)) {
			newProjectDialog   = new ProjectWizard(this);
			newProjectDialog.setLocationRelativeTo(this);
			newProjectDialog.setVisible(true);
		}

		// MSMLS mode uses its own project dialog, centred on the content pane.
		if (runmode.equals(RunMode.RUN_MSMLS)) {
			newMslsProjectDialog = new NewProjectDialog();

			// Center on page
			newMslsProjectDialog.setLocationRelativeTo(this.getContentPane());
			newMslsProjectDialog.setVisible(true);
		}
	}

	/** Exits the whole application */
	public void exitProgram() {

		// Blocks re-entry while an exit or save-then-exit is already running.
		if( exitInProgress ) {
			log.info("exitProgram: blocked by exitInProgress flag");
			return;
		}

		log.info("exitProgram: currentProject={}, batchProject={}",
				currentProject != null ? "open" : "null",
				ClusterFinderCore.getBatchProject() != null ? "open" : "null");

		// With a project open: Cancel returns; No marks exit in progress, clears the project,
		// writes layouts and shuts down at once; Yes queues EXIT_APP and opens the save dialog,
		// and shutdown follows in handlePostSaveAction after the save.
		if( currentProject != null ) {
			int aResponse = MessageDialogs.askSaveOnExit("You are going to close current project, do you want to save the results (Yes - save, No - discard)?", this);
			if (aResponse == JOptionPane.CANCEL_OPTION)
				return;

			// exitInProgress is set first, so a close event arriving during shutdown is ignored.
			if( aResponse == JOptionPane.NO_OPTION) {
				// Close immediately app without saving
				exitInProgress = true;
				saveOnExitRequested = false;
				refreshWindow(true);
				currentProject = null;

				// Clear project data and save layouts before closing
				ClusterFinderCore.setCurrentProject(currentProject);
				saveAllLayouts();
				ClusterFinderCore.shutdown();
				return;
			}
			
            // exitInProgress is not set here; saveProjectWithSelectedResults sets it once the save
            // has started.
            if( aResponse == JOptionPane.YES_OPTION) {
                // Wait for all results to be saved and then exit the app
                pendingPostSaveAction = PostSaveAction.EXIT_APP;

                // Setup save multi-part results dialog
                openMultipartSaveDialog();
            }} else {
			// Without a regular project, an open batch project blocks exit and its processing
			// panel is brought forward.
			if (ClusterFinderCore.getBatchProject() != null) {
				// Bring foward the batch processing view
			    showPanel(CFPanels.BATCH_PROCESSING );
				MessageDialogs.showError(
						"Please close current active batch project\n\""+ClusterFinderCore.getBatchProject().getProjectName()+"\"",
						this.getContentPane());
				return;
			}

			int aResponse = MessageDialogs.confirmQuit("Are you sure you want to quit?", this);

			if (aResponse != JOptionPane.YES_OPTION) {
				return;
			}

			// Close the software
			exitInProgress = true;
			// The user confirmed: layouts are written before shutdown, as on the other exit paths.
			saveAllLayouts();
			ClusterFinderCore.shutdown();
			
		}

	}

	private void refreshWindow(boolean aResetWindowSize) {
		refreshAllPanels();
	}

	/**
	 * Adds the given runnable to the list of shutdown hooks.
	 * @param hook the runnable object
	 */
	public static void addShutdownHook( Runnable hook ) {
		// Appends to the static list; duplicates are kept.
		shutdownHooks.add( hook );
	}

	/**
	 * Registers a shutdown hook that destroys the control.
	 */
	public static void registerControlDestroy( final CControl control ) {
		// Each register method wraps the teardown call of one docking object in a hook; the object
		// is captured when the method is called.
		addShutdownHook( new Runnable() {
			@Override
			public void run() {
				control.destroy();
			}
		} );
	}

	/**
	 * Registers a shutdown hook that calls kill() on the controller.
	 */
	public static void registerDockControllerKill( final DockController controller ) {
		addShutdownHook( new Runnable() {
			@Override
			public void run() {
				controller.kill();
			}
		} );
	}

	/**
	 * Registers a shutdown hook that calls kill() on the frontend.
	 */
	public static void registerDockFrontendKill( final DockFrontend frontend ) {
		addShutdownHook( new Runnable() {
			@Override
			public void run() {
				frontend.kill();
			}
		} );
	}

	public ClusterPanel getRawDataExaminerPanel() {
		return rawDataExaminerPanel;
	}

	public ProjectSetupPanel getIroaProjectSetupPanel() {
		return iroaProjectSetupPanel;
	}

	public UntargetedAnalysisPanel getUntargetedAnalysisPanel() {
		return untargetedAnalysisPanel;
	}

	public TargetedAnalysisPanel getTargetedAnalysisPanel() {
		return targetedAnalysisPanel;
	}

	public MlsProjectSetupPanel getMslsProjectSetupPanel() {
		return mSMLSProjectSetupPanel;
	}

	public MlsDataReviewPanel getMslsDataReviewPanel() {
		return mSMLSDataReviewPanel;
	}

	/**
	 * Creates and shows the startup window
	 *
	 * @param aSplash
	 *            Splash screen instance
	 */
	public static void showStartupWindow(SplashScreen aSplash) {
		// The startup window is created before the splash is hidden, so the screen does not stay
		// empty between them.
		StartupWindow window = new StartupWindow(aSplash);

		if (null != aSplash) {
			aSplash.setVisible(false);
		}

		// A null parent centres the window on the screen.
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		// Turning always-on-top on and then off around toFront lifts the window above others
		// without keeping it pinned there.
		window.setAlwaysOnTop(true);
		window.toFront();
		window.requestFocus();
		window.setAlwaysOnTop(false);
	}

	public static void onStartupReady() {
		// NOOP
	}

	public static void onStartupComplete() {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTemplateFile( File file ) {
		// Existence is tested on layoutConfigFile, which is the file buildUi passes in: an
		// existing file is read into the control, and otherwise the current layout is written to
		// create it. Errors are printed and the layout stays as it is.
		if (layoutConfigFile.exists()) {
			try {
				control.readXML(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				control.writeXML(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Update panel visibility map
		for (Map.Entry<CFPanels, DockablePanel> aPanel : panelMap.entrySet()) {
			// Afterwards panelShowing mirrors each panel's actual visibility after the restored
			// layout.
			panelShowing.put(aPanel.getKey(), aPanel.getValue().isVisible());
		}
	}

	@Override
	public void setProjectFile(File file) {
		// Writes the current docking layout of the whole control to the given file; an IOException
		// is only printed.
		try {
			control.writeXML(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutConfigFile;
	}

	/**
	 * Each dockable that is a ProjectFileHandler is asked for its own file and told to write to
	 * it, then the main layout is written to layoutConfigFile.
	 */
	private void saveAllLayouts() {
		for (int i = 0; i < control.getCDockableCount(); i++) {
			CDockable dockable = control.getCDockable(i);
			if (dockable instanceof ProjectFileHandler) {
				File file = ((ProjectFileHandler) dockable).getProjectFile();
				((ProjectFileHandler) dockable).setProjectFile(file);
			}
		}
		// Written last, so it records the state after every panel has stored its own layout.
		setProjectFile(layoutConfigFile);
	}

	/* Panel accessors */
	public LibraryManagementPanel getLibraryManagerPanel() {
		return libraryManagerPanel;
	}

	public AddBinToLibraryDialog getLibraryEditorPanel() {
		return libraryManagerPanel.createAdductMatchingPanel();
	}

	public AddMultipleBinsToLibraryDialog getLibraryDetailPanel() {
		return libraryManagerPanel.createBinMatchingPanel();
	}

	public DockablePanel getPanel(CFPanels aPanel) {
		return panelMap.get(aPanel);
	}

	public static StatusBar getStatusBar() {
		return statusBar;
	}

	public static FormulaSearchWindow getToolboxWindow() {
		return toolboxWindow;
	}

	public static ChemicalModificationEditor getChemModEditor() {
		// Created on first use with the main window's data home, reached through
		// ClusterFinderCore; shared with showChemModEditor.
		if (chemModEditor == null) {
			chemModEditor = new ChemicalModificationEditor(ClusterFinderCore.getMainWindow().getPaths().dataHome());
		}
		return chemModEditor;
	}

	/**
	 * Every alias from here to getTaskQueue returns this same static controller, or null before a
	 * window exists.
	 */
	public static TaskController getTaskRunner() {
		return taskRunner;
	}

	/* The names the panels and tasks use for the task controller and for hiding its progress */
	public static TaskController getTaskManager() {
		// Same controller under another name; nothing is created or looked up.
		return taskRunner;
	}

	public static TaskController getInstance() {
		return taskRunner;
	}

	public static TaskController getTaskController() {
		return taskRunner;
	}

	public static TaskController getTaskPanel() {
		return taskRunner;
	}

	public static TaskController getTaskQueue() {
		return taskRunner;
	}

	public static void showLog() {
		// The only alias that shows the dialog; it keeps showProgressDialog's rules, needing
		// running tasks and blocking while the dialog is shown.
		showProgressDialog();
	}

	/**
	 * These names, down to handleFailedTask, all only hide the progress dialog; none of them
	 * touches the task list or the panels.
	 */
	public static void hideLog() {
		hideProgressDialog();
	}

	public static void hideLogWindow() {
		hideProgressDialog();
	}

	public static void hideTaskProgress() {
		hideProgressDialog();
	}

	public static void unlockPanels() {
		hideProgressDialog();
	}

	public static void resetProgress() {
		hideProgressDialog();
	}

	public static void resetTaskProgress() {
		hideProgressDialog();
	}

	public static void refreshTaskStatus() {
		hideProgressDialog();
	}

	public static void refreshTaskPanel() {
		hideProgressDialog();
	}

	public static void refreshTaskView() {
		hideProgressDialog();
	}

	public static void refreshTaskProgress() {
		hideProgressDialog();
	}

	public static void updateTaskView() {
		hideProgressDialog();
	}

	public static void handleFailedTask() {
		hideProgressDialog();
	}

	public static void refreshStatus() {
		// Hides progress and then queues a status bar refresh on the event thread.
		hideProgressDialog();
		SwingUtilities.invokeLater(StatusBar::refreshStatus);
	}

	/* Panel and tool window accessors under the names their callers use */
	public TargetedAnalysisPanel getTargetedResultsPanel() {
		return targetedAnalysisPanel;
	}

	public UntargetedAnalysisPanel getUntargetedResultsPanel() {
		return untargetedAnalysisPanel;
	}

	public LibraryManagementPanel getLibraryManagementPanel() {
		return libraryManagerPanel;
	}

	public LibraryManagementPanel getLibraryView() {
		return libraryManagerPanel;
	}

	public LibraryManagementPanel getLibraryPanel() {
		return libraryManagerPanel;
	}

	public AddBinToLibraryDialog getAddBinToLibraryDialog() {
		return getLibraryEditorPanel();
	}

	public static FormulaSearchWindow getFormulaSearchWindow() {
		return toolboxWindow;
	}

	public static FormulaSearchWindow getFormulaGeneratorDialog() {
		return toolboxWindow;
	}

	/**
	 * Focuses the given panel; a panel not built for the current run mode is ignored.
	 */
	public void selectPanel(CFPanels aPanel) {
		if (panelMap.containsKey(aPanel)) {
			showPanel(aPanel);
		}
	}

	/**
	 * Brings the title, toolbar, menu and status bar up to date with the open project (or the open
	 * batch project), for example after its name or assays were edited. The panels are not
	 * reloaded.
	 */
	public void refreshViews() {
		String aTitle = BuildInfo.getFullVersionString();
		if (currentProject != null) {
			aTitle += " | Project: " + currentProject.getProjectName();
			if (activeAssay != null)
				aTitle += " | Assay: " + activeAssay.getMethodName();
		} else if (ClusterFinderCore.getBatchProject() != null) {
			// The batch project name appears only when no regular project is open.
			aTitle += " | Batch project: " + ClusterFinderCore.getBatchProject().getProjectName();
		}
		setTitle(aTitle);
		toolBar.updateProject(currentProject, activeAssay);
		mainMenuBar.updateProjectActions(currentProject, activeAssay);
		StatusBar.refreshStatus();
	}

	/** Shows an opened batch project: its title, and the batch processing panel in front. */
	public void showBatchProject(CFBatchProject batch) {
		setBatchProjectTitle(batch);
		selectPanel(CFPanels.BATCH_PROCESSING);
	}

	/** Drops the batch project from the title and the status bar when it is closed. */
	public void clearProjectView() {
		setTitle(BuildInfo.getFullVersionString());
		StatusBar.clearStatus();
	}

	/**
	 * Opens a project file chosen outside the file chooser (the startup window's recent projects)
	 * the way Open project does after its chooser, unless a batch project is open.
	 */
	public void openProjectFile(File aProjectFile) {
		// The same batch check as the Open command, because this path skips openProjectAction.
		if (ClusterFinderCore.getBatchProject() != null) {
			MessageDialogs.showError("Please close current active batch project\n\""+ClusterFinderCore.getBatchProject().getProjectName()+"\"",this.getContentPane());
			return;
		}
		if (aProjectFile != null && aProjectFile.exists()) {
			mpProjectOpenDialog = new MutipartProjectOpenDialog(serializer, projectFileService);
			mpProjectOpenDialog.setProjectFile(aProjectFile);
			mpProjectOpenDialog.setLocationRelativeTo(getContentPane());
			mpProjectOpenDialog.setVisible(true);
		}
	}

	public ProjectRepository getProjectFileService() {
		return projectFileService;
	}

	@Override
	public void setPreferences(Preferences aPreferences) {
		// Restores geometry from the stored values; each missing key falls back to its default.
		preferences = aPreferences;

		// Extract properties from preferences
		int aWidth = preferences.getInt(KEY_WINDOW_WIDTH, DEFAULT_WIDTH);
		int aHeight = preferences.getInt(KEY_WINDOW_HEIGHT, DEFAULT_HEIGHT);
		int aX = preferences.getInt(KEY_WINDOW_X, DEFAULT_X);
		int aY = preferences.getInt(KEY_WINDOW_Y, DEFAULT_Y);

		// Verify bounds are on-screen before restoring
		Rectangle savedBounds = new Rectangle(aX, aY, aWidth, aHeight);
		// Example: stored bounds (3000, 100, 1000, 800) on a single 1920x1080 screen at the origin
		// share no area with it, so the defaults (100, 100, 1000, 800) are used.
		if (!isOnScreen(savedBounds)) {
			log.info("Saved window bounds {} are not on any connected screen; using defaults", savedBounds);
			savedBounds = new Rectangle(DEFAULT_X, DEFAULT_Y, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}

		// Size and preferred size are both set, so a later pack keeps the restored size.
		setSize(savedBounds.getSize());
		setPreferredSize(savedBounds.getSize());
		setLocation(savedBounds.getLocation());

		// Remember working directory from the last session
		baseDirectory = PreferenceUtils.resolvePreferredFile(preferences, KEY_BASE_DIRECTORY,
				ClusterFinderConfiguration.getDefaultProjectDirectory());
	}

	/**
	 * Returns true if the given bounds intersect with at least one connected
	 * screen's bounds.
	 */
	private static boolean isOnScreen(Rectangle bounds) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice screen : ge.getScreenDevices()) {
			// A partial overlap counts, so a window with only an edge on some screen keeps its
			// stored position.
			if (screen.getDefaultConfiguration().getBounds().intersects(bounds)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void loadPreferences() {
		// The node is per user and named after this class's fully qualified name; savePreferences
		// writes to the same node.
		Preferences aPreferences = Preferences.userRoot().node(MainWindow.class.getName());
		setPreferences(aPreferences);
	}

	@Override
	public void savePreferences() {
		// The node is looked up again, so this method also works when setPreferences never ran; it
		// stores the current size and location, not the values that were loaded.
		preferences = Preferences.userRoot().node(MainWindow.class.getName());

		// Save main window position
		preferences.putInt(KEY_WINDOW_WIDTH, getWidth());
		preferences.putInt(KEY_WINDOW_HEIGHT, getHeight());

		// Save window position
		Point aPos = getLocation();
		preferences.putInt(KEY_WINDOW_X, aPos.x);
		preferences.putInt(KEY_WINDOW_Y, aPos.y);

		// Save working directory
		if (baseDirectory != null) {
			// Only stored once a folder has been chosen or restored; a null folder leaves the
			// previous value in place.
			preferences.put(KEY_BASE_DIRECTORY, baseDirectory.getAbsolutePath());
		}
	}

	public ApplicationPaths getPaths() {
		return paths;
	}

	public void setBatchProjectTitle(CFBatchProject batch) {
		// Unlike refreshViews, this leaves the toolbar and menu unchanged.
		setTitle(BuildInfo.getFullVersionString() + " | Batch project: " + batch.getProjectName());
		StatusBar.refreshStatus();
	}

}
