/*
 * Shows a modal dialog with one scrollable tab for each entry in settingsClassMap, each holding a
 * ParameterPanel. The user edits batch-analysis settings there, and the settings can be written
 * back into an AssayPreferences object or stored as defaults. loadAssayPreferences fills the
 * panels from an assay's parameter map, while reloadPreferences fills them from newly built
 * parameter sets. Every button goes through actionPerformed, and every save path validates all
 * panels first and then copies each panel's parameter set into the loaded assay's map. During a
 * bulk load the two suppress flags stop painting and parameter-event handling until the panels
 * hold their final values.
 */
package com.solleren.clusterfinder.gui.batch.preferences;

import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.gui.events.ParameterChangeEvent;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.gui.preferences.ParameterPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.RunMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch analysis preferences dialog
 * <p>
 * If "Save and set as default" button is clicked, the preferences are saved as default and copied to the current assay preferences
 */
public class PreferencesDialog extends JDialog implements ParameterChangeListener, ActionListener {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(PreferencesDialog.class);
    /**
     * Loaded once when the class loads, at 32 pixels, and used by every dialog instance for its
     * window icon.
     */
    private static final ImageIcon PREFERENCES_ICON = (ImageIcon) SwingComponents.loadSizedIcon("preferences", 32);

    private JTabbedPane tabbedPane;
    private JButton btnSavePreferences;
    private JButton saveAsDefaultButton;
    private JButton btnSaveAndClose;

    /**
     * While true, parameterChanged returns at once. It is set only around the bulk loads in
     * loadAssayPreferences and reloadPreferences, so filling many fields does not trigger
     * per-parameter handling.
     */
    private boolean suppressParameterEvents;

    /** Used to suppress repainting when reloading settings; */
    private boolean suppressRepaint;

    /** Holds list of Parameter sets (and classes) */
    private SettingsClassMap[] settingsClassMap;

    /**
     * Holds one panel per SettingsClassMap key. Every loop looks its panel up by the keys in
     * settingsClassMap, so each key in that array needs a matching entry here.
     */
    private Map<SettingsClassMap, ParameterPanel> prefPanels;

    /** Parameters currently shown in the dialog */
    private AssayPreferences assayPreferences;

