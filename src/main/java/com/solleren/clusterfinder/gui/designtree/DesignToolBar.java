/*
 * Adds factor buttons to the shared project toolbar and turns them on or off according to the open
 * project's experiment design. The constructor builds add, edit and delete factor buttons that
 * send their command names to the given listener. Each time the caller reports a new project
 * state, refresh switches them on or off. Without a project all three are disabled.
 */
package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class DesignToolBar extends ProjectToolBar {
    private static final long serialVersionUID = -4654617025349286263L;
    
    private static final Icon loadDesignIcon = SwingComponents.loadSizedIcon("loadDesign2", 24);
    private static final Icon appendDesignIcon = SwingComponents.loadSizedIcon("appendDesign", 24);
    private static final Icon clearDesignIcon = SwingComponents.loadSizedIcon("clearDesign", 24);
    private static final Icon exportDesignIcon = SwingComponents.loadSizedIcon("exportDesign", 24);
    private static final Icon addFactorIcon = SwingComponents.loadSizedIcon("addFactor", 24);
    private static final Icon editFactorIcon = SwingComponents.loadSizedIcon("editFactor", 24);
    private static final Icon deleteFactorIcon = SwingComponents.loadSizedIcon("deleteFactor", 24);
    private static final Icon truQuantIcon = SwingComponents.loadSizedIcon("tqReport", 24);

    private JButton loadDesignButton;
    private JButton appendDesignButton;
    private JButton clearDesignButton;
    private JButton exportDesignButton;
    private JButton addFactorButton;
    private JButton editFactorButton;
    private JButton deleteFactorButton;
    private JButton truQuantFactorButton;

    /**
     * The listener receives each button's click. buttonSize comes from the parent toolbar, so
     * super must run before the buttons are built.
     */
    public DesignToolBar(ActionListener actionListener) {
        super(actionListener);
        addFactorButton = SwingComponents.createSizedButton(this, null, addFactorIcon,
                actionListener, ClusterFinderCommand.ADD_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.ADD_FACTOR_COMMAND.getName(), this.buttonSize);
        editFactorButton = SwingComponents.createSizedButton(this, null, editFactorIcon,
                actionListener, ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName(), this.buttonSize);
        deleteFactorButton = SwingComponents.createSizedButton(this, null, deleteFactorIcon,
                actionListener, ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName(), this.buttonSize);
    }

    @Override
    public void refresh(ClusterFinderProject project, AssayMethod assayMethod) {

        // A null project means nothing is open, so all factor actions are off and the design is
        // never read.
        if (project == null) {
            addFactorButton.setEnabled(false);
            editFactorButton.setEnabled(false);
            deleteFactorButton.setEnabled(false);
            return;
        }

        addFactorButton.setEnabled(true);
        // Edit and delete need more than one factor. With one factor both are disabled; with two
        // or more both are enabled. Add stays enabled whenever a project exists.
        editFactorButton.setEnabled(project.getExperimentDesign().getFactors().size() > 1);
        deleteFactorButton.setEnabled(project.getExperimentDesign().getFactors().size() > 1);
    }
}
