/*
 * Modal dialog that lets the user pick a new type for the current project. The choices depend on
 * which application the build runs as, and the current project's type is preselected. Clicking the
 * save button or pressing Enter sends its action command to the listener passed in, which can then
 * read the choice through getProjectType. Cancel, Escape and closing the window just dispose the
 * dialog.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.RunMode;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ProjectTypeDialog extends JDialog {

    private static final long serialVersionUID = 2658961670311635539L;

    /**
     * Loaded once per class; it must be an ImageIcon, because the constructor casts it to get the
     * window icon.
     */
    private static final Icon PREFERENCES_ICON = SwingComponents.loadSizedIcon("preferences", 32);

    private JButton changeProjectTypeButton;
    private JComboBox projectTypeComboBox;

    public ProjectTypeDialog(ActionListener listener) {
        // Application modality blocks input to every other window until this dialog closes.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        setTitle("Change project type");
        setIconImage(((ImageIcon) PREFERENCES_ICON).getImage());
        setSize(new Dimension(300, 150));
        setPreferredSize(new Dimension(300, 150));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(panel, BorderLayout.CENTER);
        // The single column, with weight 1.0, takes all extra width; the Double.MIN_VALUE entries
        // and zero row weights keep the label and combo box packed at the top.
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0};
        gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
        panel.setLayout(gbl_panel);

        JLabel lblSelectProjectType = new JLabel("Select project type:");
        GridBagConstraints gbc_lblSelectProjectType = new GridBagConstraints();
        gbc_lblSelectProjectType.anchor = GridBagConstraints.WEST;
        gbc_lblSelectProjectType.insets = new Insets(0, 0, 5, 0);
        gbc_lblSelectProjectType.gridx = 0;
        gbc_lblSelectProjectType.gridy = 0;
        panel.add(lblSelectProjectType, gbc_lblSelectProjectType);

        projectTypeComboBox = new JComboBox();
        // Only the entries for the running application are offered; if neither mode matches, the
        // list stays empty and getProjectType returns null.
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
            projectTypeComboBox.setModel(new DefaultComboBoxModel(new ProjectType[]{
                ProjectType.BASIC_IROA,
                ProjectType.PHENOTYPIC_IROA,
                ProjectType.TRU_QUANT,
                ProjectType.TRU_QUANT_CALIBRATION
            }));
        }
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS)) {
            projectTypeComboBox.setModel(new DefaultComboBoxModel(new ProjectType[]{
                ProjectType.MSMLS_LIBRARY_GENERATION,
                ProjectType.MSMLS_SAMPLE_ANALYSIS
            }));
        }
        // Requires a current project; on an uneditable combo box, a type that is not in the list
        // leaves the first entry selected.
        projectTypeComboBox.setSelectedItem(ClusterFinderCore.getCurrentProject().getProjectType());
        GridBagConstraints gbc_projectTypeComboBox = new GridBagConstraints();
        gbc_projectTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_projectTypeComboBox.gridx = 0;
        gbc_projectTypeComboBox.gridy = 1;
        panel.add(projectTypeComboBox, gbc_projectTypeComboBox);

        JPanel panel_3 = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panel_3.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        getContentPane().add(panel_3, BorderLayout.SOUTH);

        JButton btnCancel = new JButton("Cancel");
        panel_3.add(btnCancel);

        // The button text doubles as the action command, so the shared listener can recognise the
        // save request.
        changeProjectTypeButton = new JButton(ClusterFinderCommand.SAVE_PROJECT_TYPE_COMMAND.getName());
        changeProjectTypeButton.setActionCommand(ClusterFinderCommand.SAVE_PROJECT_TYPE_COMMAND.getName());
        changeProjectTypeButton.addActionListener(listener);
        panel_3.add(changeProjectTypeButton);

        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Shared by the Cancel button and the Escape key, which both simply discard the dialog.
        ActionListener escapeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };
        btnCancel.addActionListener(escapeListener);

        // The root pane is looked up from the button, which works only once the button's panel is
        // in the content pane; called earlier, it would return null.
        JRootPane rootPane = SwingUtilities.getRootPane(changeProjectTypeButton);
        rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter activates the save button.
        rootPane.setDefaultButton(changeProjectTypeButton);

        // pack applies the 300x150 preferred size set above.
        pack();
    }

    /**
     * Returns the selected entry, or null when nothing is selected.
     */
    public ProjectType getProjectType() {
        return (ProjectType) projectTypeComboBox.getSelectedItem();
    }
}
