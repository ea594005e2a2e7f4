/*
 * Hosts a nested docking area with its own controller and eclipse theme. It stacks a feature
 * results view and a TruQuant report view in one cell and keeps that arrangement in
 * TruQuantPanel.layout under the project root. showLtrsResults narrows the active assay's
 * untargeted results to LTRS bins and hands them, with the IS-only bins, to the results view.
 * showQuantitation refreshes the report view, and each of the two methods then focuses the view it
 * filled. A Panels menu on the outer title bar shows or hides each inner view.
 */
package com.solleren.clusterfinder.gui.cf.panels;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.b.c.features.FeatureDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TruQuantWorkspacePanel extends DefaultSingleCDockable implements ProjectFileHandler, ListSelectionListener {
    private static final Icon reportIcon = SwingComponents.loadSizedIcon("runTQReport", 16);
    /**
     * Fixed at construction from the project root. setTemplateFile checks whether it exists to
     * choose between loading and saving, and getProjectFile returns it.
     */
    private final File layoutFile;
    protected static final Icon layoutIcon = SwingComponents.loadSizedIcon("windowLayout", 16);
    protected DefaultDockActionSource panelActions;

    private CControl control;
    private CGrid grid;
    private FeatureDockable resultsPanel;
    private TruQuantReportPanel quantPanel;

    /**
     * Create the panel.
     */
    public TruQuantWorkspacePanel(Path projectRoot) {
        super("TruQuantPanel", reportIcon, "TruQuant report", null, Permissions.MIN_MAX_STACK);
        layoutFile = projectRoot.resolve("TruQuantPanel.layout").toFile();
        setCloseable(false);
        
        setLayout(new BorderLayout(0, 0));

        // A separate CControl parented to the main frame, so the two inner views are laid out by
        // their own controller inside this panel.
        control = DockablePanel.createControl(ClusterFinderCore.getMainFrame());
        control.setTheme("eclipse");
        DockablePanel.applyEclipseColors(control);

        grid = new CGrid(control);
        resultsPanel = new FeatureDockable(this);

        quantPanel = new TruQuantReportPanel(projectRoot);

        // Both views share the cell from x 0 to 25 and y 0 to 100, so they open stacked together.
        grid.add(0, 0, 25, 100, resultsPanel, quantPanel);
        control.getContentArea().deploy(grid);

        add(control.getContentArea(), BorderLayout.CENTER);

        // Runs after deploy so that a stored layout applies to the registered views, and before
        // populatePanelActions so that each check box starts from the loaded visibility. initMenu
        // must also come before populatePanelActions, because initMenu creates panelActions.
        setTemplateFile(layoutFile);
        initMenu();
        populatePanelActions();
    }
    
    protected void initMenu(){
        DefaultDockActionSource source = new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

        panelActions = new DefaultDockActionSource();

        SimpleMenuAction action = new SimpleMenuAction(panelActions);
        action.setIcon(layoutIcon);
        action.setText("Panels");

        source.add(action);
        intern().setActionOffers(source);
    }
    /**
     * Adds one check action, labelled with the dockable's title, for each single dockable in the
     * inner control. Every registered dockable must be a DefaultCDockable or the cast throws.
     * Ticking or unticking an entry shows or hides its dockable. panelActions is not cleared
     * first, so a second call adds a second set of entries.
     */
    public void populatePanelActions(){
        for (SingleCDockable dockable : control.getRegister().getSingleDockables()) {
            SimpleSelectableAction action = new SimpleSelectableAction.Check();
            action.setSelected(dockable.isVisible());
            action.setText(((DefaultCDockable)dockable).getTitleText());

            action.addSelectableListener(new SelectableDockActionListener() {
                @Override
                public void selectedChanged(SelectableDockAction selectedAction, Set<Dockable> dockables) {
                    dockable.setVisible(action.isSelected());
                }
            });

            panelActions.add(action);
        }
    }

    public void showLtrsResults() {
        final ClusterFinderProject project = ClusterFinderCore.getProject();
        if (project == null) {
            return;
        }

        final AssayMethod activeAssay = project.getActiveAssay();
        if (activeAssay == null) {
            return;
        }

        Collection<IROAFeatureBin> results = project.getUntargetedResultsMap().get(activeAssay);
        // A missing entry for the assay stays null instead of becoming an empty list, and the
        // error below handles both null and empty.
        Collection<IROAFeatureBin> bins = results == null ? null : results
                .stream()
                // keep only the IROA LTRS bins
                .filter(bin -> bin.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName()))
                .collect(Collectors.toList());
        Collection<IROAFeatureBin> is_bins = project.getIsOnlyResultsMap().get(activeAssay);

        if (bins == null
                || bins.isEmpty()) {
            MessageDialogs.showError("No LTRS data available for assay "
                    + "\"" + activeAssay.getMethodName() + "\"",
                    getContentPane());
            return;
        }

        // Missing IS bins only raise a warning; the LTRS bins are still shown, and is_bins may be
        // null or empty.
        if (is_bins == null
                || is_bins.isEmpty()) {
            MessageDialogs.showWarning("No IS data available for assay "
                    + "\"" + activeAssay.getMethodName() + "\"",
                    getContentPane());
        }
        resultsPanel.setBins(bins, is_bins);
        control.getController().setFocusedDockable(resultsPanel.intern(), true);
    }

    @Override
    public void setTemplateFile(File file) {
      // If the panel's own layout file exists, the layout is read from the given file; otherwise
      // the current layout is written there, so the first run creates it. Failures are printed,
      // not rethrown.
      if(layoutFile.exists()){
        try {
          control.readXML( file );
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        try {
          control.writeXML( file );
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void setProjectFile(File file) {
        try {
            control.writeXML( file );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // finally save the workspace to each dockable
        for(int i=0; i < control.getCDockableCount(); i++){
            CDockable dockable = control.getCDockable(i);
            if(dockable instanceof ProjectFileHandler){
                ((ProjectFileHandler)dockable).setProjectFile(((ProjectFileHandler)dockable).getProjectFile());
            }
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }
    /**
     * Refreshes the report before focusing it, so the view is up to date when it comes to the
     * front.
     */
    public void showQuantitation(){
        quantPanel.refresh();
        control.getController().setFocusedDockable( quantPanel.intern(), true );
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

    }

    /**
     * Empties the tables in both inner views without changing the layout or focus.
     */
    public void clearTables() {
        quantPanel.clearTables();
        resultsPanel.clearTable();
    }
}
