/*
 * Dialog for assigning extra compound libraries to the current project's assays. It shows the
 * assignment table above an instructions panel. Its buttons open the shared library manager,
 * cancel, or fire the caller's assign command, after which the caller can read the chosen
 * unassigned libraries through getSelectedLibrariesByAssay. While it is open, it is registered
 * with the core as a database change listener so the table reloads when libraries change. dispose
 * unregisters it and closes any manager it opened.
 */
package com.solleren.clusterfinder.gui.libraryselection.assign;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.DatabaseChangeEvent;
import com.solleren.clusterfinder.gui.events.DatabaseChangeListener;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.gui.mslib.library.LibraryManagerDialog;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Listens both to its own library manager button and to database changes.
 */
public class CustomLibraryDialog extends JDialog implements DatabaseChangeListener, ActionListener {

    private static final long serialVersionUID = -1546773078997610312L;

    private JButton btnSave;
    private static final Icon EDIT_LIBRARY_ICON = SwingComponents.loadSizedIcon("editLibrary", 32);

    private AssignLibraryTable table;
    private JButton btnShowLibraryManager;
    /**
     * Set only once the library manager has been shown; dispose closes it when it is non-null.
     */
    private LibraryManagerDialog libraryManager;

    public CustomLibraryDialog(ActionListener listener) {
        setTitle("Select custom libraries");
        setIconImage(((ImageIcon) EDIT_LIBRARY_ICON).getImage());

        setPreferredSize(new Dimension(600, 600));
        setSize(new Dimension(600, 600));
        // Document modality blocks input to windows of the same document, except this dialog's own
        // children.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JSplitPane splitPane = new JSplitPane();
        splitPane.setDividerSize(1);
        // The table above gets 80% of any extra height and the instructions get 20%.
        splitPane.setResizeWeight(0.8);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        table = new AssignLibraryTable();
        // Loaded at construction, so the dialog opens with current data.
        table.reload();

        splitPane.setLeftComponent(new JScrollPane(table));

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        splitPane.setRightComponent(panel);
        panel.setLayout(new BorderLayout(0, 0));

        JPanel panel_1 = new JPanel();
        panel_1.setBorder(new TitledBorder(null, "Instructions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel.add(panel_1, BorderLayout.CENTER);

        // The fixed 330px width makes the label wrap inside the panel instead of stretching it.
        String instructions = "<HTML><div style=\"width:330px; text-align:justify;\">If you don't see the desired library in the list but it is present in the database, "
                + "it was not associated with any of the assay methods in the current project.<BR>"
                + "To correct this problem click <b>\"Show library manager\"</B> button, select the desired library in the list and "
                + "then click <b>\"Show Library method matcher dialog\"</b> button on the library manager toolbar. "
                + "Specify assay methods compatible with the library and save the changes. "
                + "The library will be added to the list available for current project.</div></html>";
        panel_1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        panel_1.add(new JLabel(instructions));

        JPanel panel_3 = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panel_3.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        getContentPane().add(panel_3, BorderLayout.SOUTH);

        btnShowLibraryManager = new JButton("Show library manager");
        SwingComponents.applyFontAndColor(btnShowLibraryManager, Color.BLUE, Font.BOLD);
        btnShowLibraryManager.setActionCommand(ClusterFinderCommand.SHOW_LIBRARY_MANAGER_COMMAND.getName());
        btnShowLibraryManager.addActionListener(this);
        panel_3.add(btnShowLibraryManager);

        // Registered with the core here; dispose removes it again, so database events stop
        // reaching this table once the dialog is closed.
        ClusterFinderCore.addListener(this);

        JButton btnCancel = new JButton("Cancel");
        panel_3.add(btnCancel);

        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Cancel and Escape both go through dispose, so they also unregister the listener.
        ActionListener escapeListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };
        btnCancel.addActionListener(escapeListener);

        btnSave = new JButton("Assign libraries");
        // The assign command goes to the caller's listener, not to this dialog.
        btnSave.setActionCommand(ClusterFinderCommand.ADD_MZRT_LIBRARIES.getName());
        btnSave.addActionListener(listener);
        panel_3.add(btnSave);

        // Looked up after btnSave is in the content pane; Enter then triggers the assign button.
        JRootPane rootPane = SwingUtilities.getRootPane(btnSave);
        rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPane.setDefaultButton(btnSave);

        pack();
    }

    /**
     * Rows that are already assigned are left out of the result.
     */
    public Map<AssayMethod, Collection<CompoundLibrary>> getSelectedLibrariesByAssay() {
        return table.getSelectedLibrariesByAssay();
    }

    /**
     * Also reached by the window's close button, because of DISPOSE_ON_CLOSE.
     */
    @Override
    public void dispose() {
        ClusterFinderCore.removeListener(this);
        if (libraryManager != null) {
            libraryManager.dispose();
        }
        super.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the library manager command is handled here; the manager is taken from the main
        // window's library management panel and centred over this dialog.
        if (e.getActionCommand().equals(ClusterFinderCommand.SHOW_LIBRARY_MANAGER_COMMAND.getName())) {
            libraryManager = ((LibraryManagementPanel) ClusterFinderCore.getMainWindow().getPanel(CFPanels.LIBRARY_MANAGEMENT)).getLibraryManager();
            libraryManager.setLocationRelativeTo(this);
            libraryManager.setVisible(true);
        }
    }

    /**
     * Reloads the table so that libraries newly matched to assays in the manager show up without
     * reopening the dialog.
     */
    @Override
    public void databaseChanged(DatabaseChangeEvent ce) {
        table.reload();
    }

}
