/*
 * A modal dialog for exporting bin results, built around an embedded save chooser and an options
 * panel with report type, design choice, an all-assays checkbox and bin filters. When the chooser
 * is approved, it calls exportStats on the owning BinSelectionHandler, which can then read the
 * chosen file and options through the getters. The suggested file name is made from the project,
 * active assay, panel kind, a timestamp and the report type, and it is recomputed whenever a
 * report type is selected. The bin category, QC cutoff and orphan flag persist in a user
 * Preferences node. They are loaded at construction and saved on dispose and on the export-all
 * command.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.enums.DesignForStatsExportOptions;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.BinExportOptionsPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ResultExportDialog extends JDialog implements PreferencesHandler, ActionListener, ItemListener {
    private static final long serialVersionUID = -2924088679135429342L;

    private static final Icon exportIcon = SwingComponents.loadSizedIcon("exportR", 32);

    private Preferences preferences;
    private File baseDirectory;
    private JButton btnSave;
    private DirectoryChooser chooser;
    private FileNameExtensionFilter txtFilter;
    private BinExportOptionsPanel filterPanel;

    /**
     * The node is named after this class, so the settings are shared by every instance of the
     * dialog for the current user.
     */
    public final static String preferencesNodeName= ResultExportDialog.class.getName();
    public final static String baseDirectoryKey = "BASE_DIRECTORY";
    public final static String binExportCategoryKey = "BIN_EXPORT_CATEGORY";
    public final static String qualityScoreKey = "QUALITY_SCORE";
    public final static String includeOrphansKey = "INCLUDE_ORPHANS";

    private BinSelectionHandler parentPanel;
    private JLabel lblIncludeDesignAs;
    private JComboBox designIncludeComboBox;
    private JCheckBox chckbxCombineDataFor;
    private JLabel lblReportType;
    private JComboBox reportTypeComboBox;

    /**
     * Constructor
     * @param parentPanel handler
     */
    public ResultExportDialog(BinSelectionHandler parentPanel) {
        this.parentPanel = parentPanel;
        setTitle("Export search results for statistical analysis or troubleshooting");
        setIconImage(((ImageIcon) exportIcon).getImage());
        setPreferredSize(new Dimension(640, 640));
        setSize(new Dimension(640, 640));
        setModalityType(ModalityType.APPLICATION_MODAL);
        setResizable(true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPanel, BorderLayout.CENTER);


        JPanel optionsPanel = new JPanel();
        optionsPanel.setBorder(new TitledBorder(null, "Export options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        contentPanel.add(optionsPanel, BorderLayout.SOUTH);
        GridBagLayout gbl_optionsPanel = new GridBagLayout();
        gbl_optionsPanel.columnWidths = new int[]{67, 46, 46, 0};
        gbl_optionsPanel.rowHeights = new int[]{0, 0, 0, 0};
        gbl_optionsPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
        gbl_optionsPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
        optionsPanel.setLayout(gbl_optionsPanel);

        lblReportType = new JLabel("Report type");
        GridBagConstraints gbc_lblReportType = new GridBagConstraints();
        gbc_lblReportType.anchor = GridBagConstraints.EAST;
        gbc_lblReportType.insets = new Insets(0, 0, 5, 5);
        gbc_lblReportType.gridx = 0;
        gbc_lblReportType.gridy = 0;
        optionsPanel.add(lblReportType, gbc_lblReportType);

        // The choices come from BinViewMode values. This dialog registers as the item listener so
        // that a selection change renames the suggested file and sets whether a design can be
        // chosen.
        reportTypeComboBox = new JComboBox(new DefaultComboBoxModel(BinViewMode.values()));
        reportTypeComboBox.addItemListener(this);
        GridBagConstraints gbc_reportTypeComboBox = new GridBagConstraints();
        gbc_reportTypeComboBox.insets = new Insets(0, 0, 5, 5);
        gbc_reportTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_reportTypeComboBox.gridx = 1;
        gbc_reportTypeComboBox.gridy = 0;
        optionsPanel.add(reportTypeComboBox, gbc_reportTypeComboBox);

        lblIncludeDesignAs = new JLabel("Include design: ");
        GridBagConstraints gbc_lblIncludeDesignAs = new GridBagConstraints();
        gbc_lblIncludeDesignAs.anchor = GridBagConstraints.EAST;
        gbc_lblIncludeDesignAs.insets = new Insets(0, 0, 5, 5);
        gbc_lblIncludeDesignAs.gridx = 0;
        gbc_lblIncludeDesignAs.gridy = 1;
        optionsPanel.add(lblIncludeDesignAs, gbc_lblIncludeDesignAs);

        // Left empty here and filled by populateDesignItems once the layout is built.
        designIncludeComboBox = new JComboBox();
        GridBagConstraints gbc_designIncludeComboBox = new GridBagConstraints();
        gbc_designIncludeComboBox.insets = new Insets(0, 0, 5, 5);
        gbc_designIncludeComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_designIncludeComboBox.gridx = 1;
        gbc_designIncludeComboBox.gridy = 1;
        optionsPanel.add(designIncludeComboBox, gbc_designIncludeComboBox);

        // Must exist before createChooser runs, because updateSuggestedFileName reads its selected
        // state while building the suggested name.
        chckbxCombineDataFor = new JCheckBox("Combine data for all assays");

        GridBagConstraints gbc_chckbxCombineDataFor = new GridBagConstraints();
        gbc_chckbxCombineDataFor.insets = new Insets(0, 0, 5, 0);

        gbc_chckbxCombineDataFor.gridx = 2;
        gbc_chckbxCombineDataFor.gridy = 1;
        optionsPanel.add(chckbxCombineDataFor, gbc_chckbxCombineDataFor);


        filterPanel = new BinExportOptionsPanel();
        GridBagConstraints gbc_filterPanel = new GridBagConstraints();
        gbc_filterPanel.gridwidth = 3;
        gbc_filterPanel.fill = GridBagConstraints.BOTH;
        gbc_filterPanel.gridx = 0;
        gbc_filterPanel.gridy = 2;
        optionsPanel.add(filterPanel, gbc_filterPanel);



        // Runs after the checkbox and filter panel exist, since building the suggested name reads
        // the checkbox.
        createChooser();
        contentPanel.add(chooser, BorderLayout.CENTER);

        populateDesignItems();
        // Loads the stored filter settings into filterPanel, so it must come after filterPanel is
        // created.
        loadPreferences();
        pack();
    }


    /**
     * Builds the design list as the concatenated-factors option, then each factor name in the
     * design's order, then the all-factors option. For example, factors Dose and Time give four
     * entries: concatenated, Dose, Time, all. This reads the current project's design directly, so
     * a project must be open when the dialog is built.
     */
    private void populateDesignItems() {

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(DesignForStatsExportOptions.CONCAT_FACTORS.getName());
        ExperimentDesignFactor[] factors = ClusterFinderCore.getCurrentProject().getExperimentDesign().getOrderedFactors();
        for (ExperimentDesignFactor factor : factors) {
            model.addElement(factor.getName());
        }
        model.addElement(DesignForStatsExportOptions.ALL_FACTORS.getName());

        designIncludeComboBox.setModel(model);

    }


    /**
     * Getter
     * @return name of design selected
     */
    public String getSelectedDesign() {
        return (String) designIncludeComboBox.getSelectedItem();
    }

    /**
     * Getter
     * @return if all assays are to be included
     */
    public boolean isCombineAllAssays() {
        return chckbxCombineDataFor.isSelected();
    }

    /**
     * Sets up the embedded chooser as a single-selection save panel restricted to text files, with
     * this dialog listening for its approve and cancel actions.
     */
    private void createChooser() {
        chooser = new DirectoryChooser();
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
        chooser.addActionListener(this);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setApproveButtonText("Save results");
        txtFilter = new FileNameExtensionFilter("Text files",  "txt", "TXT");


        chooser.setFileFilter(txtFilter);


        // Starts in the configured default project directory. updateSuggestedFileName then moves
        // it to the project's Results folder when a project is open.
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory()).getAbsoluteFile();

        chooser.setCurrentDirectory(baseDirectory);


        // The first suggestion assumes the Regular report type.
        updateSuggestedFileName(BinViewMode.Regular);
    }

    /**
     * Resets the directory to the configured default on every call, then, if a project is open,
     * points it at <projectDir>/Results. Without a project, only the directory is set and the
     * selected file is left as it was.
     */
    private void updateSuggestedFileName(BinViewMode reportType) {
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory()).getAbsoluteFile();
        ClusterFinderProject proj = ClusterFinderCore.getCurrentProject();

        String suggestedFile = null;

        if (proj != null) {
            baseDirectory = Paths.get(
                    proj.getProjectDirectory().getAbsolutePath(),
                    "Results").toFile();

            String resType = "";
            // Adds a suffix naming the panel kind. A handler of any other type gets no suffix.
            if (parentPanel instanceof TargetedAnalysisPanel) {
                resType = "-TARGETED";
            }
            if (parentPanel instanceof UntargetedAnalysisPanel) {
                resType =  "-UNTARGETED";
            }

            String fileDate = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
            String methodSuggest = proj.getActiveAssay().getMethodName();
            // The checkbox is read only when this method runs, which is at construction and when a
            // report type is selected. Toggling it alone does not change the suggested name.
            if(chckbxCombineDataFor.isSelected()) {
                methodSuggest = "ALL-ASSAYS";
            }
            // For example, project P, assay method M, a targeted panel and timestamp S give
            // P-M-TARGETED-RESULTS-S.
            suggestedFile = proj.getProjectName() + "-" + methodSuggest +
                    resType + "-RESULTS-" + fileDate;
        }
        chooser.setCurrentDirectory(baseDirectory);
        if (suggestedFile != null) {
            // Regular gives P-M-TARGETED-RESULTS-S.TXT and Detailed gives
            // P-M-TARGETED-RESULTS-S-DETAILED.TXT. Any other mode keeps the previous selection.
            if (reportType.equals(BinViewMode.Regular) ) {
                chooser.setSelectedFile(new File(suggestedFile + ".TXT"));
            }

            if (reportType.equals(BinViewMode.Detailed) ) {
                chooser.setSelectedFile(new File(suggestedFile + "-DETAILED.TXT"));
            }
        }
    }

    /**
     * Getter
     * @return file to export
     */
    public File getExportFile() {
        // Only the file name is taken from the selection. It is joined to the chooser's current
        // directory, so the result always lies in the directory being shown.
        return Paths.get(chooser.getCurrentDirectory().getAbsolutePath(),
                chooser.getSelectedFile().getName()).toFile();

    }

    public IROABinExportCategory getBinExportCategory() {
        return filterPanel.getBinType();
    }

    public boolean isIncludeOrphans () {
        return filterPanel.isIncludeOrphans();
    }

    public double getQcScoreCutoff() {
        return  filterPanel.getQcScoreCutoff();
    }

    /**
     * Handles closing properly
     */
    @Override
    public void dispose() {
        // Saving here covers every closing path, including cancel and the window close button,
        // since both end in dispose.
        savePreferences();
        super.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        //default actions
        if (event.getSource().equals(chooser) &&
                event.getActionCommand().equals(JFileChooser.APPROVE_SELECTION) &&
                BinSelectionHandler.class.isAssignableFrom(parentPanel.getClass())) {
            // On approve, control passes to the owning handler, which is expected to read the
            // export file and options back from this dialog's getters.
            parentPanel.exportStats();
        }
        if (event.getSource().equals(chooser) &&
                event.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
            // Cancel closes the dialog, and dispose saves the filter settings first.
            this.dispose();
        }

        // Saves the settings, then calls approveSelection. That call fires the chooser's
        // APPROVE_SELECTION action back into this method, which in turn calls exportStats.
        if (event.getActionCommand().equals(ClusterFinderCommand.EXPORT_ALL_FOR_STATS.getName())) {
            savePreferences();
            chooser.approveSelection();

        }


    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        loadPreferences();
    }

    @Override
    public void loadPreferences() {
        // Always reopens the class-named user node. Missing keys fall back to the ALL_BINS
        // category, a QC cutoff of 0 and orphans excluded.
        this.preferences = Preferences.userRoot().node(preferencesNodeName);

        IROABinExportCategory defCat = IROABinExportCategory.
                getCategoryByName(preferences.get(binExportCategoryKey, IROABinExportCategory.ALL_BINS.getName()));

        // A stored name that no longer matches any category falls back to ALL_BINS instead of
        // passing null on to the panel.
        if (defCat == null) {
            defCat = IROABinExportCategory.ALL_BINS;
        }

        filterPanel.setBinType(defCat);
        filterPanel.setQcScoreCutoff(preferences.getDouble(qualityScoreKey, 0));
        filterPanel.setIncludeOrphans(preferences.getBoolean(includeOrphansKey, false));
    }

    @Override
    public void savePreferences() {
            // Writes only the three filter settings. The report type, design and combine-assays
            // choices are not persisted.
            this.preferences = Preferences.userRoot().node(preferencesNodeName);

        preferences.put(binExportCategoryKey, filterPanel.getBinType().getName());
        preferences.putDouble(qualityScoreKey, filterPanel.getQcScoreCutoff());
        preferences.putBoolean(includeOrphansKey, filterPanel.isIncludeOrphans());
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Acts only on SELECTED events, because a combo change also fires a DESELECTED event for
        // the old item.
        if (event.getStateChange()==ItemEvent.SELECTED){
        BinViewMode selResType = ((BinViewMode) reportTypeComboBox.getSelectedItem());
        updateSuggestedFileName(selResType);
            if (selResType.equals(BinViewMode.Detailed) ){
                // Detailed reports take no design. Clearing the selection makes getSelectedDesign
                // return null until the user picks one again.
                this.designIncludeComboBox.setSelectedIndex(-1);
                this.designIncludeComboBox.setEnabled(false);
            }

            if (selResType.equals(BinViewMode.Regular) ){
                // Re-enables the design combo, but the selection cleared in Detailed mode is not
                // restored.
                this.designIncludeComboBox.setEnabled(true);
            }
        }

    }

    public BinViewMode getReportType() {
        return ((BinViewMode) reportTypeComboBox.getSelectedItem());
    }
}
