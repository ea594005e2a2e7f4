/*
 * Drives three preference editors without showing them: a ParameterPanel bound to a one-parameter
 * set, an AdductTable with a column filter, and the element-limits editor with a change listener
 * attached. Each test changes a widget or a table model directly and then reads back the
 * parameter, the selection or the listener count. The find helper walks the Swing component tree
 * to reach the first widget of a given type.
 */
package com.solleren.clusterfinder.gui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.config.parameters.gui.AdductTable;
import com.solleren.clusterfinder.main.config.parameters.gui.AdductTableModel;
import com.solleren.clusterfinder.main.config.parameters.gui.ElementLimitsParameterGui;

import java.awt.Component;
import java.awt.Container;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The preferences tabs edit a parameter set in place: a value typed into a row reaches the
 * parameter when the dialog validates, and a value the parameter refuses is reported and not
 * stored.
 */
class ParameterPanelTest {

    @Test
    void panelWritesBackAcceptedValuesAndRefusesValuesOutsideTheLimits() {
        // The cutoff starts at 50, and setLimits(0, 100) sets the range that 150 later falls
        // outside of.
        DoubleParameter cutoff = new DoubleParameter("Score cutoff", 50.0, false, new DecimalFormat("#.##"));
        cutoff.setLimits(0, 100);
        // An anonymous set adds the cutoff in an instance initializer and turns loadPreferences
        // and savePreferences into no-ops, so the test neither reads nor writes stored
        // preferences.
        ParameterSet parameters = new ParameterSet(SettingsClassMap.NORMALIZATION) {
            private static final long serialVersionUID = 1L;
            { addParameter(cutoff); }
            @Override public void loadPreferences() { }
            @Override public void savePreferences() { }
        };
        // The listener does nothing; the panel is observed only through getModuleParameters and
        // getValidationErrors.
        ParameterPanel panel = new ParameterPanel(SettingsClassMap.NORMALIZATION, event -> { });
        panel.loadParameters(parameters);
        assertSame(parameters, panel.getModuleParameters());
        // The set holds one parameter, so the first formatted text field in the panel is the
        // cutoff's editor.
        JFormattedTextField field = find(panel, JFormattedTextField.class);

        field.setText("42.5");
        // 42.5 is inside 0–100, so validation reports nothing and the value reaches the parameter.
        assertTrue(panel.getValidationErrors().isEmpty());
        assertEquals(42.5, cutoff.getDoubleValue());

        // 150 is above the upper limit of 100. The expected result is one error naming the
        // parameter, and the parameter keeps the earlier 42.5.
        field.setText("150");
        Collection<String> errors = panel.getValidationErrors();
        assertEquals(1, errors.size());
        assertTrue(errors.iterator().next().contains("Score cutoff"));
        assertEquals(42.5, cutoff.getDoubleValue());

        // A lone minus sign does not parse as a number, so it is also one error and leaves 42.5 in
        // place.
        field.setText("-");
        assertEquals(1, panel.getValidationErrors().size());
        assertEquals(42.5, cutoff.getDoubleValue());
    }

    @Test
    void adductsCheckedButHiddenByTheColumnFilterStaySelected() {
        // Filtering on oligomer 1 later leaves only one of these two rows visible.
        ChemicalModification protonated = new ChemicalModification("[M+H]+", "[M+H]+", 1, 1, ModificationType.ADDUCT);
        ChemicalModification dimer = new ChemicalModification("[2M+H]+", "[2M+H]+", 1, 2, ModificationType.ADDUCT);
        // The anonymous subclass adds a helper that types into the filter header. thf is used as
        // it stands, and the column name is turned into an index through the table's
        // AdductTableModel.
        var table = new AdductTable() {
            private static final long serialVersionUID = 1L;
            void typeFilter(String column, Object content) {
                thf.getFilterEditor(((AdductTableModel) getModel()).getColumnIndex(column)).setContent(content);
            }
        };
        // Both adducts are passed as the full list and as the selection, so both start checked.
        table.setTableModelFromAdductList(List.of(protonated, dimer), List.of(protonated, dimer));
        table.typeFilter(AdductTableModel.OLIGOMER_COLUMN, 1);
        assertEquals(1, table.getRowCount());

        // Selection is compared as sets, so order does not matter, and it must still include the
        // row the filter hides.
        assertEquals(Set.of(protonated, dimer), Set.copyOf(table.getSelectedAdducts()));
    }

    @Test
    void loadingElementLimitsIsNoEditAndAnEditIsReportedOnce() {
        ElementLimitsParameter limits = new ElementLimitsParameter("Elements", ElementLimit.defaults(), false);
        ElementLimitsParameterGui gui = new ElementLimitsParameterGui(limits);
        AtomicInteger events = new AtomicInteger();
        limits.addListener(event -> events.incrementAndGet());

        // Loading the encoded defaults into the editor counts as a load, not an edit, so the count
        // must stay at zero.
        gui.setValue(ElementLimit.encode(ElementLimit.defaults()));
        assertEquals(0, events.get());

        // Writing false into row 0, column 1 through the table model is an edit and must be
        // reported exactly once.
        find(gui, JTable.class).getModel().setValueAt(false, 0, 1);
        assertEquals(1, events.get());
    }

    /**
     * Searches the tree depth first. A component is checked against the type before its children
     * are searched, and earlier siblings come before later ones. Returns the first match, or null
     * when nothing in the tree matches.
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
