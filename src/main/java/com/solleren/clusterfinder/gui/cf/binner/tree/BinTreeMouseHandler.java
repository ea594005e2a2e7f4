/*
 * Mouse listener for a bin tree view. The constructor builds three popup menus: one for bin nodes,
 * one for single feature nodes and one for sorting. When a press or release is the platform's
 * popup trigger, the listener finds the tree node under the pointer, adjusts the bin menu's item
 * states for the clicked bin, and shows the matching menu. Every menu item except the scorecard
 * entry sends its command name to the supplied ActionListener. The scorecard entry opens a dialog
 * itself, using the bin stored during the most recent bin popup. A first-button double click is
 * passed to a handler that looks up the node under the pointer.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.BinIdentityScorecard;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Extends MouseAdapter, so only press and release are handled here and the other mouse callbacks
 * keep the adapter's empty bodies.
 */
public class BinTreeMouseHandler extends MouseAdapter
{

    /**
     * Receives the action command of each listener-backed menu item, which is the same command
     * name used as that item's label. This handler never reads those commands itself.
     */
    private ActionListener listener;
    /**
     * The tree that supplies the node under the pointer. Its model is cast to BinTreeModel to find
     * the IROA bins node, and the tree is also the anchor used to find the scorecard dialog's
     * parent window.
     */
    private BinTree treeView;

    // Track the currently selected bin for the scorecard menu item
    private IROAFeatureBin selectedBin;

    // pop up menus
    private JPopupMenu binMenu;

    /**
     * Shown for nodes whose user object is an IROAFeature. It holds only the remove-peak and
     * manual-integrator entries.
     */
    private JPopupMenu peakMenu;

    /**
     * Shown when the clicked node is the model root or the IROA bins node, whatever that node's
     * user object is.
     */
    private JPopupMenu sortMenu;

    // Scorecard menu item (also added to binMenu)
    private JMenuItem showScorecardItem;
    /**
     * Serves as both the visible text and the action command of the scorecard item. Its action
     * goes to a lambda, not to the shared listener.
     */
    private static final String scorecardLabel = "Show Scorecard...";

    // menu items
    private static JMenuItem deleteBinItem;

    private static JMenuItem editBinItem;

    /**
     * Disabled when the menu is built, and nothing in this handler enables it again.
     */
    private static JMenuItem showManualIntegratorBinItem;

    private static JMenuItem showManualIntegratorPeaksItem;

    private static JMenuItem showSpectrumItem;

    /**
     * Disabled in showPopupMenu for bins whose pattern class is C13_ORPHAN and enabled for every
     * other class.
     */
    private static JMenuItem generateFormulasItem;

    private static JMenuItem removePeakItem;

    private static JMenuItem searchLibraryItem;

    private static JMenuItem approveBinItem;

    private static JMenuItem disapproveBinItem;

    private static JMenuItem addBinToLibraryItem;

    private static JMenuItem deletePeakItem;

    /**
     * Enabled only while the clicked bin has a composite tandem MS spectrum, that is, a non-null
     * getCompositeTandemMs().
     */
    private static JMenuItem addMsmsToLibraryItem;

    /**
     * Disabled at construction unless the core reports admin mode. The check runs once, so a later
     * change of mode does not update this item.
     */
    private static JMenuItem addCompoundToLtrsItem;

    private static JMenuItem sortByNameItem;

    private static JMenuItem sortByMzItem;

    private static JMenuItem sortByRtItem;

    private static JMenuItem sortByCarbonNumberItem;

    private static JMenuItem sortByPeakCountItem;

    private static JMenuItem sortByQualityItem;

    private static JMenuItem sortByAreaItem;

    private static JMenuItem splitPeakItem;

    private static JMenuItem customCompoundIdWorkflowItem;

    private static JMenuItem mergeBinsItem;
    
    /**
     * Enabled only for bins whose pattern class is COMPLETE_PATTERN. It is always in the opposite
     * state to mergeOrphansItem.
     */
    private static JMenuItem splitBinItem;
    
    /**
     * Enabled for every pattern class except COMPLETE_PATTERN, so it mirrors splitBinItem.
     */
    private static JMenuItem mergeOrphansItem;
    
    private static JMenuItem goToBinItem;
    
    private static JMenuItem setupIroaMsmsItem;
    
    /**
     * Visible, not just enabled, only when the clicked bin reports a split peak. Otherwise it is
     * hidden from the bin menu.
     */
    private static JMenuItem dismissSplitPeakWarningItem;
    
