/*
 * Docking panel that compares two MS features, with a toolbar across the top and, in the centre, a
 * block of Pearson, Spearman and Kendall values beside a CorrelationMatrixPanel. showCorrelation
 * passes the pair to the matrix panel and then reads back that panel's data matrix, so the figures
 * come from whatever matrix the panel builds, using only its first two columns. clearResults
 * empties both the matrix panel and the three value labels, and the user cannot close the dock.
 */
package com.solleren.clusterfinder.gui.table.correlation;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.gui.dialogs.ColumnLayout;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.scatterBox.CorrelationMatrixPanel;
import com.solleren.clusterfinder.gui.scatterBox.ScatterToolBar;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

public class CorrelationPanel extends DefaultSingleCDockable {

    private static final long serialVersionUID = -5960866035813998187L;
    private CorrelationMatrixPanel matrixPanel;
    private ScatterToolBar selectionPanel;
    private JLabel headerLabel;
    private JLabel pearsonLabel;
    private JLabel pearsonValueLabel;
    private JLabel spearmanLabel;
    private JLabel kendallLabel;
    private JLabel spearmanValueLabel;
    private JLabel kendallValueLabel;

    /**
     * Keeps at most two fraction digits and drops trailing zeros, so 0.8765 is rounded to 88 after
     * the point and 1.0 prints as 1.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 16);

    public CorrelationPanel(String id) {
        super(id, correlationIcon, id, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        this.setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        add(panel, BorderLayout.CENTER);
        panel.setLayout(new ColumnLayout(3));

        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(panel2);
        // Two label/value columns and four rows are used; each array has one extra trailing entry
        // whose Double.MIN_VALUE weight lets that empty last column and row take any spare space,
        // keeping the grid packed at its top-left.
        GridBagLayout gbl_panel2 = new GridBagLayout();
        gbl_panel2.columnWidths = new int[]{0, 0, 0};
        gbl_panel2.rowHeights = new int[]{0, 0, 0, 0, 0};
        gbl_panel2.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
        gbl_panel2.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        panel2.setLayout(gbl_panel2);

        headerLabel = new JLabel("Correlation values");
        SwingComponents.applyFontAndColor(this.headerLabel, null, Font.BOLD);
        // Cells in column 0 get a 5-pixel right gap and rows 0 to 2 a 5-pixel bottom gap; the last
        // row and column carry none, so the block ends flush.
        GridBagConstraints gbc_headerLabel = new GridBagConstraints();
        gbc_headerLabel.fill = GridBagConstraints.BOTH;
        gbc_headerLabel.insets = new Insets(0, 0, 5, 5);
        gbc_headerLabel.gridx = 0;
        gbc_headerLabel.gridy = 0;
        panel2.add(headerLabel, gbc_headerLabel);

        pearsonLabel = new JLabel("Pearson: ");
        GridBagConstraints gbc_pearsonLabel = new GridBagConstraints();
        gbc_pearsonLabel.fill = GridBagConstraints.BOTH;
        gbc_pearsonLabel.insets = new Insets(0, 0, 5, 5);
        gbc_pearsonLabel.gridx = 0;
        gbc_pearsonLabel.gridy = 1;
        panel2.add(pearsonLabel, gbc_pearsonLabel);

        // Value labels start empty and only updateCorrelation fills them.
        pearsonValueLabel = new JLabel("");
        SwingComponents.applyFontAndColor(this.pearsonValueLabel, null, Font.BOLD);
        GridBagConstraints gbc_pearsonValueLabel = new GridBagConstraints();
        gbc_pearsonValueLabel.fill = GridBagConstraints.BOTH;
        gbc_pearsonValueLabel.insets = new Insets(0, 0, 5, 0);
        gbc_pearsonValueLabel.gridx = 1;
        gbc_pearsonValueLabel.gridy = 1;
        panel2.add(pearsonValueLabel, gbc_pearsonValueLabel);

        spearmanLabel = new JLabel("Spearman: ");
        GridBagConstraints gbc_spearmanLabel = new GridBagConstraints();
        gbc_spearmanLabel.fill = GridBagConstraints.BOTH;
        gbc_spearmanLabel.insets = new Insets(0, 0, 5, 5);
        gbc_spearmanLabel.gridx = 0;
        gbc_spearmanLabel.gridy = 2;
        panel2.add(spearmanLabel, gbc_spearmanLabel);

        spearmanValueLabel = new JLabel("");
        SwingComponents.applyFontAndColor(this.spearmanValueLabel, null, Font.BOLD);
        GridBagConstraints gbc_spearmanValueLabel = new GridBagConstraints();
        gbc_spearmanValueLabel.fill = GridBagConstraints.BOTH;
        gbc_spearmanValueLabel.insets = new Insets(0, 0, 5, 0);
        gbc_spearmanValueLabel.gridx = 1;
        gbc_spearmanValueLabel.gridy = 2;
        panel2.add(spearmanValueLabel, gbc_spearmanValueLabel);

        kendallLabel = new JLabel("\tKendall: ");
        GridBagConstraints gbc_kendallLabel = new GridBagConstraints();
        gbc_kendallLabel.fill = GridBagConstraints.BOTH;
        gbc_kendallLabel.insets = new Insets(0, 0, 0, 5);
        gbc_kendallLabel.gridx = 0;
        gbc_kendallLabel.gridy = 3;
        panel2.add(kendallLabel, gbc_kendallLabel);

        kendallValueLabel = new JLabel("");
        SwingComponents.applyFontAndColor(this.kendallValueLabel, null, Font.BOLD);
        GridBagConstraints gbc_kendallValueLabel = new GridBagConstraints();
        gbc_kendallValueLabel.fill = GridBagConstraints.BOTH;
        gbc_kendallValueLabel.gridx = 1;
        gbc_kendallValueLabel.gridy = 3;
        panel2.add(kendallValueLabel, gbc_kendallValueLabel);

        this.matrixPanel = new CorrelationMatrixPanel();
        // The toolbar is built around the matrix panel, and the panel is then handed the toolbar,
        // so each holds a reference to the other.
        this.selectionPanel = new ScatterToolBar(this.matrixPanel);
        this.matrixPanel.setToolBar(this.selectionPanel);
        panel.add(matrixPanel);

        // NORTH places the toolbar above both the value block and the matrix, across the dock's
        // full width.
        add(selectionPanel, BorderLayout.NORTH);

    }

    public void clearResults() {
        // Unlike updateCorrelation, this also empties the matrix panel; the header and name labels
        // are left as they are.
        this.matrixPanel.clear();
        this.pearsonValueLabel.setText("");
        this.spearmanValueLabel.setText("");
        this.kendallValueLabel.setText("");
    }

    public void showCorrelation(MsFeature f1, MsFeature f2) {
        // The features must reach the matrix panel first, because updateCorrelation reads that
        // panel's data matrix and not the two features.
        this.matrixPanel.setFeatures(f1, f2);
        this.updateCorrelation();
    }

    private void updateCorrelation() {
        // Values are blanked up front so that, when the matrix fails the check below, no figures
        // from an earlier pair stay on screen.
        this.pearsonValueLabel.setText("");
        this.spearmanValueLabel.setText("");
        this.kendallValueLabel.setText("");

        // correlations need two columns and more than one row of data
        RealMatrix matrix = this.matrixPanel.getDataMatrix();
        if (matrix != null && matrix.getColumnDimension() > 1 && matrix.getRowDimension() > 1) {
            // Only columns 0 and 1 are compared, paired row by row, and any further columns are
            // ignored; for example, columns {1,2,3} and {2,4,7} give a Pearson value near 0.9934,
            // shown rounded to two digits, while Spearman and Kendall are exactly 1 because the
            // ranks agree.
            PearsonsCorrelation pearsons = new PearsonsCorrelation();
            SpearmansCorrelation spearman = new SpearmansCorrelation();
            KendallsCorrelation kendall = new KendallsCorrelation();

            pearsonValueLabel.setText(decimalFormat.format(pearsons.correlation(matrix.getColumn(0), matrix.getColumn(1))));
            spearmanValueLabel.setText(decimalFormat.format(spearman.correlation(matrix.getColumn(0), matrix.getColumn(1))));
            kendallValueLabel.setText(decimalFormat.format(kendall.correlation(matrix.getColumn(0), matrix.getColumn(1))));
        }
    }

}
