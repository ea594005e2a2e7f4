/*
 * Builds a non-closeable LIMS dockable that holds its own nested docking area, with a content
 * table and a detail panel stacked in one grid cell. Its layout is saved as XML: the constructor
 * deploys the grid and then passes the layout file to setTemplateFile, which reads the file if it
 * exists and otherwise writes the current arrangement to it. setProjectFile writes the layout to
 * the given file, then has each inner dockable that handles project files reapply the project file
 * it already reports.
 */
package com.solleren.clusterfinder.gui.cf.lims;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.cf.lims.instrument.table.LimsContentPanel;
import com.solleren.clusterfinder.gui.cf.panels.lims.detail.LimsDetailPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;

public class LimsPanel extends DefaultSingleCDockable implements ProjectFileHandler {

    private final static Icon panelIcon = SwingComponents.loadSizedIcon("database", 16);
    /**
     * Fixed at construction under the template directory; getProjectFile returns this file, not
     * the last file passed to setProjectFile.
     */
    private final File layoutFile;

    private CControl control;
    private CGrid grid;

    private LimsContentPanel contentPanel;
    private LimsDetailPanel detailPanel;

    public LimsPanel(Path templatePath) {
        super("DockableLIMSPanel", panelIcon, "LIMS", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        layoutFile = templatePath.resolve("LIMSPanel.layout").toFile();
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));

        control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());

        // color
        control.setTheme("eclipse");
        DockablePanel.applyEclipseColors(control);

        add(control.getContentArea(), BorderLayout.CENTER);

        grid = new CGrid(control);

        contentPanel = new LimsContentPanel();
        detailPanel = new LimsDetailPanel();

        // Both panels share the cell at x 0, y 0, size 25 by 100, so they are stacked together in
        // one area.
        grid.add(0, 0, 25, 100, contentPanel, detailPanel);

        control.getContentArea().deploy(grid);
        add(control.getContentArea(), BorderLayout.CENTER);
        // Runs after deploy, so on first run the default grid arrangement is what gets written
        // out.
        setTemplateFile(layoutFile);
    }

    @Override
    public void setTemplateFile(File templateFile) {
        // The existence test uses the field, while the read or write uses the argument; from the
        // constructor both are the same file.
        if (layoutFile.exists()) {
            try {
                control.readXML(templateFile);
            } catch (Exception e) {
                // A failed read is only printed, leaving the deployed default layout in place.
                e.printStackTrace();
            }
        } else {
            try {
                control.writeXML(templateFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setProjectFile(File projectFile) {
        try {
            control.writeXML(projectFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Indices run from 0 to one less than the control's dockable count, covering each inner
        // dockable.
        for (int i = 0; i < control.getCDockableCount(); ++i) {
            CDockable cDockable = control.getCDockable(i);
            if (cDockable instanceof ProjectFileHandler) {
                ((ProjectFileHandler) cDockable).setProjectFile(((ProjectFileHandler) cDockable).getProjectFile());
            }
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }


}
