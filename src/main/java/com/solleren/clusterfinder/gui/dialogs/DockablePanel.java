/*
 * An abstract dockable panel that hosts its own nested docking area: each constructor builds a
 * fresh CControl on the main window, styled with the eclipse theme and custom tab colors, and
 * fills the panel's body with that control's content area. One static lock flag is shared by every
 * control made through createControl, and while it is set, dragging is vetoed in all of them.
 * createDockActions must run before populatePanelsMenu, because the first creates the panelActions
 * source that the second fills with one show/hide check item per dockable. refresh re-reads the
 * current project and its active assay.
 */
package com.solleren.clusterfinder.gui.dialogs;

import bibliothek.extension.gui.dock.theme.EclipseTheme;
import bibliothek.extension.gui.dock.theme.eclipse.EclipseColorScheme;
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
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.control.relocator.DockRelocatorEvent;
import bibliothek.gui.dock.control.relocator.VetoableDockRelocatorAdapter;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeListener;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.main.ProjectListener;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.TaskListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public abstract class DockablePanel extends DefaultSingleCDockable implements TaskListener, ExperimentDesignChangeListener, ExperimentDesignSubsetChangeListener, ProjectListener, ProjectFileHandler, ActionListener, ItemListener, ListSelectionListener {
    /**
     * Both icons are loaded once, at class load time, at 16 pixels.
     */
    protected final static Icon actionsIcon;
    protected final static Icon windowLayoutIcon;
    /**
     * Null until createDockActions runs; actions added here show up under the "Commands" title-bar
     * menu.
     */
    protected DefaultDockActionSource commandActions;
    /**
     * Null until createDockActions runs, so populatePanelsMenu throws a NullPointerException if it
     * is called first.
     */
    protected DefaultDockActionSource panelActions;
    protected ClusterFinderProject currentProject;
    /**
     * Set by updateActiveAssay; it is null whenever there is no current project.
     */
    protected AssayMethod activeAssay;
    protected JMenu panelsMenu;
    protected CControl control;
    protected CGrid grid;
    /**
     * Starts true, so dragging is blocked from the first frame; volatile so the grab listener sees
     * a value written from any thread.
     */
    private static volatile boolean locked = true;

    static {
        actionsIcon = SwingComponents.loadSizedIcon("actions", 16);
        windowLayoutIcon = SwingComponents.loadSizedIcon("windowLayout", 16);
    }

    public static CControl createControl(JFrame window){
        CControl control = new CControl(window);
        control.setTheme("eclipse");
        applyEclipseColors(control);
        // While the layout is locked no dockable can be picked up and moved; resizing stays free.
        control.getController().getRelocator().addVetoableDockRelocatorListener(new VetoableDockRelocatorAdapter() {
            @Override
            public void grabbing(DockRelocatorEvent event) {
                if (locked) {
                    event.cancel();
                }
            }
        });
        return control;
    }

    /** True while the panel layout of every control made by createControl is locked. */
    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    /**
     * The constructors differ only in whether permissions are passed to the superclass.
     */
    public DockablePanel(String id, String title, Icon icon) {
        super(id, icon, title);
        setCloseable(false);

        setLayout(new BorderLayout(0, 0));
        control = createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        applyEclipseColors(control);
        // The nested control's content area fills this dockable, so child dockables laid out
        // through grid appear inside this panel.
        add(control.getContentArea(), BorderLayout.CENTER);
        grid = new CGrid(control);
    }

    public DockablePanel(String id, Icon icon, String title, DefaultCDockable.Permissions permissions) {
        super(id, icon, title, null, permissions);
        setCloseable(false);

        setLayout(new BorderLayout(0, 0));
        control = createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        applyEclipseColors(control);
        add(control.getContentArea(), BorderLayout.CENTER);
        grid = new CGrid(control);
    }

    public static void applyEclipseColors(CControl control) {
        // Selected tabs get a pale yellow, all other tab states a light grey, and tab text is
        // black in every state.
        final Color selectedColor = new Color(255, 250, 130);
        final Color defaultColor = new Color(210, 210, 210);
        final Color textColor = Color.BLACK;

        // The instance initializer applies the colors at construction; updateUI applies them again
        // after super.updateUI, so these values replace whatever the superclass sets.
        EclipseColorScheme colorScheme = new EclipseColorScheme() {
            {
                applyColors();
            }

            // Re-apply colors on UI update
            @Override
            protected void updateUI() {
                super.updateUI();
                applyColors();
            }

            private void applyColors() {
                // Each group (text, top, bottom, border) sets the same five states, so a new state
                // key has to be added to every group.
                setColor("stack.tab.text", textColor);
                setColor("stack.tab.text.selected", textColor);
                setColor("stack.tab.text.selected.focused", textColor);
                setColor("stack.tab.text.selected.focuslost", textColor);
                setColor("stack.tab.text.disabled", textColor);

                setColor("stack.tab.top", defaultColor);
                setColor("stack.tab.top.selected", selectedColor);
                setColor("stack.tab.top.selected.focused", selectedColor);
                setColor("stack.tab.top.selected.focuslost", selectedColor);
                setColor("stack.tab.top.disabled", defaultColor);

                setColor("stack.tab.bottom", defaultColor);
                setColor("stack.tab.bottom.selected", selectedColor);
                setColor("stack.tab.bottom.selected.focused", selectedColor);
                setColor("stack.tab.bottom.selected.focuslost", selectedColor);
                setColor("stack.tab.bottom.disabled", defaultColor);

                setColor("stack.tab.border", defaultColor);
                setColor("stack.tab.border.selected", selectedColor);
                setColor("stack.tab.border.selected.focused", selectedColor);
                setColor("stack.tab.border.selected.focuslost", selectedColor);
                setColor("stack.tab.border.disabled", defaultColor);
            }
        };

        // The scheme is built right away but installed on the event dispatch thread later, so it
        // takes effect only after the current event has been handled.
        SwingUtilities.invokeLater(() -> {
            control.getController().getProperties().set(EclipseTheme.ECLIPSE_COLOR_SCHEME, colorScheme);
        });

    }

    protected void createDockActions() {
        // The hint places the menus on the left of the dockable's own title actions.
        DefaultDockActionSource actionSource = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

        commandActions = new DefaultDockActionSource();
        SimpleMenuAction command = new SimpleMenuAction(commandActions);
        command.setIcon(actionsIcon);
        command.setText("Commands");
        // Commands is added before Panels, which fixes their order in the title bar.
        actionSource.add(new DockAction[]{command});

        panelActions = new DefaultDockActionSource();
        SimpleMenuAction menu = new SimpleMenuAction(panelActions);
        menu.setIcon(windowLayoutIcon);
        menu.setText("Panels");
        actionSource.add(new DockAction[]{menu});

        // Replaces any action offers set earlier on the underlying dockable.
        intern().setActionOffers(actionSource);
    }

    public void refresh() {
        updateActiveAssay();
    }

    public void updateActiveAssay() {
        // Reads the global current project on every call, so a project switch is picked up on the
        // next refresh.
        this.currentProject = ClusterFinderCore.getCurrentProject();
        this.activeAssay = null;

        if (this.currentProject != null)
            this.activeAssay = this.currentProject.getActiveAssay();
    }

    public void populatePanelsMenu() {
        // Only dockables registered in this panel's own nested control are listed, not those of
        // the main window.
        for (SingleCDockable dockable : control.getRegister().getSingleDockables()) {
            SimpleSelectableAction checkAction = new SimpleSelectableAction.Check();
            // The initial check state copies visibility at population time; later visibility
            // changes made elsewhere do not update the checkbox.
            checkAction.setSelected(dockable.isVisible());
            // The cast requires every registered single dockable to be a DefaultCDockable; any
            // other kind throws ClassCastException.
            checkAction.setText(((DefaultCDockable) dockable).getTitleText());
            checkAction.addSelectableListener(new SelectableDockActionListener() {
                @Override
                public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
                    // Reads the captured checkAction instead of the action parameter; checking
                    // shows the dockable and unchecking hides it.
                    dockable.setVisible(checkAction.isSelected());
                }
            });
            panelActions.add(new DockAction[]{checkAction});
        }
    }
}
