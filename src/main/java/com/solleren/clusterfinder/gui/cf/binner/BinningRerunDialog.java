/*
 * Shows a small modal dialog where the user edits the mass accuracy in ppm and the retention
 * window in minutes before peak binning is run again. The caller's listener receives the Re-create
 * Bins press under the RERUN_BINNING command and reads the two values back through getMassAccuracy
 * and getRtWindow. The dialog closes itself only on Cancel, Escape or the window's close box.
 * Field text is first filled from ClusterFinderConfiguration and then replaced from the package's
 * user preferences node, and savePreferences writes the current text back to that node.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class BinningRerunDialog extends JDialog implements PreferencesHandler {

    private static final long serialVersionUID = -8673567493740384287L;

    private static final Icon rebinIcon = SwingComponents.loadSizedIcon("rebin", 32);

    /**
     * Node last passed to setPreferences; savePreferences replaces it with the package node before
     * writing.
     */
    private Preferences preferences;

    private JPanel panel;
    private JFormattedTextField rtWindowField;
    private JFormattedTextField ppmValueField;
    private JButton searchButton;
    private JButton cancelButton;

    /**
     * Preference key for the retention window in minutes; mzWindowKey stores the value of the ppm
     * field.
     */
    public static final String rtWindowKey = "RT_WINDOW";
    public static final String mzWindowKey = "MZ_WINDOW";

    /**
     * Dialog to set the mass and retention accuracy for rerunning IROA peak binning.
     *
     * @param actionListener external action listener that listens for pressing the 'Re-create Bins' button
     */
    public BinningRerunDialog(ActionListener actionListener) {
        setTitle("Rerun IROA peak binning");
        setIconImage(((ImageIcon) rebinIcon).getImage());
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        setSize(new Dimension(300, 150));
        setMinimumSize(new Dimension(300, 150));
        getContentPane().setLayout(new BorderLayout(0, 0));

        panel = new JPanel();
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        getContentPane().add(panel, BorderLayout.CENTER);
        // Column 1 takes all extra width so the text fields stretch, and the empty weighted row 3
        // absorbs extra height so the rows stay at the top.
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
        gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0};
        gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
        panel.setLayout(gbl_panel);

        JLabel retentionToleranceLabel = new JLabel("Mass accuracy, ppm: ");
        GridBagConstraints gbc_mzToleranceLabel = new GridBagConstraints();
        gbc_mzToleranceLabel.insets = new Insets(0, 0, 5, 5);
        gbc_mzToleranceLabel.anchor = GridBagConstraints.EAST;
        gbc_mzToleranceLabel.gridx = 0;
        gbc_mzToleranceLabel.gridy = 0;
        panel.add(retentionToleranceLabel, gbc_mzToleranceLabel);


        ppmValueField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
        ppmValueField.setColumns(10);
        // This text comes from the configuration, but loadPreferences at the end of the
        // constructor overwrites it with the stored or default values.
        ppmValueField.setText(ClusterFinderConfiguration.getPpmFormat().format(
                ClusterFinderConfiguration.getMassAccuracy()));

        GridBagConstraints gbc_mzTextField = new GridBagConstraints();
        gbc_mzTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_mzTextField.insets = new Insets(0, 0, 5, 0);
        gbc_mzTextField.gridx = 1;
        gbc_mzTextField.gridy = 0;
        panel.add(ppmValueField, gbc_mzTextField);

        JLabel retentionToleranceLabel_1 = new JLabel("Retention accuracy, min: ");
        GridBagConstraints gbc_retentionToleranceLabel_1 = new GridBagConstraints();
        gbc_retentionToleranceLabel_1.anchor = GridBagConstraints.EAST;
        gbc_retentionToleranceLabel_1.insets = new Insets(0, 0, 5, 5);
        gbc_retentionToleranceLabel_1.gridx = 0;
        gbc_retentionToleranceLabel_1.gridy = 1;
        panel.add(retentionToleranceLabel_1, gbc_retentionToleranceLabel_1);

        rtWindowField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
        rtWindowField.setColumns(10);
        rtWindowField.setText(ClusterFinderConfiguration.getRtFormat().format(
                ClusterFinderConfiguration.getRtWindow()));

        GridBagConstraints rtWindowFieldGbc = new GridBagConstraints();
        rtWindowFieldGbc.fill = GridBagConstraints.HORIZONTAL;
        rtWindowFieldGbc.insets = new Insets(0, 0, 5, 0);
        rtWindowFieldGbc.gridx = 1;
        rtWindowFieldGbc.gridy = 1;
        panel.add(rtWindowField, rtWindowFieldGbc);

        searchButton = new JButton("Re-create Bins");
        searchButton.setActionCommand(ClusterFinderCommand.RERUN_BINNING.getName());
        // The external listener handles the press; the dialog neither reads the fields nor closes
        // here.
        searchButton.addActionListener(actionListener);
        GridBagConstraints gbc_btnStartSearch = new GridBagConstraints();
        gbc_btnStartSearch.anchor = GridBagConstraints.WEST;
        gbc_btnStartSearch.gridx = 1;
        gbc_btnStartSearch.gridy = 2;
        panel.add(searchButton, gbc_btnStartSearch);

        // The root pane is reachable only because the button is already inside panel, which is
        // inside the content pane; looking it up before those adds would give null.
        JRootPane rootPane = SwingUtilities.getRootPane(searchButton);
        rootPane.setDefaultButton(searchButton);

        ActionListener dismisser = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape dispose the dialog whichever field has focus, and
        // Cancel reuses the same listener.
        rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(dismisser);
        GridBagConstraints gbc_btnCancel = new GridBagConstraints();
        gbc_btnCancel.anchor = GridBagConstraints.EAST;
        gbc_btnCancel.insets = new Insets(0, 0, 0, 5);
        gbc_btnCancel.gridx = 0;
        gbc_btnCancel.gridy = 2;
        panel.add(cancelButton, gbc_btnCancel);

        // Must come after both fields exist, since setPreferences writes into them.
        loadPreferences();

        // pack sizes the dialog to its preferred layout size, while the 300 by 150 minimum still
        // applies.
        pack();
    }

    /**
     * Parses the raw field text with Double.valueOf, so text it cannot read throws
     * NumberFormatException to the caller.
     */
    public double getRtWindow() {
        return Double.valueOf(rtWindowField.getText());
    }

    /**
     * Same parsing rule as getRtWindow, applied to the ppm field.
     */
    public double getMassAccuracy() {
        return Double.valueOf(ppmValueField.getText());
    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;

        // Missing keys fall back to 20 ppm and 0.15 min; Double.toString writes plain text such as
        // 20.0 that the getters can parse back.
        ppmValueField.setText(Double.toString(this.preferences.getDouble(mzWindowKey, 20)));
        rtWindowField.setText(Double.toString(this.preferences.getDouble(rtWindowKey, 0.15)));
    }

    @Override
    public void loadPreferences() {
        // The node is chosen per package, not per class, by the runtime class of this dialog.
        setPreferences(Preferences.userNodeForPackage(this.getClass()));
    }

    @Override
    public void savePreferences() {
        // Re-fetches the package node, so saving does not depend on which node setPreferences last
        // received.
        this.preferences = Preferences.userNodeForPackage(this.getClass());

        // The ppm value is parsed and stored first, so if the retention text then fails to parse,
        // the ppm value has already been written.
        this.preferences.putDouble(mzWindowKey, Double.parseDouble(ppmValueField.getText()));
        this.preferences.putDouble(rtWindowKey, Double.parseDouble(rtWindowField.getText()));
    }
}
