/*
 * A dockable Swing panel that shows the current project's experiment design as an expanded tree
 * under a toolbar, and turns factor and level commands into editor dialogs, selection dialogs or
 * direct removals. The constructor builds the layout, then initActions creates a "Commands" menu
 * whose buttons report back to actionPerformed, and reloadDesign fills the tree. reloadDesign
 * re-reads the project from ClusterFinderCore each time and runs again on every design change
 * event. Editing, adding and deleting on the factor from ControlLevel.getSampleTypeFactor() or its
 * levels is refused with a warning before any dialog opens.
 */
package com.solleren.clusterfinder.gui.designtree;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.gui.sampleproperties.FactorEditorDialog;
import com.solleren.clusterfinder.gui.sampleproperties.FactorSelectionDialog;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExperimentDesignEditor extends DefaultSingleCDockable implements ExperimentDesignChangeListener, ActionListener {

    /**
     * Package-visible 16 px icon, used as this dockable's own title icon in the constructor.
     */
    static final Icon FACTOR_ICON = SwingComponents.loadSizedIcon("factor",16);

    private JPanel panel;
    private DesignTree designTable;
    private DesignToolBar toolBar;
    /**
     * Cached by reloadDesign; left holding the previous design when reloadDesign returns early for
     * a missing project or design.
     */
    private ExperimentDesign experimentDesign;
    private ClusterFinderProject currentProject;
    private FileFilter fileFilter;
    private File baseDirectory;
    /**
     * Dialog most recently opened by editLevel, addLevel or editFactor; each call replaces it with
     * a new instance.
     */
    private FactorEditorDialog factorDialog;

    private static final Icon ADD_FACTOR_ICON = SwingComponents.loadSizedIcon("addFactor", 24);
    private static final Icon EDIT_FACTOR_ICON = SwingComponents.loadSizedIcon("editFactor", 24);
    private static final Icon DELETE_FACTOR_ICON = SwingComponents.loadSizedIcon("deleteFactor", 24);
    private static final Icon ACTIONS_ICON = SwingComponents.loadSizedIcon("actions", 16);

    /**
     * Holds the add, edit and delete factor buttons shown inside the "Commands" menu.
     */
    private DefaultDockActionSource commandSource;

    private SimpleButtonAction addFactorAction;
    private SimpleButtonAction editFactorAction;
    private SimpleButtonAction deleteFactorAction;

    /**
     * Order matters: toolBar and designTable must exist before reloadDesign calls toolBar.refresh
     * and clearTable, and initActions must run before reloadDesign, which enables or disables the
     * three actions it creates.
     */
    public ExperimentDesignEditor ()
    {
        super("Experiment design editor",
                FACTOR_ICON,
                "Experiment design editor",
                null,
                DefaultCDockable.Permissions.MIN_MAX_STACK);

        // The editor can be minimized, maximized or stacked but not closed, so it keeps receiving
        // design change events.
        setCloseable(false);

        setLayout(new BorderLayout(0, 0));

        panel = new JPanel();
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.setBorder(null);
        panel.setLayout(new BorderLayout(0, 0));

        toolBar = new DesignToolBar( this );
        panel.add(toolBar, BorderLayout.NORTH);

        designTable = new DesignTree(this);
        designTable.setBorder(new EmptyBorder(10, 10, 10, 10));
        designTable.setRowHeight(0);
        JScrollPane scrollPane = new JScrollPane(designTable);
        scrollPane.setBorder(null);
        panel.add(scrollPane, BorderLayout.CENTER);

        fileFilter = new FileNameExtensionFilter("Text files", "txt", "TXT", "tsv", "TSV");
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory());

        initActions();

        reloadDesign();
    }

    /**
     * Builds one "Commands" menu placed at the left of the dockable, containing three buttons
     * whose action command is the command name; this editor is their listener, so clicks arrive in
     * actionPerformed.
     */
    private void initActions()
    {
        DefaultDockActionSource panelActionSource =
                new DefaultDockActionSource(
                        new LocationHint(LocationHint.DOCKABLE,
                                LocationHint.LEFT));

        commandSource = new DefaultDockActionSource();
        SimpleMenuAction commandListAction = new SimpleMenuAction(commandSource);
        commandListAction.setIcon(ACTIONS_ICON);
        commandListAction.setText("Commands");

        panelActionSource.add(new DockAction[]{commandListAction});

        // Registers the menu source with the docking framework so the menu appears on the dockable
        // itself.
        intern().setActionOffers(panelActionSource);

        addFactorAction = SwingComponents.createButtonAction(ClusterFinderCommand.ADD_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.ADD_FACTOR_COMMAND.getName(),
                ADD_FACTOR_ICON,this);
        commandSource.add(new DockAction[]{addFactorAction});

        editFactorAction = SwingComponents.createButtonAction(ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName(),
                EDIT_FACTOR_ICON, this);
        commandSource.add(new DockAction[]{editFactorAction});

        deleteFactorAction = SwingComponents.createButtonAction(ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName(),
                ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName(),
                DELETE_FACTOR_ICON, this);
        commandSource.add(new DockAction[]{deleteFactorAction});
    }

    /**
     * Reads the project straight from ClusterFinderCore, not the cached currentProject, so a
     * current project with a design is required. Levels of all factors are merged into one set, so
     * equal levels collapse. Right after reloadDesign this returns every level, because that
     * reload enables them all.
     */
    public Set<ExperimentDesignLevel> getEnabledLevels()
    {
        return ClusterFinderCore.getCurrentProject().getExperimentDesign().getFactors()
                .stream()
                .flatMap( factor -> factor.getLevels().stream())
                .filter( level -> level.isEnabled() )
                .collect(Collectors.toSet());
    }


    /**
     * Rebuilds the tree from scratch: clears it, refreshes the toolbar, sets the factor actions'
     * enabled state, then re-adds each factor. With no project or no design, the tree stays empty
     * and all three actions are disabled.
     */
    public void reloadDesign() {

        clearTable();
        currentProject = ClusterFinderCore.getCurrentProject();
        // Called before the null check so the toolbar is refreshed even when there is no project.
        toolBar.refresh(currentProject,null);

        if (currentProject == null || currentProject.getExperimentDesign() == null) {
            addFactorAction.setEnabled(false);
            editFactorAction.setEnabled(false);
            deleteFactorAction.setEnabled(false);
            return;
        }

        experimentDesign = currentProject.getExperimentDesign();

        addFactorAction.setEnabled(true);
        // Edit and delete need more than one factor; a design holding a single factor, such as
        // only "Sample type", leaves both disabled while adding stays enabled.
        editFactorAction.setEnabled( experimentDesign.getFactors().size() > 1 );
        deleteFactorAction.setEnabled( experimentDesign.getFactors().size() > 1 );

        // Enables every factor and level and refills the tree on the event dispatch thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // getOrderedFactors fixes the tree order. Re-enabling here means any factor or
                // level disabled earlier becomes enabled again on each reload.
                for ( ExperimentDesignFactor factor : currentProject.getExperimentDesign().getOrderedFactors() ) {
                    factor.setEnabled(true);
                    for ( ExperimentDesignLevel level : factor.getLevels() ) {
                        level.setEnabled(true);
                    }
                    ((ExperimentDesignTableModel)designTable.getModel()).addFactor(factor);
                }
                designTable.expandAll();
            }
        };

        // Runs directly when already on the event dispatch thread, because invokeAndWait cannot be
        // called from it; otherwise waits so the tree is complete before reloadDesign returns. An
        // interruption or a failure inside run is only printed, leaving a partly filled tree.
        try {
            if ( SwingUtilities.isEventDispatchThread() )
                r.run();
            else
                SwingUtilities.invokeAndWait( r );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores every command when no project is open. Edit and delete factor act on the first
     * factor designTable.findFirstFactor returns, which may be null; the three level commands are
     * not created in initActions, so they reach here only from another source of action events.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (ClusterFinderCore.getCurrentProject() == null) {
            return;
        }

        String cmd = e.getActionCommand();

        if ( cmd.equals(ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName()) ) {
            editFactor(designTable.findFirstFactor());
        }
        if ( cmd.equals(ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName()) ) {
            deleteFactor(designTable.findFirstFactor());
        }
        if ( cmd.equals(ClusterFinderCommand.ADD_FACTOR_COMMAND.getName()) ) {
            addFactor();
        }
        if ( cmd.equals(ClusterFinderCommand.ADD_LEVEL_COMMAND.getName()) ) {
            addLevel();
        }
        if ( cmd.equals(ClusterFinderCommand.EDIT_LEVEL_COMMAND.getName()) ) {
            editLevel();
        }
        if ( cmd.equals(ClusterFinderCommand.DELETE_LEVEL_COMMAND.getName()) ) {
            deleteLevel();
        }
    }

    /**
     * Works on the first level designTable.findFirstLevel returns; with none, nothing happens. The
     * dialog opens on the level's parent factor with that level preset.
     */
    private void editLevel() {

        ExperimentDesignLevel level = designTable.findFirstLevel();
        if ( level == null )
            return;

        if ( level.getParentFactor().equals(ControlLevel.getSampleTypeFactor())) {
            MessageDialogs.showWarning("Level of \"Sample type\" factor can not be edited or deleted.", getContentPane());
            return;
        }

        factorDialog = new FactorEditorDialog(level.getParentFactor());
        factorDialog.setLocationRelativeTo(getContentPane());

        factorDialog.setLevel(level);
        factorDialog.setVisible(true);
    }

    /**
     * The target factor is taken from the first level found in the tree, so with no level found
     * nothing is added.
     */
    private void addLevel() {

        ExperimentDesignLevel level = designTable.findFirstLevel();

        if ( level == null )
            return;

        if ( level.getParentFactor().equals(ControlLevel.getSampleTypeFactor())) {
            MessageDialogs.showWarning("Level of \"Sample type\" factor can not be edited or deleted.", getContentPane());
            return;
        }

        factorDialog = new FactorEditorDialog(level.getParentFactor());
        factorDialog.setLocationRelativeTo(getContentPane());

        factorDialog.addLevel();
        factorDialog.setVisible(true);
    }

    private void addFactor() {

        if (ClusterFinderCore.getCurrentProject() != null) {
            // A null factor makes the dialog start a new factor rather than edit one.
            FactorEditorDialog newFactorDialog = new FactorEditorDialog(null);
            newFactorDialog.setLocationRelativeTo(getContentPane());
            newFactorDialog.setVisible(true);
        }
    }

    /**
     * With a null factor, falls back to the first factor in getFactors order that is not "Sample
     * type"; if none exists, the user is warned and no dialog opens.
     */
    private void editFactor( ExperimentDesignFactor factor ) {

        if ( ClusterFinderCore.getCurrentProject() == null ) {
            return;
        }

        /** Do not allow editing of empty experiment design **/
        if ( ClusterFinderCore.getCurrentProject().getExperimentDesign().getCompleteDesignSubset() == null ) {
            return;
        }

        if ( factor != null && factor.equals(ControlLevel.getSampleTypeFactor())) {
            MessageDialogs.showWarning("\"Sample type\" factor can not be edited or deleted.", getContentPane());
            return;
        }

        if ( factor == null ) {

            factor = ClusterFinderCore.getCurrentProject()
                    .getExperimentDesign().getFactors()
                    .stream()
                    .filter( f -> ! f.equals(ControlLevel.getSampleTypeFactor()))
                    .findFirst()
                    .orElse(null);

            if ( factor == null ) {

                MessageDialogs.showWarning("Experiment design contains only \"Sample type\" factor.\nIt can not be edited or deleted.", getContentPane());
                return;
            }
        }

        factorDialog = new FactorEditorDialog(factor);
        factorDialog.setLocationRelativeTo(getContentPane());
        factorDialog.setVisible(true);
    }

    /**
     * A given factor is removed after a Yes confirmation; with a null factor, a
     * FactorSelectionDialog opens instead.
     */
    private void deleteFactor( ExperimentDesignFactor factor ) {

        if ( ClusterFinderCore.getCurrentProject() == null ) {
            return;
        }

        /** Do not allow deletion of empty experiment design **/
        if ( ClusterFinderCore.getCurrentProject().getExperimentDesign().getCompleteDesignSubset() == null ) {
            return;
        }

        // Catches a design whose single factor is "Sample type", e.g. factors [Sample type],
        // before any selection dialog opens.
        if (ClusterFinderCore.getCurrentProject().getExperimentDesign().getFactors().size() == 1 &&
                ClusterFinderCore.getCurrentProject().getExperimentDesign().getFactors().iterator().next()
                        .equals(ControlLevel.getSampleTypeFactor())) {
            MessageDialogs.showWarning("Experiment design contains only \"Sample type\" factor.\nIt can not be edited or deleted.", getContentPane());
            return;
        }

        if ( factor != null ) {

            if ( factor.equals(ControlLevel.getSampleTypeFactor()) ) {
                MessageDialogs.showWarning("\"Sample type\" factor can not be edited or deleted.", getContentPane());
                return;
            }

            int confirmation = MessageDialogs.showConfirm("Delete selected factor(s) from the experiment design?\n(NO UNDO!)", getContentPane());

            // Any answer other than Yes, including closing the dialog, leaves the design
            // unchanged.
            if (confirmation == JOptionPane.YES_OPTION) {
                ClusterFinderCore.getCurrentProject().getExperimentDesign().removeFactor( factor );
            }

            return;
        }

        // factor is always null here, since the non-null case returned above.
        FactorSelectionDialog factorSelectionDialog = new FactorSelectionDialog(factor);
        factorSelectionDialog.setLocationRelativeTo(getContentPane());
        factorSelectionDialog.setVisible(true);
    }

    /**
     * Works on the first level found in the tree and refuses "Sample type" levels.
     */
    private void deleteLevel() {
        ExperimentDesignLevel level = designTable.findFirstLevel();
        if ( level == null )
            return;

        if ( level.getParentFactor().equals(ControlLevel.getSampleTypeFactor())) {
            MessageDialogs.showWarning("Level of \"Sample type\" factor can not be edited or deleted.", getContentPane());
            return;
        }

        // Keeps at least two levels per factor: a factor with three levels may drop to two, but
        // one with two is refused.
        if ( level.getParentFactor().getLevels().size() < 3 ) {
            MessageDialogs.showWarning("Can not delete level.\nFactor should contain at least two levels.", getContentPane());
            return;
        }

        int confirm = MessageDialogs.showConfirm(
                "Delete level \"" + level.getName() + "\" from factor \"" + level.getParentFactor().getName() + "\"?",
                getContentPane());

        if (confirm == JOptionPane.YES_OPTION)
            ClusterFinderCore.getCurrentProject().getExperimentDesign().removeLevel( level );
    }


    /**
     * Empties the tree model; reloadDesign calls this before refilling.
     */
    public void clearTable() {
        designTable.resetModel();
    }

    /**
     * Every design change triggers a full rebuild, which also re-enables all factors and levels.
     */
    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent designEvent) {
        reloadDesign();
    }
}
