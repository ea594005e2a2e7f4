/*
 * Menu bar built on AppMenuBar that loads a shared set of named icons and, in its constructor,
 * adds one "Feature search" submenu. That submenu holds a single item for the
 * ACCEPT_INTEGRATION_RESULTS command. The listener given to the constructor goes only to the
 * superclass constructor. The item is created through addMenuItem, which this class calls but does
 * not define. Only the submenu and its item are built here; analyzeMenu and exportMenu are
 * declared but not assigned in this class.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.AppMenuBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class BinnerMenu extends AppMenuBar {
    
    private static final long serialVersionUID = -5826894490894365351L;
    /**
     * Each icon is loaded once, when the class initializes, and every instance shares it. The
     * first argument is the image key and the second the pixel size: 24 for most entries, and 16
     * for the two "Small" variants. They are protected so subclasses can reuse them without
     * loading them again.
     */
    protected static final Icon showBinsAndOrphansIcon = SwingComponents.loadSizedIcon("showBinsAndOrphans", 24);
    protected static final Icon expandTreeIcon = SwingComponents.loadSizedIcon("expandTree", 24);
    protected static final Icon expandTreeSmallIcon = SwingComponents.loadSizedIcon("expandTree", 16);
    protected static final Icon collapseTreeIcon = SwingComponents.loadSizedIcon("collapseTree", 24);
    protected static final Icon groupByBinIcon = SwingComponents.loadSizedIcon("groupByBin", 24);
    protected static final Icon groupByFileIcon = SwingComponents.loadSizedIcon("groupByFile", 24);
    protected static final Icon rebinIcon = SwingComponents.loadSizedIcon("rebin", 24);
    protected static final Icon createLibraryIcon = SwingComponents.loadSizedIcon("createLibrary", 24);
    protected static final Icon targetSearchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);
    protected static final Icon tqSearchIcon = SwingComponents.loadSizedIcon("tqSearch", 24);
    protected static final Icon filterBinsSmallIcon = SwingComponents.loadSizedIcon("filterBins", 16);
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
    protected static final Icon searchWithReintegrationIcon = SwingComponents.loadSizedIcon("seachWithReintegration", 24);
    protected static final Icon searchISIcon = SwingComponents.loadSizedIcon("searchIS", 24);
    protected static final Icon orphanBinsIcon = SwingComponents.loadSizedIcon("orphanBins", 24);
    protected static final Icon orphanC12Icon = SwingComponents.loadSizedIcon("orphanC12", 24);
    protected static final Icon findLTRSIcon = SwingComponents.loadSizedIcon("findLTRS", 24);
    protected static final Icon ltrsLibraryIcon = SwingComponents.loadSizedIcon("ltrsLibrary", 24);
    protected static final Icon saveQCToDatabaseIcon = SwingComponents.loadSizedIcon("saveQCToDatabase", 24);
    
    private JMenu analyzeMenu;
    /**
     * Unlike the other two menus, this one is created at field initialization. That guarantees it
     * exists before the constructor body sets its icon, fills it and adds it to the bar.
     */
    private JMenu featureSearchMenu = new JMenu("Feature search");
    private JMenu exportMenu;
    
    /**
     * Holds the item returned by addMenuItem, so the entry can still be reached after
     * construction.
     */
    private JMenuItem acceptIntegrationResultsItem;
    /**
     * The superclass constructor runs first. After it, the submenu gets its icon, then its item,
     * and only then is it attached. Attaching after filling means the menu is complete when it
     * becomes part of the bar.
     */
    public BinnerMenu (ActionListener listener) {
        super(listener);

        // The submenu header uses the 16-pixel expandTree variant rather than the 24-pixel
        // expandTreeIcon.
        featureSearchMenu.setIcon(expandTreeSmallIcon);
        // The item carries the groupByBin icon, not a dedicated one, and is placed inside
        // featureSearchMenu rather than directly on the bar.
        acceptIntegrationResultsItem = addMenuItem(featureSearchMenu, ClusterFinderCommand.ACCEPT_INTEGRATION_RESULTS, groupByBinIcon);
        // Container add appends, so this submenu comes after anything the superclass constructor
        // already placed on the bar.
        add(featureSearchMenu);
    }

    
}
