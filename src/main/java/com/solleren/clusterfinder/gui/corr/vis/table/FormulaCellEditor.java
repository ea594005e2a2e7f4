/*
 * Builds the in-place editor for correlation matrix cells that hold a CorrelationDataObject. The
 * editor shows a formula button on the left and a label with the observed m/z difference. The
 * label carries a warning icon when the object has no formulas and no mass differences, and a
 * target icon otherwise. Each call to getTableCellEditorComponent highlights the edited column on
 * the CorrelationMatrixTable and stores the value, which getCellEditorValue hands back unchanged.
 * It also rewires the button so a click opens the formula search window pre-filled with that
 * cell's difference. The label and panel are static, so all instances share them.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.toolbox.FormulaSearchWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;

public class FormulaCellEditor extends DefaultCellEditor implements ActionListener {

    private static final long serialVersionUID = -1854728229084667066L;
    private static final Icon WARNING_ICON = SwingComponents.loadSizedIcon("warning", 24);
    private static final Icon TARGET_SEARCH_ICON = SwingComponents.loadSizedIcon("targetSearch", 24);
    private static final Icon FORMULA_ICON = SwingComponents.loadSizedIcon("MFG", 24);
    /**
     * Last CorrelationDataObject passed in; the button listener reads it when clicked, not when it
     * was attached.
     */
    private CorrelationDataObject dataObject;
    /**
     * Returned as-is by getCellEditorValue, so editing never changes the cell's model value.
     */
    private Object editedValue;

    /**
     * DefaultCellEditor has no no-argument constructor, so this checkbox satisfies super(); the
     * component actually shown is editorPanel.
     */
    private static final JCheckBox EDITOR_CHECKBOX = new JCheckBox();
    private static final JLabel editorLabel = new JLabel("");
    private static final JPanel editorPanel = new JPanel();

    private JButton formulaButton = new JButton("");

    public FormulaCellEditor() {
        super(EDITOR_CHECKBOX);
        editorPanel.setBorder(new LineBorder(Color.RED));
        editorPanel.setLayout(new BorderLayout(2, 2));

        // Pinning every size to 28x28 keeps the button square around the 24 px icon, since
        // BorderLayout.WEST would otherwise stretch it to the panel height.
        formulaButton.setPreferredSize(new Dimension(28, 28));
        formulaButton.setMinimumSize(new Dimension(28, 28));
        formulaButton.setMaximumSize(new Dimension(28, 28));
        formulaButton.setSize(new Dimension(28, 28));
        formulaButton.setIcon(FORMULA_ICON);
        formulaButton.setActionCommand("Generate formula");

        editorPanel.add(formulaButton, BorderLayout.WEST);
        editorPanel.add(editorLabel, BorderLayout.CENTER);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cast requires the host table to be a CorrelationMatrixTable; any other JTable throws
        // ClassCastException here.
        CorrelationMatrixTable corrTable = (CorrelationMatrixTable) table;
        corrTable.highlightColumn(column);
        editedValue = value;

        // Clearing first matters because the label is shared: a value that is not a
        // CorrelationDataObject leaves a blank label instead of the previous cell's text and icon.
        editorLabel.setText("");
        editorLabel.setIcon(null);
        // All listeners are removed before one is added, so a click opens the search once for the
        // current cell rather than once per earlier edit.
        for (ActionListener al : formulaButton.getActionListeners()) {
            formulaButton.removeActionListener(al);
        }
        if (value instanceof CorrelationDataObject) {
            dataObject = (CorrelationDataObject) value;
            // Only a strictly positive observed difference enables the button; zero or negative
            // leaves it disabled with no listener.
            if (dataObject.getObservedMzDifference() > 0) {
                formulaButton.setEnabled(true);
                formulaButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        FormulaSearchWindow searchWindow = MainWindow.getFormulaSearchWindow();
                        searchWindow.resetInput();
                        searchWindow.setVisible(true);

                        double observedMassDiff = dataObject.getObservedMzDifference();
                        int nCarbonDifference = dataObject.getCarbonDifference();
                        ChemicalModification chMod = ChemicalModificationCache.getModificationByName("M");

                        // A positive carbon difference, e.g. 2, is passed so the search accounts
                        // for two carbons; zero or negative uses the plain mass-difference search.
                        if (nCarbonDifference > 0) {
                            searchWindow.setMassDifferenceWithCarbons(observedMassDiff, chMod, nCarbonDifference);
                        } else {
                            searchWindow.setMassDifference(observedMassDiff, chMod);
                        }
                    }
                });
            } else {
                formulaButton.setEnabled(false);
            }

            editorLabel.setText(ClusterFinderConfiguration.getMzFormat().format(dataObject.getObservedMzDifference()));

            // The warning shows only when both collections are empty; a single formula or a single
            // mass difference is enough for the target icon.
            if (dataObject.getFormulas().isEmpty() && dataObject.getMassDifferences().isEmpty()) {
                editorLabel.setIcon(WARNING_ICON);
                editorLabel.setToolTipText("Mass difference un-explained");
            } else {
                editorLabel.setIcon(TARGET_SEARCH_ICON);
                editorLabel.setToolTipText("Mass difference has possible explanation");
            }
            // Revalidate so the layout recomputes the label width after its text and icon change.
            editorPanel.revalidate();
        }

        return editorPanel;
    }

    @Override
    public Object getCellEditorValue() {
        // The value of the cell being edited, whatever its type.
        return editedValue;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }


}
