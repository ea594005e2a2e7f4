/*
 * Dockable workspace for setting up MLS compound work on a project. It lays out project details,
 * the data file tree, the experiment design, attached compound libraries, sample-to-compound
 * assignments and compound detail views, and routes toolbar and dialog commands from
 * actionPerformed to private handlers. The handlers change sample target lists or the project's
 * list of attached library ids, then fire a CHANGED design event. Libraries are fetched from the
 * database in a background task behind a progress dialog, cached in the core's global library
 * list, and stored in the project by dataset id. Commands do nothing until onProjectLoaded has set
 * both a project and an active assay.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.PlatesetQueries;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.libsearch.MlsReviewSession;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.experimentdesign.ExperimentDesignPanel;
import com.solleren.clusterfinder.gui.libraryselection.ProjectDetailsPanel;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mlslibrary.LibrarySelectionDialog;
import com.solleren.clusterfinder.gui.rawfiles.RawDataFilesDockable;
import com.solleren.clusterfinder.gui.synonyms.CompoundPropertyTable;
import com.solleren.clusterfinder.gui.synonyms.SynonymDockable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.AdductListParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class MlsProjectSetupPanel extends DockablePanel implements TreeSelectionListener {
    
    private static final Icon libraryIcon = SwingComponents.loadSizedIcon("mlsLibrary", 16);
    /**
     * Layout file inside the working directory. Whether it exists decides if setTemplateFile reads
     * a saved layout or writes the current one.
     */
    private final File layoutFile;
    private MlsToolbar toolbar;
    private ProjectDetailsPanel assaySummaryPanel;
    private RawDataFilesDockable projectTreePanel;
    private ExperimentDesignPanel dataFilesPanel;
    private CompoundLibraryPanel libraryPanel;
    private CompoundAssignmentPanel samplePanel;
    private StructureView molStructurePanel;
    private CompoundPropertyTable compoundPropertyTable;
    private SynonymDockable compoundAttributeTable;
    /**
     * Created anew each time the selector is shown. The add and replace commands read their
     * selection from it, so they expect showLibrarySelector to have run first.
     */
    private LibrarySelectionDialog libraryDialog;
    /**
     * Replaced on each library load. It is positioned relative to the selector, which may be null.
     */
    private ProgressDialog loadingDialog;

    /**
     * The toolbar gets this panel as its action listener, so its buttons end up in
     * actionPerformed. The grid gives the left 25 units to project details (top 30) and the data
     * tree (bottom 70), and puts the six remaining panels together in the right 75 units.
     */
    public MlsProjectSetupPanel(Path workdir) {
        super(CFPanels.MLS_PROJECT_SETUP.name(), CFPanels.MLS_PROJECT_SETUP.getName(), libraryIcon);
        this.layoutFile = workdir.resolve("MLSProjectSetupPanel.layout").toFile();
        this.toolbar = new MlsToolbar(this);
        this.add(toolbar, BorderLayout.NORTH);
        
        // create panels
        this.assaySummaryPanel = new ProjectDetailsPanel();
        this.projectTreePanel = new RawDataFilesDockable();
        this.dataFilesPanel = new ExperimentDesignPanel(workdir);
        this.libraryPanel = new CompoundLibraryPanel(this);
        this.samplePanel = new CompoundAssignmentPanel(this);
        this.molStructurePanel = new StructureView();
        this.compoundPropertyTable = new CompoundPropertyTable();
        this.compoundAttributeTable = new SynonymDockable();

        // create layout and composite
        grid.add(0, 0, 25, 30, assaySummaryPanel);
        grid.add(0, 30, 25, 70, projectTreePanel);
        grid.add(25, 0, 75, 100, dataFilesPanel, libraryPanel, samplePanel, molStructurePanel, compoundPropertyTable, compoundAttributeTable);
        control.getContentArea().deploy(grid);
        this.add(control.getContentArea(), BorderLayout.CENTER);
        
        // load layout and set up dock actions
        setTemplateFile(layoutFile);
        createDockActions();
        populatePanelsMenu();
    }
    
    @Override
    protected void createDockActions()
    {
        super.createDockActions();
    }

    /**
     * Each command string is checked against every known command name in turn. Matching one branch
     * does not stop the later checks.
     */
    @Override
    public void actionPerformed(ActionEvent ae) 
    {
        // Every handler below relies on this guard and reads currentProject and activeAssay
        // without checking them.
        if (currentProject == null || activeAssay == null)
            return;
        
        String command = ae.getActionCommand();
        if (command.equals(ClusterFinderCommand.CREATE_MLS_LIBRARY_FROM_STANDARD_COMPOUNDS.getName()))
            createLibraryFromStandardCompounds();
        if (command.equals(ClusterFinderCommand.FIND_MLS_LIBRARY_COMPOUNDS_IN_SAMPLES.getName()))
        {            
        }
        if (command.equals(ClusterFinderCommand.ADD_COMPOUNDS_TO_SAMPLE.getName()))
            addCompoundsToSample();
        if (command.equals(ClusterFinderCommand.REMOVE_COMPOUNDS_FROM_SAMPLE.getName()))
            removeCompoundFromSample();
        if (command.equals(ClusterFinderCommand.REMOVE_ALL_COMPOUNDS_FROM_SAMPLE.getName()))
            removeAllCompoundsFromSample();
        if (command.equals(ClusterFinderCommand.AUTO_ASSIGN_COMPOUNDS_TO_SAMPLES.getName()))
            autoAssignCompoundsToSamples();        
        if (command.equals(ClusterFinderCommand.SHOW_MLS_LIBRARY_SELECTOR.getName()))
            showLibrarySelector();
        // Adds the libraries chosen in the selector to those already attached, without detaching
        // any and without asking for confirmation.
        if (command.equals(ClusterFinderCommand.ADD_SELECTED_MLS_LIBRARIES.getName()))
            loadLibraries(libraryDialog.getSelectedLibraries());
        if (command.equals(ClusterFinderCommand.REPLACE_WITH_SELECTED_MLS_LIBRARIES.getName()))
            replaceLibraries();
    }  
    
    /**
     * Starts an MLS review session over the samples that can be searched. A sample qualifies if it
     * is active in the complete design subset, has at least one data file for the active assay,
     * and has a non-empty target list. If no sample qualifies, or no adduct fits the assay's
     * polarity, it shows an error and stops. Otherwise it queues the session in the task manager
     * and switches to the review panel.
     */
    private void createLibraryFromStandardCompounds()
    {
        // A design with no samples at all returns silently, without the error message shown below.
        if (currentProject.getExperimentDesign().getSamples().isEmpty())
            return;

        // make sure target lists exist and data files exist for each sample and compatible with active assay
        List<ExperimentalSample> samples = currentProject.getExperimentDesign().
                getActiveSamplesForDesignSubset(currentProject.getExperimentDesign().getCompleteDesignSubset()).stream().
                filter(s -> (!s.getDataFilesForMethod(activeAssay).isEmpty())).
                filter(s -> (!s.getMlsTargetList().isEmpty())).
                collect(Collectors.toList());
        if (samples.isEmpty())
        {
            MessageDialogs.showError("No enabled samples have both linked data file(s) for method \"" + 
                    activeAssay.getMethodName() + "\"\nand list of compounds to search for.\n" + 
                    "Please correct project setup.", getContentPane());
            return;
        }

        // check that adducts are selected for MLS library search
        ParameterSet libParamSet = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.MLS_LIBRARY_SEARCH);
        // The adduct parameter is looked up by its display name. The cast assumes the MLS library
        // search set holds an adduct list under that name.
        AdductListParameter adductParameter = (AdductListParameter) (libParamSet.getParameter("Adducts to look up"));

        if (adductParameter.getModificationsForPolarity(activeAssay.getPolarity()).isEmpty())
        {
            MessageDialogs.showError("No adducts compatible with method \"" + 
                    activeAssay.getMethodName() + "\" are selected.\nPlease correct this in preferences.", getContentPane());
            return;
        }

        MlsReviewSession reviewSession = new MlsReviewSession(samples, activeAssay);
        // The review panel is registered as a listener before the task is queued, so it receives
        // the session's status events from the start.
        reviewSession.addTaskListener(ClusterFinderCore.getMainWindow().getPanel(CFPanels.MLS_DATA_REVIEW));
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.MLS_DATA_REVIEW);
        MainWindow.getTaskManager().addTask(reviewSession);
    }    
    
    /**
     * Each call builds a new dialog. The add and replace commands read their selection from the
     * most recent one.
     */
    public void showLibrarySelector()
    {        
        libraryDialog = new LibrarySelectionDialog(this);
        libraryDialog.setLocationRelativeTo(getContentPane());
        libraryDialog.setVisible(true);
    }     
      
    /**
     * Makes the selected libraries the project's whole set. Example: attached [1,2] and selected
     * [2,3] give detach [1] and attach [3]. The user confirms, the detail views are cleared,
     * library 1's compounds are removed from the samples, the project list is emptied, and 2 and 3
     * are loaded. Attached [1,2] and selected [1,2] leave both lists empty and only show a
     * message.
     */
    private void replaceLibraries()
    {        
        Collection<StandardLibrary> libs = libraryDialog.getSelectedLibraries();
        // A null or empty selection leaves the attached libraries as they are.
        if (libs == null)
            return;
        if (libs.isEmpty())
            return;
        
        List<Integer> selectedIds = libs.stream().map(s -> s.getDatasetId()).collect(Collectors.toList());
        
        // cases:
        // * same ids -- do nothing
        // * different ids: fire method to rectify current compounds & samples
        List<Integer> detach = currentProject.getMlsLibraries().stream().
                filter(d-> (!selectedIds.contains(d))).
                collect(Collectors.toList());                
        List<Integer> attach = selectedIds.stream().
                filter(s-> (!currentProject.getMlsLibraries().contains(s))).
                collect(Collectors.toList());

        // something has changed -- replace all old libraries with new
        if (!detach.isEmpty())
        {
            // Declining returns before anything is changed, so views, sample assignments and the
            // project list stay intact.
            if (MessageDialogs.showConfirmation("Replacing currently selected libraries\n" + 
                    "will erase existing compound/sample assignments.\nProceed?", libraryDialog) == JOptionPane.NO_OPTION)
                return;

            // clear compound detail views
            molStructurePanel.clearStructure();
            compoundPropertyTable.clearTable();
            compoundAttributeTable.clearTable();
            removeLibraryCompoundsFromSamples(detach);
        }

        // If only attach is non-empty, no confirmation is asked, because no existing assignment is
        // lost.
        if (attach.isEmpty() && detach.isEmpty())
        {
            MessageDialogs.showInfo("All selected libraries alredy attached.", libraryDialog);
            return;
        }
        
        // clear existing libraries and add new selected
        currentProject.getMlsLibraries().clear();
        loadLibraries(libs);
    }    
    
    /**
     * Gathers every compound of the cached libraries whose ids are being detached, then drops
     * those compounds from the target list of every sample in the design. A detached id with no
     * library in the global cache adds no compounds. Matching uses the compounds' equals.
     */
    private void removeLibraryCompoundsFromSamples(List<Integer> detach)
    {
        List<MLSCompoundIdentity> existingCompoundsToRemove = ClusterFinderCore.getStandardLibraries().stream().
                filter(s -> (detach.contains(s.getDatasetId()))).
                flatMap(s -> (s.getLibraryCompounds().stream())).
                collect(Collectors.toList());
        for (ExperimentalSample sample : currentProject.getExperimentDesign().getSamples())
        {
            // Matches are collected into a separate list first, so the target list is not changed
            // while it is being streamed.
            List<MLSCompoundIdentity> removeFromList = sample.getMlsTargetList().stream().
                    filter(t -> (existingCompoundsToRemove.contains(t))).
                    collect(Collectors.toList());
        
            if (!removeFromList.isEmpty())
                sample.removeMlsTargets(removeFromList);
        }
    }    
    
    /**
     * Returns without closing the selector if given null or an empty collection. Otherwise it
     * disposes the selector and runs LibraryLoadTask behind a progress dialog.
     */
    public void loadLibraries(Collection<StandardLibrary> selectedLibraries)
    {
        if (selectedLibraries == null)
            return;
        if (selectedLibraries.isEmpty())
            return;
        if (libraryDialog != null)
            libraryDialog.dispose();

        LibraryLoadTask loadTask = new LibraryLoadTask(selectedLibraries);
        loadingDialog = new ProgressDialog("Loading MLS libraries ...", this.getContentPane(), loadTask);
        // libraryDialog is null when this is reached from reloadMissingLibraries before any
        // selector was opened. Swing then centres the dialog on the screen.
        loadingDialog.setLocationRelativeTo(libraryDialog);
        loadingDialog.setVisible(true);
    }

    /**
     * Load job shared by the add, replace and project-reload paths. It also reads currentProject
     * from the enclosing panel.
     */
    class LibraryLoadTask extends BackgroundTask
    {
        private Collection<StandardLibrary> libraries;
        
        public LibraryLoadTask(Collection<StandardLibrary> libraries)
        {
            this.libraries = libraries;
        }

        @Override
        public Void computeInBackground()
        {
            // Libraries already in the global cache are skipped, based on StandardLibrary
            // equality, so their compounds are not queried again.
            List<StandardLibrary> toLoad = libraries.stream().
                    filter(l -> (!ClusterFinderCore.getStandardLibraries().contains(l))).
                    collect(Collectors.toList());

            // add compound identities to libraries that aren't already in global list
            for (StandardLibrary library : toLoad)
            {
                // A failed query only prints its trace. That library is not cached, yet its id is
                // still added to the project below.
                try
                {
                    Collection<MLSCompoundIdentity> selectedCompounds = PlatesetQueries.loadCompoundIdentities(library.getDatasetId());
                    // Compounds are filled in before the library joins the global cache, so cached
                    // libraries carry their compounds.
                    library.getLibraryCompounds().addAll(selectedCompounds);
                    ClusterFinderCore.getStandardLibraries().add(library);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // add ids to project stored list
            Collection<Integer> libraryIds = libraries.stream().
                    map(s -> s.getDatasetId()).
                    collect(Collectors.toSet());
            ClusterFinderCore.getCurrentProject().getMlsLibraries().addAll(libraryIds);
            // Every cached library whose id the project lists is passed on, so libraries attached
            // earlier stay visible next to the new ones.
            Collection<StandardLibrary> selectedStandardLibraries = ClusterFinderCore.getStandardLibraries().stream().
                    filter(p -> (ClusterFinderCore.getCurrentProject().getMlsLibraries().contains(p.getDatasetId()))).
                    collect(Collectors.toList());
            libraryPanel.setLibraries(selectedStandardLibraries);
            currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
            return null;
        }

        @Override
        public Object doInBackground() throws Exception
        {
            // Delegates so the same load logic lives in computeInBackground.
            return computeInBackground();            
        }
    }    
    
    /**
     * Adds the library panel's selected compounds to the sample selected in the assignment panel.
     * It does nothing unless both a sample and a compound selection are present.
     */
    private void addCompoundsToSample()
    {
        ExperimentalSample sample = samplePanel.getSelectedSample();
        Collection<MLSCompoundIdentity> selectedIdentities = libraryPanel.getSelectedCompounds();
        
        if (selectedIdentities == null || sample == null)
            return;

        sample.addMlsTargets(selectedIdentities);
        currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);

        // reselect to refresh table
        samplePanel.selectSample(sample);
    }    
    
    /**
     * Removes the compound selected in the assignment panel from the selected sample, after a
     * yes/no question. It needs both selections.
     */
    private void removeCompoundFromSample()
    {
        ExperimentalSample sample = samplePanel.getSelectedSample();
        MLSCompoundIdentity compound = samplePanel.getSelectedCompound();
        
        if (sample == null || compound == null)
            return;
        
        if (MessageDialogs.showQuestion("Do you want to remove selected compound from selected sample?", getContentPane()) == JOptionPane.NO_OPTION)
            return;
        // Removes from the sample's live target list, using the compound's equals.
        sample.getMlsTargetList().remove(compound);
        currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);

        // reselect to refresh table
        samplePanel.selectSample(sample);
    }    
    
    /**
     * Empties the selected sample's whole target list after a question. The sample itself stays in
     * the design.
     */
    private void removeAllCompoundsFromSample()
    {
        ExperimentalSample sample = samplePanel.getSelectedSample();
        
        if (sample == null)
            return;
        
        if (MessageDialogs.showQuestion("Do you want to remove all assigned compounds from selected sample?", getContentPane()) == JOptionPane.NO_OPTION)
            return;
        
        sample.getMlsTargetList().clear();
        currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);

        // reselect to refresh table
        samplePanel.selectSample(sample);
    }    
    
    /**
     * Rebuilds the design from scratch. It creates one sample per plate entry of each attached
     * library found in the cache, and each sample targets that entry's compounds. Example: library
     * "Lib", plate 7, entry key "A" gives a sample named "Lib-PLATE-7-A". Attached ids with no
     * cached library add no samples.
     */
    private void autoAssignCompoundsToSamples()
    {
        if (currentProject == null)
            return;
        
        // warn if samples already exist
        if (!currentProject.getExperimentDesign().getSamples().isEmpty())
        {
            // The prompt appears only when the design already has samples. An empty design is
            // filled without asking.
            if (MessageDialogs.showConfirmation("Auto-assign will completely replace existing design. " + 
                    "Proceed?", getContentPane()) == JOptionPane.NO_OPTION)
                return;
        }
        
        // set design samples according to attached library plates
        ExperimentDesign design = currentProject.getExperimentDesign();
        // Events are suppressed while samples are cleared and added, so listeners are told once,
        // by the event fired after suppression ends.
        design.setSuppressEvents(true);
        design.getSamples().clear();
        for (Integer libraryId : currentProject.getMlsLibraries())
        {
            Optional<StandardLibrary> oLibrary = ClusterFinderCore.getStandardLibraries().stream().
                    filter(l -> (l.getDatasetId() == libraryId)).
                    findFirst();
            if (oLibrary.isPresent())
            {
                for (Integer plateId : oLibrary.get().getPlates())
                {
                    for (Map.Entry<String, List<MLSCompoundIdentity>> plateEntry : oLibrary.get().getPlateMap(plateId).entrySet())
                    {
                        // The same string is used for both constructor arguments of the sample.
                        String plateSampleName = oLibrary.get().getDatasetName() + "-PLATE-" + plateId.toString() + "-" + plateEntry.getKey();
                        ExperimentalSample sample = new ExperimentalSample(plateSampleName, plateSampleName);
                        sample.setMlsTargetList(plateEntry.getValue());
                        design.addSample(sample);                        
                    }
                }
            }
        }
        design.setSuppressEvents(false);
        design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
    }
    
    /**
     * Null is ignored. Otherwise the identity's SMILES is drawn and both attribute tables are
     * filled from the same identity.
     */
    private void showCompoundDetails(CompoundIdentity identity)
    {
        if (identity == null)
            return;
        molStructurePanel.depictSmiles(identity.getSmiles());
        compoundAttributeTable.showIdentity(identity);
        compoundPropertyTable.showCompound(identity);
    }    
        
    /**
     * Existence is checked on layoutFile, but the given file is the one read or written. The
     * constructor passes layoutFile, so the two match there. A read failure only prints its trace,
     * leaving the deployed default layout.
     */
    @Override
    public void setTemplateFile(File file)
    {
        if (layoutFile.exists())
        {
            try
            {
                control.readXML(file);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }            
        }         
        else
        {
            try
            {
                control.writeXML(file);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }        
    }
    
    /**
     * Saves the current dock layout to the given file. A write failure is only printed.
     */
    @Override
    public void setProjectFile(File file) 
    {
        try
        {
            control.writeXML(file);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the layout file under the working directory.
     */
    @Override
    public File getProjectFile() 
    {
        return layoutFile;
    }
    
    // Panel state events

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent event) 
    {
        dataFilesPanel.experimentDesignChanged(event);
        projectTreePanel.experimentDesignChanged(event);
        samplePanel.onProjectLoaded(currentProject, activeAssay);
        assaySummaryPanel.setProject(currentProject, activeAssay);
    }    

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) 
    {

    }
    
    /**
     * A null project clears every view and returns. A project not equal to the current one clears
     * the views before they are refilled, so two projects are never shown together. An equal
     * project is refreshed without clearing.
     */
    @Override
    public void onProjectLoaded(ClusterFinderProject project, AssayMethod method) 
    {
        if (project == null)
        {
            clear();
            return;
        }        
        if (!project.equals(currentProject))
            clear();
        currentProject = project;
        activeAssay = method;

        assaySummaryPanel.setProject(currentProject, activeAssay);        
        dataFilesPanel.onProjectChanged(currentProject, activeAssay);
        projectTreePanel.updateProject(currentProject, activeAssay);
        samplePanel.onProjectLoaded(currentProject, activeAssay);
        // Runs last, once currentProject is set, because the load task reads the project's library
        // list.
        reloadMissingLibraries();
    }    
    
    /**
     * Compares the project's library ids with those shown in the library panel. If any are
     * missing, it fetches every standard library from the database and loads all that the project
     * lists, not only the missing ones. The load task then skips those already cached.
     */
    private void reloadMissingLibraries()
    {
        Collection<Integer> existingLibraryIds = libraryPanel.getLibraries().stream().
                map(s -> s.getDatasetId()).
                collect(Collectors.toList());
        List<Integer> librariesNotInMemory = currentProject.getMlsLibraries().stream().
                filter(s -> (!existingLibraryIds.contains(s))).
                collect(Collectors.toList());
        if (!librariesNotInMemory.isEmpty())
        {
            List<StandardLibrary> libraries = null;
            try
            {
                libraries = PlatesetQueries.loadStandardLibraries().stream().
                        filter(l -> (currentProject.getMlsLibraries().contains(l.getDatasetId()))).
                        collect(Collectors.toList());     
            }
            catch (Exception ex)
            {
                // On failure libraries stays null, so nothing is loaded and no message is shown.
                ex.printStackTrace();
            }
            if (libraries != null)
                loadLibraries(libraries);
        }           
    }    
    
    // Task status events

    @Override
    public void statusChanged(TaskStatusEvent event) 
    {
        // Finished tasks stop reporting to this panel. Progress is reset only for error or cancel.
        if (event.getState() == TaskState.FINISHED)
            ((BaseTask) event.getTask()).removeTaskListener(this);

        if (event.getState() == TaskState.ERROR)
            MainWindow.resetProgress();
        else if (event.getState() == TaskState.CANCELED)
            MainWindow.resetProgress();
    }

    // ItemListener events    
    
    @Override
    public void itemStateChanged(ItemEvent ie) 
    {
        
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) 
    {
        // Library table selection: its selected compound, or null, goes to the detail views.
        if (lse.getSource().equals(libraryPanel.getLibraryTable().getSelectionModel()))
        {
            MLSCompoundIdentity identity = libraryPanel.getSelectedCompound();
            showCompoundDetails(identity);
        }
        
        // Compound table selection: the library panel is asked to select the same compound.
        // Details are shown here directly only when selectCompound returns false.
        if (lse.getSource().equals(samplePanel.getCompoundTable().getSelectionModel()))
        {
            MLSCompoundIdentity compound = samplePanel.getCompoundTable().getSelectedIdentity();
            boolean hasCompound = libraryPanel.selectCompound(compound);
            if (!hasCompound)
                showCompoundDetails(compound);
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent tse) 
    {

    }

    /**
     * Empties every child view. currentProject and activeAssay keep their values.
     */
    @Override
    public void clear() 
    {
        assaySummaryPanel.clear();
        projectTreePanel.clearAssayPanels();
        dataFilesPanel.clear();
        libraryPanel.clearView();
        samplePanel.clearView();
        molStructurePanel.clearStructure();
        compoundPropertyTable.clearTable();
        compoundAttributeTable.clearTable();
    }    
}
