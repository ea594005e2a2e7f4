/*
 * Hosts three nested dockables (feature parameters, isotopic pattern, scan data) inside its own
 * docking control and passes each showFeature and clearTables call on to all three. The
 * arrangement of the nested dockables is kept in a layout file in the directory given to the
 * constructor. If that file exists, the arrangement is read from it. Otherwise the starting
 * arrangement is written out, which creates the file. setProjectFile saves the current arrangement
 * to any given file.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;

public class FeatureDataPanel extends DefaultSingleCDockable implements ProjectFileHandler {

    private static final Icon featureIcon = SwingComponents.loadSizedIcon("featureData", 16);
    private final File layoutFile;
    private CControl control;
    private CGrid grid;
    private IroaParameterPanel parameterPanel;
    private IsotopicPatternPanel isotopicPanel;
    private ScanDataPanel scanPanel;

    public FeatureDataPanel(Path path) {
        super("IROA Feature Data", featureIcon, "IROA Feature Data", null, Permissions.MIN_MAX_STACK);
        // The layout file always has this fixed name inside the given directory, so the path must
        // not be null.
        this.layoutFile = path.resolve("FeatureDataPanel.layout").toFile();
        this.setCloseable(false);
        setLayout(new BorderLayout(0, 0));

        parameterPanel = new IroaParameterPanel();
        isotopicPanel = new IsotopicPatternPanel();
        scanPanel = new ScanDataPanel();

        //Initialize docking
        control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        grid = new CGrid(control);
        // All three children share one 100x100 cell, so they start out stacked as tabs in a single
        // area.
        grid.add(0, 0, 100, 100, parameterPanel, isotopicPanel, scanPanel);
        control.getContentArea().deploy(grid);
        // The grid is deployed before the content area is added, so the area is filled by the time
        // it is shown.
        add(control.getContentArea(), BorderLayout.CENTER);

        // This must follow the control setup, because reading and writing the layout both go
        // through control.
        setTemplateFile(layoutFile);
    }

    public void clearTables() {
        parameterPanel.clearTable();
        isotopicPanel.clearTable();
        scanPanel.clearTable();
    }

    public void showFeature(IROAFeature feature) {
        parameterPanel.showFeature(feature);
        isotopicPanel.showFeature(feature);
        scanPanel.showFeature(feature);
    }

    @Override
    public void setTemplateFile(File file) {
        // The existence test is on layoutFile, while the read or write uses the argument; the
        // constructor passes layoutFile, so there they are the same file.
        if (layoutFile.exists()) {
            try {
                control.readXML(file);
            } catch (Exception ex) {
                // A layout that fails to read is printed and ignored, leaving the default grid
                // arrangement in place.
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(file);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setProjectFile(File file) {
        try {
            control.writeXML(file);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }

}
