/*
 * Shows a modal dialog that collects an m/z tolerance in ppm and a retention time window in
 * minutes for a bin-versus-library search. The Search button sends the SEARCH_BIN_VS_LIB command
 * to the listener passed in; that listener can then read the values through the getters. Cancel
 * and Escape both dispose the dialog. The fields first show the global configuration values.
 * loadPreferences replaces them with stored ones, defaulting to 0.1 min and 10 ppm, and
 * savePreferences writes the current text back. The dialog never calls either method itself, so
 * the caller decides when values are restored or saved.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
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

public class LibrarySearchDialog extends JDialog implements PreferencesHandler {

    private static final long serialVersionUID = -8673567493740384287L;
    private JFormattedTextField rtWindowField;
    private JFormattedTextField ppmValueField;
    private JPanel panel;
    private JButton cancelButton;
    private JButton searchButton;
    /**
     * Shared by all instances; the constructor casts it to ImageIcon to use it as the window icon.
     */
    private final static Icon searchIcon = SwingComponents.loadSizedIcon("librarySearch", 32);
    private Preferences preferences;
    public final static String PREFERENCES_NODE = LibrarySearchDialog.class.getName();
    public final static String RT_WINDOW_KEY = "RT_WINDOW";
    public final static String MZ_ERROR_PPM_KEY = "MZ_ERROR_PPM";
    
    /**
     * Create the dialog.
     */
    public LibrarySearchDialog(ActionListener listener) {
        setTitle("Search the library");
        setIconImage(((ImageIcon)searchIcon).getImage());
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(new Dimension(300, 150));
        setMinimumSize(new Dimension(300, 150));
        getContentPane().setLayout(new BorderLayout(0, 0));
        {
            {
                {
                    panel = new JPanel();
                    panel.setBorder(new EmptyBorder(20, 20, 20, 20));
                    getContentPane().add(panel, BorderLayout.CENTER);
                    GridBagLayout gbl_panel = new GridBagLayout();
                    gbl_panel.columnWidths = new int[]{0, 0, 0};
                    gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
                    gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0};
                    gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
                    panel.setLayout(gbl_panel);
                    {
                        JLabel lblMassAccuracy = new JLabel("Mass accuracy, ppm: ");
                        GridBagConstraints gbc_lblMassAccuracy = new GridBagConstraints();
                        gbc_lblMassAccuracy.insets = new Insets(0, 0, 5, 5);
                        gbc_lblMassAccuracy.anchor = GridBagConstraints.EAST;
                        gbc_lblMassAccuracy.gridx = 0;
                        gbc_lblMassAccuracy.gridy = 0;
                        panel.add(lblMassAccuracy, gbc_lblMassAccuracy);
                    }
                    {
                        // Uses the configured ppm format for both editing and the starting text,
                        // which comes from the global mass accuracy setting.
                        this.ppmValueField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
                        ppmValueField.setColumns(10);
                        ppmValueField.setText(ClusterFinderConfiguration.getPpmFormat().format(ClusterFinderConfiguration.getMassAccuracy()));
                        GridBagConstraints gbc_ppmValueField = new GridBagConstraints();
                        gbc_ppmValueField.fill = GridBagConstraints.HORIZONTAL;
                        gbc_ppmValueField.insets = new Insets(0, 0, 5, 0);
                        gbc_ppmValueField.gridx = 1;
                        gbc_ppmValueField.gridy = 0;
                        panel.add(ppmValueField, gbc_ppmValueField);
                    }
                    {
                        JLabel lblRetentionAccuracy = new JLabel("Retention accuracy, min: ");
                        GridBagConstraints gbc_lblRetentionAccuracy = new GridBagConstraints();
                        gbc_lblRetentionAccuracy.anchor = GridBagConstraints.EAST;
                        gbc_lblRetentionAccuracy.insets = new Insets(0, 0, 5, 5);
                        gbc_lblRetentionAccuracy.gridx = 0;
                        gbc_lblRetentionAccuracy.gridy = 1;
                        panel.add(lblRetentionAccuracy, gbc_lblRetentionAccuracy);
                    }
                    {
                        // The retention field gets the same treatment as the ppm field, using the
                        // RT format and the global RT window as its starting value.
                        this.rtWindowField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
                        rtWindowField.setColumns(10);
                        rtWindowField.setText(ClusterFinderConfiguration.getRtFormat().format(ClusterFinderConfiguration.getRtWindow()));
                        GridBagConstraints gbc_ppmValueField = new GridBagConstraints();
                        gbc_ppmValueField.fill = GridBagConstraints.HORIZONTAL;
                        gbc_ppmValueField.insets = new Insets(0, 0, 5, 0);
                        gbc_ppmValueField.gridx = 1;
                        gbc_ppmValueField.gridy = 1;
                        panel.add(rtWindowField, gbc_ppmValueField);
                    }
                    {
                        {
                            this.searchButton = new JButton("Search ...");
                            // The command name lets a listener shared with other sources tell this
                            // request apart. Pressing Search does not close the dialog.
                            searchButton.setActionCommand(ClusterFinderCommand.SEARCH_BIN_VS_LIB.getName());
                            searchButton.addActionListener(listener);
                            {
                                GridBagConstraints gbc_btnSearch = new GridBagConstraints();
                                gbc_btnSearch.anchor = GridBagConstraints.WEST;
                                gbc_btnSearch.gridx = 1;
                                gbc_btnSearch.gridy = 2;
                                panel.add(searchButton, gbc_btnSearch);
                            }
                        }
                        {
                            // The button must already be inside the content pane for a root pane
                            // to be found. Once it is the default button, Enter in either field
                            // starts the search.
                            JRootPane rootPane = SwingUtilities.getRootPane(searchButton);
                            rootPane.setDefaultButton(searchButton);
                            
                            ActionListener escListener = new ActionListener()
                            {
                                @Override
                                public void actionPerformed(ActionEvent actionEvent)
                                {
                                    dispose();
                                }
                            };
                            // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever field
                            // has focus.
                            rootPane.registerKeyboardAction(escListener,
                                                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
                                                JComponent.WHEN_IN_FOCUSED_WINDOW);
                        }
                        {
                            cancelButton = new JButton("Cancel");
                            cancelButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    dispose();
                                }
                            });
                            GridBagConstraints gbc_cancelButton = new GridBagConstraints();
                            gbc_cancelButton.anchor = GridBagConstraints.EAST;
                            gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
                            gbc_cancelButton.gridx = 0;
                            gbc_cancelButton.gridy = 2;
                            panel.add(cancelButton, gbc_cancelButton);
                        }
                    }
                }
            }
        }
        this.pack();
    }
    
    public double getRtWindow(){
        // Parses the raw field text with Double.valueOf, so text that is not a plain decimal
        // number throws NumberFormatException to the caller.
        return Double.valueOf(this.rtWindowField.getText());
    }
    
    public double getMassAccuracy(){
        // Parses the ppm field the same way as the retention field, with the same
        // NumberFormatException on non-numeric text.
        return Double.valueOf(this.ppmValueField.getText());
    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        // Stored values override whatever the constructor put in from configuration. When a key is
        // missing, the defaults are 0.1 for retention and 10 for ppm.
        this.rtWindowField.setText(ClusterFinderConfiguration.getRtFormat().format(this.preferences.getDouble(RT_WINDOW_KEY, 0.1)));
        this.ppmValueField.setText(ClusterFinderConfiguration.getPpmFormat().format(this.preferences.getDouble(MZ_ERROR_PPM_KEY,10)));
    }

    @Override
    public void loadPreferences() {
        // Opens or creates the node named after this class and copies its values into the fields.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        this.setPreferences(this.preferences);
    }

    @Override
    public void savePreferences() {
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        
        // Each value is parsed before it is written. If the retention text fails to parse, nothing
        // is saved; if only the ppm text fails, the retention value is already stored.
        this.preferences.putDouble(RT_WINDOW_KEY, Double.valueOf(this.rtWindowField.getText()));
        this.preferences.putDouble(MZ_ERROR_PPM_KEY,Double.valueOf(this.ppmValueField.getText()));
    }

}
