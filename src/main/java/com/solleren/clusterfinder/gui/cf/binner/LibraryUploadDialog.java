/*
 * Builds a modal dialog that collects a library name, a free-text description, a library type and
 * bin export filters for uploading analysis results as a database library. The suggested name is
 * built from the current project, the kind of parent panel, the active assay's method name and a
 * timestamp. Pressing Save library sends SAVE_LIBRARY_TO_DATABASE to the parent panel, which can
 * read the choices through the getters, while the filter getters and setters delegate to the
 * embedded BinExportOptionsPanel. Filter settings and library type are restored from and saved to
 * a user preferences node through setPreferences, loadPreferences and savePreferences.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.BinExportOptionsPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.prefs.Preferences;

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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LibraryUploadDialog extends JDialog implements PreferencesHandler {

    private static final long serialVersionUID = -2924088679135429342L;

    private static final Icon databaseIcon = SwingComponents.loadSizedIcon("library2Database", 32);

    private BinExportOptionsPanel filterPanel;
    private JTextArea descriptionTextArea;
    private JTextField libraryNameTextField;
    private JComboBox<MsLibraryType> libraryUploadTypeComboBox;
    private Preferences preferences;
    private JButton btnSave;
    /**
     * Supplies the prefix for the suggested name and receives the Save library action.
     */
    private DockablePanel parentPanel;

    /**
     * The node is named after IROALibraryExportDialog rather than this class, so these settings
     * live under that node in the user root.
     */
    public static final String preferencesNodeName = IROALibraryExportDialog.class.getName();

    public static final String exportFormatKey = "EXPORT_FORMAT";
    public static final String binExportCategoryKey = "BIN_EXPORT_CATEGORY";
    public static final String qualityScoreKey = "QUALITY_SCORE";
    public static final String includeOrphansKey = "INCLUDE_ORPHANS";
    public static final String libraryTypeKey = "LIBRARY_TYPE";

    /**
     * Create the dialog.
     */
    public LibraryUploadDialog(DockablePanel parentPanel) {
        this.parentPanel = parentPanel;
        setTitle("Upload search results to database library");
        setIconImage(((ImageIcon) databaseIcon).getImage());
        setPreferredSize(new Dimension(640, 350));
        setSize(new Dimension(640, 350));
        setModalityType(ModalityType.APPLICATION_MODAL);
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The centre of this panel holds the name, description and type fields and its south holds
        // the bin export options; the Cancel and Save buttons sit in a separate row added to the
        // dialog's own content pane.
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPanel, "Center");
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setBorder(null);
            contentPanel.add(buttonPane, "South");
            GridBagLayout gbl_buttonPane = new GridBagLayout();
            gbl_buttonPane.columnWidths = new int[]{67, 46, 0, 0};
            gbl_buttonPane.rowHeights = new int[]{0, 0};
            gbl_buttonPane.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
            gbl_buttonPane.rowWeights = new double[]{1.0, Double.MIN_VALUE};
            buttonPane.setLayout(gbl_buttonPane);
            {
                filterPanel = new BinExportOptionsPanel();
                GridBagConstraints gbc_panel = new GridBagConstraints();
                // Spanning three columns with fill BOTH lets the options panel take the full width
                // of the south region.
                gbc_panel.gridwidth = 3;
                gbc_panel.fill = GridBagConstraints.BOTH;
                gbc_panel.gridx = 0;
                gbc_panel.gridy = 0;
                buttonPane.add(filterPanel, gbc_panel);
            }
        }

        JPanel panel = new JPanel();
        contentPanel.add(panel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0, 0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
        // Columns 1 and 2 share extra width and row 1 takes extra height, so the description area
        // grows when the dialog is resized.
        gbl_panel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        panel.setLayout(gbl_panel);

        JLabel lblName = new JLabel("Library name");
        GridBagConstraints gbc_lblName = new GridBagConstraints();
        gbc_lblName.insets = new Insets(0, 0, 5, 5);
        gbc_lblName.anchor = GridBagConstraints.EAST;
        gbc_lblName.gridx = 0;
        gbc_lblName.gridy = 0;
        panel.add(lblName, gbc_lblName);

        // The project and its active assay are dereferenced directly below, so a project with an
        // active assay must be open when the dialog is built.
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();

        // The prefix stays empty for any parent panel that is neither targeted nor untargeted.
        String prefix = "";
        if (parentPanel instanceof TargetedAnalysisPanel)
            prefix = " Targeted";
        if (parentPanel instanceof UntargetedAnalysisPanel)
            prefix = " Untargeted";

        // For project P, a targeted panel and method M this gives "P Targeted IROA library (M)"
        // followed directly, with no space, by the formatted current date and time.
        String suggestedLibraryName = project.getProjectName() + prefix + " IROA library (" + project.getActiveAssay().getMethodName() + ")" +
                ClusterFinderConfiguration.getDateTimeFormat().format(new Date());
        libraryNameTextField = new JTextField(suggestedLibraryName);
        GridBagConstraints gbc_libraryNameTextField = new GridBagConstraints();
        gbc_libraryNameTextField.gridwidth = 2;
        gbc_libraryNameTextField.insets = new Insets(0, 0, 5, 0);
        gbc_libraryNameTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_libraryNameTextField.gridx = 1;
        gbc_libraryNameTextField.gridy = 0;
        panel.add(libraryNameTextField, gbc_libraryNameTextField);
        libraryNameTextField.setColumns(10);

        JLabel lblDescription = new JLabel("Description");
        GridBagConstraints gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.NORTHEAST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 0;
        gbc_lblDescription.gridy = 1;
        panel.add(lblDescription, gbc_lblDescription);

        descriptionTextArea = new JTextArea();
        // Wraps at word boundaries so long descriptions stay within the area's width.
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setLineWrap(true);
        GridBagConstraints gbc_textArea = new GridBagConstraints();
        gbc_textArea.gridwidth = 2;
        gbc_textArea.insets = new Insets(0, 0, 5, 0);
        gbc_textArea.fill = GridBagConstraints.BOTH;
        gbc_textArea.gridx = 1;
        gbc_textArea.gridy = 1;
        panel.add(descriptionTextArea, gbc_textArea);

        JLabel lbluploadAs = new JLabel("Upload as");
        GridBagConstraints gbc_lbluploadAs = new GridBagConstraints();
        gbc_lbluploadAs.anchor = GridBagConstraints.EAST;
        gbc_lbluploadAs.insets = new Insets(0, 0, 0, 5);
        gbc_lbluploadAs.gridx = 1;
        gbc_lbluploadAs.gridy = 2;
        panel.add(lbluploadAs, gbc_lbluploadAs);

        // Only Regular is offered, and the combo box is disabled below, so the user cannot change
        // the type.
        MsLibraryType[] availableTypes = {MsLibraryType.Regular};

        DefaultComboBoxModel<MsLibraryType> model = new DefaultComboBoxModel<>(availableTypes);

        libraryUploadTypeComboBox = new JComboBox<>(model);
        libraryUploadTypeComboBox.setSelectedItem(MsLibraryType.Regular);
        libraryUploadTypeComboBox.setEnabled(false);
        GridBagConstraints gbc_libraryUploadTypeComboBox = new GridBagConstraints();
        gbc_libraryUploadTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_libraryUploadTypeComboBox.gridx = 2;
        gbc_libraryUploadTypeComboBox.gridy = 2;
        panel.add(libraryUploadTypeComboBox, gbc_libraryUploadTypeComboBox);
        {
            JPanel buttonPane = new JPanel();
            FlowLayout flowLayout = (FlowLayout) buttonPane.getLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            // This second south pane belongs to the dialog's content pane, below contentPanel, and
            // right-aligns its buttons.
            getContentPane().add(buttonPane, "South");
            {
                JButton cancelButton = new JButton("Cancel");
                buttonPane.add(cancelButton);
                KeyStroke strokeEsc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                ActionListener closeListener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                };
                cancelButton.addActionListener(closeListener);
                {
                    btnSave = new JButton("Save library");
                    btnSave.setActionCommand(ClusterFinderCommand.SAVE_LIBRARY_TO_DATABASE.getName());
                    // parentPanel is registered as the listener, so it decides what happens on
                    // save, and the dialog does not close itself here.
                    btnSave.addActionListener(parentPanel);
                    buttonPane.add(btnSave);

                    // Looked up only after the button is in its pane and the pane is in the
                    // content pane, so the root pane is found; Escape then disposes the dialog
                    // from any focused component, and Enter triggers Save library.
                    JRootPane rootPane = SwingUtilities.getRootPane(btnSave);
                    rootPane.registerKeyboardAction(closeListener, strokeEsc, JComponent.WHEN_IN_FOCUSED_WINDOW);
                    rootPane.setDefaultButton(btnSave);
                }
            }
        }

        // Runs after filterPanel and the combo box exist, since setPreferences writes into both.
        loadPreferences();

        pack();
    }

    public IROABinExportCategory getBinExportCategory() {
        return filterPanel.getBinType();
    }

    public boolean isIncludeOrphans() {
        return filterPanel.isIncludeOrphans();
    }

    public double getQcScoreCutoff() {
        return filterPanel.getQcScoreCutoff();
    }

    public String getLibraryName() {
        return libraryNameTextField.getText().trim();
    }

    public String getLibraryDescription() {
        return descriptionTextArea.getText().trim();
    }

    public MsLibraryType getLibraryType() {
        // The cast relies on the model holding only MsLibraryType items.
        return (MsLibraryType)libraryUploadTypeComboBox.getSelectedItem();
    }

    public void setBinExportCategory(IROABinExportCategory category) {
        filterPanel.setBinType(category);
    }

    public void setIncludeOrphans(boolean includeOrphans) {
        filterPanel.setIncludeOrphans(includeOrphans);
    }

    public void setQcScoreCutoff(double qcScoreCutoff) {
        filterPanel.setQcScoreCutoff(qcScoreCutoff);
    }

    /**
     * True switches the filter panel to its full set of bin types, and false switches it to the
     * basic set.
     */
    public void setBinsSelectable(boolean showNoiseBinsOnly) {
        if (showNoiseBinsOnly)
            filterPanel.setFullBinTypes();
        else
            filterPanel.setBasicBinTypes();
    }

    public void setFilterEnabled(boolean requestedValue) {
        filterPanel.setEnabled(requestedValue);
    }

    public void setLibraryName(String libraryName) {
        libraryNameTextField.setText(libraryName);
    }

    public void setLibraryDescription(String libraryDescription) {
        descriptionTextArea.setText(libraryDescription);
    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;

        // A missing key falls back to the ALL_BINS name, which is then turned back into a
        // category.
        IROABinExportCategory binExportCategory =
                IROABinExportCategory.getCategoryByName(this.preferences.get(binExportCategoryKey,
                        IROABinExportCategory.ALL_BINS.getName()));
        filterPanel.setBinType(binExportCategory);

        // Defaults are a quality cutoff of 0 and orphans excluded.
        filterPanel.setQcScoreCutoff(this.preferences.getDouble(qualityScoreKey, 0));

        filterPanel.setIncludeOrphans(this.preferences.getBoolean(includeOrphansKey, false));

        // The fallback is IROA, which is not in the combo model; an uneditable JComboBox ignores
        // items absent from its model, so Regular stays selected in that case.
        MsLibraryType libraryType = MsLibraryType.getTypeByName(this.preferences.get(libraryTypeKey, MsLibraryType.IROA.name()));
        libraryUploadTypeComboBox.setSelectedItem(libraryType);
    }

    @Override
    public void loadPreferences() {
        Preferences rootPreferences = Preferences.userRoot();
        // Uses the node named preferencesNodeName directly under the user root, the same one
        // savePreferences writes.
        Preferences preferences = rootPreferences.node(preferencesNodeName);

        setPreferences(preferences);
    }

    @Override
    public void savePreferences() {
        Preferences rootPreferences = Preferences.userRoot();
        // Re-fetches the same node, so saving always targets it whatever node setPreferences last
        // received.
        preferences = rootPreferences.node(preferencesNodeName);

        // The category is stored by its getName value, the form getCategoryByName reads back, and
        // the library type by its enum name(), the same form as the IROA default used in
        // setPreferences.
        preferences.put(binExportCategoryKey, filterPanel.getBinType().getName());
        preferences.putDouble(qualityScoreKey, filterPanel.getQcScoreCutoff());
        preferences.putBoolean(includeOrphansKey, filterPanel.isIncludeOrphans());
        preferences.put(libraryTypeKey, ((MsLibraryType) libraryUploadTypeComboBox.getSelectedItem()).name());
    }
}
