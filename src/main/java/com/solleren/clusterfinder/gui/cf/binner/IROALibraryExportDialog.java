/*
 * Shows a modal dialog where the user picks a target file and library format for exporting bins.
 * The same dialog also holds the bin filter options and an MS/MS mode that applies only to MSP
 * output. The embedded chooser's current file filter decides the export format. Changing that
 * filter rewrites the suggested file name's extension and turns the MS/MS radio buttons on or off.
 * On approve, the filter options are written to user preferences and the work is handed to the
 * parent panel's exportLibrary when the parent is a BinSelectionHandler. On cancel the dialog is
 * disposed. The getters read live from the chooser and the options panel, not from stored copies.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.BinExportOptionsPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.DirectoryUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Registers itself as the chooser's ActionListener, so the chooser's own approve and cancel
 * buttons reach actionPerformed.
 */
public class IROALibraryExportDialog extends JDialog implements PreferencesHandler, ActionListener {

    private static final long serialVersionUID = -2924088679135429342L;
    /**
     * Loaded once for all instances; the constructor casts it to ImageIcon, so a different Icon
     * type would throw ClassCastException there.
     */
    private static final Icon exportIcon = SwingComponents.loadSizedIcon("exportLib", 32);
    private Preferences preferences;
    private File baseDirectory;
    private JButton btnSave;
    private DirectoryChooser chooser;
    private FileNameExtensionFilter cflibFilter;
    private FileNameExtensionFilter cefFilter;
    private FileNameExtensionFilter mspFilter;
    private FileNameExtensionFilter txtFilter;
    private BinExportOptionsPanel filterPanel;
    /**
     * Settings are stored per user under a node named after this class, so they survive between
     * sessions.
     */
    public final static String PREFERENCES_NODE = IROALibraryExportDialog.class.getName();
    public final static String BASE_DIRECTORY_KEY = "BASE_DIRECTORY";
    public final static String EXPORT_FORMAT_KEY = "EXPORT_FORMAT";
    public final static String BIN_EXPORT_CATEGORY_KEY = "BIN_EXPORT_CATEGORY";
    public final static String QUALITY_SCORE_KEY = "QUALITY_SCORE";
    public final static String INCLUDE_ORPHANS_KEY = "INCLUDE_ORPHANS";
    private DockablePanel parentPanel;
    private FileNameExtensionFilter icefFilter;
    /**
     * Holds the suggested output path, kept in step with the chosen filter's extension. It stays
     * null when no project is open, and then filter changes leave the chooser's selection alone.
     */
    private File selectedFile;
    
    private JRadioButton averageMSMSButton;
    private JRadioButton allMSMSButton;
    /**
     * Create the dialog.
     */
    public IROALibraryExportDialog(DockablePanel parentPanel) {
        // Must be assigned before initFileChooser runs, because that method checks the parent's
        // type to build the default file name.
        this.parentPanel = parentPanel;
        setTitle("Export search results as library");
        setIconImage(((ImageIcon)exportIcon).getImage());
        setPreferredSize(new Dimension(640, 640));
        setSize(new Dimension(640, 640));
        
        
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        {
            JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
            contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            getContentPane().add(contentPanel, BorderLayout.CENTER);
            JPanel panelBottom = new JPanel();
            panelBottom.setBorder(null);
            contentPanel.add(panelBottom, BorderLayout.SOUTH);
            GridBagLayout gbl_panelBottom = new GridBagLayout();
            gbl_panelBottom.columnWidths = new int[]{67, 46, 46, 46, 0, 0};
            gbl_panelBottom.rowHeights = new int[]{0, 0, 0};
            // Column 3 takes all spare width, which keeps the label and both radio buttons packed
            // at the left.
            gbl_panelBottom.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
            gbl_panelBottom.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
            panelBottom.setLayout(gbl_panelBottom);
            
            this.filterPanel = new BinExportOptionsPanel();
            GridBagConstraints gbc_filterPanel = new GridBagConstraints();
            gbc_filterPanel.insets = new Insets(0, 0, 5, 0);
            // The options panel spans all five columns of row 0, and that row's weight of 1.0
            // gives it any extra height.
            gbc_filterPanel.gridwidth = 5;
            gbc_filterPanel.fill = GridBagConstraints.BOTH;
            gbc_filterPanel.gridx = 0;
            gbc_filterPanel.gridy = 0;
            panelBottom.add(filterPanel, gbc_filterPanel);
            
            JLabel lblExportMsms = new JLabel("Export MSMS");
            GridBagConstraints gbc_lblExportMsms = new GridBagConstraints();
            gbc_lblExportMsms.anchor = GridBagConstraints.EAST;
            gbc_lblExportMsms.insets = new Insets(0, 0, 0, 5);
            gbc_lblExportMsms.gridx = 0;
            gbc_lblExportMsms.gridy = 1;
            panelBottom.add(lblExportMsms, gbc_lblExportMsms);
            
            averageMSMSButton = new JRadioButton("Averaged per precursor");
            GridBagConstraints gbc_averageMSMSButton = new GridBagConstraints();
            gbc_averageMSMSButton.anchor = GridBagConstraints.WEST;
            gbc_averageMSMSButton.insets = new Insets(0, 0, 0, 5);
            gbc_averageMSMSButton.gridx = 1;
            gbc_averageMSMSButton.gridy = 1;
            panelBottom.add(averageMSMSButton, gbc_averageMSMSButton);
            
            allMSMSButton = new JRadioButton("All");
            GridBagConstraints gbc_allMSMSButton = new GridBagConstraints();
            gbc_allMSMSButton.anchor = GridBagConstraints.WEST;
            gbc_allMSMSButton.insets = new Insets(0, 0, 0, 5);
            gbc_allMSMSButton.gridx = 2;
            gbc_allMSMSButton.gridy = 1;
            panelBottom.add(allMSMSButton, gbc_allMSMSButton);
            
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(averageMSMSButton);
            buttonGroup.add(allMSMSButton);
            // The ButtonGroup allows only one choice at a time; "averaged" is the starting choice.
            averageMSMSButton.setSelected(true);
            
            // Must run before the chooser is added below and before its filter is read.
            initFileChooser();
            
            contentPanel.add(chooser, BorderLayout.CENTER);
            
            //update panel with previous configuration
            this.loadPreferences();
            
            // The property listener only reacts to later filter changes, so the initial state is
            // synced here. The starting filter is CEF, so both buttons begin disabled.
            FileNameExtensionFilter currentFilter = (FileNameExtensionFilter) chooser.getFileFilter();
            
            // Only the first extension of the filter is compared with the MSP extension, ignoring
            // case.
            if(currentFilter.getExtensions()[0].equalsIgnoreCase(MsLibraryFormat.MSP.getFileExtension())) {
                this.averageMSMSButton.setEnabled(true);
                this.allMSMSButton.setEnabled(true);
            } else {
                this.averageMSMSButton.setEnabled(false);
                this.allMSMSButton.setEnabled(false);
            }
            
        }
        // Packs to the 640x640 preferred size set above.
        this.pack();
    }
    
