/*
 * Modal dialog in which the user picks a library, and a feature from that library, to receive a
 * bin's identification. The offered libraries are ClusterFinderCore's libraries, filtered to those
 * the current project links to the given method and then sorted. After construction the caller
 * sets the bin with setBinToAdd, which fills the label and the feature table, and each library
 * change refills them through itemStateChanged. The add button sends the ADD_BIN_TO_LIBRARY
 * command to the supplied listener, which can then read getSelectedLibrary, getSelectedFeature and
 * getBinToAdd. Cancel and Escape dispose the dialog.
 */
package com.solleren.clusterfinder.gui.mslib.table;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * This class is a dialog that is used to choose a compound library entry to add a bin identity to.
 */
public class AddBinToLibraryDialog extends JDialog implements ItemListener {

    private static final long serialVersionUID = -3157636610074087538L;

    private JPanel panel;
    private JButton cancelButton;
    private JButton addBinsButton;

    /**
     * Loaded once for the class; the constructor casts it to ImageIcon to use as the window icon.
     */
    private static final Icon libraryIcon = SwingComponents.loadSizedIcon("libraryAppend", 32);

    private JComboBox librarySelectorComboBox;

    /**
     * Null until setBinToAdd is called; while it is null, refreshFeatures leaves the table empty.
     */
    private IROAFeatureBin binToAdd;
    private FeatureTable libraryFeatureTable;
    private JLabel idNameLabel;

