/*
 * Builds the adduct-annotation toolbar: a chemical modification selector, a ppm mass-error field,
 * and buttons for assigning, accepting and clearing feature adducts. Every button reports to the
 * one listener given to the constructor. The mass error is kept in a fixed user preferences node.
 * The constructor loads it into the field once the field exists, and savePreferences writes the
 * field's current text back. Callers read the chosen modification and the mass error through the
 * getters, and refresh ignores project changes.
 */
package com.solleren.clusterfinder.gui.corr.massdiff;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ModificationSelector;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

/**
 * Toolbar with the adduct interpretation settings and commands.
 */
public class AdductInterpreterToolbar extends ProjectToolBar implements PreferencesHandler {

    private static final long serialVersionUID = 6930248345987438576L;

    // Configuration
    private Preferences preferences;
    /**
     * Node path under Preferences.userRoot(), and the key under which the mass error in ppm is
     * stored as a double.
     */
    public static final String PREFERENCES_NODE = "com.solleren.clusterfinder.corr.AdductInterpreterToolbar";
    public static final String MASS_ACCURACY_PPM_KEY = "MASS_ACCURACY_PPM";

    // GUI elements
    private static final Icon ADD_REPEAT_ICON = SwingComponents.loadSizedIcon("addRepeat", 32);
    private static final Icon ADD_EXCHANGE_ICON = SwingComponents.loadSizedIcon("addExchange", 32);
    private static final Icon CALCULATE_ICON = SwingComponents.loadSizedIcon("calculateAnnotation", 32);
    private static final Icon SAVE_ICON = SwingComponents.loadSizedIcon("saveAnnotation", 32);
    private static final Icon CLEAR_ICON = SwingComponents.loadSizedIcon("clearAnnotation", 32);

    // Command buttons
    private JButton addRepeatButton;
    private JButton addExchangeButton;
    private JButton recalculateButton;
    private JButton acceptResultsButton;
    private JButton clearModificationsButton;
    
    private ModificationSelector chemicalModificationSelector;

    private JFormattedTextField massErrorTextField;

    /**
     * The listener goes to the superclass and to each command button, so all toolbar commands
     * arrive at one handler. buttonSize is inherited from ProjectToolBar.
     */
    public AdductInterpreterToolbar(final ActionListener listener) {
        super(listener);

        setAlignmentY(CENTER_ALIGNMENT);
        
        // "Adduct building" block
        
        chemicalModificationSelector = new ModificationSelector();
        chemicalModificationSelector.setAlignmentX(LEFT_ALIGNMENT);
        // The selector starts in positive polarity, and nothing in this class changes it.
        chemicalModificationSelector.setPolarity(Polarity.Positive);

        this.add(chemicalModificationSelector);
        addSeparator(buttonSize);
        
        JLabel label = new JLabel("Mass error, ppm");
        label.setAlignmentX(LEFT_ALIGNMENT);
        this.add(label);
        
        // The formatter comes from the shared configuration. getMassError and savePreferences
        // still parse the raw text with Double.parseDouble.
        massErrorTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
        // A maximum of 80x25 with minimum and preferred 70x20 keeps the field from stretching
        // across the toolbar.
        massErrorTextField.setMaximumSize(new Dimension(80, 25));
        massErrorTextField.setColumns(10);
        massErrorTextField.setMinimumSize(new Dimension(70, 20));
        massErrorTextField.setPreferredSize(new Dimension(70, 20));
        massErrorTextField.setAlignmentX(LEFT_ALIGNMENT);
        
        add(massErrorTextField);

        addSeparator(buttonSize);
        
        // Annotation block
        
        recalculateButton = SwingComponents.createSizedButton(this, null, CALCULATE_ICON, listener,
                ClusterFinderCommand.ASSIGN_FEATURE_ADDUCTS_COMMAND.getName(),
                ClusterFinderCommand.ASSIGN_FEATURE_ADDUCTS_COMMAND.getName(), buttonSize);
        
        acceptResultsButton = SwingComponents.createSizedButton(this, null, SAVE_ICON, listener,
                ClusterFinderCommand.ACCEPT_FEATURE_ADDUCTS_COMMAND.getName(),
                ClusterFinderCommand.ACCEPT_FEATURE_ADDUCTS_COMMAND.getName(), buttonSize);
        
        addSeparator(buttonSize);
        
        // "Clear" block
        
        clearModificationsButton = SwingComponents.createSizedButton(this, null, CLEAR_ICON, listener,
                ClusterFinderCommand.CLEAR_FEATURE_ADDUCTS_COMMAND.getName(),
                ClusterFinderCommand.CLEAR_FEATURE_ADDUCTS_COMMAND.getName(), buttonSize);

        // Set up preferences
        loadPreferences();
    }

    /**
     * Parses the field's current text, so text that is not a plain number, such as an empty field,
     * throws NumberFormatException.
     */
    public double getMassError() {
        return Double.parseDouble(massErrorTextField.getText());
    }
    
    /**
     * Double.toString renders, for example, 15 as "15.0", which getMassError parses back
     * unchanged.
     */
    public void setMassError(double massError) {
        massErrorTextField.setText(Double.toString(massError));
    }

    public ChemicalModification getChemicalModification() {
        return chemicalModificationSelector.getAdduct();
    }

    public void setChemicalModification(ChemicalModification value) {
        chemicalModificationSelector.setAdduct(value);
    }
    
    /**
     * The toolbar holds no project-dependent state, so a project or method change needs no update
     * here.
     */
    @Override
    public void refresh(ClusterFinderProject project, AssayMethod method) {
        // Nothing
    }

    /**
     * Keeps the given node, then reloads the mass error into the field through loadPreferences.
     */
    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        loadPreferences();
    }

    @Override
    public void loadPreferences() {
        // Reads from the fixed user node. When the key is absent, the default 15.0 is shown as
        // "15.0".
        preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        double massError = preferences.getDouble(MASS_ACCURACY_PPM_KEY, 15.0);
        massErrorTextField.setText(Double.toString(massError));
    }

    @Override
    public void savePreferences() {
        preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        // The text is parsed before putDouble, so unparseable text throws and leaves the stored
        // value as it was.
        preferences.putDouble(MASS_ACCURACY_PPM_KEY, Double.parseDouble(massErrorTextField.getText()));
    }
}