    /**
     * Creates user preferences dialog
     */
    public PreferencesDialog() {
        setTitle("Batch analysis preferences");
        setIconImage(PREFERENCES_ICON.getImage());
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(new Dimension(640, 800));
        setPreferredSize(new Dimension(640, 800));
        setMinimumSize(new Dimension(640, 400));
        getContentPane().setLayout(new BorderLayout(0, 0));

        prefPanels = new TreeMap<>();

        tabbedPane = new JTabbedPane(SwingConstants.TOP);
        SwingComponents.styleTabbedPane(tabbedPane);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // This array decides which tabs every load, validate and save loop visits; it has one
        // entry here.
        settingsClassMap = new SettingsClassMap[]{SettingsClassMap.TARGETED_IROA};

        // Add scrollable tabbed panes
        ParameterPanel pnl;

        // The dialog passes itself to the panel as the ParameterChangeListener.
        pnl = new ParameterPanel(SettingsClassMap.TARGETED_IROA, this);
        prefPanels.put(SettingsClassMap.TARGETED_IROA, pnl);
        tabbedPane.addTab(SettingsClassMap.TARGETED_IROA.getName(), new JScrollPane(pnl));

        JPanel buttonPanel = new JPanel();
        ((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        var btnCancel = new JButton("Cancel");
        buttonPanel.add(btnCancel);

        btnSavePreferences = new JButton("Save");
        SwingComponents.applyFontAndColor(btnSavePreferences, null, Font.BOLD);
        btnSavePreferences.setActionCommand(ClusterFinderCommand.SAVE_PREFERENCES.getName());
        btnSavePreferences.addActionListener(this);

        saveAsDefaultButton = new JButton("Save and set as default");
        saveAsDefaultButton.setActionCommand(ClusterFinderCommand.SAVE_DEFAULT_PREFERENCES.getName());
        saveAsDefaultButton.addActionListener(this);
        SwingComponents.applyFontAndColor(saveAsDefaultButton, Color.BLUE, Font.BOLD);
        buttonPanel.add(saveAsDefaultButton);

        btnSaveAndClose = new JButton("Save and close");
        btnSaveAndClose.setActionCommand(ClusterFinderCommand.SAVE_PREFERENCES_AND_CLOSE.getName());
        btnSaveAndClose.addActionListener(this);
        buttonPanel.add(btnSaveAndClose);
        buttonPanel.add(btnSavePreferences);

        // Escape and the Cancel button share one listener, which only disposes the dialog and
        // copies nothing.
        final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final ActionListener closeDialog = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ee) {
                dispose();
            }
        };

        // Call method closeDialog when user clicks the cancel button
        btnCancel.addActionListener(closeDialog);

        // The Save button is already inside the content pane at this point, so this returns the
        // dialog's own root pane.
        final JRootPane rootPane = SwingUtilities.getRootPane(btnSavePreferences);
        // Because the binding uses WHEN_IN_FOCUSED_WINDOW, Escape closes the dialog whichever
        // child component has the focus.
        rootPane.registerKeyboardAction(closeDialog, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Pressing Enter triggers Save, which keeps the dialog open.
        rootPane.setDefaultButton(btnSavePreferences);

        // pack sizes the dialog to the 640x800 preferred size set above.
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each command is tested with its own if statement and compared with the action command
        // strings given to the buttons in the constructor.
        if (e.getActionCommand().equals(ClusterFinderCommand.SAVE_PREFERENCES.getName())) {
            savePreferences(false);
        }

        if (e.getActionCommand().equals(ClusterFinderCommand.SAVE_PREFERENCES_AND_CLOSE.getName())) {
            savePreferences(true);
        }

        if (e.getActionCommand().equals(ClusterFinderCommand.SAVE_DEFAULT_PREFERENCES.getName())) {
            saveAsDefaultPreferences();
        }

        // The reset path loads factory values into the panels and then runs the same confirm,
        // validate and persist steps as the default button. If the user declines, the factory
        // values stay on screen but are not saved.
        if (e.getActionCommand().equals(ClusterFinderCommand.RESET_PREFERENCES_TO_FACTORY_DEFAULTS.getName())) {
            reloadPreferences(true);
            saveAsDefaultPreferences();
        }
    }

    private void savePreferences(boolean closeAfterSave) {
        // With no active batch project the method shows a warning and returns, so nothing is
        // validated or copied.
        if (ClusterFinderCore.getBatchProject() == null) {
            MessageDialogs.showWarning(
                    "There is no active project.\nIf you want the changes to preferences to be preserved, use \"Save and set as default\" button.",
                    this);
            return;
        }

        // Validation runs before any copy, so a panel with errors never reaches the assay map. All
        // messages are shown together, one per line.
        Collection<String> errors = getValidationErrors();

        if (!errors.isEmpty()) {
            MessageDialogs.showWarning(StringUtils.join(errors, "\n"), this);
            return;
        }

        // On success each panel's parameter set replaces the entry for its key in the loaded
        // assay's map. Only Save and close then disposes the dialog.
        copyPanelsToAssayPreferences();

        if (closeAfterSave) {
            dispose();
        }
    }

    /**
     * Copy the settings from the panels to assayPreferences
     */
    private void copyPanelsToAssayPreferences() {
        // Does nothing when no assay has been loaded. Because of this, Save and set as default
        // still works with no assay loaded.
        if (assayPreferences == null) {
            return;
        }
        for (SettingsClassMap classes : settingsClassMap) {
            assayPreferences.getParametersMap().put(classes, prefPanels.get(classes).getModuleParameters());
        }
    }

    private void saveAsDefaultPreferences() {
        // Only YES_OPTION continues; NO or closing the confirmation leaves everything unchanged.
        int saveDefault = MessageDialogs.showConfirm("Do you want to save new settings as default?", this);

        if (saveDefault == JOptionPane.YES_OPTION) {
            Collection<String> errors = getValidationErrors();

            if (!errors.isEmpty()) {
                MessageDialogs.showWarning(StringUtils.join(errors, "\n"), this);
                return;
            }

            for (SettingsClassMap classes : settingsClassMap) {
                // Each panel's parameter set stores itself as the default before the same values
                // are applied to the loaded assay.
                prefPanels.get(classes).getModuleParameters().savePreferences();
            }

            copyPanelsToAssayPreferences();
        }
    }

    /**
     * Load AssayPreferences object into tabbed panels for editing
     *
     * @param assayPreferences AssayPreferences to visualize
     */
    public void loadAssayPreferences(AssayPreferences assayPreferences) {
        // assayPreferences must not be null, because its parameter map is read directly in the
        // loop below.
        this.assayPreferences = assayPreferences;

        // The flags are raised before the panels are filled and cleared afterwards. revalidate and
        // repaint then draw the finished state once.
        suppressRepaint = true;
        suppressParameterEvents = true;

        for (SettingsClassMap classMap : settingsClassMap) {
            prefPanels.get(classMap).loadParameters(assayPreferences.getParametersMap().get(classMap));
        }

        suppressParameterEvents = false;
        suppressRepaint = false;

        revalidate();
        repaint();
    }

    /**
     * Detaches this dialog from every parameter in each panel's current parameter set;
     * registerParameterListeners attaches it in the same way.
     */
    public void unregisterParameterListeners() {
        for (SettingsClassMap classMap : settingsClassMap) {
            prefPanels.get(classMap).getModuleParameters().getAllParameters().stream().forEach(p -> p.removeListener(this));
        }
    }

    public void registerParameterListeners() {
        for (SettingsClassMap classMap : settingsClassMap) {
            prefPanels.get(classMap).getModuleParameters().getAllParameters().stream().forEach(p -> p.addListener(this));
        }
    }

    /**
     * Reloads all preferences either from factory defaults or from the saved settings
     *
     * @param factorySettings Indicates whether to load factory settings or settings from file
     */
    public void reloadPreferences(boolean factorySettings) {
        suppressRepaint = true;
        suppressParameterEvents = true;

        for (SettingsClassMap classMap : settingsClassMap) {
            var panel = prefPanels.get(classMap);

            try {
                // Builds a fresh parameter set through the no-argument constructor of the class
                // mapped to this key.
                ParameterSet newPreferencesToLoad = (ParameterSet) classMap.getSettingsClass().getDeclaredConstructor().newInstance();

                // With factorySettings true the new instance keeps its built-in values. Otherwise
                // loadPreferences overlays the stored values on top of them.
                if (!factorySettings) {
                    // First load parameters from settings files
                    newPreferencesToLoad.loadPreferences();
                }

                // show the new parameters in the panel
                panel.loadParameters(newPreferencesToLoad);
            } catch (ReflectiveOperationException e) {
                // On failure the error is logged and shown, and the loop moves on to the next key.
                // The failing panel keeps the values it had, and the assay map is not touched.
                LOG.error("Failed to instantiate ParameterSet for {}", classMap.name(), e);
                MessageDialogs.showError("Failed to load preferences for " + classMap.getName() + ": " + e.getMessage());
            }
        }

        suppressParameterEvents = false;
        suppressRepaint = false;

        revalidate();
        repaint();

    }

    /**
     * Returns the current validation error list for all tabs
     *
     * @return Collection of error string or empty collection if all work OK
     */
    public Collection<String> getValidationErrors() {
        // Collects the messages from all panels in the order of settingsClassMap; an empty result
        // means every panel is valid.
        Collection<String> errors = new ArrayList<>();
        for (SettingsClassMap classes : settingsClassMap) {
            errors.addAll(prefPanels.get(classes).getValidationErrors());
        }
        return errors;
    }

    @Override
    public void parameterChanged(ParameterChangeEvent event) {
        if (suppressParameterEvents) {
            return;
        }

        if (!BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
            return;
        }
    }

    /**
     * Painting is skipped while the settings are being reloaded
     */
    @Override
    public void paint(Graphics g) {
        // While the flag is set the whole dialog skips painting, so half-loaded panels are never
        // drawn.
        if (!suppressRepaint) {
            super.paint(g);
        }
    }
}