    /**
     * Visible only for split-peak bins whose valley retention time is strictly positive. A
     * split-peak bin with a valley RT of 0.0 keeps it hidden.
     */
    private static JMenuItem splitBinAtValleyItem;

    private static JMenuItem runCorrelationsItem;

    private static JMenuItem logIsotopicPatternItem;

    private static JMenuItem retestBinItem;
    
    // icons
    private static final Icon deleteIcon = SwingComponents.loadSizedIcon("delete", 24);

    /**
     * Icons are loaded once per class through SwingComponents at the shared size argument of 24.
     * They are reused across menus, for example deleteIcon serves both the bin menu and the peak
     * menu.
     */
    private static final Icon editIcon = SwingComponents.loadSizedIcon("edit", 24);

    private static final Icon peakCorrelationIcon = SwingComponents.loadSizedIcon("peakCorrelation", 24);

    private static final Icon approvedBinIcon = SwingComponents.loadSizedIcon("approvedBin", 24);

    private static final Icon disapproveBinIcon = SwingComponents.loadSizedIcon("disapproveBin", 24);

    private static final Icon librarySearchIcon = SwingComponents.loadSizedIcon("librarySearch", 24);

    private static final Icon idWorkflowIcon = SwingComponents.loadSizedIcon("idWorkflow", 24);

    private static final Icon libraryAppendIcon = SwingComponents.loadSizedIcon("libraryAppend", 24);

    private static final Icon avgSpectrumIcon = SwingComponents.loadSizedIcon("avgSpectrum", 24);

    private static final Icon mfgIcon = SwingComponents.loadSizedIcon("MFG", 24);

    private static final Icon sortByNameIcon = SwingComponents.loadSizedIcon("sortByName", 24);

    private static final Icon sortByMassIcon = SwingComponents.loadSizedIcon("sortByMass", 24);

    private static final Icon sortByRtIcon = SwingComponents.loadSizedIcon("sortByRT", 24);

    private static final Icon sortByQualityIcon = SwingComponents.loadSizedIcon("sortByQuality", 24);

    private static final Icon sortByPeakCountIcon = SwingComponents.loadSizedIcon("sortByPeakCount", 24);

    private static final Icon sortByCarbonNumberIcon = SwingComponents.loadSizedIcon("sortByCarbonNumber", 24);

    private static final Icon sortByAreaIcon = SwingComponents.loadSizedIcon("sortByArea", 24);

    private static final Icon mergeIcon = SwingComponents.loadSizedIcon("merge", 24);

    private static final Icon mergeOrphansIcon = SwingComponents.loadSizedIcon("mergeOrphans", 24);

    private static final Icon splitBinIcon = SwingComponents.loadSizedIcon("splitBin", 24);

    private static final Icon goToClusterIcon = SwingComponents.loadSizedIcon("goToCluster", 24);

    private static final Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration", 24);

    private static final Icon ltrsLibraryIcon = SwingComponents.loadSizedIcon("ltrsLibrary", 24);

    private static final Icon analyzeMsmsIcon = SwingComponents.loadSizedIcon("analyzeMsms", 24);

    /**
     * Every construction builds fresh menus and reassigns the static menu item fields. Those
     * fields therefore point at the items of the handler constructed most recently. Items are
     * added to each menu in the order of the calls, with separators grouping them.
     */
    public BinTreeMouseHandler(ActionListener listener, BinTree treeView) {
        this.listener = listener;
        this.treeView = treeView;

        // create the popup menu for the bin nodes
        binMenu = new JPopupMenu();

        // delete bin
        deleteBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.DELETE_BIN.getName(), listener, ClusterFinderCommand.DELETE_BIN.getName());
        deleteBinItem.setIcon(deleteIcon);
        // This separator sets the delete entry apart from the editing and approval entries that
        // follow it.
        binMenu.addSeparator();

