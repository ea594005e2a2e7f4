/*
 * Lets the user check and complete injection times and volumes for a set of data files, then
 * uploads either LTRS QC data (LTRS plus IS files) or LTRS data for DDA MSMS to the database. Each
 * constructor builds the same layout with its own save command, then loads the files into the
 * table and takes the assay method from the first LTRS file. Popup menu commands open child
 * dialogs, and their assign commands come back through actionPerformed, which writes the values
 * into the DataFile objects and reloads the table. Saving first runs collectUploadWarnings; only
 * if it returns nothing is an upload task started through the main window, and statusChanged
 * closes the dialog when that task finishes.
 */
package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.ltrsqc.QcDataUploadTask;
import com.solleren.clusterfinder.msms.iroa.LtrsDdaUploadTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

public class SaveToDatabaseDialog extends JDialog implements TaskListener, ActionListener{


    private static final long serialVersionUID = 8901863149131881211L;
    private static final Icon saveQcIcon = SwingComponents.loadSizedIcon("saveQCToDatabase", 32);
    private static final Icon saveDdaIcon = SwingComponents.loadSizedIcon("saveDDAToDatabase", 24);
    private DataFilesTable dataFilesTable;
    private JComboBox instrumentComboBox;
    /**
     * Passed in by the QC constructor; in DDA mode it is rebuilt from the files referenced by the
     * match bins.
     */
    private Collection<DataFile> ltrsDataFiles;
    private Collection<IROAFeatureBin> ltrsMatches;
    /**
     * Only the QC constructor sets this and isMatches; in DDA mode both stay null.
     */
    private Collection<DataFile> isDataFiles;
    private Collection<IROAFeatureBin> isMatches;
    /**
     * Sorted union of the files shown in the table; the TreeSet keeps each file once.
     */
    private Collection<DataFile> allDataFiles;
    /**
     * Set by the load methods; together with the chosen instrument, the method and injection type
     * select which database records are checked for earlier uploads.
     */
    private InjectionType injType;
    private AssayMethod method;
    private JLabel acqMethodLabel;
    /**
     * Both child dialogs are kept in fields because the later assign commands read their values
     * and dispose them.
     */
    private InjectionVolumeDialog injectionVolumeAssignmentDialog;
    private InjectionTimeAssignmentDialog injectionTimeAssignmentDialog;

    public SaveToDatabaseDialog(Collection<DataFile> ltrsDataFiles, Collection<IROAFeatureBin> ltrsMatches, Collection<DataFile> isDataFiles, Collection<IROAFeatureBin> isMatches) {
        this.ltrsDataFiles = ltrsDataFiles;
        this.ltrsMatches = ltrsMatches;
        this.isDataFiles = isDataFiles;
        this.isMatches = isMatches;

        // The command name becomes both the save button's text and its action command, which
        // actionPerformed matches to choose the upload.
        buildLayout(ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName());
        setTitle("Send LTRS QC data to database");
        setIconImage(((ImageIcon)saveQcIcon).getImage());

        // Needs the table created by buildLayout, and takes the first LTRS file, so ltrsDataFiles
        // must not be empty here.
        loadQcData();
        pack();
    }

    public SaveToDatabaseDialog(Collection<IROAFeatureBin> ltrsMatches) {
        this.ltrsMatches = ltrsMatches;

        buildLayout(ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName());
        setTitle("Save LTRS data for DDA MSMS to database");
        setIconImage(((ImageIcon)saveDdaIcon).getImage());

        // In this mode the files shown are gathered from the match bins instead of coming from the
        // caller.
        loadDdaData();
        pack();
    }

