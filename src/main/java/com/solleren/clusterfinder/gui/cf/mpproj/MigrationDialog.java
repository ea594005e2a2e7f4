/*
 * Modal dialog that lists legacy version folders with a checkbox per row and reports which folder
 * names the user ticked. The constructor fills a FolderTableModel from the given list, puts it in
 * a sortable JTable and wires the buttons to actionPerformed through action command strings.
 * valueChanged shows the notes of the highlighted row in a read-only text area. Because the dialog
 * is modal, showing it blocks the caller until it is disposed. getSelectedFolders then returns the
 * ticked names, or null when the dialog was closed by Cancel, Escape or the window's close button.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.persistence.io.jackson.VersionFolderSummary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * Dialog for the Legacy Project Format migration. Shows the given version snapshots with their folder name, result
 * count, size and notes. The user can select which snapshots to migrate.
 *
 */
public class MigrationDialog extends JDialog implements ActionListener, ListSelectionListener {

    private static final long serialVersionUID = 1L;

    private static final String MIGRATE_COMMAND = "MIGRATE_SELECTED";
    private static final String CANCEL_COMMAND = "CANCEL";
    private static final String SELECT_ALL_COMMAND = "SELECT_ALL";
    private static final String DESELECT_ALL_COMMAND = "DESELECT_ALL";

    private final List<VersionFolderSummary> folders;
    private final FolderTableModel tableModel;
    private final JTable table;
    private final JTextArea notesTextArea;

    /**
     * Set only by the Migrate button. Every other way of closing leaves it null, which is how
     * callers tell a cancel apart.
     */
    private Set<String> selectedFolders; // result after dialog closes

    public MigrationDialog(Frame owner, List<VersionFolderSummary> folders) {
        // The true argument makes the dialog modal.
        super(owner, "Legacy Project Format detected, Saving requires migration select snapshots to migrate", true);
        this.folders = Objects.requireNonNull(folders, "folders");

        setSize(new Dimension(600, 420));
        // Because the preferred size is set explicitly, the pack call at the end of the
        // constructor keeps the window at 600 by 420 instead of fitting it to its content.
        setPreferredSize(new Dimension(600, 420));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // panel
        JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        mainPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // info label at top
        JLabel infoLabel = new JLabel(
                "<html><b>Note:</b> Migration can take a long time depending on " +
                        "the number and size of result objects.</html>");
        infoLabel.setBorder(new EmptyBorder(0, 0, 5, 0));
        mainPanel.add(infoLabel, BorderLayout.NORTH);

        // table
        tableModel = new FolderTableModel();
        tableModel.setFolders(folders);

        table = new JTable(tableModel) {

            @Override
            public void changeSelection(int rowIndex, int colIndex, boolean toggle, boolean extend) {
                // Any selection change that lands on an editable Boolean cell, by mouse or by
                // keyboard, starts that cell's editor at once. The view column is converted to a
                // model column because the user can reorder columns.
                super.changeSelection(rowIndex, colIndex, toggle, extend);

                // auto-start the cell editor for boolean columns on single click
                int modelCol = convertColumnIndexToModel(colIndex);
                Class<?> colClass = getModel().getColumnClass(modelCol);

                if (colClass == Boolean.class && isCellEditable(rowIndex, colIndex)) {
                    editCellAt(rowIndex, colIndex);
                }
            }
        };

        // With single selection, getSelectedRow names the only highlighted row, so the notes area
        // always belongs to one folder.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The listener is registered before the first row is pre-selected, so that pre-selection
        // already fills the notes area.
        table.getSelectionModel().addListSelectionListener(this);

        // sorter & column widths
        TableRowSorter<FolderTableModel> sorter = new TableRowSorter<>(tableModel);
        // Once sorted, view rows no longer match model rows; valueChanged converts between them
        // before it looks up a summary.
        table.setRowSorter(sorter);
        new ColumnAdjuster(table).adjustColumns();

        // table with select buttons
        JPanel tablePanel = new JPanel(new BorderLayout(0, 3));
        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setBorder(new CompoundBorder(
                new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Version folders",
                        TitledBorder.LEADING, TitledBorder.TOP),
                new EmptyBorder(0, 0, 0, 0)));
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        JPanel selectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        JButton selectAllButton = new JButton("Select All");
        selectAllButton.setActionCommand(SELECT_ALL_COMMAND);
        selectAllButton.addActionListener(this);
        JButton deselectAllButton = new JButton("Deselect All");
        deselectAllButton.setActionCommand(DESELECT_ALL_COMMAND);
        deselectAllButton.addActionListener(this);
        selectPanel.add(selectAllButton);
        selectPanel.add(deselectAllButton);
        tablePanel.add(selectPanel, BorderLayout.SOUTH);

        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // notes textarea
        notesTextArea = new JTextArea();
        notesTextArea.setRows(3);
        notesTextArea.setWrapStyleWord(true);
        notesTextArea.setLineWrap(true);
        notesTextArea.setEditable(false);

        JScrollPane notesScrollPane = new JScrollPane(notesTextArea);
        notesScrollPane.setBorder(new CompoundBorder(
                new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Notes",
                        TitledBorder.LEADING, TitledBorder.TOP),
                new EmptyBorder(0, 0, 0, 0)));
        mainPanel.add(notesScrollPane, BorderLayout.SOUTH);

        // buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);
        JButton migrateButton = new JButton("Migrate to New Location...");
        migrateButton.setActionCommand(MIGRATE_COMMAND);
        migrateButton.addActionListener(this);

        buttonPanel.add(cancelButton);
        buttonPanel.add(migrateButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Escape key to cancel
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape disposes the dialog without reading the model, so the result stays null, the same
        // as with Cancel.
        ActionListener escapeListener = e -> dispose();
        JRootPane rootPane = SwingUtilities.getRootPane(migrateButton);
        rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Pressing Enter anywhere in the dialog triggers Migrate, which reads the ticks and
        // closes.
        rootPane.setDefaultButton(migrateButton);

        // pre-select first row to show its notes
        if (table.getRowCount() > 0) {
            // Skipped for an empty folder list, where selecting row 0 would fail.
            table.setRowSelectionInterval(0, 0);
        }

        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        // Commands not listed here are ignored.
        switch (command) {
            case MIGRATE_COMMAND:
                // The ticked names are read at click time, before dispose, while the model still
                // holds the user's choices.
                selectedFolders = tableModel.getSelectedFolderNames();
                dispose();
                break;
            case CANCEL_COMMAND:
                dispose();
                break;
            case SELECT_ALL_COMMAND:
                tableModel.selectAll();
                break;
            case DESELECT_ALL_COMMAND:
                tableModel.deselectAll();
                break;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events fired while a selection is still changing and reacts only
        // to the final one.
        if (e.getValueIsAdjusting()) {
            return;
        }

        int viewRow = table.getSelectedRow();
        if (viewRow < 0) {
            // An empty selection clears the notes so they never show a stale folder.
            notesTextArea.setText("");
            return;
        }

        int modelRow = table.convertRowIndexToModel(viewRow);
        VersionFolderSummary summary = tableModel.getSummaryAt(modelRow);

        // A missing summary or missing notes both leave the area empty.
        if (summary != null && summary.notes() != null) {
            notesTextArea.setText(summary.notes());
        } else {
            notesTextArea.setText("");
        }
    }

    /**
     * @return set of selected version folder names, or {@code null} if the dialog was cancelled
     */
    public Set<String> getSelectedFolders() {
        return selectedFolders;
    }
}
