/*
 * Summary panel with eight label/value rows of bin counts and a button that opens the per-file
 * statistics dialog. refreshCounts first blanks every value through clearCounts, then reads the
 * current project's results for the active assay and the panel's fixed search type. It writes a
 * number only where the count is above zero. The button goes through actionPerformed to
 * showStatsDialog, which builds a new modal BinPeakStatsDialog for the same assay and search type.
 */
package com.solleren.clusterfinder.gui.cf.binner.statistics;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BinStatisticsPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 6865478497165019695L;

    private JLabel completeBinCountLabel;
    private JLabel completePeakCountLabel;
    private JLabel c12OrphanBinCountLabel;
    private JLabel c13OrphanBinCountLabel;
    private JLabel fluxBinsCountLabel;
    private JLabel megaBinCountLabel;
    private JLabel ltrsBinsCountLabel;
    private JLabel isOnlyBinsCountLabel;

    /**
     * Set once in the constructor. It decides which results map refreshCounts reads and is passed
     * on to every dialog.
     */
    private SearchType searchType;

    /**
     * Replaced by a new dialog on each button press; the previous one has already been disposed
     * when it was closed.
     */
    private BinPeakStatsDialog statsDialog;

    /**
     * @wbp.parser.constructor
     */
    public BinStatisticsPanel(SearchType searchType) {
        this.searchType = searchType;

        setBorder(new EmptyBorder(10, 10, 10, 10));
        // The value column has weight 1, so it takes any extra width, while the label column keeps
        // its preferred size.
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        gbl_panel_1.columnWidths = new int[] { 0, 0, 0 };
        gbl_panel_1.columnWeights = new double[] {0.0, 1.0, Double.MIN_VALUE };
        setLayout(gbl_panel_1);

        // Each addCountRow call fills row rowy and returns the next free row. After the eight
        // calls, rowy is 8, which is where the button goes.
        int rowy = 0;

        // 1. Number complete IROA bins
        rowy = addCountRow("# complete IROA bins:", completeBinCountLabel = new JLabel(""), null, rowy);
        // 2. Number complete IROA peaks
        rowy = addCountRow("# complete IROA peaks:", completePeakCountLabel = new JLabel(""), null, rowy);

        // 3. Number of C12 orphan bins
        rowy = addCountRow("# C12 orphan bins:", c12OrphanBinCountLabel = new JLabel(""), Color.BLUE, rowy);
        // 4. Number of C13 orphan bins
        rowy = addCountRow("# C13 orphan bins:", c13OrphanBinCountLabel = new JLabel(""), Color.RED, rowy);

        // 5. Number of bins with LTRS ref match
        rowy = addCountRow("# LTRS matched bins:", ltrsBinsCountLabel = new JLabel(""), new Color(0x00, 0x80, 0x00), rowy);
        // 6. Number of IS-only bins
        rowy = addCountRow("# IS-only bins:", isOnlyBinsCountLabel = new JLabel(""), Color.RED, rowy);

        // 7. Number of flux bins
        rowy = addCountRow("# flux bins:", fluxBinsCountLabel = new JLabel(""), null, rowy);

        // 8. Number of MegaBins
        rowy = addCountRow("# MegaBins:", megaBinCountLabel = new JLabel(""), null, rowy);

        // The command name is used both as the button text and as the action command, and
        // actionPerformed compares against it.
        JButton detailedStatsButton = new JButton(ClusterFinderCommand.SHOW_DETAILED_BIN_PEAK_STATISTICS_COMMAND.getName());
        detailedStatsButton.setActionCommand(ClusterFinderCommand.SHOW_DETAILED_BIN_PEAK_STATISTICS_COMMAND.getName());
        detailedStatsButton.addActionListener(this);
        GridBagConstraints gbc_detailedStatsButton = new GridBagConstraints();
        gbc_detailedStatsButton.fill = GridBagConstraints.HORIZONTAL;
        // The button spans both the label column and the value column.
        gbc_detailedStatsButton.gridwidth = 2;
        gbc_detailedStatsButton.insets = new Insets(10, 0, 0,  0);
        gbc_detailedStatsButton.gridx = 0;
        gbc_detailedStatsButton.gridy = rowy;
        add(detailedStatsButton, gbc_detailedStatsButton);
    }

    /**
     * Puts the caption right-aligned in column 0 and the value label left-aligned in column 1 of
     * the given row. A null color keeps the default foreground.
     */
    private int addCountRow(String label, JLabel valueLabel, Color labelColor, int rowy) {

        // Create label
        JLabel rowLabel = new JLabel(label);
        if (labelColor != null) {
            rowLabel.setForeground(labelColor);
        }
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.anchor = GridBagConstraints.EAST;
        gbc_label.insets = new Insets(2, 0, 2,  5);
        gbc_label.gridx = 0;
        gbc_label.gridy = rowy;
        add(rowLabel, gbc_label);

        // Create value label
        SwingComponents.applyFontAndColor(valueLabel, null, 1);
        GridBagConstraints gbc_valueLabel = new GridBagConstraints();
        gbc_valueLabel.anchor = GridBagConstraints.WEST;
        gbc_valueLabel.insets = new Insets(2, 0, 2,  0);
        gbc_valueLabel.gridx = 1;
        gbc_valueLabel.gridy = rowy;
        add(valueLabel, gbc_valueLabel);

        // Returns rowy + 1, so the calls in the constructor can be chained to move down one row
        // each.
        return ++rowy;
    }

    /**
     * Blank text, not "0", is the display state for no project, no results or a zero count.
     */
    public void clearCounts() {
        completeBinCountLabel.setText("");
        completePeakCountLabel.setText("");
        c12OrphanBinCountLabel.setText("");
        c13OrphanBinCountLabel.setText("");
        fluxBinsCountLabel.setText("");
        megaBinCountLabel.setText("");
        ltrsBinsCountLabel.setText("");
        isOnlyBinsCountLabel.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Any other action command is ignored.
        if (event.getActionCommand().equals(ClusterFinderCommand.SHOW_DETAILED_BIN_PEAK_STATISTICS_COMMAND.getName())) {
            showStatsDialog();
        }

    }

    private void showStatsDialog() {
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        // Without a project or an active assay, no dialog is opened.
        if (project == null || project.getActiveAssay() == null) {
            return;
        }
        // The dialog fills its table in its constructor. setVisible then blocks here until the
        // user closes it, since the dialog is modal.
        statsDialog = new BinPeakStatsDialog(project, project.getActiveAssay(), searchType);
        statsDialog.setLocationRelativeTo(ClusterFinderCore.getMainWindow());
        statsDialog.setVisible(true);

    }

    /**
     * Recomputes the totals for the active assay. The complete peak count adds up the features of
     * all complete bins, so two complete bins with 5 and 3 features show 8. The searchResultType
     * argument does not affect the result.
     */
    public void refreshCounts(DiscoverySearchResultType searchResultType) {

        // Clear the current counts
        clearCounts();

        // Without a project, all labels stay blank after clearCounts.
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return;
        }

        // Main bins
        Collection<IROAFeatureBin> mainResults = new ArrayList<>();
        // MegaBins
        Collection<?> megaBins = new ArrayList<>();

        // Untargeted results
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            // The map lookup can return null when the active assay has no results. That case is
            // treated as an empty result set below.
            mainResults = project.getUntargetedResultsMap().get(project.getActiveAssay());
            // Only the size of this collection is shown, in the MegaBins row; a null result leaves
            // that row blank.
            megaBins = project.getCorrelationAnalysisResults(project.getActiveAssay(), this.searchType);
        }
        // Targeted results
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            mainResults = project.getTargetedResultsMap().get(project.getActiveAssay());
            megaBins = project.getCorrelationAnalysisResults(project.getActiveAssay(), this.searchType);
        }
        // A null lookup becomes an empty list, so every count below is zero and its label stays
        // blank.
        if (mainResults == null) {
            mainResults = new ArrayList<>();
        }

        // 1. # complete IROA bins
        long completeBinCount = mainResults.stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .count();

        // 2. # complete IROA peaks
        long completePeakCount = mainResults.stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .flatMap(bin -> bin.getFeatures().stream())
                .count();

        // 3. # C12 orphan bins
        long c12OrphanCount = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
                .count();

        // 4. # C13 orphan bins
        long c13OrphanCount = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                .count();

        // 7. # flux bins
        long fluxBinCount = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.FLUX_PATTERN))
                .count();

        // Update the display
        // 1. complete IROA bins
        if (completeBinCount > 0) { completeBinCountLabel.setText(Long.toString(completeBinCount));}
        // 2. complete IROA peaks
        if (completePeakCount > 0) { completePeakCountLabel.setText(Long.toString(completePeakCount));}
        // 3. C12 orphan bins
        if (c12OrphanCount > 0) { c12OrphanBinCountLabel.setText(Long.toString(c12OrphanCount)); }
        // 4. C13 orphan bins
        if (c13OrphanCount > 0) { c13OrphanBinCountLabel.setText(Long.toString(c13OrphanCount)); }
        // 7. flux bins
        if (fluxBinCount > 0) { fluxBinsCountLabel.setText(Long.toString(fluxBinCount)); }
        // 8. Mega bins
        if (megaBins != null && megaBins.size() > 0) {megaBinCountLabel.setText(Integer.toString(megaBins.size()));}

        // The LTRS and IS-only counts are only shown for UNTARGETED_IROA. For any other search
        // type these two labels stay blank.
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            // 5. LTRS matched bins
            Collection<IROAFeatureBin> mainBins = mainResults;
            // A bin counts when its primary identity exists and carries an LTRS reference id; the
            // null check on the identity comes first.
            Collection<IROAFeatureBin> ltrsBins = mainBins.stream().filter(bin -> bin.getPrimaryIdentity() != null)
                    .filter(bin -> bin.getPrimaryIdentity().getLtrsReferenceId() != null)
                    .collect(Collectors.toList());

            // 6. IS-only bins
            Collection<IROAFeatureBin> isOnlyBins = new ArrayList<>();
            // IS-only bins live in their own results map, and a missing entry means there are
            // none.
            if (project.getIsOnlyResultsMap().get(project.getActiveAssay()) != null) {
                isOnlyBins = project.getIsOnlyResultsMap().get(project.getActiveAssay()).stream()
                        .filter(bin -> bin.getBinIdentifier().startsWith(DataPrefix.IROA_IS_BIN.getName()))
                        .collect(Collectors.toList());
            }
            // As with the other rows, a zero count leaves the label empty instead of showing 0.
            if (ltrsBins.size() > 0) {ltrsBinsCountLabel.setText(Integer.toString(ltrsBins.size()));}
            if (isOnlyBins.size() > 0) {isOnlyBinsCountLabel.setText(Integer.toString(isOnlyBins.size()));}
        }
    }

}
