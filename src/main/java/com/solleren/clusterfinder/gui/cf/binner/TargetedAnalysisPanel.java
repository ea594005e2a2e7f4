/*
 * Runs the targeted search workflows for the active assay in a dockable panel. Toolbar commands
 * reach actionPerformed, which opens a setup dialog. Later commands lead through a finish step and
 * a run step that validates input, clears earlier targeted results and submits a background task.
 * statusChanged routes each finished task by its exact class to a handler. That handler either
 * chains a reintegration task, or stores the bins in the project's targeted results, rebuilds the
 * bin type filter and reloads the view. Dialog fields carry state from setup to run, so each run
 * step needs its setup step first.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.TargetedC12OrphanSearchDialog;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.TargetedSearchSetupDialog;
import com.solleren.clusterfinder.gui.cf.binner.tree.BinTypeFiltrerDilaog;
import com.solleren.clusterfinder.gui.cf.otp.SubmitAnalysisDialog;
import com.solleren.clusterfinder.gui.dialogs.InputFileValidator;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectUpdateNotifier;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.utils.ProjectFileUtils;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.IroaLibraryExporter;
import com.solleren.clusterfinder.iroa.targeted.TargetedIroaSearch;
import com.solleren.clusterfinder.iroa.targeted.TargetedReintegrationTask;
import com.solleren.clusterfinder.reintegration.ReintegrationTask;
import com.solleren.clusterfinder.targeted.TargetedLibrarySearch;
import com.solleren.clusterfinder.analysis.targeted.TargetedIroaReintegrationTask;
import com.solleren.clusterfinder.analysis.targeted.TargetedOrphanSearch;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

/**
 * currentProject, activeAssay, binTree, toolBar, control, searchLogs, binTypeFilterDialog and the
 * shared dock actions are not declared here. They are inherited state from BinSelectionHandler,
 * which this class reads and overwrites.
 */
public class TargetedAnalysisPanel extends BinSelectionHandler{
    /**
     * Loaded once for the class at 16 pixels and passed to the superclass constructor as the dock
     * title icon.
     */
    private static final Icon targetedSearchIcon = SwingComponents.loadSizedIcon("targetedSearch", 16);  
    /**
     * Always the file named TargetedAnalysisPanel.layout in the results directory given to the
     * constructor. Its existence decides whether setTemplateFile reads or writes, and
     * getProjectFile returns it whatever file setProjectFile last wrote.
     */
    private final File layoutFile;
    /**
     * Created by finishTargetedSearchSetup or finishTruQuantSearchSetup and read by
     * runTargetedSearch and runTruQuantSearch. A run command therefore needs the matching finish
     * step to have run in this session first.
     */
    private TargetedSearchSetupDialog targetedSearchSetupDialog;
    /**
     * Opened by showLibrarySetup or setupTruQuantSearch and disposed by the finish steps.
     * clearTargetedResults still reads its two clear flags after disposal, so the object is kept
     * rather than nulled.
     */
    private RunAnalysisDialog searchSetupDialog;
    /**
     * The five actions created in createDockActions. Only submitForAnalysisAction starts enabled;
     * the other four are added to the command bar disabled.
     */
    private SimpleButtonAction extractMsmsAction;
    private SimpleButtonAction generateFormulasAction;
    private SimpleButtonAction findCorrelatedBinsAction;
    private SimpleButtonAction addPeakToLibraryAction;
    private SimpleButtonAction submitForAnalysisAction;
    /**
     * Replaced with a new dialog on every submitForAnalysis call.
     */
    private SubmitAnalysisDialog exportDialog;
    /**
     * Updated only when the current project's results folder exists. Otherwise it keeps the value
     * from an earlier call, which is null before the first successful update.
     */
    private File baseDirectory;
    /**
     * Set by setupC12OrphanSearch. runC12OrphanSearch reads its approved-only flag and disposes it
     * after submitting the search.
     */
    private TargetedC12OrphanSearchDialog c12OrphanSetupDialog;

    /**
     * The order is needed: layoutFile must be set before setTemplateFile uses it, and buildLayout
     * must create the toolbar and MS/MS panel before they are configured. For a results directory
     * R, the layout lives at R/TargetedAnalysisPanel.layout.
     */
    public TargetedAnalysisPanel(Path resultsDirectory) {
        super(CFPanels.TARGETED_ANALYSIS.name(), CFPanels.TARGETED_ANALYSIS.getName(), targetedSearchIcon);
        this.layoutFile = resultsDirectory.resolve("TargetedAnalysisPanel.layout").toFile();
        this.resultsDirectory = resultsDirectory;
        // The inherited search type marks this panel as the targeted IROA variant, unlike the
        // untargeted panel.
        searchType = SearchType.TARGETED_IROA;
        buildLayout(this);
        // Targeted mode on the toolbar plus a hidden MS/MS panel give this panel its reduced view.
        toolBar.setTargetedMode(true);
        msmsPanel.setVisible(false);
        // Loads the saved layout when the file exists, otherwise writes the current layout so the
        // next start finds one.
        setTemplateFile(layoutFile);
        // The dock actions are created after the layout exists; the panels menu is filled last,
        // once the docking control has been configured.
        createDockActions();
        populatePanelsMenu();
    }
    