        // edit bin
        editBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.EDIT_BIN.getName(), listener, ClusterFinderCommand.EDIT_BIN.getName());
        editBinItem.setIcon(editIcon);

        // approve bin
        approveBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.APPROVE_BIN.getName(), listener, ClusterFinderCommand.APPROVE_BIN.getName());
        approveBinItem.setIcon(approvedBinIcon);

        // disapprove bin
        disapproveBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.DISAPPROVE_BIN.getName(), listener, ClusterFinderCommand.DISAPPROVE_BIN.getName());
        disapproveBinItem.setIcon(disapproveBinIcon);

        binMenu.addSeparator();

        // search library for bin
        searchLibraryItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.SHOW_SEARCH_BIN_VS_LIB_DIALOG.getName(), listener, ClusterFinderCommand.SHOW_SEARCH_BIN_VS_LIB_DIALOG.getName());
        searchLibraryItem.setIcon(librarySearchIcon);

        // generate formula for bin
        generateFormulasItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.GENERATE_FORMULAS_FOR_SELECTED.getName(), listener, ClusterFinderCommand.GENERATE_FORMULAS_FOR_SELECTED.getName());
        generateFormulasItem.setIcon(mfgIcon);
        
        // ID workflow for bin
        customCompoundIdWorkflowItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG_FOR_SELECTED_BIN.getName(), listener, ClusterFinderCommand.CUSTOM_COMPOUND_ID_WORKFLOW_DIALOG_FOR_SELECTED_BIN.getName());
        customCompoundIdWorkflowItem.setIcon(idWorkflowIcon);

        // show scorecard for selected bin
        showScorecardItem = SwingComponents.createMenuItemWithCommand(binMenu, scorecardLabel, e -> showScorecardDialog(), scorecardLabel);
        // Reuses the ID workflow icon, so the scorecard entry looks like its neighbour.
        showScorecardItem.setIcon(idWorkflowIcon);
        // Starts disabled. showPopupMenu enables it only for a bin whose primary identity carries
        // a scorecard.
        showScorecardItem.setEnabled(false);

        binMenu.addSeparator();

        // setup and invoke IROA MS/MS fragment analysis
        setupIroaMsmsItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName(), listener, ClusterFinderCommand.SETUP_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName());
        setupIroaMsmsItem.setIcon(analyzeMsmsIcon);
        
        binMenu.addSeparator();

        // add bin to library
        addBinToLibraryItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName(), listener, ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName());
        addBinToLibraryItem.setIcon(libraryAppendIcon);

        // add fragment spectrum to library
        addMsmsToLibraryItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.ADD_MSMS_TO_LIBRARY_DIALOG.getName(), listener, ClusterFinderCommand.ADD_MSMS_TO_LIBRARY_DIALOG.getName());
        addMsmsToLibraryItem.setIcon(avgSpectrumIcon);
        
        // add compound ID to LTRS reference library
        addCompoundToLtrsItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.ADD_COMPOUND_ID_TO_LTRS_REFERENCE_LIBRARY.getName(), listener, ClusterFinderCommand.ADD_COMPOUND_ID_TO_LTRS_REFERENCE_LIBRARY.getName());
        addCompoundToLtrsItem.setIcon(ltrsLibraryIcon);
        // Evaluated only while the menu is being built. The enabled state is not revisited when a
        // popup is shown.
        if(!ClusterFinderCore.isAdminMode()) {
            addCompoundToLtrsItem.setEnabled(false);
        }
        
        binMenu.addSeparator();

        // go to bin in cluster command
        goToBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.GO_TO_BIN_IN_CLUSTER.getName(), listener, ClusterFinderCommand.GO_TO_BIN_IN_CLUSTER.getName());
        goToBinItem.setIcon(goToClusterIcon);

        // run peak correlation analysis for bin
        runCorrelationsItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.RUN_CORRELATIONS_FOR_SELECTED_BIN.getName(), listener, ClusterFinderCommand.RUN_CORRELATIONS_FOR_SELECTED_BIN.getName());
        runCorrelationsItem.setIcon(peakCorrelationIcon);

        // log isotopic pattern diagnostic for bin
        logIsotopicPatternItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.LOG_ISOTOPIC_PATTERN_DIAGNOSTIC.getName(), listener, ClusterFinderCommand.LOG_ISOTOPIC_PATTERN_DIAGNOSTIC.getName());

        binMenu.addSeparator();

        // merge selected bins
        mergeBinsItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.MERGE_BINS.getName(), listener, ClusterFinderCommand.MERGE_BINS.getName());
        mergeBinsItem.setIcon(mergeIcon);

        // split selected bin
        splitBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.SPLIT_BIN.getName(), listener, ClusterFinderCommand.SPLIT_BIN.getName());
        splitBinItem.setIcon(splitBinIcon);
        
        // merge orphans in this bin
        mergeOrphansItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName(), listener, ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName());
        mergeOrphansItem.setIcon(mergeOrphansIcon);

        // dismiss split peak warning for this bin
        dismissSplitPeakWarningItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.DISMISS_SPLIT_PEAK_WARNING.getName(), listener, ClusterFinderCommand.DISMISS_SPLIT_PEAK_WARNING.getName());
        dismissSplitPeakWarningItem.setIcon(disapproveBinIcon);
        
        // split this bin at valley (only visible for split peak bins)
        splitBinAtValleyItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.SPLIT_BIN_AT_VALLEY.getName(), listener, ClusterFinderCommand.SPLIT_BIN_AT_VALLEY.getName());
        splitBinAtValleyItem.setIcon(splitBinIcon);

        // re-test this bin for split peak pattern
        retestBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.RETEST_BIN_FOR_SPLIT_PEAK.getName(), listener, ClusterFinderCommand.RETEST_BIN_FOR_SPLIT_PEAK.getName());
        
        binMenu.addSeparator();
        
        // show the manual integrator
        showManualIntegratorBinItem = SwingComponents.createMenuItemWithCommand(binMenu, ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_BIN.getName(), listener, ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_BIN.getName());
        showManualIntegratorBinItem.setIcon(manualIntegrationIcon);
        // Like the peak-level manual integrator entry, this starts disabled, and the shown code
        // never enables it.
        showManualIntegratorBinItem.setEnabled(false);

        
        // create a popup menu for individual IROA features
        peakMenu = new JPopupMenu();

        // remove a peak from a bin
        removePeakItem = SwingComponents.createMenuItemWithCommand(peakMenu, ClusterFinderCommand.REMOVE_BIN_PEAK.getName(), listener, ClusterFinderCommand.REMOVE_BIN_PEAK.getName());
        removePeakItem.setIcon(deleteIcon);
        
        peakMenu.addSeparator();

        // show manual integrator for the peak
        showManualIntegratorPeaksItem = SwingComponents.createMenuItemWithCommand(peakMenu, ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_PEAKS.getName(), listener, ClusterFinderCommand.SHOW_MANUAL_INTEGRATOR_FOR_SELECTED_PEAKS.getName());
        showManualIntegratorPeaksItem.setIcon(manualIntegrationIcon);
        // Disabled at construction, as its bin-level counterpart is.
        showManualIntegratorPeaksItem.setEnabled(false);
        
        
        // create sort commands for IROA bins
        sortMenu = new JPopupMenu();

        // sort bins by name
        sortByNameItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_NAME.getName(), listener, ClusterFinderCommand.SORT_BY_NAME.getName());
        sortByNameItem.setIcon(sortByNameIcon);

        // sort by M/Z
        sortByMzItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_MZ.getName(), listener, ClusterFinderCommand.SORT_BY_MZ.getName());
        sortByMzItem.setIcon(sortByMassIcon);

        // sort by retention time
        sortByRtItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_RT.getName(), listener, ClusterFinderCommand.SORT_BY_RT.getName());
        sortByRtItem.setIcon(sortByRtIcon);

        // sort by carbon number
        sortByCarbonNumberItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_CARBON_NUMBER.getName(), listener, ClusterFinderCommand.SORT_BY_CARBON_NUMBER.getName());
        sortByCarbonNumberItem.setIcon(sortByCarbonNumberIcon);

        // sort by bin quality score
        sortByQualityItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_QUALITY.getName(), listener, ClusterFinderCommand.SORT_BY_QUALITY.getName());
        sortByQualityItem.setIcon(sortByQualityIcon);

        // sort by peak count
        sortByPeakCountItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_PEAK_COUNT.getName(), listener, ClusterFinderCommand.SORT_BY_PEAK_COUNT.getName());
        sortByPeakCountItem.setIcon(sortByPeakCountIcon);

        // sort by area
        sortByAreaItem = SwingComponents.createMenuItemWithCommand(sortMenu, ClusterFinderCommand.SORT_BY_AREA.getName(), listener, ClusterFinderCommand.SORT_BY_AREA.getName());
        sortByAreaItem.setIcon(sortByAreaIcon);
    }

    /**
     * Checks the popup trigger on press as well as on release, because Swing platforms differ in
     * which of the two events reports isPopupTrigger.
     */
    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        // if the popup trigger is received, pop up the appropriate menu
        if (mouseEvent.isPopupTrigger()) {
            // A press can both show a popup and fall through to the double-click check below,
            // because the two tests are independent.
            showPopupMenu(mouseEvent);
        }

        // if the user makes a double click, respond appropriately
        if (mouseEvent.getClickCount() == 2) {
            // Requires a click count of exactly 2 and the first button. A third rapid click, with
            // a count of 3, or a right-button double click does nothing.
            if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
                handleDoubleClick(mouseEvent);
            }
        }
    }

    /**
     * Covers the platforms where the release, not the press, carries the popup trigger.
     */
    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        // if the popup trigger is received, pop up the appropriate menu
        if (mouseEvent.isPopupTrigger()) {
            // On any one platform only one of press or release reports the trigger, so the menu is
            // not shown twice for a single click.
            showPopupMenu(mouseEvent);
        }

    }

    /**
     * Uses the pointer location rather than the tree's current selection, so the menu reflects the
     * row actually clicked. The clicked bin is recorded here for the scorecard action to read
     * later.
     */
    private void showPopupMenu(MouseEvent mouseEvent) {
        TreePath path = treeView.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());

        // A click on empty space below the last row gives no path, and no menu appears.
        if (path == null) {
            return;
        }

        // get the selected node
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

        // get the user object for this path component
        Object userObject = node.getUserObject();

        // Item states are set on every bin popup, because the same shared menu serves every bin
        // and would otherwise keep the previous bin's states.
        if (userObject instanceof IROAFeatureBin) {
            IROAFeatureBin iroaBin = (IROAFeatureBin) userObject;

            // modify the enabled states of the split/join buttons
            if (iroaBin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
                splitBinItem.setEnabled(true);
                mergeOrphansItem.setEnabled(false);
            } else {
                splitBinItem.setEnabled(false);
                mergeOrphansItem.setEnabled(true);
            }
            
            // disable formula prediction for 13C orphans
            generateFormulasItem.setEnabled(!iroaBin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN));
            
            // disable the add MS/MS spectrum to library item for bins with no composite spectrum
            addMsmsToLibraryItem.setEnabled(iroaBin.getCompositeTandemMs() != null);

            // show dismiss split peak warning only for split peak bins
            dismissSplitPeakWarningItem.setVisible(iroaBin.isSplitPeak());

            // show split at valley only for split peak bins that also have a valley RT
            splitBinAtValleyItem.setVisible(iroaBin.isSplitPeak() && iroaBin.getSplitValleyRt() > 0.0);

            // store selected bin for scorecard and enable/disable accordingly
            selectedBin = iroaBin;
            // Stored before the menu appears, so showScorecardDialog later acts on this bin even
            // if the tree selection changes in the meantime.
            MsFeatureIdentity primaryId = iroaBin.getPrimaryIdentity();
            // Needs both a primary identity and a scorecard on it. A bin with an identity but no
            // scorecard leaves the item disabled.
            showScorecardItem.setEnabled(primaryId != null && primaryId.getScorecard() != null);

            // popup the menu
            binMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }

        // Feature nodes get only the peak menu. None of the bin-specific state above is touched
        // for them.
        if (userObject instanceof IROAFeature) {
            peakMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }

        // if the root or IROA bins node is selected, show the sort menu
        if (node.equals(treeView.getModel().getRoot()) || node.equals(((BinTreeModel) treeView.getModel()).getIroaBinsNode())) {

            // Shown for the model root or for the node returned by BinTreeModel.getIroaBinsNode().
            // The cast assumes the tree's model is a BinTreeModel.
            sortMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
    }

    /**
     * Opens the Identification Scorecard dialog for the currently selected bin.
     */
    private void showScorecardDialog() {
        // Re-checks at click time because the bin's identity or scorecard is read again here, not
        // taken from the popup-time check. A missing value simply returns without a dialog.
        if (selectedBin == null || selectedBin.getPrimaryIdentity() == null
                || selectedBin.getPrimaryIdentity().getScorecard() == null) {
            return;
        }
        // Read a second time from the same getters, after the guard has shown that both are
        // present.
        BinIdentityScorecard scorecard = selectedBin.getPrimaryIdentity().getScorecard();
        Window windowAncestor = SwingUtilities.getWindowAncestor(treeView);
        // If the tree's window ancestor is not a Frame, for example a dialog, or if no ancestor
        // exists, the dialog is created with a null parent.
        Frame parentFrame = windowAncestor instanceof Frame ? (Frame) windowAncestor : null;
        // The bin's name is passed to the dialog next to the scorecard.
        ScorecardDialog dialog = new ScorecardDialog(parentFrame, scorecard, selectedBin.getName());
        dialog.setVisible(true);
    }

    /**
     * Resolves the node under the pointer in the same way as showPopupMenu, then branches on the
     * user object's type.
     */
    private void handleDoubleClick(MouseEvent mouseEvent) {
        TreePath path = treeView.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());

        // A double click on empty space has no node to resolve, and the method returns.
        if (path == null) {
            return;
        }

        // get the selected node
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

        // get the user object for this path component
        Object userObject = node.getUserObject();

        // handle double-click of data file
        if (userObject instanceof DataFile) {

        }

        // handle double-click of mass spectrum
        if (userObject instanceof MassSpectrum) {

        }

    }
}