    /**
     * The listener is attached only to the add button; the dialog itself performs no addition.
     */
    public AddBinToLibraryDialog(ActionListener al,AssayMethod acqMethod) {
        this.setPreferredSize(new Dimension(640, 300));
        this.setTitle("Add selected bin identifications to the library");
        this.setIconImage(((ImageIcon) libraryIcon).getImage());
        // Application modal, so setVisible(true) blocks the caller until the dialog is disposed.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack() at the end resizes the dialog to its preferred size, so 640 by 300 applies rather
        // than this size.
        this.setSize(new Dimension(450, 150));
        this.setResizable(false);

        getContentPane().setLayout(new BorderLayout(0, 0));

        panel = new JPanel();
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        getContentPane().add(panel, BorderLayout.CENTER);
        GridBagLayout gblPanel = new GridBagLayout();
        gblPanel.columnWidths = new int[]{57, 0, 0, 0};
        gblPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
        gblPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
        // Row 2, which holds the feature table, is the only row with weight, so it takes all extra
        // height.
        gblPanel.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        panel.setLayout(gblPanel);

        JLabel libraryLabel = new JLabel("Library: ");
        GridBagConstraints gbc_addLibraryLabel = new GridBagConstraints();
        gbc_addLibraryLabel.insets = new Insets(0, 0, 5, 5);
        gbc_addLibraryLabel.anchor = GridBagConstraints.EAST;
        gbc_addLibraryLabel.gridx = 0;
        gbc_addLibraryLabel.gridy = 0;
        panel.add(libraryLabel, gbc_addLibraryLabel);

        // Libraries the project links to this method; used only as a filter below.
        Collection<CompoundLibrary> compoundLibraries = ClusterFinderCore.getCurrentProject().getCompoundLibrariesForMethod(acqMethod);
        // Keeps the global libraries that appear in the project's set, then sorts them by natural
        // ordering, which requires CompoundLibrary to be Comparable or the sort throws
        // ClassCastException.
        List<CompoundLibrary> filterAndSortedLibrariesForMethod = ClusterFinderCore.getCompoundLibraries()
                .stream()
                .filter(compoundLibrary -> compoundLibraries.contains(compoundLibrary))
                .sorted()
                .collect(Collectors.toList());

        librarySelectorComboBox = new JComboBox(new SortedComboBoxModel<>(filterAndSortedLibrariesForMethod));
        CompoundLibrary selectedLibrary = ClusterFinderCore.getMainWindow().getLibraryView().getCurrentLibrary();
        // Preselects the library open in the main library view; in this non-editable combo box, an
        // item that is not in the list leaves the current selection unchanged.
        librarySelectorComboBox.setSelectedItem(selectedLibrary);
        // Added after the preselection, so that setSelectedItem call does not trigger a refresh;
        // the table is filled when setBinToAdd runs.
        librarySelectorComboBox.addItemListener(this);
        GridBagConstraints gbc_librarySelectorComboBox = new GridBagConstraints();
        gbc_librarySelectorComboBox.gridwidth = 2;
        gbc_librarySelectorComboBox.insets = new Insets(0, 0, 5, 0);
        gbc_librarySelectorComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_librarySelectorComboBox.gridx = 1;
        gbc_librarySelectorComboBox.gridy = 0;
        panel.add(librarySelectorComboBox, gbc_librarySelectorComboBox);

        JLabel entryLabel = new JLabel("New entry: ");
        GridBagConstraints gbc_entryLabel = new GridBagConstraints();
        gbc_entryLabel.anchor = GridBagConstraints.EAST;
        gbc_entryLabel.insets = new Insets(0, 0, 5, 5);
        gbc_entryLabel.gridx = 0;
        gbc_entryLabel.gridy = 1;
        panel.add(entryLabel, gbc_entryLabel);

        idNameLabel = new JLabel("");
        SwingComponents.applyFontAndColor(idNameLabel, null, Font.BOLD);
        GridBagConstraints gbc_addIDName = new GridBagConstraints();
        gbc_addIDName.anchor = GridBagConstraints.WEST;
        gbc_addIDName.gridwidth = 2;
        gbc_addIDName.insets = new Insets(0, 0, 5, 5);
        gbc_addIDName.gridx = 1;
        gbc_addIDName.gridy = 1;
        panel.add(idNameLabel, gbc_addIDName);

        libraryFeatureTable = new FeatureTable();
        GridBagConstraints gbc_libFeaturesTable = new GridBagConstraints();
        gbc_libFeaturesTable.gridwidth = 3;
        gbc_libFeaturesTable.insets = new Insets(0, 0, 5, 0);
        gbc_libFeaturesTable.fill = GridBagConstraints.BOTH;
        gbc_libFeaturesTable.gridx = 0;
        gbc_libFeaturesTable.gridy = 2;
        panel.add(new JScrollPane(libraryFeatureTable), gbc_libFeaturesTable);

        ActionListener cancelAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AddBinToLibraryDialog.this.dispose();
            }
        };

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(cancelAction);

        GridBagConstraints gbc_cancelAddButton = new GridBagConstraints();
        gbc_cancelAddButton.anchor = GridBagConstraints.EAST;
        gbc_cancelAddButton.insets = new Insets(0, 0, 0, 5);
        gbc_cancelAddButton.gridx = 1;
        gbc_cancelAddButton.gridy = 3;
        panel.add(cancelButton, gbc_cancelAddButton);

        // Escape anywhere in the window runs the same dispose action as Cancel.
        getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        addBinsButton = new JButton(ClusterFinderCommand.ADD_BIN_TO_LIBRARY.getName());
        // The action command equals the button text, so the listener can recognize this button by
        // the command's name.
        addBinsButton.setActionCommand(ClusterFinderCommand.ADD_BIN_TO_LIBRARY.getName());
        addBinsButton.addActionListener(al);
        GridBagConstraints gbc_btnAdd = new GridBagConstraints();
        gbc_btnAdd.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnAdd.gridx = 2;
        gbc_btnAdd.gridy = 3;
        panel.add(addBinsButton, gbc_btnAdd);
        // Enter triggers the add button; the root pane is found because the button is already
        // inside the dialog's content pane.
        SwingUtilities.getRootPane(addBinsButton).setDefaultButton(addBinsButton);

        this.pack();
    }

    /**
     * Get the library selected in the combo box.
     *
     * @return selected library
     */
    public CompoundLibrary getSelectedLibrary() {
        // Null if nothing is selected.
        return (CompoundLibrary)librarySelectorComboBox.getSelectedItem();
    }

    /**
     * Get the feature selected within the table.
     *
     * @return selected feature
     */
    public LibraryMsFeature getSelectedFeature() {
        // The row chosen in the feature table, which refreshFeatures fills for the selected
        // library and the bin's identity.
        return libraryFeatureTable.getSelectedFeature();
    }

    public IROAFeatureBin getBinToAdd() {
        return binToAdd;
    }

    /**
     * Refreshes at once against the current library; a null bin empties the table but leaves the
     * label's previous text.
     */
    public void setBinToAdd(IROAFeatureBin binToAdd) {
        this.binToAdd = binToAdd;

        refreshFeatures();
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        // A selection change fires DESELECTED for the old item and SELECTED for the new one;
        // reacting only to SELECTED refreshes once per change.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            refreshFeatures();
        }
    }

    private void refreshFeatures() {
        CompoundLibrary selectedLibrary = (CompoundLibrary)librarySelectorComboBox.getSelectedItem();
        // Cleared first so that, with no bin or no library, the table shows nothing rather than
        // stale rows.
        libraryFeatureTable.clearTable();
        if (this.binToAdd != null && selectedLibrary != null) {
            // The label reads the bin's text, then " @ ", then its retention time in the
            // configured format.
            idNameLabel.setText(binToAdd.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(binToAdd.getRetentionTime()));
            // Lists the selected library's features for the compound identity of the bin's primary
            // identification.
            libraryFeatureTable.showFeaturesForIdentity(selectedLibrary, binToAdd.getPrimaryIdentity().getCompoundIdentity());
        }
    }
}
