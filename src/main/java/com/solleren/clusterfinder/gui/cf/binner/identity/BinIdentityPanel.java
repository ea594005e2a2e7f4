/*
 * Shows a bin's original identification and a candidate new identification in a dockable panel,
 * with a modification selector between them. showBin clears everything, stores the bin, and fills
 * the upper panel from the bin's primary identity and adduct. showNewIdentity fills the lower
 * panel and reads the stored bin, so it must run after showBin. Neutral masses come from parsing a
 * formula string with CDK and taking its monoisotopic mass; without a formula they are derived
 * from the bin's observed m/z and an adduct. Whenever the code sets the selector's adduct itself,
 * it detaches the shared item listener first, so events raised by those updates do not reach it.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.ModificationSelector;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Panel for displaying information about original and modified features
 */
public class BinIdentityPanel extends DefaultSingleCDockable implements ActionListener {

    /**
     * Shared by every instance; loaded once at class initialisation as a 16-pixel icon and passed
     * to the dockable as its title icon.
     */
    private static final Icon binIcon = SwingComponents.loadSizedIcon("binInfo", 16);
    private JTextField nameField;
    private JButton editNameButton;
    private ModificationSelector chemicalModificationSelector;
    /**
     * Bin last passed to showBin, and the only source of the observed m/z and carbon count that
     * showNewIdentity compares against; clearFields sets it to null.
     */
    private IROAFeatureBin activeBin;
    /**
     * Compound identity of the bin's primary identity, captured in showBin and reset to null by
     * clearFields.
     */
    private CompoundIdentity selectedIdentity;
    /**
     * Compound identity of the candidate last shown by showNewIdentity; both clearFields and
     * clearNewIdentity reset it to null.
     */
    private CompoundIdentity newIdentity;
    /**
     * Receives modification events from the selector. It is the same object that showBin casts to
     * BinIdentityEditorDialog when auto-selection is requested.
     */
    private ItemListener itemListener;
    private JLabel originalFormulaLabel;
    private JLabel chargeLabel;
    private JTextField newNameField;
    private JLabel newFormulaLabel;
    private JLabel newPpmLabel;
    private JLabel ppmLabel;
    private JLabel newNeutralMassLabel;
    private JLabel newMzLabel;
    private JLabel newCarbonsWithAdductLabel;
    private JLabel carbonsWithAdductLabel;
    private JLabel mzLabel;
    private JLabel neutralMassLabel;
    private JLabel neutralCarbonsLabel;
    private JLabel newNeutralCarbonsLabel;
    private JLabel observedFormulaLabel;