    private void initFileChooser(){
        this.chooser = new DirectoryChooser();
        this.chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        this.chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        this.chooser.addActionListener(this);
        // Without the accept-all filter, the current filter is always one of the extension filters
        // added below, which the casts to FileNameExtensionFilter depend on.
        this.chooser.setAcceptAllFileFilterUsed(false);
        this.chooser.setMultiSelectionEnabled(false);
        this.chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        this.chooser.setApproveButtonText("Save library");
        
        //prepare file filters
        cflibFilter = new FileNameExtensionFilter("IROA library text files", MsLibraryFormat.IROA.getFileExtension());
        cefFilter = new FileNameExtensionFilter("Compound exchange format (CEF) files", MsLibraryFormat.CEF.getFileExtension());
        mspFilter = new FileNameExtensionFilter("NIST library format (MSP) files", MsLibraryFormat.MSP.getFileExtension());
        icefFilter = new FileNameExtensionFilter("Compound Exchange Format for IROA", MsLibraryFormat.CEF_IROA.getFileExtension());
        
        chooser.addChoosableFileFilter(cflibFilter);
        chooser.addChoosableFileFilter(cefFilter);
        chooser.addChoosableFileFilter(mspFilter);
        chooser.addChoosableFileFilter(txtFilter);
        chooser.addChoosableFileFilter(icefFilter);
        
        // CEF is the starting format, and the default file name below uses the CEF filter's
        // extension to match.
        chooser.setFileFilter(cefFilter);
        
        // Used when no project is open; an open project replaces it with its own Libraries folder.
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory()).getAbsoluteFile();
        ClusterFinderProject currentProject = ClusterFinderCore.getCurrentProject();
        
        selectedFile = null;
        
        if(currentProject!=null){
            File libraryDirectory = java.nio.file.Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Libraries").toFile();
            this.baseDirectory = libraryDirectory;
            //prepare default file name
            String windowType = "";
            //find out if it's targeted or untargeted search
            if(parentPanel instanceof TargetedAnalysisPanel){
                // Adds a suffix for the search type; panels of any other type get no suffix.
                windowType = "-TARGETED";
            } if(parentPanel instanceof UntargetedAnalysisPanel) {
                windowType = "-UNTARGETED";
            }
            
            String fileTimestamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
            selectedFile = new File(currentProject.getProjectName() +"-"+currentProject.getActiveAssay().getMethodName()+"-"+fileTimestamp);
            // Builds the path from project name, method name, suffix and timestamp. For example,
            // project P, method M, a targeted panel and timestamp T give
            // Libraries/P-M-TARGETED-T.<cef extension> inside the project directory.
            selectedFile = java.nio.file.Paths.get(this.baseDirectory.getAbsolutePath(), currentProject.getProjectName()+"-"+
                    currentProject.getActiveAssay().getMethodName()+windowType+"-"+fileTimestamp+"."+this.cefFilter.getExtensions()[0]).toFile();
        }
        
