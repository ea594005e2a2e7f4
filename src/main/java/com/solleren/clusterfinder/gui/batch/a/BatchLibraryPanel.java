/*
 * Builds a dockable batch-library view that hosts its own nested dock area with three child
 * panels: a feature list, an isotope pattern plot and a structure view. Selecting a row in the
 * feature list calls valueChanged here, which clears both detail panels and then fills them from
 * the selected feature. The nested layout is read from a layout file in the template directory
 * when that file exists, or written there otherwise. A left-side "Panels" menu gets one checkbox
 * per child dockable to show or hide it. On setProjectFile the nested layout is saved to the given
 * file.
 */
package com.solleren.clusterfinder.gui.batch.a;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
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

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to the feature table's selection, because the feature panel registers this object as its
 * selection listener.
 */
public class BatchLibraryPanel extends DefaultSingleCDockable implements ProjectFileHandler, ListSelectionListener {

    private static final Icon LIBRARY_ICON = SwingComponents.loadSizedIcon("libraryManager", 16);
    private static final Icon LAYOUT_ICON = SwingComponents.loadSizedIcon("windowLayout", 16);


    /**
     * Layout file for the nested dock area, fixed at construction under the template directory and
     * returned by getProjectFile.
     */
    private final File layoutFile;
    private CControl control;
    private CGrid grid;
    /**
     * Source of the Panels submenu; it must exist before populatePanelsMenu adds entries to it.
     */
    private DefaultDockActionSource actionSource;

    private LibraryFeatureListPanel featurePanel;
    private SpectrumPanel patternPanel;
    private StructureView molStructurePanel;


    public BatchLibraryPanel(Path templateDirectory) {
        super("BatchLibraryPanel", LIBRARY_ICON, "Batch processing library", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.layoutFile = templateDirectory.resolve("BatchLibraryPanel.layout").toFile();
        this.setCloseable(false);
        this.setLayout(new BorderLayout(0, 0));

        //create control
        this.control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        // The eclipse theme and colours are applied before any child dockable is added.
        this.control.setTheme("eclipse");
        DockablePanel.applyEclipseColors(control);


        //create grid, place in dock control
        this.grid = new CGrid(control);

        //create child dockables
        this.featurePanel = new LibraryFeatureListPanel("Library features", this);
        this.patternPanel = new SpectrumPanel("IROA pattern");
        this.molStructurePanel = new StructureView();

        //set dock layout
        grid.add(0, 0, 10, 100, featurePanel, patternPanel, molStructurePanel);

        //add dockcontrol to panel
        control.getContentArea().deploy(grid);
        // The content area is added only after the grid has been deployed into it.
        this.add(control.getContentArea(), BorderLayout.CENTER);

        // Runs after the children are registered, so reading a saved layout can place them and
        // writing a new one captures them.
        setTemplateFile(layoutFile);

        // The menu must be created before it is populated, since population adds to actionSource,
        // which is null until then.
        this.createPanelsMenu();
        populatePanelsMenu();
    }

    private void createPanelsMenu() {
        // Offers the menu at the left of this dockable's title area.
        DefaultDockActionSource lhsMenu = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
        actionSource = new bibliothek.gui.dock.action.DefaultDockActionSource();
        SimpleMenuAction panelMenu = new SimpleMenuAction(actionSource);
        panelMenu.setIcon(LAYOUT_ICON);
        panelMenu.setText("Panels");

        lhsMenu.add(new DockAction[]{panelMenu});
        this.intern().setActionOffers(lhsMenu);
    }

    /**
     * Populates the panel menu with entries toggling the visibility of all the dockables in this frame.
     */
    public void populatePanelsMenu() {
        // Walks the single dockables registered with the nested control, so only panels added
        // before this call get a checkbox.
        Collection<SingleCDockable> dockables = control.getRegister().getSingleDockables();

        for (final SingleCDockable dockable : dockables) {

            SimpleSelectableAction selectAction = new SimpleSelectableAction.Check();
            // Each checkbox starts in step with its dockable's visibility at the time the menu is
            // built.
            selectAction.setSelected(dockable.isVisible());
            selectAction.setText(((DefaultCDockable) dockable).getTitleText());
            selectAction.addSelectableListener(new SelectableDockActionListener() {
                @Override
                public void selectedChanged(SelectableDockAction action, Set<Dockable> selection) {
                    // Shows or hides the dockable to match the checkbox whenever it is toggled.
                    dockable.setVisible(selectAction.isSelected());
                }
            });

            actionSource.add(new DockAction[]{selectAction});
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Ignores intermediate events while the selection is still changing, so the panels update
        // once per final selection.
        if (event.getValueIsAdjusting()) {
            return;
        }

        // Both detail panels are cleared before the feature is read, so a cleared selection leaves
        // them empty.
        molStructurePanel.clearStructure();
        patternPanel.clearAll();

        IROALibraryFeature feature = featurePanel.getSelectedFeature();
        if (feature == null) {
            return;
        }

        // Each link in the identity chain is checked so a feature without an identity, compound or
        // SMILES just shows no structure.
        if (feature.getIdentity() != null && feature.getIdentity().getCompoundIdentity() != null &&
                feature.getIdentity().getCompoundIdentity().getSmiles() != null) {
            molStructurePanel.depictSmiles(feature.getIdentity().getCompoundIdentity().getSmiles());
        }

        // The mass-sorted pattern array is wrapped as a list for the spectrum panel.
        List pattern = Arrays.asList(feature.getMassSortedPattern());
        String shiftLabel = "";
        // The shift label comes from the modification matching the feature's charge; with no match
        // the label stays empty.
        ChemicalModification cm = ChemicalModificationCache.getModificationByCharge(feature.getCharge());
        if (cm != null) {
            shiftLabel = cm.getName();
        }
        patternPanel.showScanPoints(pattern, true, shiftLabel);

    }

    public void setLibrary(IROALibrary lib) {
        featurePanel.setLibrary(lib);
    }

    public void clearPanels() {
        patternPanel.clearAll();
        molStructurePanel.clearStructure();
        featurePanel.clearTable();
    }

    @Override
    public void setTemplateFile(File template) {
        // Existence is tested on layoutFile while the read or write uses the template argument;
        // the constructor passes layoutFile for both. Errors are printed and do not stop
        // construction.
        if (layoutFile.exists()) {
            try {
                control.readXML(template);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                control.writeXML(template);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setProjectFile(File projectFile) {
        // Guards against a call before the nested control exists.
        if (control != null) {

            // Each child that handles project files is given back its own current project file
            // before the layout is saved.
            for (int i = 0; i < control.getCDockableCount(); i++) {
                CDockable dockable = control.getCDockable(i);
                if (dockable instanceof ProjectFileHandler) {
                    ((ProjectFileHandler) dockable).setProjectFile(((ProjectFileHandler) dockable).getProjectFile());
                }
            }

            try {
                // Writes the nested dock layout to the given project file.
                control.writeXML(projectFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public File getProjectFile() {
        // Always the layout file from construction, not the file last passed to setProjectFile.
        return layoutFile;
    }
}
