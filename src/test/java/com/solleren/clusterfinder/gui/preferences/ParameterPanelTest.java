package com.solleren.clusterfinder.gui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.Component;
import java.awt.Container;
import java.text.DecimalFormat;
import java.util.Collection;

import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

/**
 * The preferences tabs edit a parameter set in place: a value typed into a row reaches the
 * parameter when the dialog validates, and a value the parameter refuses is reported and not
 * stored.
 */
class ParameterPanelTest {

    @Test
    void panelWritesBackAcceptedValuesAndRefusesValuesOutsideTheLimits() {
        DoubleParameter cutoff = new DoubleParameter("Score cutoff", 50.0, false, new DecimalFormat("#.##"));
        cutoff.setLimits(0, 100);
        // Preference loading and saving are overridden as no-ops, so only the values set in this
        // test are used.
        ParameterSet parameters = new ParameterSet(SettingsClassMap.NORMALIZATION) {
            private static final long serialVersionUID = 1L;
            { addParameter(cutoff); }
            @Override public void loadPreferences() { }
            @Override public void savePreferences() { }
        };
        ParameterPanel panel = new ParameterPanel(SettingsClassMap.NORMALIZATION, event -> { });
        panel.loadParameters(parameters);
        // The panel edits this same ParameterSet, so its values can be read back from cutoff.
        assertSame(parameters, panel.getModuleParameters());
        JFormattedTextField field = find(panel, JFormattedTextField.class);

        field.setText("42.5");
        // The typed text reaches the parameter when getValidationErrors runs.
        assertTrue(panel.getValidationErrors().isEmpty());
        assertEquals(42.5, cutoff.getDoubleValue());

        // 150 is above the limit of 100, so one error naming the parameter is expected and the
        // stored 42.5 stays.
        field.setText("150");
        Collection<String> errors = panel.getValidationErrors();
        assertEquals(1, errors.size());
        assertTrue(errors.iterator().next().contains("Score cutoff"));
        assertEquals(42.5, cutoff.getDoubleValue());

        // A lone minus sign is not a number; it is refused the same way and 42.5 stays.
        field.setText("-");
        assertEquals(1, panel.getValidationErrors().size());
        assertEquals(42.5, cutoff.getDoubleValue());
    }

    /**
     * Depth-first search for the first component of the type. Returns null when none is found.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