    @Override
    protected void createDockActions() {
        super.createDockActions();
        extractMsmsAction = SwingComponents.createButtonAction(ClusterFinderCommand.EXTRACT_MSMS.getName(), ClusterFinderCommand.EXTRACT_MSMS.getName(), analyzeMsmsIcon, this);
        generateFormulasAction = SwingComponents.createButtonAction(ClusterFinderCommand.GENERATE_FORMULAS.getName(), ClusterFinderCommand.GENERATE_FORMULAS.getName(), idWorkflowIcon, this);
        findCorrelatedBinsAction = SwingComponents.createButtonAction(ClusterFinderCommand.FIND_CORRELATED_BINS.getName(), ClusterFinderCommand.FIND_CORRELATED_BINS.getName(), targetSearchIcon, this);
        addPeakToLibraryAction = SwingComponents.createButtonAction(ClusterFinderCommand.ADD_PEAK_TO_LIBRARY.getName(), ClusterFinderCommand.ADD_PEAK_TO_LIBRARY.getName(), createLibraryIcon, this);
        submitForAnalysisAction = SwingComponents.createButtonAction(ClusterFinderCommand.SUBMIT_FOR_ANALYSIS.getName(), ClusterFinderCommand.SUBMIT_FOR_ANALYSIS.getName(), submitForAnalysisIcon, this);
        // The five new actions are added as one group to the inherited command list, which the
        // toolbar builds its buttons from.
        commandActions.add(new DockAction[]{extractMsmsAction, generateFormulasAction, findCorrelatedBinsAction, addPeakToLibraryAction, submitForAnalysisAction});
        // Untargeted search and LTRS QC saving are switched off here. The targeted IROA, C12
        // orphan, TruQuant, submit and reintegrate actions are the enabled entry points of this
        // panel.
        this.runUntargetedSearchAction.setEnabled(false);
        this.extractMsmsAction.setEnabled(false);
        this.generateFormulasAction.setEnabled(false);
        this.findCorrelatedBinsAction.setEnabled(false);
        this.addPeakToLibraryAction.setEnabled(false);
        this.saveLtrsQcAction.setEnabled(false);
        this.targetedIroaLibrarySetupAction.setEnabled(true);
        this.targetedC12OrphanSearchAction.setEnabled(true);
        this.targetedTruQuantSearchAction.setEnabled(true);
        this.submitForAnalysisAction.setEnabled(true);
        this.reintegrateTargetedBinsAction.setEnabled(true);
    }    

    @Override
    public void actionPerformed(ActionEvent event) {
        
        // Without a project or an active assay nothing runs, not even the superclass handling,
        // because every branch below dereferences both.
        if(currentProject == null || this.activeAssay == null)
            return;
        String command = event.getActionCommand();
        // The superclass handles its shared commands first. The checks below are separate ifs, not
        // else-ifs, so each command string is compared against every branch.
        super.actionPerformed(event);
        if(command.equals(ClusterFinderCommand.FILTER_BINS_BY_TYPE.getName())){
           // The type filter is applied to the targeted results of the active assay, using the
           // pattern classes last stored in binTypeFilterDialog by a completion handler.
           applyBinFilter(currentProject.getTargetedResultsMap().get(activeAssay), binTypeFilterDialog.getSelectedPatterns());
        }        
        if(command.equals(ClusterFinderCommand.FILTER_BINS.getName())){
           applyBinSearchFilter(binTree.getSelectedBins());
        }
        // Each search runs in steps chosen by separate commands: setup or library setup opens the
        // first dialog, finish opens the detailed search dialog, and run validates it and starts
        // the task.
        if(command.equals(ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName())){
            showLibrarySetup();
        }  
        if(command.equals(ClusterFinderCommand.FINISH_TARGETED_SEARCH_SETUP.getName())){
            finishTargetedSearchSetup();
        }        
        if(command.equals(ClusterFinderCommand.RUN_TARGETED_SEARCH.getName())){
            runTargetedSearch();
        }        
                    
        
        if(command.equals(ClusterFinderCommand.SETUP_TARGETED_C12_ORPHAN_SEARCH.getName())){
            setupC12OrphanSearch();
        }       
        
        if(command.equals(ClusterFinderCommand.RUN_TARGETED_C12_ORPHAN_SEARCH.getName())){
            runC12OrphanSearch();
        }            
        
        if(command.equals(ClusterFinderCommand.SET_UP_TARGETED_TRU_QUANT_SEARCH.getName())){
            setupTruQuantSearch();
        }    
        
        if(command.equals(ClusterFinderCommand.FINISH_TARGETED_TRU_QUANT_SEARCH_SETUP.getName())){
            finishTruQuantSearchSetup();
        }        
        
        if(command.equals(ClusterFinderCommand.RUN_TARGETED_TRU_QUANT_SEARCH.getName())){
            runTruQuantSearch();
        }
        
        if(command.equals(ClusterFinderCommand.SUBMIT_FOR_ANALYSIS.getName())){
            submitForAnalysis();
        }  
        
        if(command.equals(ClusterFinderCommand.REINTEGRATE_TARGETED_BINS.getName())){
            reintegrateTargetedBins();
        }             
    }