    /**
     * Builds three stacked sections: original identification, modification selector and new
     * identification. Every value label starts empty until showBin or showNewIdentity fills it.
     */
    public BinIdentityPanel(ItemListener itemListener) {
        // Title, icon and title text, with no id for the fourth argument. The dockable may only be
        // minimised, maximised or stacked.
        super("Bin identity data", binIcon, "Bin identity data", null,
                DefaultCDockable.Permissions.MIN_MAX_STACK
        );

        // The user cannot close this dockable, so the panel's fields stay reachable for the whole
        // session.
        setCloseable(false);
        this.itemListener = itemListener;

        setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        // A 20-pixel margin on every side separates the three sections from the dock frame.
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        getContentPane().add(panel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
        // Each section spans all five columns (gridwidth 5 below), so the column weights only
        // govern how the sections stretch horizontally as one block.
        gbl_panel.columnWeights = new double[]{1.0, 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        // Rows 0 and 2 (original and new identification) share any extra height equally. Row 1,
        // the selector, keeps its preferred height.
        gbl_panel.rowWeights = new double[]{1.0, 0.0, 1.0, Double.MIN_VALUE};
        panel.setLayout(gbl_panel);

        chemicalModificationSelector = new ModificationSelector();
        chemicalModificationSelector.setBorder(new CompoundBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Suggested modification", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)), new EmptyBorder(10, 10, 10, 10)));
        // Registered here so user choices in the selector reach the listener from the start.
        // showBin, setModification and showNewIdentity briefly remove it and add it back.
        chemicalModificationSelector.addModificationListener(itemListener);

        JPanel panel_1 = new JPanel();
        panel_1.setBorder(new CompoundBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Original identification", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)), new EmptyBorder(10, 10, 10, 10)));
        GridBagConstraints gbc_panel_1 = new GridBagConstraints();
        gbc_panel_1.insets = new Insets(0, 0, 5, 0);
        gbc_panel_1.gridwidth = 5;
        gbc_panel_1.fill = GridBagConstraints.BOTH;
        gbc_panel_1.gridx = 0;
        gbc_panel_1.gridy = 0;
        // Row 0 of the outer grid holds the original identification; fill BOTH lets it take the
        // height granted by rowWeights.
        panel.add(panel_1, gbc_panel_1);
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        // Column 1 has a 119-pixel minimum so the name field and the value labels keep a usable
        // width even when empty.
        gbl_panel_1.columnWidths = new int[]{0, 119, 0, 0, 0};
        gbl_panel_1.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
        gbl_panel_1.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        panel_1.setLayout(gbl_panel_1);

        JLabel lblName = new JLabel("Name ");
        GridBagConstraints gbc_lblName = new GridBagConstraints();
        gbc_lblName.anchor = GridBagConstraints.EAST;
        gbc_lblName.insets = new Insets(0, 0, 5, 5);
        gbc_lblName.gridx = 0;
        gbc_lblName.gridy = 0;
        panel_1.add(lblName, gbc_lblName);

        nameField = new JTextField();
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.gridwidth = 2;
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.insets = new Insets(0, 0, 5, 5);
        gbc_textField.gridx = 1;
        gbc_textField.gridy = 0;
        panel_1.add(nameField, gbc_textField);
        // Values are shown bold to stand apart from their captions. A null colour is passed, so
        // the foreground colour is left to applyFontAndColor.
        SwingComponents.applyFontAndColor((Component) nameField, (Color) null, Font.BOLD);
        // Read-only by default; only the Edit button in actionPerformed makes it editable.
        nameField.setEditable(false);
        nameField.setColumns(10);

        editNameButton = new JButton("Edit");
        GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
        gbc_btnNewButton.insets = new Insets(0, 0, 5, 0);
        gbc_btnNewButton.gridx = 3;
        gbc_btnNewButton.gridy = 0;
        panel_1.add(editNameButton, gbc_btnNewButton);
        // The button's command string is what actionPerformed compares to decide whether to unlock
        // or lock the name field.
        editNameButton.setActionCommand(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName());
        // The panel listens to its own button, so all name-field locking happens in
        // actionPerformed.
        editNameButton.addActionListener(this);

        JLabel lblCompoundFormula = new JLabel("Compound formula");
        GridBagConstraints gbc_lblCompoundFormula = new GridBagConstraints();
        gbc_lblCompoundFormula.anchor = GridBagConstraints.EAST;
        gbc_lblCompoundFormula.insets = new Insets(0, 0, 5, 5);
        gbc_lblCompoundFormula.gridx = 0;
        gbc_lblCompoundFormula.gridy = 1;
        panel_1.add(lblCompoundFormula, gbc_lblCompoundFormula);

        originalFormulaLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) originalFormulaLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_lblC = new GridBagConstraints();
        gbc_lblC.anchor = GridBagConstraints.WEST;
        gbc_lblC.insets = new Insets(0, 0, 5, 5);
        gbc_lblC.gridx = 1;
        gbc_lblC.gridy = 1;
        panel_1.add(originalFormulaLabel, gbc_lblC);

        JLabel lblObservedFormula = new JLabel("Observed formula");
        GridBagConstraints gbc_lblObservedFormula = new GridBagConstraints();
        gbc_lblObservedFormula.anchor = GridBagConstraints.EAST;
        gbc_lblObservedFormula.insets = new Insets(0, 0, 5, 5);
        gbc_lblObservedFormula.gridx = 2;
        gbc_lblObservedFormula.gridy = 1;
        panel_1.add(lblObservedFormula, gbc_lblObservedFormula);

        observedFormulaLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) observedFormulaLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_lblC_1 = new GridBagConstraints();
        gbc_lblC_1.insets = new Insets(0, 0, 5, 0);
        gbc_lblC_1.gridx = 3;
        gbc_lblC_1.gridy = 1;
        // Unlike the other value labels, this one sets no anchor, so it is centred in its cell.
        panel_1.add(observedFormulaLabel, gbc_lblC_1);

        JLabel lblMassError = new JLabel("Mass error, ppm ");
        GridBagConstraints gbc_lblMassError = new GridBagConstraints();
        gbc_lblMassError.anchor = GridBagConstraints.EAST;
        gbc_lblMassError.insets = new Insets(0, 0, 5, 5);
        gbc_lblMassError.gridx = 0;
        gbc_lblMassError.gridy = 2;
        panel_1.add(lblMassError, gbc_lblMassError);

        ppmLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) ppmLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_1 = new GridBagConstraints();
        gbc_label_1.anchor = GridBagConstraints.WEST;
        gbc_label_1.insets = new Insets(0, 0, 5, 5);
        gbc_label_1.gridx = 1;
        gbc_label_1.gridy = 2;
        panel_1.add(ppmLabel, gbc_label_1);

        JLabel lblCharge = new JLabel("Charge");
        GridBagConstraints gbc_lblCharge = new GridBagConstraints();
        gbc_lblCharge.anchor = GridBagConstraints.EAST;
        gbc_lblCharge.insets = new Insets(0, 0, 5, 5);
        gbc_lblCharge.gridx = 2;
        gbc_lblCharge.gridy = 2;
        panel_1.add(lblCharge, gbc_lblCharge);

        chargeLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) chargeLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_3 = new GridBagConstraints();
        gbc_label_3.anchor = GridBagConstraints.WEST;
        gbc_label_3.insets = new Insets(0, 0, 5, 0);
        gbc_label_3.gridx = 3;
        gbc_label_3.gridy = 2;
        panel_1.add(chargeLabel, gbc_label_3);

        JLabel lblMz = new JLabel("M/Z");
        GridBagConstraints gbc_lblMz = new GridBagConstraints();
        gbc_lblMz.anchor = GridBagConstraints.EAST;
        gbc_lblMz.insets = new Insets(0, 0, 5, 5);
        gbc_lblMz.gridx = 0;
        gbc_lblMz.gridy = 3;
        panel_1.add(lblMz, gbc_lblMz);

        mzLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) mzLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_4 = new GridBagConstraints();
        gbc_label_4.anchor = GridBagConstraints.WEST;
        gbc_label_4.insets = new Insets(0, 0, 5, 5);
        gbc_label_4.gridx = 1;
        gbc_label_4.gridy = 3;
        panel_1.add(mzLabel, gbc_label_4);