        // Sets the directory before selecting the file, so the dialog opens on the default folder
        // even when no file is suggested.
        this.chooser.setCurrentDirectory(this.baseDirectory);
        
        if(selectedFile!=null){
            this.chooser.setSelectedFile(selectedFile);
        }
        //listeners
        this.chooser.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Every other chooser property change is ignored.
                if(evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)){
                    FileNameExtensionFilter currentFilter = (FileNameExtensionFilter) chooser.getFileFilter();
                    if(selectedFile!=null){
                        // Re-roots the name in the directory the user has browsed to, then swaps
                        // the extension. For example, .../other/P-M-T with the old extension
                        // becomes .../other/P-M-T with the MSP extension when MSP is picked.
                        File selectedFilterFile = java.nio.file.Paths.get(chooser.getCurrentDirectory().getAbsolutePath(), selectedFile.getName()).toFile();
                        selectedFile = DirectoryUtils.changeExtension(selectedFilterFile, currentFilter.getExtensions()[0]);
                        chooser.setSelectedFile(selectedFile);
                    }
                    
                    if(currentFilter.getExtensions()[0].equalsIgnoreCase(MsLibraryFormat.MSP.getFileExtension())) {
                        averageMSMSButton.setEnabled(true);
                        allMSMSButton.setEnabled(true);
                    } else {
                        averageMSMSButton.setEnabled(false);
                        allMSMSButton.setEnabled(false);
                    }
                    
                }
            }
        });
        
    }
    
    /**
     * Returns true only when MSP is the format, because the buttons are enabled only then, and
     * "averaged" is selected. For every other format it returns false whatever the radio state.
     */
    public boolean isAverageMsmsSelected() {
        
        if(this.averageMSMSButton.isEnabled()) {
            if(this.averageMSMSButton.isSelected()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns what the chooser currently holds, including any name the user typed, not the
     * selectedFile field.
     */
    public File getSelectedFile() {
        return this.chooser.getSelectedFile();
    }
    
    /**
     * Maps the active filter's first extension back to a format; the result depends on
     * getFormatByFileExtension recognising that extension.
     */
    public MsLibraryFormat getExportFormat(){
        FileNameExtensionFilter currentFilter = (FileNameExtensionFilter) this.chooser.getFileFilter();
        return MsLibraryFormat.getFormatByFileExtension(currentFilter.getExtensions()[0]);
    }
    
    public IROABinExportCategory getBinExportCategory(){
        return this.filterPanel.getBinType();
    }
    
    public boolean isIncludeOrphans(){
        return this.filterPanel.isIncludeOrphans();
    }
    
    public double getQcScoreCutoff(){
        return this.filterPanel.getQcScoreCutoff();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reacts only to events from the chooser, so only its approve and cancel buttons are
        // handled.
        if(e.getSource().equals(chooser) && e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)){
            //save panel configuration
            this.savePreferences();
            
            // Approve saves the options and delegates the export but does not close the dialog;
            // only cancel disposes it.
            if(BinSelectionHandler.class.isAssignableFrom(this.parentPanel.getClass())){
                ((BinSelectionHandler)this.parentPanel).exportLibrary();
            }
            
        }
        
        if(e.getSource().equals(chooser) && e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)){
            this.dispose();
        }
    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    
        // When no value is stored, the defaults are all bins, a quality cutoff of 0 and orphans
        // excluded.
        IROABinExportCategory category = IROABinExportCategory.getCategoryByName(this.preferences.get(BIN_EXPORT_CATEGORY_KEY, IROABinExportCategory.ALL_BINS.getName()));
        this.filterPanel.setBinType(category);
        this.filterPanel.setQcScoreCutoff(this.preferences.getDouble(QUALITY_SCORE_KEY, 0));
        this.filterPanel.setIncludeOrphans(this.preferences.getBoolean(INCLUDE_ORPHANS_KEY, false));
    }

    @Override
    public void loadPreferences() {
        // Opens or creates the class's node and applies its stored values to the options panel.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        this.setPreferences(this.preferences);
    }

    @Override
    public void savePreferences() {
        // Only the three filter options are written; the file location and export format are not
        // stored.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        
        this.preferences.put(BIN_EXPORT_CATEGORY_KEY, this.filterPanel.getBinType().getName());
        this.preferences.putDouble(QUALITY_SCORE_KEY, this.filterPanel.getQcScoreCutoff());
        this.preferences.putBoolean(INCLUDE_ORPHANS_KEY, this.filterPanel.isIncludeOrphans());
    }

}