    private void reintegrateTargetedBins() {
        // This assumes a targeted result collection exists for the assay; an empty one stops here
        // with an error.
        if(currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()){
            MessageDialogs.showError("No results available for analysis!", getContentPane());
            return;
        }
        // Only a dialog result of 0 continues; any other answer returns without changes.
        if(MessageDialogs.showConfirmDialog("Do you want to reintegrate all the targeted results?", getContentPane()) != 0)
            return;

        // The results are split by pattern class. Example: 10 bins with 6 COMPLETE_PATTERN, 3
        // C12_ORPHAN and 1 of another class give lists of 6 and 3, and the remaining bin is passed
        // to neither list. onReintegrationFinished later replaces all results with the task's
        // combined bins.
        List<IROAFeatureBin> completeBins = currentProject.getTargetedResultsMap().get(activeAssay).stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).collect(Collectors.toList());
        List<IROAFeatureBin> orphanBins = currentProject.getTargetedResultsMap().get(activeAssay).stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).collect(Collectors.toList());
        
        ReintegrationTask reintegrationTask = new ReintegrationTask(currentProject, activeAssay, completeBins, orphanBins);
        reintegrationTask.addTaskListener(this);
        MainWindow.getTaskManager().submitTask(reintegrationTask);
    }

    private void setupC12OrphanSearch() {
        // The search needs active data files for the assay's method; this is checked before the
        // orphan input.
        if(currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()){
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }
        Collection<IROAFeatureBin> untargetedBins = currentProject.getUntargetedResultsMap().get(activeAssay);
        // A missing untargeted result entry counts as an empty list, so a project without a
        // discovery run reaches the error below instead of failing on null.
        List<IROAFeatureBin> orphanBins = untargetedBins == null ? new ArrayList<>() : untargetedBins.stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).collect(Collectors.toList());
        if(orphanBins.isEmpty()){
            MessageDialogs.showError("No C12 orphan peaks detected by discovery search,\n" + 
                    "They are requied as input for targeted search.\n" +
                    "Please adjust the untargetd seach settings and re-run the analysis\n" +
                    "to generate C12 orphan peaks.", getContentPane());
            return;                
        }
        // A new dialog is built on every setup. The run command reads this same instance, so the
        // flag chosen here controls runC12OrphanSearch.
        c12OrphanSetupDialog = new TargetedC12OrphanSearchDialog(this);
        c12OrphanSetupDialog.setLocationRelativeTo(getContentPane());
        c12OrphanSetupDialog.setVisible(true);    
    }
    
    private void runC12OrphanSearch() {
        
        // This is checked again at run time because the setup dialog stays open while the
        // project's data files can still change.
        if(currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()){
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }        

        
        // Orphans come from the untargeted (discovery) results. With approved-only set, the list
        // narrows further. Example: 5 orphans of which 2 are approved give 2; with none approved
        // the error below is shown.
        List<IROAFeatureBin> orphanBins = currentProject.getUntargetedResultsMap().get(activeAssay).stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).collect(Collectors.toList());
        if(c12OrphanSetupDialog.isUseApprovedOrphans())
            orphanBins = orphanBins.stream().filter(bin -> bin.isApproved()).collect(Collectors.toList());
        
        if(orphanBins.isEmpty()){
            MessageDialogs.showError("No manually approved C12 orphan peaks present in discovery search data,\n" + 
                    "Please review the results and approve the peaks or uncheck \"Approved only\" box  in the setup dialog.", getContentPane());
            return;                
        }        
        
        // Confirmation is asked only when targeted results already exist. A dialog result of 1
        // aborts, and every other result goes on to erase.
        if(!currentProject.getTargetedResultsMap().get(activeAssay).isEmpty()){            
            if(MessageDialogs.showConfirmDialog("Current targeted search results and correlation analysis\n" +
                "based on them (if it exists) will be cleared.\n" +
                "Click \"No\" if you want to exit and save existing results first.\n" +
                "Click \"Yes\" to erase existing results and run the C12 orphan search.", 
                getContentPane()) == 1)
                return;
        }
        
        // Clearing happens before submission, so the view and the stored results are empty while
        // the task runs. The correlation results, and the correlation panel with them, are reset
        // only when there is something to clear.
        resetPanel();
        currentProject.getTargetedResultsMap().put(activeAssay, new HashSet<>());
        if(!currentProject.getCorrelationAnalysisResults(activeAssay , SearchType.TARGETED_IROA).isEmpty()){
            currentProject.setCorrelationAnalysisResults(activeAssay , SearchType.TARGETED_IROA, new ArrayList<>());
            ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).resetPanel();  
        }
        
        // The task receives the approved-only flag, not the list built above; that list serves
        // only for the empty check. Completion goes to onOrphanSearchFinished, which chains a
        // reintegration task.
        TargetedOrphanSearch orphanSearch = new TargetedOrphanSearch(currentProject, activeAssay, c12OrphanSetupDialog.isUseApprovedOrphans());
        orphanSearch.addTaskListener(this);
        MainWindow.getTaskManager().submitTask(orphanSearch);
        c12OrphanSetupDialog.dispose();
    }    

    private void submitForAnalysis() {
        // The folder comes from ClusterFinderCore's current project, not from the panel's
        // currentProject field, and is used only if it exists on disk.
        if(ClusterFinderCore.getCurrentProject() != null){
            File resultsFolder = ClusterFinderCore.getCurrentProject().getResultsDirectory();
            if(resultsFolder.exists()){               
                baseDirectory = resultsFolder;
            }
        }
        exportDialog = new SubmitAnalysisDialog();
        exportDialog.setCurrentDirectory(baseDirectory);
        exportDialog.setLocationRelativeTo(getContentPane());
        exportDialog.setVisible(true);
    }
    
    public void showLibrarySetup() {   
        // The sample checks apply only to TRU_QUANT and TRU_QUANT_CALIBRATION projects; other
        // project types go straight to the setup dialog.
        if(currentProject.getProjectType().equals(ProjectType.TRU_QUANT) || 
                currentProject.getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION)){
            // Control levels are compared by name. This counts enabled LTRS samples and, below,
            // disabled REGULAR samples; either count above zero triggers the prompt.
            long enabledLtrs = currentProject.getExperimentDesign().getSamples().stream().
                    filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).
                    filter(sample -> sample.isEnabled()).count();

            long disabledRegular = currentProject.getExperimentDesign().getSamples().stream().
                    filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.REGULAR.getName())).
                    filter(sample -> !sample.isEnabled()).count();

            if(enabledLtrs > 0 || disabledRegular > 0){

                ArrayList<String> issues = new ArrayList<>();

                if(enabledLtrs > 0)
                    issues.add("there are enabled LTRS samples");

                if(disabledRegular > 0)
                    issues.add("there are disabled regular samples");                

                // Inside this block at least one issue is always added, because entry requires one
                // of the two counts to be positive. Example: both positive gives "(there are
                // enabled LTRS samples and there are disabled regular samples)".
                String issueText = "";
                if(!issues.isEmpty())   
                    issueText = StringUtils.join(issues, " and ");

                String message = "For TruQuant project it is recommended to analyze only regular samples in the targeted mode.\n"
                        + "Current experiment design does not follow this rule";
                if(!issueText.isEmpty())
                    message += " (" + issueText + ") ";

                int answer = MessageDialogs.showYesNoCancelDialog(message + ". Do you want to correct it?\n"
                        + "Click \"Yes\" to adjust the design, \"No\" - to continue as is.", 
                        getContentPane());
                // Result 0 enables regular samples only and continues, 2 returns without opening
                // setup, and any other result continues with the design unchanged.
                if(answer == 0)
                    ProjectFileUtils.enableRegularSamplesOnly(currentProject, true);

                if(answer == 2)
                    return;
            }            
        }        
        
        // The final false argument distinguishes this plain targeted setup from the TruQuant
        // setup, which passes true.
        searchSetupDialog = new RunAnalysisDialog(SearchType.TARGETED_IROA, currentProject, activeAssay, this, false);
        searchSetupDialog.setLocationRelativeTo(getContentPane());
        searchSetupDialog.setVisible(true);
    }
    
    protected void finishTargetedSearchSetup(){
        // This is reached through the FINISH_TARGETED_SEARCH_SETUP command after showLibrarySetup
        // has opened searchSetupDialog, which is disposed here.
        if(currentProject == null || this.activeAssay == null)
            return;
        if(currentProject.getActiveDataFilesForMethod(activeAssay).isEmpty()){
            MessageDialogs.showError("No active data files for " + activeAssay.getMethodName() + " in the project!", getContentPane());
            return;
        }        
        searchSetupDialog.dispose();
        targetedSearchSetupDialog = new TargetedSearchSetupDialog(this, SearchType.TARGETED_IROA); 
        // If runTargetedSearch stored a definition for this assay earlier, the new dialog is
        // prefilled with those settings; otherwise it opens with its own defaults.
        IROATargetedSearchDefinition targetedSearchDefinitionForAssay = currentProject.getTargetedSearchDefinitionForAssay(activeAssay);
        if(targetedSearchDefinitionForAssay != null){
            targetedSearchSetupDialog.applySearchDefinition(targetedSearchDefinitionForAssay);
        }
        targetedSearchSetupDialog.setLocationRelativeTo(getContentPane());
        targetedSearchSetupDialog.setVisible(true);        
    }    
    
    /**
     * Called only after a run step has validated its input. The targeted results are replaced with
     * a fresh empty set, and the targeted correlation results are cleared if present. The
     * untargeted results and untargeted correlation are cleared only when searchSetupDialog's
     * checkboxes ask for it.
     */
    private void clearTargetedResults() {
            resetPanel();
            currentProject.getTargetedResultsMap().put(activeAssay, new HashSet<>());
            if(!currentProject.getCorrelationAnalysisResults(activeAssay , SearchType.TARGETED_IROA).isEmpty()){
                currentProject.setCorrelationAnalysisResults(activeAssay , SearchType.TARGETED_IROA, new ArrayList<>());
                ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).resetPanel();  
            }
            // The untargeted panel is reset before its data is replaced, so it does not keep
            // showing bins that were removed from the project.
            if(searchSetupDialog.isClearUntargetedResults()){
                ClusterFinderCore.getMainWindow().getPanel(CFPanels.UNTARGETED_ANALYSIS).resetPanel();
                currentProject.getUntargetedResultsMap().put(activeAssay, new HashSet<>());                    
            }
            if(searchSetupDialog.isClearUntargetedCorrAnalysis()){
                currentProject.setCorrelationAnalysisResults(activeAssay , SearchType.UNTARGETED_IROA, new ArrayList<>());
                ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).resetPanel();  
            }    
    }
    
    public void runTargetedSearch(){
        
        if(currentProject == null || this.activeAssay == null)
            return;         
        
        // Each source is checked for its own input: a file source needs a library file, a database
        // source needs a library, and the discovery source needs non-empty untargeted results (a
        // missing entry counts as empty).
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.FILE) && targetedSearchSetupDialog.getIroaLibraryFile() == null){
            MessageDialogs.showError("No file library specified!", targetedSearchSetupDialog);
            return;
        } 

        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.DATABASE) && targetedSearchSetupDialog.getIroaDbLibrary() == null){
                MessageDialogs.showError("No database library specified!", targetedSearchSetupDialog);
                return;
        } 

        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS) &&
                (currentProject.getUntargetedResultsMap().get(activeAssay) == null || currentProject.getUntargetedResultsMap().get(activeAssay).isEmpty())){
            MessageDialogs.showError("Discovery results not available,\nrun discovery search first!", targetedSearchSetupDialog);
            return;
        } 
        
        // Old results are cleared only after validation passes, so a rejected run leaves them
        // intact. The definition is saved next so that finishTargetedSearchSetup can prefill the
        // dialog next time.
        clearTargetedResults();
        targetedSearchSetupDialog.savePreferences();  
        currentProject.setTargetedSearchDefinitionForAssay(targetedSearchSetupDialog.buildSearchDefinition(), activeAssay);
        Task searchTask = null;
        // The task class depends on whether extra compound libraries were chosen. With none, the
        // iroa.targeted TargetedIroaSearch runs and completes in onTargetedIroaSearchFinished.
        // With some, the reintegration TargetedIroaSearch runs and completes in
        // onLabelSearchFinished.
        Collection<CompoundLibrary> compoundLibraries = targetedSearchSetupDialog.getCompoundLibraries();
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.FILE)){
            File iroaLibraryFile = targetedSearchSetupDialog.getIroaLibraryFile(); 
            if(compoundLibraries.isEmpty()){
                searchTask = new TargetedIroaSearch(currentProject, activeAssay, iroaLibraryFile);
            }
            else{
                // The fully qualified name is needed because two imported-name classes share the
                // simple name TargetedIroaSearch, and only the targeted one is imported.
                searchTask = new com.solleren.clusterfinder.reintegration.TargetedIroaSearch(currentProject, activeAssay, iroaLibraryFile, compoundLibraries);
            }
        }
        
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.DATABASE)){
            CompoundLibrary library = targetedSearchSetupDialog.getIroaDbLibrary(); 
            if(compoundLibraries.isEmpty()){
                searchTask = new TargetedIroaSearch(currentProject, activeAssay, library);
            }
            else{
                searchTask = new com.solleren.clusterfinder.reintegration.TargetedIroaSearch(currentProject, activeAssay, library, compoundLibraries);
            }
        }
        
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS)){
            if(compoundLibraries.isEmpty()){
                // For discovery input, the dialog's bin export category, QC score cutoff and
                // orphan options decide which untargeted bins the task takes as targets.
                searchTask = new TargetedIroaSearch(currentProject, 
                    activeAssay, 
                    targetedSearchSetupDialog.getBinExportCategory(),                     
                    targetedSearchSetupDialog.getQcScoreCutoff(),
                    targetedSearchSetupDialog.isIncludeOrphans(),
                    targetedSearchSetupDialog.isIncludeApprovedOrphansOnly()); 
            }
            else{
                searchTask = new com.solleren.clusterfinder.reintegration.TargetedIroaSearch(currentProject, 
                    activeAssay, 
                    targetedSearchSetupDialog.getBinExportCategory(),                     
                    targetedSearchSetupDialog.getQcScoreCutoff(),
                    targetedSearchSetupDialog.isIncludeOrphans(),
                    targetedSearchSetupDialog.isIncludeApprovedOrphansOnly(),
                    compoundLibraries); 
            } 
        }
        
        // The dialog is disposed only after all its getters have been read above; the task then
        // runs with this panel notified of its status.
        targetedSearchSetupDialog.dispose();        
        searchTask.addTaskListener(this);
        MainWindow.getTaskManager().submitTask(searchTask);
    }
    
    private void setupTruQuantSearch(){
        
        // Only TRU_QUANT and TRU_QUANT_CALIBRATION projects can run this search; other types get a
        // warning and nothing else happens.
        if(!currentProject.getProjectType().equals(ProjectType.TRU_QUANT) && !currentProject.getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION)){
            MessageDialogs.showWarning("Project type should be \"TruQuant\" or \"TruQuant calibration\" to run this analysis", getContentPane());
            return;             
        }
        
        // Four counts by control level name decide which prompt appears. A prompt is shown if any
        // LTRS or IS sample is enabled or any regular sample is disabled.
        long enabledLtrs = currentProject.getExperimentDesign().getSamples().stream().
                filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.LTRS.getName())).
                filter(sample -> sample.isEnabled()).count();
        
        long enabledIs = currentProject.getExperimentDesign().getSamples().stream().
                filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.IS.getName())).
                filter(sample -> sample.isEnabled()).count(); 
        
        long disabledRegular = currentProject.getExperimentDesign().getSamples().stream().
                filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.REGULAR.getName())).
                filter(sample -> !sample.isEnabled()).count(); 

        long enabledRegular = currentProject.getExperimentDesign().getSamples().stream().
                filter(sample -> sample.getControlLevel().getName().equals(ControlLevel.REGULAR.getName())).
                filter(sample -> sample.isEnabled()).count();         

        if(enabledLtrs > 0 || enabledIs > 0 || disabledRegular > 0){
            
            // A mixed regular selection gets the prompt that offers to keep it. Example: 3 regular
            // enabled and 1 disabled shows this prompt. 0 enabled and 4 disabled falls to the else
            // prompt, since there is no existing selection to keep.
            if(disabledRegular > 0 && enabledRegular > 0){
                int answer = MessageDialogs.showYesNoCancelDialog("For TruQuant project it is recommended to analyze only regular samples in the targeted mode.\n"
                        + "Some regular samples are disabled. Do you want to correct it?\n"
                        + "Click \"Yes\" to enable all regular samples and disable IS and LTRS samples,\n" +
                        "Clisck \"No\" - to only disable IS and LTRS samples ald leave the existing regular sample selection.", 
                        getContentPane());
                // In both prompts, result 0 enables only the regular samples, 2 cancels the setup,
                // and other results continue as is.
                if(answer == 0)
                    ProjectFileUtils.enableRegularSamplesOnly(currentProject, true);

                if(answer == 2)
                    return;                
            }
            else{
                int answer = MessageDialogs.showYesNoCancelDialog("For TruQuant project it is recommended to analyze only regular samples in the targeted mode.\n"
                    + "Current experiment design does not follow this rule. Do you want to correct it?\n"
                    + "(Enable all regular samples and disable all IS and LTRS samples)", 
                    getContentPane());
                if(answer == 0)
                    ProjectFileUtils.enableRegularSamplesOnly(currentProject, true);

                if(answer == 2)
                    return; 
            }
        }
        else {
            // With the design already matching, only the REGULAR control level settings are
            // applied for the project type.
            ProjectFileUtils.applyControlLevelSettings(currentProject.getProjectType(), ControlLevel.REGULAR);
        }                  
        
        
        if(currentProject.getUntargetedResultsMap().get(activeAssay) == null){
            MessageDialogs.showWarning("No LTRS data available for assay \"" + 
                    activeAssay.getMethodName() + 
                    "\"\nPlease complete the \"Discovery\" phase of analysis first.", 
                    getContentPane());     
            return;
        }
        
        // LTRS bins are recognised by their identifier prefix from DataPrefix.IROA_LTRS_BIN. The
        // IS-only results must also be non-empty for the setup to continue.
        Collection<IROAFeatureBin> ltrsBins =  currentProject.getUntargetedResultsMap().get(activeAssay).stream().
                filter(bin -> bin.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).
                collect(Collectors.toList());
        
        Collection<IROAFeatureBin> isOnlyResults = currentProject.getIsOnlyResultsMap().get(activeAssay);
        
        if(ltrsBins == null || ltrsBins.isEmpty() || isOnlyResults == null || isOnlyResults.isEmpty()){
            MessageDialogs.showWarning("No LTRS data with IS-adjustment available for assay \"" + 
                    activeAssay.getMethodName() + 
                    "\"\nPlease complete the \"Discovery\" phase of analysis first.", 
                    getContentPane());     
            return;
        }
        else {
            // Only bins with a positive minimally suppressed value count. Example: values 0.0, 2.5
            // and 0.0 leave one bin, so setup continues. The filtered list is used for this check
            // only and is not passed on.
            ltrsBins = ltrsBins.stream().filter(bin -> bin.getMinimallySuppressedValue() > 0.0).collect(Collectors.toList());
            if(ltrsBins.isEmpty()){
                MessageDialogs.showWarning("No LTRS data with IS-adjustment available for assay \"" + 
                        activeAssay.getMethodName() + 
                        "\"\nPlease complete the \"Discovery\" phase of analysis first.", 
                        getContentPane());     
                return;            
            }
        }
        // The TruQuant search type with the true flag selects the TruQuant variant of the run
        // dialog. Its finish command leads to finishTruQuantSearchSetup.
        searchSetupDialog = new RunAnalysisDialog(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT, currentProject, activeAssay, this, true);
        searchSetupDialog.setLocationRelativeTo(getContentPane());
        searchSetupDialog.setVisible(true);           
    }

    private void finishTruQuantSearchSetup() {
        // Unlike finishTargetedSearchSetup, no saved search definition is applied, so this dialog
        // always opens with its own defaults.
        searchSetupDialog.dispose();
        targetedSearchSetupDialog = new TargetedSearchSetupDialog(this, SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT);
        targetedSearchSetupDialog.setLocationRelativeTo(getContentPane());
        targetedSearchSetupDialog.setVisible(true);           
    }

    private void runTruQuantSearch() {
        // Existing results are cleared only after the source is validated.
        Task searchTask = null;
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS)){            
            clearTargetedResults();
            // Discovery input for TruQuant is fixed: LTRS IROA bins, QC cutoff 0.0, and no orphans
            // or approved orphans.
            searchTask = new TargetedIroaSearch(currentProject, 
                        activeAssay, 
                        IROABinExportCategory.LTRS_IROA_BINS,                    
                        0.0,
                        false,
                        false);
        };        
        
        if(targetedSearchSetupDialog.getActiveSource().equals(SearchResultSource.FILE)){
            // The file source needs a file that InputFileValidator accepts. Any reported problems
            // are shown one per line and the run stops before results are cleared.
            if(targetedSearchSetupDialog.getIroaLibraryFile() == null){
                MessageDialogs.showError("No file library specified!", targetedSearchSetupDialog);
                return;
            }   
            File iroaLibraryFile = targetedSearchSetupDialog.getIroaLibraryFile(); 
            Collection<String> problems = InputFileValidator.validateFile(iroaLibraryFile);
            if(!problems.isEmpty()){
                MessageDialogs.showError(StringUtils.join(problems, "\n"), targetedSearchSetupDialog);
                return;
            }
            clearTargetedResults();
            searchTask = new TargetedIroaSearch(currentProject, activeAssay, iroaLibraryFile);
        }
        // For any other active source no task is built, so the dialog is closed and nothing is
        // submitted.
        targetedSearchSetupDialog.dispose();        
        if(searchTask != null){
            searchTask.addTaskListener(this);
            MainWindow.getTaskManager().submitTask(searchTask);
        }
    }  
    
    
    @Override
    public void statusChanged(TaskStatusEvent statusEvent){
        // The superclass sees every status change first. On FINISHED this panel stops listening to
        // the task, so a reused task object does not notify it twice.
        super.statusChanged(statusEvent);
        if(statusEvent.getState() == TaskState.FINISHED){ 
            
            ((BaseTask)statusEvent.getTask()).removeTaskListener(this);
            // Dispatch uses exact class equality, so a subclass of these tasks matches none of the
            // branches. This is also what separates the two classes named TargetedIroaSearch.
            if(statusEvent.getTask().getClass().equals(TargetedIroaSearch.class)){        
                onTargetedIroaSearchFinished((TargetedIroaSearch) statusEvent.getTask());
            }  
            if(statusEvent.getTask().getClass().equals(TargetedReintegrationTask.class)){        
                onTargetedReintegrationFinished((TargetedReintegrationTask) statusEvent.getTask());
            } 
            
            if(statusEvent.getTask().getClass().equals(com.solleren.clusterfinder.reintegration.TargetedIroaSearch.class)){        
                onLabelSearchFinished((com.solleren.clusterfinder.reintegration.TargetedIroaSearch) statusEvent.getTask());
            }  
            
            if(statusEvent.getTask().getClass().equals(ReintegrationTask.class)){        
                onReintegrationFinished((ReintegrationTask) statusEvent.getTask());
            }             
                 
            if(statusEvent.getTask().getClass().equals(TargetedOrphanSearch.class)){        
                onOrphanSearchFinished((TargetedOrphanSearch) statusEvent.getTask());
            }             
            if(statusEvent.getTask().getClass().equals(IroaLibraryExporter.class)){
                MessageDialogs.showInfo("Library export completed.", getContentPane());
            } 
            
            if(statusEvent.getTask().getClass().equals(TargetedLibrarySearch.class)){
                onTargetedLibrarySearchFinished((TargetedLibrarySearch) statusEvent.getTask());
            }      
            
            if(statusEvent.getTask().getClass().equals(TargetedIroaReintegrationTask.class)){
                onIroaReintegrationFinished((TargetedIroaReintegrationTask) statusEvent.getTask());
            }             
        }
        // Handlers that end a chain unlock the panels themselves. A handler that submits a
        // follow-up task leaves unlocking to that task's handler, and an error or cancel at any
        // stage unlocks here.
        if(statusEvent.getState() == TaskState.ERROR || statusEvent.getState() == TaskState.CANCELED){
            MainWindow.unlockPanels();
        }
    }

    private void onTargetedLibrarySearchFinished(TargetedLibrarySearch libSearch) {
        MainWindow.unlockPanels();
        // The assay's existing collection is cleared and refilled in place, so the map keeps the
        // same collection object.
        Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(libSearch.getActiveAssay());
        targetedResults.clear();
        if(libSearch.getBins() != null)
            targetedResults.addAll(libSearch.getBins());
        // The filter dialog is created, given the pattern classes present, and disposed without
        // being shown. The kept instance supplies getSelectedPatterns when FILTER_BINS_BY_TYPE is
        // handled.
        Set<IROAPatternClass> binTypes = targetedResults.stream().map(bin -> bin.getIroaPatternClass()).collect(Collectors.toSet());
        binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        binTypeFilterDialog.setSelectedPatterns(binTypes);
        binTypeFilterDialog.dispose();
        // The finished tasks are dropped from the task manager before the view reloads.
        MainWindow.getTaskManager().getTasks().clear();
        loadProject(currentProject, libSearch.getActiveAssay());
        ProjectUpdateNotifier.notifyProjectUpdated();
        
        MessageDialogs.showInfo("Targeted library search completed.", getContentPane());        
    }

    /**
     * The orphan search result is not stored here. Its bins go to a TargetedIroaReintegrationTask,
     * and onIroaReintegrationFinished writes the final results.
     */
    private void onOrphanSearchFinished(TargetedOrphanSearch orphanSearch) {            

        MainWindow.getTaskManager().getTasks().clear(); 

        TargetedIroaReintegrationTask reintegrationTask = new TargetedIroaReintegrationTask(currentProject, this.activeAssay, orphanSearch.getBins());
        
        reintegrationTask.addTaskListener(this);
        MainWindow.getTaskManager().submitTask(reintegrationTask);   
    }
    
    /**
     * The targeted results are replaced with the reintegration's merged bins. After reloading, the
     * view is narrowed to C12_ORPHAN bins only.
     */
    private void onIroaReintegrationFinished(TargetedIroaReintegrationTask reintegrationTask) {
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.unlockPanels();
        Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(reintegrationTask.getActiveAssay());
        targetedResults.clear();
        if(reintegrationTask.getMergedBins() != null)
            targetedResults.addAll(reintegrationTask.getMergedBins());        
        
        loadProject(currentProject, reintegrationTask.getActiveAssay());
        filterByPatternClass(Collections.singleton(IROAPatternClass.C12_ORPHAN));
        ProjectUpdateNotifier.notifyProjectUpdated();
        MessageDialogs.showInfo("C12 orphan targeted search completed.", getContentPane());          
       
    }

    private void onTargetedIroaSearchFinished(TargetedIroaSearch search) {        

            MainWindow.getTaskManager().getTasks().clear();
            
            // Bins are stored directly when labels are not configured or no bins were found. Only
            // a labelled search with bins goes to the reintegration branch below.
            if(!search.isLabelsConfigured() || search.getBins() == null || search.getBins().isEmpty()){
                MainWindow.unlockPanels();
                Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(search.getActiveAssay());
                targetedResults.clear();
                if(search.getBins() != null && !search.getBins().isEmpty())
                    targetedResults.addAll(search.getBins());
                if(search.getOrphanBins() != null && !search.getOrphanBins().isEmpty()){
                    if(!targetedResults.isEmpty()){
                        // Orphan features take the correction coefficient of the complete-pattern features from the same data file
                        Map<Object, Double> dataFileCoefficients = new HashMap<>();
                        targetedResults.stream().
                                flatMap(bin -> bin.getFeatures().stream()).
                                filter(iroaFeature -> iroaFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).
                                forEach(iroaFeature -> dataFileCoefficients.put(iroaFeature.getDataFile(), iroaFeature.getSampleCorrectionCoefficient())); 
                        
                        List<IROAFeature> orphanFeatures = search.getOrphanBins().stream().flatMap(bin -> bin.getFeatures().stream()).
                                collect(Collectors.toList());
                        
                        for(IROAFeature orphanFeature : orphanFeatures){
                            Double coefficient = dataFileCoefficients.get(orphanFeature.getDataFile());
                            if(coefficient == null || coefficient == 0.0)
                                coefficient = 1.0;
                            orphanFeature.setSampleCorrectionCoefficient(coefficient);
                        }
                    }
                    // Orphan bins are appended after the coefficient pass, which runs only when
                    // complete results exist. With no complete bins the orphans keep the
                    // coefficients the search gave them.
                    targetedResults.addAll(search.getOrphanBins());
                }                
                // The filter selection is rebuilt from every pattern class now present, so
                // FILTER_BINS_BY_TYPE starts with all of them selected.
                Set<IROAPatternClass> binTypes = targetedResults.stream().map(bin -> bin.getIroaPatternClass()).collect(Collectors.toSet());
                binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
                binTypeFilterDialog.setSelectedPatterns(binTypes);
                binTypeFilterDialog.dispose();
                
                loadProject(currentProject, search.getActiveAssay());  
                ProjectUpdateNotifier.notifyProjectUpdated();
                MessageDialogs.showInfo("Targeted search completed.", getContentPane());  
            }
            else{
                // Both the bins and the orphan bins go to the reintegration task. The search logs
                // are copied to the task and to the panel so they are still there once
                // onTargetedReintegrationFinished runs.
                TargetedReintegrationTask reintegrationTask = new TargetedReintegrationTask(currentProject, this.activeAssay, search.getBins(), search.getOrphanBins());
                reintegrationTask.setSearchLogs(search.getSearchLogs());
                this.searchLogs = search.getSearchLogs();
                reintegrationTask.addTaskListener(this);
                MainWindow.getTaskManager().submitTask(reintegrationTask);                
            }
       
    }

    private void onTargetedReintegrationFinished(TargetedReintegrationTask reintegrationTask) {       
        // The merged bins replace the targeted results. The filter selection is taken from them
        // alone, before the reintegrated bins are appended below.
        Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(reintegrationTask.getActiveAssay());
        targetedResults.clear();
        if(reintegrationTask.getMergedBins() != null)
            targetedResults.addAll(reintegrationTask.getMergedBins());
        Set<IROAPatternClass> binTypes = targetedResults.stream().map(bin -> bin.getIroaPatternClass()).collect(Collectors.toSet());
        this.binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        this.binTypeFilterDialog.setSelectedPatterns(binTypes);
        this.binTypeFilterDialog.dispose();  
        
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.unlockPanels();
        if(reintegrationTask.getReintegratedBins() != null && !reintegrationTask.getReintegratedBins().isEmpty()){
            if(!targetedResults.isEmpty()){
                // This is the same per-data-file coefficient pass as in
                // onTargetedIroaSearchFinished. Here it is applied to the features of the
                // reintegrated bins, using the merged COMPLETE_PATTERN features, with missing or
                // zero values becoming 1.0.
                Map<Object, Double> dataFileCoefficients = new HashMap<>();
                targetedResults.stream().
                        flatMap(bin -> bin.getFeatures().stream()).
                        filter(iroaFeature -> iroaFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).
                        forEach(iroaFeature -> dataFileCoefficients.put(iroaFeature.getDataFile(), iroaFeature.getSampleCorrectionCoefficient())); 

                List<IROAFeature> orphanFeatures = reintegrationTask.getReintegratedBins().stream().flatMap(bin -> bin.getFeatures().stream()).
                        collect(Collectors.toList());

                for(IROAFeature orphanFeature : orphanFeatures){
                    Double coefficient = dataFileCoefficients.get(orphanFeature.getDataFile());
                    if(coefficient == null || coefficient == 0.0)
                        coefficient = 1.0;
                    orphanFeature.setSampleCorrectionCoefficient(coefficient);
                }                
            }
            targetedResults.addAll(reintegrationTask.getReintegratedBins());
        }
        // The logs carried through the reintegration task replace the panel's logs before the view
        // reloads.
        searchLogs = reintegrationTask.getSearchLogs();
        loadProject(currentProject, reintegrationTask.getActiveAssay());  
        ProjectUpdateNotifier.notifyProjectUpdated();
        MessageDialogs.showInfo("Targeted reintegration completed.", getContentPane());          
    }

    private void onLabelSearchFinished(com.solleren.clusterfinder.reintegration.TargetedIroaSearch labelSearch) {
        // The direct branch is taken when labels are not configured or there are no feature bins.
        // Otherwise the else branch chains a ReintegrationTask with the feature and library bins.
        if(!labelSearch.isLabelsConfigured() || labelSearch.getFeatureBins() == null || labelSearch.getFeatureBins().isEmpty()){
            
            MainWindow.unlockPanels();
            Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(labelSearch.getActiveAssay());
            targetedResults.clear();
            if(labelSearch.getFeatureBins() != null)
                targetedResults.addAll(labelSearch.getFeatureBins());
            
            // The library bins take coefficients from the COMPLETE_PATTERN features of the feature
            // bins, per data file, with missing or zero values becoming 1.0.
            if(labelSearch.getLibraryBins() != null && !labelSearch.getLibraryBins().isEmpty()){
                if(!targetedResults.isEmpty()){
                    Map<Object, Double> dataFileCoefficients = new HashMap<>();
                    targetedResults.stream().
                            flatMap(bin -> bin.getFeatures().stream()).
                            filter(iroaFeature -> iroaFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).
                            forEach(iroaFeature -> dataFileCoefficients.put(iroaFeature.getDataFile(), iroaFeature.getSampleCorrectionCoefficient())); 

                    List<IROAFeature> orphanFeatures = labelSearch.getLibraryBins().stream().flatMap(bin -> bin.getFeatures().stream()).
                            collect(Collectors.toList());

                    for(IROAFeature orphanFeature : orphanFeatures){
                        Double coefficient = dataFileCoefficients.get(orphanFeature.getDataFile());
                        if(coefficient == null || coefficient == 0.0)
                            coefficient = 1.0;
                        orphanFeature.setSampleCorrectionCoefficient(coefficient);
                    }
                }
                targetedResults.addAll(labelSearch.getLibraryBins());
            }            
            
            
            if(labelSearch.getLibraryBins() != null)
                targetedResults.addAll(labelSearch.getLibraryBins());
            
            // This map is rebuilt over all current results. Its coefficients are then applied to
            // the features of every C12_ORPHAN bin in the results, whichever list the bin came
            // from.
            Map<Object, Double> dataFileCoefficients = new HashMap<>();
            targetedResults.stream().
                    flatMap(bin -> bin.getFeatures().stream()).
                    filter(iroaFeature -> iroaFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).
                    forEach(iroaFeature -> dataFileCoefficients.put(iroaFeature.getDataFile(), iroaFeature.getSampleCorrectionCoefficient()));             
            List<IROAFeature> orphanFeatures = targetedResults.stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).
                    flatMap(bin -> bin.getFeatures().stream()).collect(Collectors.toList());
            
            for(IROAFeature orphanFeature : orphanFeatures){
                Double coefficient = dataFileCoefficients.get(orphanFeature.getDataFile());
                if(coefficient == null || coefficient == 0.0)
                    coefficient = 1.0;
                orphanFeature.setSampleCorrectionCoefficient(coefficient);
            }
            loadProject(currentProject, labelSearch.getActiveAssay());  
            // After reloading, the view shows only COMPLETE_PATTERN and C12_ORPHAN bins.
            Collection<IROAPatternClass> patternClasses = new ArrayList<>();
            patternClasses.add(IROAPatternClass.COMPLETE_PATTERN);
            patternClasses.add(IROAPatternClass.C12_ORPHAN);
            filterByPatternClass(patternClasses);
            ProjectUpdateNotifier.notifyProjectUpdated();
            MessageDialogs.showInfo("Targeted search completed.", getContentPane());  
        
        }
        else {
        MainWindow.getTaskManager().getTasks().clear(); 

        ReintegrationTask reintegrationTask = new ReintegrationTask(currentProject, this.activeAssay, labelSearch.getFeatureBins(), labelSearch.getLibraryBins());

        reintegrationTask.addTaskListener(this);
        MainWindow.getTaskManager().submitTask(reintegrationTask);          
        }
        // Reached after either branch, so the panel's logs are empty both when results are stored
        // and while the follow-up task runs.
        searchLogs = null;  
    }

    private void onReintegrationFinished(ReintegrationTask reintegrationTask) {
        // The reintegration's combined bins replace the targeted results, and the filter selection
        // is rebuilt from their pattern classes.
        Collection<IROAFeatureBin> targetedResults = currentProject.getTargetedResultsMap().get(reintegrationTask.getActiveAssay());
        targetedResults.clear();
        if(reintegrationTask.getCombinedBins() != null)
            targetedResults.addAll(reintegrationTask.getCombinedBins());
        Set<IROAPatternClass> binTypes = targetedResults.stream().map(bin -> bin.getIroaPatternClass()).collect(Collectors.toSet());
        this.binTypeFilterDialog = new BinTypeFiltrerDilaog(this);
        this.binTypeFilterDialog.setSelectedPatterns(binTypes);
        this.binTypeFilterDialog.dispose();  
        
        MainWindow.getTaskManager().getTasks().clear();
        MainWindow.unlockPanels();   
        // The view is reloaded and then filtered to COMPLETE_PATTERN and C12_ORPHAN bins, as in
        // onLabelSearchFinished.
        loadProject(currentProject, reintegrationTask.getActiveAssay());    
        Collection<IROAPatternClass> patternClasses = new ArrayList<>();
        patternClasses.add(IROAPatternClass.COMPLETE_PATTERN);
        patternClasses.add(IROAPatternClass.C12_ORPHAN);
        filterByPatternClass(patternClasses);        
        ProjectUpdateNotifier.notifyProjectUpdated();
        MessageDialogs.showInfo("Targeted reintegration completed.", getContentPane());  
        searchLogs = null;         
    }
    
    @Override
    public void setTemplateFile(File file) {
        // The check is on layoutFile while the read or write uses the argument; the constructor
        // passes layoutFile itself. Errors are only printed, so construction carries on.
        if(layoutFile.exists()){
            try {             
                control.readXML(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }             
        }
        else{
            try {
                control.writeXML(file);
            } catch (IOException ex) {
                ex.printStackTrace();
            }  
        }                
    }

    @Override
    public void setProjectFile(File file) {
        // The open dockables are saved into the docking control before the XML is written, so the
        // file holds the current arrangement.
        saveDockables();
        try {
            control.writeXML(file);
        } catch (IOException ex) {
            ex.printStackTrace();
        }           
    }

    @Override
    public File getProjectFile() {
        // Returns the fixed layout file, not the file last passed to setProjectFile.
        return layoutFile;
    }

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
        
    }

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {
        
    }

    @Override
    protected void extractMsms() {
        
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

    @Override
    public void selectFeatureBin(IROAFeature feature) {

        // Without a project or assay the selection request is ignored.
        if(currentProject == null || this.activeAssay == null)
            return;  

        // The bin is looked up in the targeted results by the identifier of the feature's parent
        // bin, so the stored bin instance is selected even if the parent is a different object.
        String binId = feature.getParentBin().getBinIdentifier();    

        IROAFeatureBin bin = currentProject.getTargetedResultsMap().get(activeAssay).stream().
                filter(bin1 -> bin1.getBinIdentifier().equals(binId)).
                findFirst().orElse(null);

        List<IROAFeatureBin> selectedBins = this.binTree.getTree().getSelectedObjects().stream().
                filter(element -> element instanceof IROAFeatureBin).
                map(IROAFeatureBin.class::cast).
                collect(Collectors.toList());

        // When no bin matches, the tree selection stays as it was. Otherwise any current selection
        // is cleared so that only the matching bin ends up selected.
        if(bin != null){
            if(!selectedBins.isEmpty())
                this.binTree.getTree().clearSelection();
            binTree.selectBins(Collections.singleton(bin));
        } 
    }

}