        JLabel lblCarbonswithAdduct = new JLabel("# carbons (with adduct)");
        GridBagConstraints gbc_lblCarbonswithAdduct = new GridBagConstraints();
        gbc_lblCarbonswithAdduct.anchor = GridBagConstraints.EAST;
        gbc_lblCarbonswithAdduct.insets = new Insets(0, 0, 5, 5);
        gbc_lblCarbonswithAdduct.gridx = 2;
        gbc_lblCarbonswithAdduct.gridy = 3;
        panel_1.add(lblCarbonswithAdduct, gbc_lblCarbonswithAdduct);

        carbonsWithAdductLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) carbonsWithAdductLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_5 = new GridBagConstraints();
        gbc_label_5.anchor = GridBagConstraints.WEST;
        gbc_label_5.insets = new Insets(0, 0, 5, 0);
        gbc_label_5.gridx = 3;
        gbc_label_5.gridy = 3;
        panel_1.add(carbonsWithAdductLabel, gbc_label_5);

        JLabel lblNeutralMass = new JLabel("Neutral mass");
        GridBagConstraints gbc_lblNeutralMass = new GridBagConstraints();
        gbc_lblNeutralMass.anchor = GridBagConstraints.EAST;
        // The bottom row drops the 5-pixel bottom inset the rows above use, because no row follows
        // it.
        gbc_lblNeutralMass.insets = new Insets(0, 0, 0, 5);
        gbc_lblNeutralMass.gridx = 0;
        gbc_lblNeutralMass.gridy = 4;
        panel_1.add(lblNeutralMass, gbc_lblNeutralMass);

        neutralMassLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) neutralMassLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_2 = new GridBagConstraints();
        gbc_label_2.insets = new Insets(0, 0, 0, 5);
        gbc_label_2.anchor = GridBagConstraints.WEST;
        gbc_label_2.gridx = 1;
        gbc_label_2.gridy = 4;
        panel_1.add(neutralMassLabel, gbc_label_2);

        JLabel lblNumber = new JLabel("# carbons (neutral)");
        GridBagConstraints gbc_lblNumber = new GridBagConstraints();
        gbc_lblNumber.anchor = GridBagConstraints.EAST;
        gbc_lblNumber.insets = new Insets(0, 0, 0, 5);
        gbc_lblNumber.gridx = 2;
        gbc_lblNumber.gridy = 4;
        panel_1.add(lblNumber, gbc_lblNumber);

        neutralCarbonsLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) neutralCarbonsLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.anchor = GridBagConstraints.WEST;
        gbc_label.gridx = 3;
        gbc_label.gridy = 4;
        panel_1.add(neutralCarbonsLabel, gbc_label);

        GridBagConstraints gbc_panel_3 = new GridBagConstraints();
        gbc_panel_3.insets = new Insets(0, 0, 5, 0);
        gbc_panel_3.gridwidth = 5;
        gbc_panel_3.fill = GridBagConstraints.BOTH;
        gbc_panel_3.gridx = 0;
        gbc_panel_3.gridy = 1;
        // Row 1 of the outer grid holds the modification selector, between the original and new
        // identification sections.
        panel.add(chemicalModificationSelector, gbc_panel_3);

        JPanel panel_2 = new JPanel();
        panel_2.setBorder(new CompoundBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "New identification", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)), new EmptyBorder(10, 10, 10, 10)));
        GridBagConstraints gbc_panel_2 = new GridBagConstraints();
        gbc_panel_2.gridwidth = 5;
        gbc_panel_2.fill = GridBagConstraints.BOTH;
        gbc_panel_2.gridx = 0;
        gbc_panel_2.gridy = 2;
        // Row 2 of the outer grid holds the new identification. It has no bottom inset because it
        // is the last section.
        panel.add(panel_2, gbc_panel_2);
        GridBagLayout gbl_panel_2 = new GridBagLayout();
        gbl_panel_2.columnWidths = new int[]{0, 0, 0, 0, 0};
        gbl_panel_2.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
        // Only value columns 1 and 3 grow, so captions in columns 0 and 2 stay at their natural
        // width.
        gbl_panel_2.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
        gbl_panel_2.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        panel_2.setLayout(gbl_panel_2);

        JLabel lblName_1 = new JLabel("Name ");
        GridBagConstraints gbc_lblName_1 = new GridBagConstraints();
        gbc_lblName_1.insets = new Insets(0, 0, 5, 5);
        gbc_lblName_1.anchor = GridBagConstraints.EAST;
        gbc_lblName_1.gridx = 0;
        gbc_lblName_1.gridy = 0;
        panel_2.add(lblName_1, gbc_lblName_1);

        newNameField = new JTextField();
        // New-identification values are drawn in blue to set them apart from the original values
        // above.
        SwingComponents.applyFontAndColor(newNameField, Color.blue, Font.BOLD);
        newNameField.setEditable(false);
        newNameField.setColumns(10);
        GridBagConstraints gbc_textField_1 = new GridBagConstraints();
        gbc_textField_1.gridwidth = 3;
        gbc_textField_1.insets = new Insets(0, 0, 5, 0);
        gbc_textField_1.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField_1.gridx = 1;
        gbc_textField_1.gridy = 0;
        panel_2.add(newNameField, gbc_textField_1);

        JLabel lblNewLabel = new JLabel("Formula");
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 1;
        panel_2.add(lblNewLabel, gbc_lblNewLabel);

        newFormulaLabel = new JLabel("");
        SwingComponents.applyFontAndColor(newFormulaLabel, Color.blue, Font.BOLD);
        GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
        gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel_1.gridx = 1;
        gbc_lblNewLabel_1.gridy = 1;
        panel_2.add(newFormulaLabel, gbc_lblNewLabel_1);

        JLabel lblMassError_1 = new JLabel("Mass error, ppm ");
        GridBagConstraints gbc_lblMassError_1 = new GridBagConstraints();
        gbc_lblMassError_1.anchor = GridBagConstraints.EAST;
        gbc_lblMassError_1.insets = new Insets(0, 0, 5, 5);
        gbc_lblMassError_1.gridx = 0;
        gbc_lblMassError_1.gridy = 2;
        panel_2.add(lblMassError_1, gbc_lblMassError_1);

        newPpmLabel = new JLabel("");
        // The new mass error is drawn in red, so it stands out next to the blue name and formula.
        SwingComponents.applyFontAndColor(newPpmLabel, Color.red, Font.BOLD);
        GridBagConstraints gbc_label_6 = new GridBagConstraints();
        gbc_label_6.insets = new Insets(0, 0, 5, 5);
        gbc_label_6.anchor = GridBagConstraints.WEST;
        gbc_label_6.gridx = 1;
        gbc_label_6.gridy = 2;
        panel_2.add(newPpmLabel, gbc_label_6);

        JLabel lblMz_1 = new JLabel("M/Z");
        GridBagConstraints gbc_lblMz_1 = new GridBagConstraints();
        gbc_lblMz_1.anchor = GridBagConstraints.EAST;
        gbc_lblMz_1.insets = new Insets(0, 0, 5, 5);
        gbc_lblMz_1.gridx = 0;
        gbc_lblMz_1.gridy = 3;
        panel_2.add(lblMz_1, gbc_lblMz_1);

        newMzLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) newMzLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_8 = new GridBagConstraints();
        gbc_label_8.anchor = GridBagConstraints.WEST;
        gbc_label_8.insets = new Insets(0, 0, 5, 5);
        gbc_label_8.gridx = 1;
        gbc_label_8.gridy = 3;
        panel_2.add(newMzLabel, gbc_label_8);

        JLabel lblCarbonswithAdduct_1 = new JLabel("# carbons (with adduct)");
        GridBagConstraints gbc_lblCarbonswithAdduct_1 = new GridBagConstraints();
        gbc_lblCarbonswithAdduct_1.anchor = GridBagConstraints.EAST;
        gbc_lblCarbonswithAdduct_1.insets = new Insets(0, 0, 5, 5);
        gbc_lblCarbonswithAdduct_1.gridx = 2;
        gbc_lblCarbonswithAdduct_1.gridy = 3;
        panel_2.add(lblCarbonswithAdduct_1, gbc_lblCarbonswithAdduct_1);

        newCarbonsWithAdductLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) newCarbonsWithAdductLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_9 = new GridBagConstraints();
        gbc_label_9.anchor = GridBagConstraints.WEST;
        gbc_label_9.insets = new Insets(0, 0, 5, 0);
        gbc_label_9.gridx = 3;
        gbc_label_9.gridy = 3;
        panel_2.add(newCarbonsWithAdductLabel, gbc_label_9);

        JLabel lblNeutralMass_1 = new JLabel("Neutral mass");
        GridBagConstraints gbc_lblNeutralMass_1 = new GridBagConstraints();
        gbc_lblNeutralMass_1.anchor = GridBagConstraints.EAST;
        gbc_lblNeutralMass_1.insets = new Insets(0, 0, 0, 5);
        gbc_lblNeutralMass_1.gridx = 0;
        gbc_lblNeutralMass_1.gridy = 4;
        panel_2.add(lblNeutralMass_1, gbc_lblNeutralMass_1);

        newNeutralMassLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) newNeutralMassLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_7 = new GridBagConstraints();
        gbc_label_7.insets = new Insets(0, 0, 0, 5);
        gbc_label_7.anchor = GridBagConstraints.WEST;
        gbc_label_7.gridx = 1;
        gbc_label_7.gridy = 4;
        panel_2.add(newNeutralMassLabel, gbc_label_7);

        JLabel lblNumber_1 = new JLabel("# carbons (neutral)");
        GridBagConstraints gbc_lblNumber_1 = new GridBagConstraints();
        gbc_lblNumber_1.anchor = GridBagConstraints.EAST;
        gbc_lblNumber_1.insets = new Insets(0, 0, 0, 5);
        gbc_lblNumber_1.gridx = 2;
        gbc_lblNumber_1.gridy = 4;
        panel_2.add(lblNumber_1, gbc_lblNumber_1);

        newNeutralCarbonsLabel = new JLabel("");
        SwingComponents.applyFontAndColor((Component) newNeutralCarbonsLabel, (Color) null, Font.BOLD);
        GridBagConstraints gbc_label_10 = new GridBagConstraints();
        gbc_label_10.anchor = GridBagConstraints.WEST;
        gbc_label_10.gridx = 3;
        gbc_label_10.gridy = 4;
        panel_2.add(newNeutralCarbonsLabel, gbc_label_10);
    }

    /**
     * Passes the flag straight to the selector's setSelectionEnabled; the panel keeps no state of
     * its own for it.
     */
    public void setSelectorEnabled(boolean selected) {
        chemicalModificationSelector.setSelectionEnabled(selected);
    }

    /**
     * Toggles between two states. Unlocked makes the name field editable and relabels the button
     * "Lock". Locked makes the field read-only and relabels it "Edit".
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The command is read from the event, not the button. Changing the button's command in
        // this branch therefore only affects the next click, not the second check below.
        if (e.getActionCommand().equals(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName())) {
            nameField.setEditable(true);
            editNameButton.setActionCommand(ClusterFinderCommand.LOCK_BIN_NAME_EDITOR_COMMAND.getName());
            editNameButton.setText("Lock");
        }

        if (e.getActionCommand().equals(ClusterFinderCommand.LOCK_BIN_NAME_EDITOR_COMMAND.getName())) {
            nameField.setEditable(false);
            editNameButton.setActionCommand(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName());
            editNameButton.setText("Edit");
        }
    }

    /**
     * Cleanup values
     */
    public void clearFields() {
        // Empties every value shown in both sections and drops the stored bin and identities.
        // showBin calls this first, so nothing from a previously shown bin survives.
        nameField.setText("");
        originalFormulaLabel.setText("");
        observedFormulaLabel.setText("");
        ppmLabel.setText("");

        newNameField.setText("");
        newFormulaLabel.setText("");
        newPpmLabel.setText("");

        carbonsWithAdductLabel.setText("");
        mzLabel.setText("");
        neutralMassLabel.setText("");

        newCarbonsWithAdductLabel.setText("");
        newMzLabel.setText("");
        newNeutralMassLabel.setText("");

        neutralCarbonsLabel.setText("");
        newNeutralCarbonsLabel.setText("");

        activeBin = null;
        selectedIdentity = null;
        newIdentity = null;
        // Deactivates the selector. showBin later makes it selectable again once a bin is loaded.
        chemicalModificationSelector.setActive(false);
    }

    /**
     * Resets only the lower section and the stored candidate. The original identification, the
     * stored bin and the selector's adduct are left as they are.
     */
    public void clearNewIdentity() {
        newNameField.setText("");
        newFormulaLabel.setText("");
        newPpmLabel.setText("");

        newCarbonsWithAdductLabel.setText("");
        newMzLabel.setText("");
        newNeutralMassLabel.setText("");
        newNeutralCarbonsLabel.setText("");

        // Nulls only the stored candidate. showNewIdentity still works afterwards, because it
        // reads activeBin, which stays set.
        newIdentity =  null;
    }

    /**
     * Writes the name directly, bypassing the Edit/Lock state. This works even while the field is
     * read-only.
     */
    public void setBinName(String binName) {
        nameField.setText(binName);
    }

    /**
     * Sets the original-formula label only; no mass or ppm value is recomputed from it.
     */
    public void setFormula(String formula) {
        originalFormulaLabel.setText(formula);
    }

    /**
     * Text is shown as given; unlike showBin, no modification is applied to derive it.
     */
    public void setObservedFormula(String formula) {
        observedFormulaLabel.setText(formula);
    }

    /**
     * Formats with the shared ppm format from the configuration, the same format showBin uses.
     */
    public void setPpmError(double ppmError) {
        ppmLabel.setText(ClusterFinderConfiguration.getPpmFormat().format(ppmError));
    }

    /**
     * Shows the original identification of the given bin.
     *
     * @param activeBin the bin to show
     * @param autoSelect whether the bin's adduct is also passed on to the item listener
     */
    public void showBin(final IROAFeatureBin activeBin, boolean autoSelect) {
        // prepare panel
        clearFields();

        // The bin must be non-null and have a primary identity; the next line dereferences both.
        this.activeBin = activeBin;
        MsFeatureIdentity primaryIdentity = this.activeBin.getPrimaryIdentity();

        selectedIdentity = primaryIdentity.getCompoundIdentity();

        // assign name, formula, ppm
        nameField.setText(primaryIdentity.getIdentityName());

        // Stays 0 when the identity has no formula. Later steps use 0 as the signal to skip the
        // ppm calculation and derive the mass from m/z instead.
        double neutralMass = 0;
        ChemicalModification adduct = activeBin.getPrimaryAdduct();

        // Formula-dependent values (original formula, neutral mass, observed formula) are filled
        // only when a formula string exists; otherwise those labels stay empty.
        if (primaryIdentity.getCompoundIdentity().getFormula() != null) {
            originalFormulaLabel.setText(primaryIdentity.getCompoundIdentity().getFormula());
            // CDK parses the formula string and sums monoisotopic masses. For example, "C6H12O6"
            // gives about 180.063.
            neutralMass = MolecularFormulaManipulator.getMass(
                    MolecularFormulaManipulator.getMolecularFormula(
                            primaryIdentity.getCompoundIdentity().getFormula(), DefaultChemObjectBuilder.getInstance()
                    ),
                    MolecularFormulaManipulator.MonoIsotopic
            );

            // Observed formula is the compound formula with the bin's primary adduct applied. A
            // null result leaves the observed-formula label empty.
            IMolecularFormula observedFormula = FormulaUtils2.applyModification(primaryIdentity.getCompoundIdentity().getFormula(), adduct);
            if (observedFormula != null) {
                observedFormulaLabel.setText(MolecularFormulaManipulator.getString(observedFormula));
            }
        }

        // Charge is taken from the bin itself, not from the adduct or the formula.
        chargeLabel.setText(Integer.toString(this.activeBin.getCharge()));

        // Defaults to 0, so a bin without a formula shows a mass error of 0 in the configured
        // format.
        double ppm = 0;
        // The theoretical m/z comes from the formula's neutral mass plus the adduct. It is then
        // compared with the bin's measured monoisotopic m/z.
        if (neutralMass > 0) {
            double theoreticalMz = SpectrumUtils.toMz(neutralMass, adduct);
            ppm = SpectrumUtils.ppmError(this.activeBin.getMonoisotopicMz(), theoreticalMz);
        }

        // Overwrites the blank left by clearFields; the value is always written, including the 0
        // fallback.
        ppmLabel.setText(ClusterFinderConfiguration.getPpmFormat().format(ppm));

        // show current adduct and auto select if needed
        chemicalModificationSelector.removeModificationListener(itemListener);
        // The listener was removed just above and is re-added right after. This way, showing the
        // bin's own adduct is not passed on as a modification event.
        chemicalModificationSelector.setAdduct(adduct);
        chemicalModificationSelector.addModificationListener(itemListener);
        // Re-enables selection after clearFields deactivated the selector.
        chemicalModificationSelector.setSelectable(true);

        // When auto-selection is requested, the item listener must be a BinIdentityEditorDialog,
        // because it is cast to that type. Its applyModification then receives the bin's primary
        // adduct.
        if (autoSelect) {
            ((BinIdentityEditorDialog) itemListener).applyModification(adduct);
        }

        // assign carbons with adduct
        carbonsWithAdductLabel.setText(Integer.toString(this.activeBin.getNumberOfCarbons()));

        // assign precursor m/z
        mzLabel.setText(ClusterFinderConfiguration.getMzFormat().format(this.activeBin.getMonoisotopicMz()));

        // Without a formula, the neutral mass is computed backwards from the bin's measured m/z
        // and primary adduct, so the label is never left empty.
        if (neutralMass == 0) {
            // Uses the same adduct as earlier in the method, read again from the bin.
            neutralMass = SpectrumUtils.toNeutralMass(this.activeBin.getMonoisotopicMz(), this.activeBin.getPrimaryAdduct());
        }

        // assign neutral mass
        neutralMassLabel.setText(ClusterFinderConfiguration.getMzFormat().format(neutralMass));

        // assign carbons without adduct
        int carbs = FormulaUtils2.getUnmodifiedCarbonCount(this.activeBin.getNumberOfCarbons(), activeBin.getPrimaryAdduct());
        // The count shown has the primary adduct's carbons removed from the bin's carbon count by
        // getUnmodifiedCarbonCount.
        neutralCarbonsLabel.setText(Integer.toString(carbs));
    }

    /**
     * Returns whatever the selector currently holds. This may be an adduct set in code through
     * showBin, setModification or showNewIdentity, not only a user choice.
     */
    public ChemicalModification getSelectedModification() {
        return chemicalModificationSelector.getSelectedModification();
    }

    /**
     * Returns the field text with leading and trailing whitespace removed, whether or not the
     * field is currently editable.
     */
    public String getBinName() {
        return nameField.getText().trim();
    }

    /**
     * Same detach, set and re-attach sequence as in showBin, so this call does not notify the item
     * listener. Unlike showBin, it leaves the selector's selectable state unchanged.
     */
    public void setModification(ChemicalModification adduct) {
        chemicalModificationSelector.removeModificationListener(itemListener);
        chemicalModificationSelector.setAdduct(adduct);
        chemicalModificationSelector.addModificationListener(itemListener);
    }

    /**
     * Fills the lower section from the candidate and its primary adduct. It requires a prior
     * showBin, because the ppm and the fallbacks read activeBin.
     */
    public void showNewIdentity(MsFeatureIdentity newIdentity) {
        // Only the compound part is stored; the candidate's adduct is passed to the selector below
        // instead.
        this.newIdentity = newIdentity.getCompoundIdentity();

        newNameField.setText(newIdentity.getIdentityName());
        // All three default to 0. Without a formula, both the new ppm and the new m/z labels show
        // a formatted 0.
        double neutralMass = 0;
        double mz = 0;
        double ppm = 0;
        if (newIdentity.getCompoundIdentity().getFormula() != null) {
            newFormulaLabel.setText(newIdentity.getCompoundIdentity().getFormula());
            // Same CDK monoisotopic-mass calculation as in showBin, applied to the candidate's
            // formula.
            neutralMass = MolecularFormulaManipulator.getMass(
                    MolecularFormulaManipulator.getMolecularFormula(
                            newIdentity.getCompoundIdentity().getFormula(), DefaultChemObjectBuilder.getInstance()
                    ),
                    MolecularFormulaManipulator.MonoIsotopic
            );
        }

        // The candidate's theoretical m/z uses its own primary adduct. The ppm compares the
        // original bin's measured m/z against that value.
        if (neutralMass > 0) {
            mz = SpectrumUtils.toMz(neutralMass, newIdentity.getPrimaryAdduct());
            // activeBin must be set here; after clearFields it is null.
            ppm = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(),  mz);
        }

        // The ppm label is always rewritten, including the 0 fallback for a candidate without a
        // formula.
        newPpmLabel.setText(ClusterFinderConfiguration.getPpmFormat().format(ppm));

        // The selector is switched to the candidate's adduct with the listener detached. The
        // change therefore does not start another round of modification events.
        chemicalModificationSelector.removeModificationListener(itemListener);
        chemicalModificationSelector.setAdduct(newIdentity.getPrimaryAdduct());
        chemicalModificationSelector.addModificationListener(itemListener);

        // Carbons of the candidate formula after its adduct is applied. A negative value is
        // treated as no result.
        int carbonsWithAdduct = FormulaUtils2.getCarbonCountAfterModification(newIdentity.getCompoundIdentity().getFormula(), newIdentity.getPrimaryAdduct());
        if (carbonsWithAdduct < 0) {
            // Falls back to the bin's measured carbon count. For example, if the bin has 6 carbons
            // and no count can be derived, 6 is shown.
            carbonsWithAdduct = activeBin.getNumberOfCarbons();
        }

        newCarbonsWithAdductLabel.setText(Integer.toString(carbonsWithAdduct));

        // Shows 0 in the m/z format when no formula was available, because mz stays at its
        // default.
        newMzLabel.setText(ClusterFinderConfiguration.getMzFormat().format(mz));

        // As in showBin, a missing formula leads to a neutral mass derived from the bin's measured
        // m/z, here using the candidate's adduct.
        if (neutralMass == 0) {
            // Uses the original bin's measured m/z with the candidate's adduct, so switching the
            // adduct changes the derived neutral mass.
            neutralMass = SpectrumUtils.toNeutralMass(activeBin.getMonoisotopicMz(), newIdentity.getPrimaryAdduct());
        }

        // assign neutral mass
        newNeutralMassLabel.setText(ClusterFinderConfiguration.getMzFormat().format(neutralMass));

        // assign carbons without adduct
        int carbs = FormulaUtils2.getCarbonCount(newIdentity.getCompoundIdentity().getFormula());
        // Exactly -1 is the no-result value checked here. In that case the bin's measured carbon
        // count is shown instead.
        if (carbs == -1) {
            carbs = activeBin.getNumberOfCarbons();
        }
        // Unlike showBin, this count comes from the candidate's formula alone, without subtracting
        // any adduct carbons from the bin.
        newNeutralCarbonsLabel.setText(Integer.toString(carbs));
    }
}
