/*
 * Shows one compound identity (name and primary database id) above a table of the chemical
 * modifications from the shared cache, and computes an m/z value from the compound's exact mass
 * and whichever modification is selected. setCompoundIdentity fills the header fields, and the
 * table's selection events drive valueChanged, which writes the m/z field. The current identity is
 * kept in cid and read by valueChanged and getCid. clearFields resets everything, including the
 * table selection, so the m/z field stays empty until a modification is chosen again after each
 * new compound.
 */
package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.gui.chemmod.ModificationTable;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CompoundInfoPanel extends JPanel implements ListSelectionListener {
    private static final long serialVersionUID = 4042761039248028270L;
    private JLabel cidValueLabel;
    private ModificationTable table;
    private JTextField compoundNameTextField;
    /**
     * Identity currently shown, or null when nothing has been set or after clearFields;
     * valueChanged computes nothing while it is null.
     */
    private CompoundIdentity cid;
    private JLabel lblMz;

    /**
     * Create the panel.
     */
    public CompoundInfoPanel() {
        setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(panel, BorderLayout.NORTH);
        GridBagLayout gbl_panel = new GridBagLayout();
        // Four columns: 0 holds the "CID:" label, 1 the id value, 2 the "M/Z" label and 3 the m/z
        // field. Only columns 1 and 3 have weight, so extra width goes to the id value and the m/z
        // field.
        gbl_panel.columnWidths = new int[] { 0, 194, 0, 0, 0 };
        gbl_panel.rowHeights = new int[] { 0, 0, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
        panel.setLayout(gbl_panel);

        cidValueLabel = new JLabel("");
        SwingComponents.applyFontAndColor(cidValueLabel, null, Font.BOLD);

        GridBagConstraints gbc_cidValueLabel = new GridBagConstraints();
        gbc_cidValueLabel.insets = new Insets(0, 0, 5, 5);
        gbc_cidValueLabel.anchor = GridBagConstraints.WEST;
        gbc_cidValueLabel.gridx = 1;
        gbc_cidValueLabel.gridy = 1;
        panel.add(cidValueLabel, gbc_cidValueLabel);

        compoundNameTextField = new JTextField();
        compoundNameTextField.setEditable(false);
        GridBagConstraints gbc_compundNameTextField = new GridBagConstraints();
        // Row 0 holds only the name field, spanning all four columns.
        gbc_compundNameTextField.gridwidth = 4;
        gbc_compundNameTextField.insets = new Insets(0, 0, 5, 0);
        gbc_compundNameTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_compundNameTextField.gridx = 0;
        gbc_compundNameTextField.gridy = 0;
        panel.add(compoundNameTextField, gbc_compundNameTextField);
        compoundNameTextField.setColumns(10);

        JLabel cidLabel = new JLabel("CID: ");
        GridBagConstraints gbc_cidLabel = new GridBagConstraints();
        gbc_cidLabel.insets = new Insets(0, 0, 0, 5);
        gbc_cidLabel.gridx = 0;
        gbc_cidLabel.gridy = 1;
        panel.add(cidLabel, gbc_cidLabel);

        lblMz = new JLabel("M/Z");
        GridBagConstraints gbc_lblMz = new GridBagConstraints();
        gbc_lblMz.anchor = GridBagConstraints.EAST;
        gbc_lblMz.insets = new Insets(0, 0, 0, 5);
        gbc_lblMz.gridx = 2;
        gbc_lblMz.gridy = 1;
        panel.add(lblMz, gbc_lblMz);

        // Uses the same configured m/z format that valueChanged uses to write the value, so the
        // display and the field's formatter agree.
        mzTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
        mzTextField.setEditable(false);
        GridBagConstraints gbc_mzTextField = new GridBagConstraints();
        mzTextField.setColumns(10);
        gbc_mzTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_mzTextField.gridx = 3;
        gbc_mzTextField.gridy = 1;
        panel.add(mzTextField, gbc_mzTextField);

        table = new ModificationTable();
        add(new JScrollPane(table), BorderLayout.CENTER);
        table.setModifications(ChemicalModificationCache.getChemicalModifications());
        // The panel listens to the table's selection, so picking a modification recomputes the m/z
        // through valueChanged.
        table.getSelectionModel().addListSelectionListener(this);

        cid = null;
    }

    /**
     * The argument must not be null, because its id and name are read directly. clearFields runs
     * first, and it also clears the modification selection, so the m/z of a previous compound is
     * not left beside the new one.
     */
    public void setCompoundIdentity(CompoundIdentity cid) {
        clearFields();
        this.cid = cid;

        cidValueLabel.setText(cid.getPrimaryDatabaseId());
        compoundNameTextField.setText(cid.getName());
    }

    public void clearFields() {
        // cid is nulled before table.clearSelection because that call can fire valueChanged; with
        // cid already null, the handler writes nothing.
        cid = null;
        cidValueLabel.setText("");
        compoundNameTextField.setText("");
        mzTextField.setText("");
        table.clearSelection();
    }

    /**
     * Declared here but assigned in the constructor, before any method can use it.
     */
    private JFormattedTextField mzTextField;

    @Override
    public void valueChanged(ListSelectionEvent e) {
        ChemicalModification mod = table.getSelectedModification();
        // Both a selected modification and a compound are needed. Otherwise the field keeps its
        // current text, which clearFields has already emptied.
        if (mod != null && cid != null) {
            double mz = SpectrumUtils.toMz(cid.getExactMass(), mod);
            mzTextField.setText(ClusterFinderConfiguration.getMzFormat().format(mz));

        }
    }

    public CompoundIdentity getCid() {
        return cid;
    }

    public ChemicalModification getSelectedModification() {
        return table.getSelectedModification();
    }

}