    private void buildLayout(String saveCommand){
        // Application modality blocks the other windows until this dialog is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(640, 480));

        JPanel formPanel = new JPanel();
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(formPanel, BorderLayout.CENTER);
        GridBagLayout gblFormPanel = new GridBagLayout();
        gblFormPanel.columnWidths = new int[]{0, 0, 0};
        gblFormPanel.rowHeights = new int[]{0, 0, 0, 0};
        // Column 1 and row 2 take the spare space, so the combo box and method label stretch
        // sideways and the table grows with the window.
        gblFormPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gblFormPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
        formPanel.setLayout(gblFormPanel);
        JLabel instrumentLabel = new JLabel("Instrument: ");
        GridBagConstraints gbcInstrumentLabel = new GridBagConstraints();
        gbcInstrumentLabel.insets = new Insets(0, 0, 5, 5);
        gbcInstrumentLabel.anchor = GridBagConstraints.EAST;
        gbcInstrumentLabel.gridx = 0;
        gbcInstrumentLabel.gridy = 0;
        formPanel.add(instrumentLabel, gbcInstrumentLabel);
        
        Instrument[] instruments = DataCache.getInstruments().toArray(new Instrument[DataCache.getInstruments().size()]);
        instrumentComboBox = new JComboBox(new DefaultComboBoxModel(instruments));
        // No instrument is preselected, so the user must pick one or collectUploadWarnings refuses
        // the upload.
        instrumentComboBox.setSelectedIndex(-1);
        GridBagConstraints gbcInstrumentComboBox = new GridBagConstraints();
        gbcInstrumentComboBox.insets = new Insets(0, 0, 5, 0);
        gbcInstrumentComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbcInstrumentComboBox.gridx = 1;
        gbcInstrumentComboBox.gridy = 0;
        formPanel.add(instrumentComboBox, gbcInstrumentComboBox);

        JLabel methodLabel = new JLabel("Method:");
        GridBagConstraints gbcMethodLabel = new GridBagConstraints();
        gbcMethodLabel.anchor = GridBagConstraints.EAST;
        gbcMethodLabel.fill = GridBagConstraints.VERTICAL;
        gbcMethodLabel.insets = new Insets(0, 0, 5, 5);
        gbcMethodLabel.gridx = 0;
        gbcMethodLabel.gridy = 1;
        formPanel.add(methodLabel, gbcMethodLabel);

        acqMethodLabel = new JLabel("");
        SwingComponents.applyFontAndColor(acqMethodLabel, null, Font.BOLD);
        GridBagConstraints gbcMethodNameLabel = new GridBagConstraints();
        gbcMethodNameLabel.fill = GridBagConstraints.HORIZONTAL;
        gbcMethodNameLabel.insets = new Insets(0, 0, 5, 0);
        gbcMethodNameLabel.gridx = 1;
        gbcMethodNameLabel.gridy = 1;
        formPanel.add(acqMethodLabel, gbcMethodNameLabel);
        
        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbcScrollPane = new GridBagConstraints();
        gbcScrollPane.gridwidth = 2;
        gbcScrollPane.fill = GridBagConstraints.BOTH;
        gbcScrollPane.gridx = 0;
        gbcScrollPane.gridy = 2;
        formPanel.add(scrollPane, gbcScrollPane);

        dataFilesTable = new DataFilesTable();
        scrollPane.setViewportView(dataFilesTable);
        // The popup menu is given this dialog, whose actionPerformed handles the injection time
        // and volume commands.
        dataFilesTable.addTablePopupMenu(new DataFilesPopupMenu(this));

        JPanel buttonPanel = new JPanel();
        ((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JButton cancelButton = new JButton("Cancel");
        buttonPanel.add(cancelButton);

        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // One listener serves both the Cancel button and the Escape key, and only disposes the
        // dialog.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        cancelButton.addActionListener(actionListener);
        JButton saveButton = new JButton(saveCommand);
        saveButton.setActionCommand(saveCommand);
        saveButton.addActionListener(this);
        buttonPanel.add(saveButton);

        // Escape works anywhere in the focused window, and Enter presses the save button as the
        // root pane's default button.
        JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
        rootPane.registerKeyboardAction(actionListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPane.setDefaultButton(saveButton);
    }

    private void loadDdaData(){
        allDataFiles = new TreeSet<>();
        // Collecting into a set drops files that are shared by several bins before they are merged
        // into the sorted set.
        ltrsDataFiles = ltrsMatches.stream()
                .flatMap(bin -> bin.getDistinctDataFiles().stream())
                .collect(Collectors.toSet());
        allDataFiles.addAll(ltrsDataFiles);
        dataFilesTable.setDataFiles(allDataFiles);
        // The method comes from the first file only, and other files' methods are not compared
        // with it; if no bin has files, next() throws.
        method = ltrsDataFiles.iterator().next().getAssayMethod();
        injType = InjectionType.DDA;

        acqMethodLabel.setText(method.getMethodName());
    }

    private void loadQcData(){
        allDataFiles = new TreeSet<>();
        // A file present in both the LTRS and IS lists appears once in the table.
        allDataFiles.addAll(ltrsDataFiles);
        allDataFiles.addAll(isDataFiles);
        dataFilesTable.setDataFiles(allDataFiles);
        method = ltrsDataFiles.iterator().next().getAssayMethod();
        acqMethodLabel.setText(method.getMethodName());
        injType = InjectionType.QC;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Each known command name runs its own handler, and unknown names do nothing.
        String actionCommand = ae.getActionCommand();

        if (actionCommand.equals(ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName()))
            uploadLtrsQcData();

        if(actionCommand.equals(ClusterFinderCommand.SAVE_DDA_DATA_TO_DATABASE.getName()))
            uploadDdaData();

        if (actionCommand.equals(ClusterFinderCommand.SPECIFY_INJ_VOLUME_COMMAND.getName()))
            showInjectionVolumeDialog();

        if (actionCommand.equals(ClusterFinderCommand.ASSIGN_INJ_VOLUME_COMMAND.getName()))
            assignInjectionVolume();

        if (actionCommand.equals(ClusterFinderCommand.SPECIFY_INJ_TIME_COMMAND.getName()))
            showInjectionTimeDialog();

        if (actionCommand.equals(ClusterFinderCommand.ASSIGN_INJ_TIME_COMMAND.getName()))
            assignInjectionTime();

    }

    private void showInjectionVolumeDialog(){
        injectionVolumeAssignmentDialog = new InjectionVolumeDialog(this);
        injectionVolumeAssignmentDialog.setLocationRelativeTo(this);
        injectionVolumeAssignmentDialog.setVisible(true);
    }

    private void assignInjectionVolume(){
        double injVol = injectionVolumeAssignmentDialog.getInjectionVolume();
        // Zero counts as unset, the same test collectUploadWarnings uses, so the child dialog
        // stays open to take another value.
        if(injVol == 0){
            MessageDialogs.showError("Injection volume should be > 0", injectionVolumeAssignmentDialog);
            return;
        }
        Collection<DataFile> dataFiles = dataFilesTable.getSelectedDataFiles();
        // With no selection the volume goes to every row; for example, 12 files with none selected
        // all get the new value.
        if(dataFiles.isEmpty()){
            dataFiles = dataFilesTable.getAllDataFiles();
        }
        dataFiles.stream().forEach(df -> df.setInjectionVolume(injVol));
        // The model holds copies of the values, so the table is reloaded from its own files to
        // show the new volumes.
        dataFilesTable.setDataFiles(dataFilesTable.getAllDataFiles());
        injectionVolumeAssignmentDialog.dispose();
    }

    private void showInjectionTimeDialog(){
        // A time is set for one file only, the selected row, and nothing opens without a
        // selection.
        DataFile dataFile = dataFilesTable.getSelectedDataFile();
        if(dataFile== null)
            return;
        Date currentTime = null;
        // The injection time of the row above, when there is one, seeds the child dialog, so times
        // can be entered in order starting from the previous file.
        if(dataFilesTable.getDataFileAbove() != null){
            currentTime = dataFilesTable.getDataFileAbove().getInjectionTime();
        }
        injectionTimeAssignmentDialog = new InjectionTimeAssignmentDialog(this);
        if(currentTime != null){
            injectionTimeAssignmentDialog.setInjectionTime(currentTime);
        }
        injectionTimeAssignmentDialog.setLocationRelativeTo(this);
        injectionTimeAssignmentDialog.setVisible(true);
    }

    private void assignInjectionTime(){
        Date injTime = injectionTimeAssignmentDialog.getInjectionTime();
        // Relies on a row still being selected when the assign command arrives, the same row the
        // time dialog was opened for.
        dataFilesTable.getSelectedDataFile().setInjectionTime(injTime);
        dataFilesTable.setDataFiles(dataFilesTable.getAllDataFiles());
        injectionTimeAssignmentDialog.dispose();
    }

    private void uploadLtrsQcData(){
        // Any warning blocks the upload, including one about data already in the database; all
        // messages are shown together, one per line.
        Collection<String> warningMessages = collectUploadWarnings();
        if(!warningMessages.isEmpty()){
            MessageDialogs.showError(StringUtils.join(warningMessages, "\n"), this);
            return;
        }
        // The task gets the match bins rather than the table rows, along with the current project,
        // its active assay and the chosen instrument.
        QcDataUploadTask qcDataUploadTask = new QcDataUploadTask(ClusterFinderCore.getCurrentProject(), ClusterFinderCore.getCurrentProject().getActiveAssay(),
                ltrsMatches, isMatches, getSelectedInstrument());
        qcDataUploadTask.addListener(this);
        // The task runs through the main window, and this dialog learns of its outcome in
        // statusChanged.
        MainWindow.getInstance().runTask(qcDataUploadTask);
    }

    private void uploadDdaData(){
        Collection<String> warningMessages = collectUploadWarnings();
        if(!warningMessages.isEmpty()){
            MessageDialogs.showError(StringUtils.join(warningMessages, "\n"), this);
            return;
        }
        // Unlike the QC task, no IS matches are passed here.
        LtrsDdaUploadTask uploadTask = new LtrsDdaUploadTask(ClusterFinderCore.getCurrentProject(),
                ClusterFinderCore.getCurrentProject().getActiveAssay(), ltrsMatches, getSelectedInstrument());
        uploadTask.addListener(this);
        MainWindow.getInstance().runTask(uploadTask);
    }

    private Collection<String> collectUploadWarnings(){
        Collection<String> warnings = new ArrayList<>();
        Collection<DataFile> dataFiles = dataFilesTable.getAllDataFiles();
        // A missing time is null, and a missing volume is zero.
        long dataFilesWithNoTime = dataFiles.stream().filter(df -> Objects.isNull(df.getInjectionTime())).count();
        long dataFilesWithNoInjectionVolume = dataFiles.stream().filter(df -> df.getInjectionVolume() == 0).count();
        if(dataFilesWithNoTime > 0)
            warnings.add("Injection time not specified for some data files");
        if(dataFilesWithNoInjectionVolume > 0)
            warnings.add("Injection volume not specified for some data files");
        if(getSelectedInstrument() == null)
            warnings.add("Instrument not specified");
        // check if the data has already been uploaded
        TreeSet<Date> injectionTimes = dataFiles.stream().map(DataFile::getInjectionTime)
                .filter(Objects::nonNull).collect(Collectors.toCollection(TreeSet::new));
        Collection<DataFile> previouslyUploadedDataFiles = null;
        // The earliest and latest known times bound the lookup. Any failure is printed and leaves
        // the result null, including first() on an empty set when no file has a time, so the
        // duplicate check is skipped.
        try {
            previouslyUploadedDataFiles = InstrumentQueries.loadDataFiles(getSelectedInstrument(), method,
                    injectionTimes.first(), injectionTimes.last(), injType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(previouslyUploadedDataFiles != null && !previouslyUploadedDataFiles.isEmpty()){
            // Held in a TreeSet so each stored file is listed once, in sorted order.
            Collection<DataFile> previouslyUploadedSelectedFiles = new TreeSet<>();
            // A file counts as uploaded only when a stored file has the same name and the same
            // injection time; one with the same name but a time a second later is not reported.
            for(DataFile dataFile : dataFiles){
                DataFile previouslyUploadedfile = previouslyUploadedDataFiles.stream()
                        .filter(df -> df.getFileName().equals(dataFile.getFileName()))
                        .filter(df -> df.getInjectionTime().equals(dataFile.getInjectionTime()))
                        .findFirst().orElse(null);
                if(previouslyUploadedfile != null)
                    previouslyUploadedSelectedFiles.add(previouslyUploadedfile);
            }
            if(!previouslyUploadedSelectedFiles.isEmpty()){
                // The header line is followed by one line per stored file, giving its name and its
                // injection time in the export date format.
                warnings.add("Data for the following file(s) were already uploaded in the database:");
                for(DataFile df : previouslyUploadedSelectedFiles)
                    warnings.add(df.getFileName() + "; Injection timestamp "
                            + ClusterFinderConfiguration.exportDateFormat.format(df.getInjectionTime()));
            }
        }
        return warnings;
    }

    private Instrument getSelectedInstrument(){
        // Returns null while nothing is chosen, because the combo box starts with no selection.
        return (Instrument)instrumentComboBox.getSelectedItem();
    }

    @Override
    public void statusChanged(TaskStatusEvent tse) {
        // On finish the dialog stops listening, and the task's exact class picks the message
        // before the dialog closes. A subclass of either task matches neither test.
        if(tse.getState() == TaskState.FINISHED){
            ((BaseTask)tse.getTask()).removeListener(this);
            if(tse.getTask().getClass().equals(QcDataUploadTask.class)) {
                MessageDialogs.showInfo("LTRS QC data upload completed", this);
                dispose();
            }
            if(tse.getTask().getClass().equals(LtrsDdaUploadTask.class)){
                MessageDialogs.showInfo("LTRS data for DDA MSMS uploaded", this);
                dispose();
            }
        }
        // Errors and cancellations go to the main window's handler, and the dialog stays open with
        // its listener still attached.
        if(tse.getState() == TaskState.ERROR || tse.getState() == TaskState.CANCELED){
            MainWindow.handleFailedTask();
        }
    }
}
