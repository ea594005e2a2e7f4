/*
 * Modal dialog that picks one result file and an assay name and hands them to the main window as a
 * portal submission task. The constructor puts a file chooser, with its own buttons hidden, above
 * a row holding the name field, Cancel and Submit, and leaves the dialog hidden for the caller to
 * show. Submit reaches actionPerformed, which first commits any file name typed into the chooser
 * and then calls submitAnalysis. Cancel and Escape only dispose the dialog.
 */
package com.solleren.clusterfinder.gui.cf.otp;

import com.solleren.clusterfinder.tasks.impl.portal.PortalSubmission;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.PortalProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SubmitAnalysisDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 8265589261186185129L;

    /**
     * Builds the default assay name when the field is blank. The fields run from year down to
     * seconds, separated by hyphens, so the names sort by time.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Also supplies the window icon through the ImageIcon cast in the constructor, which throws
     * ClassCastException if loadSizedIcon returns another Icon type.
     */
    private static final Icon SUBMIT_ICON = SwingComponents.loadSizedIcon("submitForAnalysis", 32);

    /**
     * Assigned by initFileChooser during construction; its selection is the file that gets
     * submitted.
     */
    private JFileChooser fileChooser;

    private final JTextField assayNameTextField;

    /**
     * Create the dialog.
     */
    public SubmitAnalysisDialog() {
        setTitle("Submit data for analysis to Contoso portal");
        setIconImage(((ImageIcon) SUBMIT_ICON).getImage());
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        setSize(new Dimension(640, 480));
        getContentPane().setLayout(new BorderLayout(0, 0));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));
        {
            // Must run before the add below, because initFileChooser is what assigns fileChooser.
            initFileChooser();
            contentPanel.add(fileChooser);
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setBorder(new EmptyBorder(5, 5, 5, 5));
            contentPanel.add(buttonPane, BorderLayout.SOUTH);
            GridBagLayout gbl_buttonPane = new GridBagLayout();
            gbl_buttonPane.columnWidths = new int[] {0, 0, 0, 0, 0};
            gbl_buttonPane.rowHeights = new int[] {0, 0};
            // Only column 1, the name field, has weight, so it takes any extra width while the
            // label and buttons keep their preferred size.
            gbl_buttonPane.columnWeights = new double[] {0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
            gbl_buttonPane.rowWeights = new double[] {0.0, Double.MIN_VALUE};
            buttonPane.setLayout(gbl_buttonPane);
            {
                JLabel assayNameLabel = new JLabel("Assay name");
                GridBagConstraints gbc_assayNameLabel = new GridBagConstraints();
                gbc_assayNameLabel.anchor = GridBagConstraints.EAST;
                gbc_assayNameLabel.insets = new Insets(0, 0, 0, 5);
                gbc_assayNameLabel.gridx = 0;
                gbc_assayNameLabel.gridy = 0;
                buttonPane.add(assayNameLabel, gbc_assayNameLabel);
            }
            {
                assayNameTextField = new JTextField();
                GridBagConstraints gbc_assayNameTextField = new GridBagConstraints();
                gbc_assayNameTextField.insets = new Insets(0, 0, 0, 5);
                gbc_assayNameTextField.fill = GridBagConstraints.HORIZONTAL;
                gbc_assayNameTextField.gridx = 1;
                gbc_assayNameTextField.gridy = 0;
                buttonPane.add(assayNameTextField, gbc_assayNameTextField);
                assayNameTextField.setColumns(10);
            }
            JButton cancelButton = new JButton("Cancel");
            GridBagConstraints gbc_cancelButton = new GridBagConstraints();
            gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
            gbc_cancelButton.gridx = 2;
            gbc_cancelButton.gridy = 0;
            buttonPane.add(cancelButton, gbc_cancelButton);
            {
                JButton submitButton = new JButton("Submit");
                // actionPerformed compares against this command to decide whether to submit.
                submitButton.setActionCommand(ClusterFinderCommand.SUBMIT_FOR_ANALYSIS.getName());
                submitButton.addActionListener(this);
                GridBagConstraints gbc_submitButton = new GridBagConstraints();
                gbc_submitButton.gridx = 3;
                gbc_submitButton.gridy = 0;
                buttonPane.add(submitButton, gbc_submitButton);
                
                // The button already sits inside the dialog through buttonPane, so a root pane is
                // found. Called before the button was added, this would return null.
                JRootPane rootPane = SwingUtilities.getRootPane(submitButton);
                // Pressing Enter in the dialog presses Submit.
                rootPane.setDefaultButton(submitButton);
                
                ActionListener closeActionListener = e -> dispose();
                cancelButton.addActionListener(closeActionListener);
                // Escape anywhere in the focused dialog closes it the same way as Cancel, without
                // submitting.
                rootPane.registerKeyboardAction(closeActionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }

        // pack resizes the dialog to its preferred sizes, overriding the 640x480 set above. The
        // dialog stays hidden until the caller shows it.
        pack();
        setVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // The chooser's own buttons are hidden, so a name typed into its field is not yet the
        // selection. Sending ApproveSelection to the listeners of its approve button makes the
        // chooser accept that name before submitAnalysis reads getSelectedFile().
        if (fileChooser.getSelectedFile() == null) {
            ActionListener[] listenerArray;
            listenerArray = fileChooser.getUI().getDefaultButton(fileChooser).getActionListeners();

            for (ActionListener l : listenerArray) {
                l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ApproveSelection") {
                });
            }
        }

        // setVisible(false) also hides the dialog when submitAnalysis found no usable file and
        // therefore did not dispose it.
        if (cmd.equals(ClusterFinderCommand.SUBMIT_FOR_ANALYSIS.getName())) {
            submitAnalysis();
            setVisible(false);
        }
    }

    public void setCurrentDirectory(File dir) {
        fileChooser.setCurrentDirectory(dir);
    }

    private void submitAnalysis() {
        File selectedFile = fileChooser.getSelectedFile();
        String assayName = assayNameTextField.getText().trim();
        
        // A blank or whitespace-only entry becomes the current time followed by "-Assay".
        if (assayName.isEmpty()) {
            assayName = TIMESTAMP_FORMAT.format(new Date()) + "-Assay";
        }

        // With no existing, readable file, nothing is submitted and the dialog is not disposed
        // here.
        if (selectedFile != null && selectedFile.exists() && selectedFile.canRead()) {
            PortalSubmission submission = new PortalSubmission(selectedFile, assayName,
                    new PortalProperties());
            MainWindow.getInstance().runTask(submission);
            dispose();
        }
    }

    private void initFileChooser() {
        fileChooser = new DirectoryChooser();
        // Only single files can be picked and the all-files filter is off, so the list shows just
        // tsv and txt files, in either case, through the filter added below.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setMultiSelectionEnabled(false);
        // Hidden because the dialog's own Submit and Cancel buttons take their place.
        fileChooser.setControlButtonsAreShown(false);

        FileNameExtensionFilter tsvFilter = new FileNameExtensionFilter("Result files", "tsv", "TSV", "txt", "TXT");
        fileChooser.addChoosableFileFilter(tsvFilter);
    }
}
