/*
 * Tool bar built on ProjectToolBar whose constructor lays out a fixed row of 26x26 icon buttons.
 * Each button is tied to one ClusterFinderCommand name and to the listener passed in. Separators
 * split the row into seven groups, and the order of creation is the order on screen. The button
 * for RUN_UNTARGETED_SEARCH is created only in admin mode, and the DIA MSMS button is created
 * disabled. After construction, only setTargetedMode changes anything: it swaps the visibility of
 * 13 fields between the targeted and untargeted workflows and leaves 8 buttons visible in both.
 * refresh, resetView, clearSelection, setSearchEnabled and applyState have empty bodies.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.MsDisplayType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class BinnerToolBar extends ProjectToolBar {

	private static final long serialVersionUID = -4512582649833332743L;
	/**
	 * Static icons are loaded once per class and shared by all instances. Each is keyed by an
	 * image name at 24 pixels, so a 24-pixel image sits in a 26-pixel button with one pixel to
	 * spare on each side.
	 */
	private static final Icon showBinsAndOrphansIcon = SwingComponents.loadSizedIcon("showBinsAndOrphans", 24);
	private static final Icon iroaIcon = SwingComponents.loadSizedIcon("IROAIcon", 24);

	private static final Icon orphanBinsIcon = SwingComponents.loadSizedIcon("orphanBins", 24);
	private static final Icon orphanC12Icon = SwingComponents.loadSizedIcon("orphanC12", 24);
    private static final Icon expandTreeIcon = SwingComponents.loadSizedIcon("expandTree", 24);
    private static final Icon collapseTreeIcon = SwingComponents.loadSizedIcon("collapseTree", 24);
    private static final Icon groupByBinIcon = SwingComponents.loadSizedIcon("groupByBin", 24);
    private static final Icon groupByFileIcon = SwingComponents.loadSizedIcon("groupByFile", 24);
    private static final Icon rebinIcon = SwingComponents.loadSizedIcon("rebin", 24);
    private static final Icon createLibraryIcon = SwingComponents.loadSizedIcon("createLibrary", 24);
    private static final Icon targetSearchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);
    private static final Icon tqSearchIcon = SwingComponents.loadSizedIcon("tqSearch", 24);
    private static final Icon searchWithReintegrationIcon = SwingComponents.loadSizedIcon("seachWithReintegration", 24);
    private static final Icon filterBinsIcon = SwingComponents.loadSizedIcon("filterBins", 24);
    private static final Icon showAllBinsIcon = SwingComponents.loadSizedIcon("showAllBins", 24);
	private static final Icon exportLibIcon = SwingComponents.loadSizedIcon("exportLib",24);
	private static final Icon library2DatabaseIcon = SwingComponents.loadSizedIcon("library2Database",24);
	private static final Icon idWorkflowIcon = SwingComponents.loadSizedIcon("idWorkflow",24);

	private static final Icon exportRIcon = SwingComponents.loadSizedIcon("exportR",24);
	private static final Icon tqReportIcon = SwingComponents.loadSizedIcon("tqReport",24);
	private static final Icon submitForAnalysisIcon = SwingComponents.loadSizedIcon("submitForAnalysis",24);
	private static final Icon findC12OrphansIcon = SwingComponents.loadSizedIcon("findC12Orphans",24);
    private static final Icon analyzeMsmsIcon = SwingComponents.loadSizedIcon("analyzeMsms",24);
    private static final Icon analyzeWWMsmsIcon = SwingComponents.loadSizedIcon("analyzeWWMsms",24);

    private static final Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration",24);
    private static final Icon searchISIcon = SwingComponents.loadSizedIcon("searchIS",24);
   
    private static final Icon findLTRSIcon = SwingComponents.loadSizedIcon("findLTRS",24);
    private static final Icon confirmedRefBinIcon = SwingComponents.loadSizedIcon("confirmedRefBin",24);
    private static final Icon ltrsLibraryIcon = SwingComponents.loadSizedIcon("ltrsLibrary",24);
    private static final Icon saveQCToDatabaseIcon = SwingComponents.loadSizedIcon("saveQCToDatabase",24);
    private static final Icon saveDDAToDatabaseIcon = SwingComponents.loadSizedIcon("saveDDAToDatabase",24);  
    private static final Icon exportListForDDAIcon = SwingComponents.loadSizedIcon("exportList4DDA",24);
    
	/**
	 * Used for every button and every separator, so the whole row keeps one 26x26 grid.
	 */
	private static final Dimension buttonSize2 = new Dimension(26, 26);
	
	/**
	 * Buttons assigned in the constructor are kept as fields so setTargetedMode can change their
	 * visibility later.
	 */
	private JButton showhideOrphansButton;
	private JButton binTypeFilterButton;
	private JButton expandCollapseTreeButton;
	private JButton toggleTreeGroupingButton;
	private JButton untargetedSearchButton;
	private JButton untargetedSearchWithReintegrationButton;
	private JButton searchISButton;
	private JButton exportResultsButton;
	private JButton exportIroaLibraryButton;
	private JButton library2DatabaseButton;
	private JButton submitForAnalysisButton;
	private JButton targetedSearchButton;
    private JButton targetedTruQuantSearchButton;
	private JButton librarySearchButton;
	private JButton findLTRSButton;
	private JButton verifyLtrsButton;
	private JButton databaseSearchButton;
	private JButton formulaGeneratorButton;
	private JButton helpButton;
	private JButton swathButton;

	private JButton filterBinsButton;
	private JButton showAllBinsButton;
	private JButton showCorrelationsButton;	
	private JButton idWorkflowButton;

	private JButton truQuantReportButton;
	private JButton findC12OrphansButton;  
    private JButton analyzeMsmsButton;  
    private JButton analyzeWWMsmsButton;  

    private JButton ltrsLibraryButton;  
    private JButton saveQCToDatabaseButton;
    private JButton saveDDAToDatabaseButton;
    private JButton exportDDAListButton;

	
	private JComboBox<MsDisplayType> methodSelector;
    private JLabel methSelLabel;
    private JPopupMenu showSubset;

	
	/**
	 * Until setTargetedMode is first called, every created button is visible, 21 in admin mode or
	 * 20 otherwise, because this constructor never hides any. The groups are: filters (2),
	 * searches (3 or 4), targeted setup (2), identification and MSMS (5), library export (3),
	 * reports (3) and DDA (2).
	 */
	public BinnerToolBar(ActionListener listener) {
		super(listener);
		
		// For every button the command name is passed in both string slots of createSizedButton,
		// so the same text serves both purposes.
		filterBinsButton = SwingComponents.createSizedButton(this, null, filterBinsIcon, listener,
				ClusterFinderCommand.SHOW_BIN_FILTER.getName(), ClusterFinderCommand.SHOW_BIN_FILTER.getName(), buttonSize2);

		showAllBinsButton = SwingComponents.createSizedButton(this, null, showAllBinsIcon, listener,
				ClusterFinderCommand.RESET_BIN_FILTER.getName(), ClusterFinderCommand.RESET_BIN_FILTER.getName(), buttonSize2);
		
		// The separator takes the same 26x26 size, so the gaps between groups match a button's
		// footprint.
		addSeparator(buttonSize2);
		
		// Outside admin mode this field stays null. setTargetedMode therefore null-checks it, and
		// it is the only button it checks.
		if (ClusterFinderCore.isAdminMode()) {
			untargetedSearchButton = SwingComponents.createSizedButton(this, null, createLibraryIcon, listener,
					ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(),
					ClusterFinderCommand.RUN_UNTARGETED_SEARCH.getName(), buttonSize2);
		}
		untargetedSearchWithReintegrationButton = SwingComponents.createSizedButton(this, null, searchWithReintegrationIcon, listener,
				ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(),
				ClusterFinderCommand.RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION.getName(), buttonSize2);
		searchISButton = SwingComponents.createSizedButton(this, null, searchISIcon, listener,
				ClusterFinderCommand.RUN_IS_ONLY_SEARCH_BASED_ON_LTRS.getName(),
				ClusterFinderCommand.RUN_IS_ONLY_SEARCH_BASED_ON_LTRS.getName(), buttonSize2);
		
		// Although it sits in the untargeted search group, this button is shown only when
		// setTargetedMode(true) is called.
		targetedTruQuantSearchButton = SwingComponents.createSizedButton(this, null, tqSearchIcon, listener,
				ClusterFinderCommand.SET_UP_TARGETED_TRU_QUANT_SEARCH.getName(),
				ClusterFinderCommand.SET_UP_TARGETED_TRU_QUANT_SEARCH.getName(), buttonSize2);
		
		addSeparator(buttonSize2);

		// Both buttons in this group are visible only in targeted mode and hidden in untargeted
		// mode.
		targetedSearchButton = SwingComponents.createSizedButton(this, null, targetSearchIcon, listener,
				ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(),
				ClusterFinderCommand.SHOW_TARGETED_IROA_LIBRARY_SETUP.getName(), buttonSize2);		

        findC12OrphansButton = SwingComponents.createSizedButton(this, null, findC12OrphansIcon, listener,
                ClusterFinderCommand.SETUP_TARGETED_C12_ORPHAN_SEARCH.getName(),
                ClusterFinderCommand.SETUP_TARGETED_C12_ORPHAN_SEARCH.getName(), buttonSize2);     

        
		addSeparator(buttonSize2);
		
		// setTargetedMode never touches this button, so it stays visible in both modes.
		idWorkflowButton = SwingComponents.createSizedButton(this, null, idWorkflowIcon, listener,
                ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG.getName(),
                ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG.getName(), buttonSize2);  
	    
        // findLTRS and verifyLtrs are shown only in untargeted mode.
        findLTRSButton = SwingComponents.createSizedButton(this, null, findLTRSIcon, listener,
                ClusterFinderCommand.REFERENCE_LTRS_FEATURE_SEARCH_SETUP.getName(),
                ClusterFinderCommand.REFERENCE_LTRS_FEATURE_SEARCH_SETUP.getName(), buttonSize2);

		verifyLtrsButton = SwingComponents.createSizedButton(this, null, confirmedRefBinIcon, listener,
				ClusterFinderCommand.VERIFY_LTRS_BIN_NAMES_COMMAND.getName(),
				ClusterFinderCommand.VERIFY_LTRS_BIN_NAMES_COMMAND.getName(), buttonSize2);

		// The standard MSMS button and its DIA counterpart below are not toggled by
		// setTargetedMode and keep their construction state in both modes.
		analyzeMsmsButton = SwingComponents.createSizedButton(this, null, analyzeMsmsIcon, listener,
				ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(),
				ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(), buttonSize2);     
		analyzeWWMsmsButton = SwingComponents.createSizedButton(this, null, analyzeWWMsmsIcon, listener,
				ClusterFinderCommand.SETUP_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(),
				ClusterFinderCommand.SETUP_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName(), buttonSize2); 
        // Disable MSMS for DIA data button!
		analyzeWWMsmsButton.setEnabled(false);
		// Replaces any tooltip set by createSizedButton, so hovering over the greyed-out button
		// tells the user why it does not respond.
		analyzeWWMsmsButton.setToolTipText("DIA MSMS analysis (disabled)");

		addSeparator(buttonSize2);
		
        // Of this group, only ltrsLibraryButton is toggled, and it is shown only in untargeted
        // mode; the two library export buttons stay visible.
        exportIroaLibraryButton = SwingComponents.createSizedButton(this, null, exportLibIcon, listener,
                ClusterFinderCommand.EXPORT_LIBRARY_DIALOG.getName(),
                ClusterFinderCommand.EXPORT_LIBRARY_DIALOG.getName(), buttonSize2);

        library2DatabaseButton = SwingComponents.createSizedButton(this, null, library2DatabaseIcon, listener,
                ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE_DIALOG.getName(),
                ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE_DIALOG.getName(), buttonSize2);
		
		ltrsLibraryButton = SwingComponents.createSizedButton(this, null, ltrsLibraryIcon, listener,
				ClusterFinderCommand.SAVE_LTRS_LIBRARY_TO_DATABASE_DIALOG.getName(),
				ClusterFinderCommand.SAVE_LTRS_LIBRARY_TO_DATABASE_DIALOG.getName(), buttonSize2);

		addSeparator(buttonSize2);
		
		// Within this group, visibility is split three ways: exportResults is always visible,
		// truQuantReport appears only in targeted mode and saveQC only in untargeted mode.
		exportResultsButton = SwingComponents.createSizedButton(this, null, exportRIcon, listener,
				ClusterFinderCommand.EXPORT_ALL_FOR_STATS_DIALOG.getName(),
				ClusterFinderCommand.EXPORT_ALL_FOR_STATS_DIALOG.getName(), buttonSize2);
		
		truQuantReportButton = SwingComponents.createSizedButton(this, null, tqReportIcon, listener,
                ClusterFinderCommand.CREATE_TRUQUANT_REPORT_DIALOG.getName(),
				ClusterFinderCommand.CREATE_TRUQUANT_REPORT_DIALOG.getName(), buttonSize2);

		saveQCToDatabaseButton = SwingComponents.createSizedButton(this, null, saveQCToDatabaseIcon, listener,
			     ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName(),
			     ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName(), buttonSize2);
		
		addSeparator(buttonSize2);
		
		// Both DDA buttons are shown only in untargeted mode.
		saveDDAToDatabaseButton = SwingComponents.createSizedButton(this, null, saveDDAToDatabaseIcon, listener,
			     ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName(),
			     ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName(), buttonSize2);

		exportDDAListButton = SwingComponents.createSizedButton(this, null, exportListForDDAIcon, listener,
				     ClusterFinderCommand.EXPORT_DDA_LIST_FOR_INSTRUMENT.getName(),
				     ClusterFinderCommand.EXPORT_DDA_LIST_FOR_INSTRUMENT.getName(), buttonSize2);

	}

	/**
	 * The body is empty, so calling this has no effect on any button.
	 */
	public void setSearchEnabled(boolean enabled) {
		
	}
	 
	 /**
	  * The body is empty; nothing is deselected here.
	  */
	 public void clearSelection() {
		 
	 }
	 

	/**
	 * The body is empty; the view is left as it is.
	 */
	public void resetView() {
		
	}

	/**
	 * Overrides ProjectToolBar.refresh with an empty body and without calling super. Both
	 * arguments are ignored here, and the superclass version does not run for this tool bar.
	 */
	@Override
	public void refresh(ClusterFinderProject project, AssayMethod method) {
		
	}

	/**
	 * The body is empty; the grouping argument has no effect on the tool bar.
	 */
	public void applyState(GroupBy groupBy) {
		
		
	}

	/**
	 * The two branches mirror each other: each of the 13 listed fields gets the opposite
	 * visibility in one mode from the other. For example, targeted=true outside admin mode shows 4
	 * buttons (targeted search, TruQuant search, TruQuant report, C12 orphans), hides 8 and skips
	 * the null untargeted button. Buttons not listed here keep whatever visibility they already
	 * have.
	 */
	public void setTargetedMode(boolean targeted) {
		if (targeted) {
			// The guard is needed because this button exists only in admin mode; without it a
			// non-admin session would throw a NullPointerException here.
			if (untargetedSearchButton != null) untargetedSearchButton.setVisible(false);
			untargetedSearchWithReintegrationButton.setVisible(false);
			searchISButton.setVisible(false);
	        findLTRSButton.setVisible(false);
	        verifyLtrsButton.setVisible(false);
	        targetedSearchButton.setVisible(true);
	        targetedTruQuantSearchButton.setVisible(true);
	        truQuantReportButton.setVisible(true);	     
	        findC12OrphansButton.setVisible(true);
	        ltrsLibraryButton.setVisible(false);
			saveQCToDatabaseButton.setVisible(false);
			saveDDAToDatabaseButton.setVisible(false);
			exportDDAListButton.setVisible(false);
		} else {
			// Same null guard as in the targeted branch. In untargeted mode this branch shows 9
			// buttons (8 when not in admin mode) and hides the 4 targeted ones.
			if (untargetedSearchButton != null) untargetedSearchButton.setVisible(true);
			untargetedSearchWithReintegrationButton.setVisible(true);
			searchISButton.setVisible(true);
	        findLTRSButton.setVisible(true);
	        verifyLtrsButton.setVisible(true);
	        targetedSearchButton.setVisible(false);
	        targetedTruQuantSearchButton.setVisible(false);
	        truQuantReportButton.setVisible(false);	  
	        findC12OrphansButton.setVisible(false);
	        ltrsLibraryButton.setVisible(true);
			saveQCToDatabaseButton.setVisible(true);
			saveDDAToDatabaseButton.setVisible(true);
			exportDDAListButton.setVisible(true);
		}
	}
}
