/*
 * Modal dialog for choosing the library that bin identifications are added to. A FeatureTable
 * shows the chosen library's features for the current bin's primary compound identity. The offered
 * libraries are ClusterFinderCore's libraries, filtered to those the current project links to the
 * given method and then sorted. The caller sets a bin with setBinToAdd, which fills the label and
 * the table, and each library change refills them via itemStateChanged. The add button passes the
 * ADD_MULTIPLE_BINS_TO_LIBRARY command to the supplied listener, which can read getSelectedLibrary
 * and getBinToAdd; the table's selection is not exposed. Cancel and Escape dispose the dialog.
 */
package com.solleren.clusterfinder.gui.mslib.table;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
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
public class AddMultipleBinsToLibraryDialog extends JDialog implements ItemListener {

    private static final long serialVersionUID = -3157636610074087538L;

    private JPanel panel;
    private JButton cancelButton;
    private JButton addBinsButton;

    /**
     * Shared by all instances; cast to ImageIcon in the constructor so its image can serve as the
     * window icon.
     */
    private static final Icon libraryIcon = SwingComponents.loadSizedIcon("libraryAppend", 32);

    private JComboBox librarySelectorComboBox;

    /**
     * Stays null until setBinToAdd; while it is null, refreshFeatures shows an empty table and
     * leaves the label alone.
     */
    private IROAFeatureBin binToAdd;
    private FeatureTable libraryFeatureTable;
    private JLabel idNameLabel;

    /**
     * The given listener only receives the add button's events; nothing here adds bins itself.
     */
    public AddMultipleBinsToLibraryDialog(ActionListener al,AssayMethod acqMethod) {
        this.setPreferredSize(new Dimension(640, 300));
        this.setTitle("Add selected bin identifications to the library");
        this.setIconImage(((ImageIcon) libraryIcon).getImage());
        // Application modality makes setVisible(true) block the calling code until the dialog is
        // disposed.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The final pack() replaces this size with the preferred size, so the dialog opens at 640
        // by 300.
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
        // Only row 2, the feature table, carries weight, so it absorbs all extra vertical space.
        gblPanel.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        panel.setLayout(gblPanel);

        JLabel libraryLabel = new JLabel("Library: ");
        GridBagConstraints gbc_addLibraryLabel = new GridBagConstraints();
        gbc_addLibraryLabel.insets = new Insets(0, 0, 5, 5);
        gbc_addLibraryLabel.anchor = GridBagConstraints.EAST;
        gbc_addLibraryLabel.gridx = 0;
        gbc_addLibraryLabel.gridy = 0;
        panel.add(libraryLabel, gbc_addLibraryLabel);

        // The project's libraries for this method, used only to filter the global list below.
        Collection<CompoundLibrary> compoundLibraries = ClusterFinderCore.getCurrentProject().getCompoundLibrariesForMethod(acqMethod);
        // Filters the global libraries to those in the project's set, then sorts them by natural
        // ordering; if CompoundLibrary were not Comparable, the sort would throw
        // ClassCastException.
        List<CompoundLibrary> filterAndSortedLibrariesForMethod = ClusterFinderCore.getCompoundLibraries()
                .stream()
                .filter(compoundLibrary -> compoundLibraries.contains(compoundLibrary))
                .sorted()
                .collect(Collectors.toList());

        librarySelectorComboBox = new JComboBox(new SortedComboBoxModel<>(filterAndSortedLibrariesForMethod));
        CompoundLibrary selectedLibrary = ClusterFinderCore.getMainWindow().getLibraryView().getCurrentLibrary();
        // Tries to preselect the library open in the main library view; because the combo box is
        // not editable, a library missing from the list leaves the selection as it was.
        librarySelectorComboBox.setSelectedItem(selectedLibrary);
        // Registered only after the preselection, so that call fires no refresh; the table fills
        // once setBinToAdd is called.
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
                AddMultipleBinsToLibraryDialog.this.dispose();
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

        // Escape pressed anywhere in the window triggers the same dispose action as Cancel.
        getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        addBinsButton = new JButton(ClusterFinderCommand.ADD_MULTIPLE_BINS_TO_LIBRARY.getName());
        // The command string matches the button text, so the listener can dispatch on the
        // command's name.
        addBinsButton.setActionCommand(ClusterFinderCommand.ADD_MULTIPLE_BINS_TO_LIBRARY.getName());
        addBinsButton.addActionListener(al);
        GridBagConstraints gbc_btnAdd = new GridBagConstraints();
        gbc_btnAdd.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnAdd.gridx = 2;
        gbc_btnAdd.gridy = 3;
        panel.add(addBinsButton, gbc_btnAdd);
        // Makes Enter press the add button; the root pane lookup succeeds because the panel is
        // already in the content pane.
        SwingUtilities.getRootPane(addBinsButton).setDefaultButton(addBinsButton);

        this.pack();
    }

    /**
     * Get the library selected in the combo box.
     *
     * @return selected library
     */
    public CompoundLibrary getSelectedLibrary() {
        // Returns null when no library is selected.
        return (CompoundLibrary)librarySelectorComboBox.getSelectedItem();
    }

    public IROAFeatureBin getBinToAdd() {
        return binToAdd;
    }

    /**
     * Refreshes straight away for the current library; passing null clears the table but keeps the
     * label's old text.
     */
    public void setBinToAdd(IROAFeatureBin binToAdd) {
        this.binToAdd = binToAdd;

        refreshFeatures();
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        // Each selection change fires DESELECTED for the old item and SELECTED for the new one, so
        // filtering on SELECTED avoids a second refresh.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            refreshFeatures();
        }
    }

    private void refreshFeatures() {
        CompoundLibrary selectedLibrary = (CompoundLibrary)librarySelectorComboBox.getSelectedItem();
        // Emptied first so that a missing bin or library leaves no stale rows.
        libraryFeatureTable.clearTable();
        if (this.binToAdd != null && selectedLibrary != null) {
            // For example, the bin's text followed by " @ " and its retention time in the
            // configured format.
            idNameLabel.setText(binToAdd.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(binToAdd.getRetentionTime()));
            // Fills the table with the chosen library's features for the compound identity of the
            // bin's primary identification.
            libraryFeatureTable.showFeaturesForIdentity(selectedLibrary, binToAdd.getPrimaryIdentity().getCompoundIdentity());
        }
    }
}
