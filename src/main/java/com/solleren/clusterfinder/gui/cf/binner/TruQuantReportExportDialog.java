/*
 * A modal dialog for creating the TruQuant evaluation report. It has an embedded save chooser that
 * defaults to Excel files, plus an options panel with an all-assays checkbox and bin filters. When
 * the chooser is approved, it calls exportTruQuantReport on the owning BinSelectionHandler, which
 * reads the target file and filters through the getters. The suggested file name is built once, at
 * construction, from the project, active assay, panel kind and a timestamp. The filter settings
 * are read from a user Preferences node named after this class.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.BinExportOptionsPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TruQuantReportExportDialog extends JDialog implements PreferencesHandler, ActionListener {
    private static final long serialVersionUID = -2924088679135429342L;

    private static final Icon truQuantIcon = SwingComponents.loadSizedIcon("tqReport", 32);

    private Preferences preferences;
    private File baseDirectory;
    private JButton btnSave;
    private DirectoryChooser chooser;
    private FileNameExtensionFilter excelFilter;
    private FileNameExtensionFilter txtFilter;
    private BinExportOptionsPanel filterPanel;

    /**
     * A separate node from the stats export dialog, so the two dialogs keep independent filter
     * settings even though they use the same key names.
     */
    public final static String preferencesNodeName= TruQuantReportExportDialog.class.getName();
    public final static String baseDirectoryKey = "BASE_DIRECTORY";
    public final static String binExportCategoryKey = "BIN_EXPORT_CATEGORY";
    public final static String qualityScoreKey = "QUALITY_SCORE";
    public final static String includeOrphansKey = "INCLUDE_ORPHANS";

    private BinSelectionHandler parentPanel;
    private JCheckBox chckbxCombineDataFor;

    /**
     * Constructor
     * @param parentPanel handler
     */
    public TruQuantReportExportDialog(BinSelectionHandler parentPanel) {
        this.parentPanel = parentPanel;
        setTitle("Export TruQuant evaluation report");
        setIconImage(((ImageIcon) truQuantIcon).getImage());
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
        gbl_optionsPanel.columnWidths = new int[]{67, 46, 46, 46, 0};
        gbl_optionsPanel.rowHeights = new int[]{0, 0, 0};
        gbl_optionsPanel.columnWeights = new double[]{0.0, 1.0, 1.0, 1.0, Double.MIN_VALUE};
        gbl_optionsPanel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
        optionsPanel.setLayout(gbl_optionsPanel);



        // Created before createChooser, because building the suggested name reads this checkbox.
        chckbxCombineDataFor = new JCheckBox("Combine data for all assays");
        GridBagConstraints gbc_chckbxCombineDataFor = new GridBagConstraints();
        gbc_chckbxCombineDataFor.anchor = GridBagConstraints.WEST;
        gbc_chckbxCombineDataFor.gridwidth = 2;
        gbc_chckbxCombineDataFor.insets = new Insets(0, 0, 5, 5);
        gbc_chckbxCombineDataFor.gridx = 0;
        gbc_chckbxCombineDataFor.gridy = 0;
        optionsPanel.add(chckbxCombineDataFor, gbc_chckbxCombineDataFor);



        filterPanel = new BinExportOptionsPanel();
        GridBagConstraints gbc_filterPanel = new GridBagConstraints();
        gbc_filterPanel.gridwidth = 4;
        gbc_filterPanel.fill = GridBagConstraints.BOTH;
        gbc_filterPanel.gridx = 0;
        gbc_filterPanel.gridy = 1;
        optionsPanel.add(filterPanel, gbc_filterPanel);



        // The chooser is built after the checkbox exists and before preferences are loaded. Its
        // suggested name is computed only here, so later changes to the checkbox do not rename the
        // file.
        createChooser();
        contentPanel.add(chooser, BorderLayout.CENTER);

        // Fills filterPanel from the stored settings, so it must follow the panel's creation.
        loadPreferences();
        pack();
    }



    /**
     * Getter
     * @return if all assays are to be included
     */
    public boolean isCombineAllAssays() {
        return chckbxCombineDataFor.isSelected();
    }

    private void createChooser() {
        chooser = new DirectoryChooser();
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
        chooser.addActionListener(this);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setApproveButtonText("Create report");
        // Two filters are built, but the chooser is given only the Excel filter, and the all-files
        // option is turned off.
        excelFilter = new FileNameExtensionFilter("Excel files",  "xlsx", "XLSX", "xls", "XLS" );
        txtFilter = new FileNameExtensionFilter("Text files",  "txt", "TXT");
        chooser.setFileFilter(excelFilter);

        updateSuggestedReportName();
    }

    private void updateSuggestedReportName() {

        ClusterFinderProject proj = ClusterFinderCore.getCurrentProject();

        // With no open project, the chooser's directory and selected file are left as the chooser
        // set them.
        if (proj == null) {
            return;
        }
        // Reports go to the project's Results folder, <projectDir>/Results.
        baseDirectory = Paths.get(
                proj.getProjectDirectory().getAbsolutePath(),
                "Results").toFile();


        // A targeted panel gives -TARGETED, an untargeted panel gives -UNTARGETED, and any other
        // handler type adds nothing.
        String resType = "";
        if (parentPanel instanceof TargetedAnalysisPanel) {
            resType = "-TARGETED";
        }
        if (parentPanel instanceof UntargetedAnalysisPanel) {
            resType =  "-UNTARGETED";
        }
        String fileDate = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String methodSuggest = proj.getActiveAssay().getMethodName();
        if(chckbxCombineDataFor.isSelected()) {
            methodSuggest = "ALL-ASSAYS";
        }
        // For example, project P, assay method M, an untargeted panel and timestamp S give
        // P-M-UNTARGETED-TruQuantValidation-RESULTS-S.XLSX, or P-ALL-ASSAYS-… when the checkbox is
        // set.
        String suggestedFile = proj.getProjectName() + "-" + methodSuggest +
                    resType + "-TruQuantValidation-RESULTS-" + fileDate + ".XLSX";

        chooser.setCurrentDirectory(baseDirectory);
        // The Excel filter is set again before the file is selected, so the suggested .XLSX name
        // matches the active filter.
        chooser.setFileFilter(excelFilter);
        if (suggestedFile != null) {
            chooser.setSelectedFile(new File(suggestedFile));
        }

    }

    /**
     * Getter
     * @return file to export
     */
    public File getExportFile() {
        // Keeps only the selected file's name and places it in the chooser's current directory.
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

    @Override
    public void actionPerformed(ActionEvent event) {

        //default actions
        if (event.getSource().equals(chooser) &&
                event.getActionCommand().equals(JFileChooser.APPROVE_SELECTION) &&
                BinSelectionHandler.class.isAssignableFrom(parentPanel.getClass())) {
            // On approve, the owning handler builds the report and reads its settings back from
            // this dialog.
            parentPanel.exportTruQuantReport();
        }
        if (event.getSource().equals(chooser) &&
                event.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
            // Cancel disposes the dialog. dispose is not overridden here, so the filter settings
            // are not saved on this path.
            this.dispose();
        }

    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        loadPreferences();
    }

    @Override
    public void loadPreferences() {
        // Always reads the class-named user node. Missing keys default to ALL_BINS, a cutoff of 0
        // and orphans excluded.
        this.preferences = Preferences.userRoot().node(preferencesNodeName);

        IROABinExportCategory defCat = IROABinExportCategory.
                getCategoryByName(preferences.get(binExportCategoryKey, IROABinExportCategory.ALL_BINS.getName()));


        // The category comes straight from the name lookup, without the ALL_BINS fallback that the
        // stats dialog applies.
        filterPanel.setBinType(defCat);
        filterPanel.setQcScoreCutoff(preferences.getDouble(qualityScoreKey, 0));
        filterPanel.setIncludeOrphans(preferences.getBoolean(includeOrphansKey, false));

    }

    @Override
    public void savePreferences() {
            this.preferences = Preferences.userRoot().node(preferencesNodeName);

        // Persists the category by name, together with the QC cutoff and the orphan flag, which
        // are the same values that loadPreferences reads back.
        preferences.put(binExportCategoryKey, filterPanel.getBinType().getName());
        preferences.putDouble(qualityScoreKey, filterPanel.getQcScoreCutoff());
        preferences.putBoolean(includeOrphansKey, filterPanel.isIncludeOrphans());
    }


}
