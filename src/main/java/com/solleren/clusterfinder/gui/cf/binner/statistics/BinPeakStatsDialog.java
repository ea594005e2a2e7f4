/*
 * Shows a modal window with one row of bin and peak statistics per data file for a single assay
 * and search type. The constructor does all the work: it builds a BinPeakStatsTable, fills it once
 * through populate, wraps it in a scroll pane and binds the Escape key to close the window. The
 * caller still has to position the dialog and call setVisible.
 */
package com.solleren.clusterfinder.gui.cf.binner.statistics;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class BinPeakStatsDialog extends JDialog {

    private static final long serialVersionUID = -381551541093804136L;

    private final static Icon binInfoIcon = SwingComponents.loadSizedIcon("binInfo", 32);

    private SearchType searchType;
    private ClusterFinderProject project;
    private AssayMethod assay;

    private BinPeakStatsTable binPeakStatsTable;

    /**
     * Create the dialog.
     */
    public BinPeakStatsDialog(ClusterFinderProject project, AssayMethod assay, SearchType searchType) {

        this.searchType = searchType;
        this.project = project;
        this.assay = assay;

        // The assay and searchType must be non-null here, because the title reads them before the
        // table's own null check in populateRows runs.
        setTitle("Detailed Bin/Peak statistics for " + assay.getMethodName() + " (" + searchType.getName() + ")");
        // Because the dialog is application modal, setVisible(true) blocks the caller and all
        // other application windows until the dialog is closed.
        setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
        setIconImage(((ImageIcon)binInfoIcon).getImage());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setPreferredSize(new Dimension(1200, 640));

        getContentPane().setLayout(new BorderLayout(0, 0));

        // Bin/peak stats table
        binPeakStatsTable = new BinPeakStatsTable();
        binPeakStatsTable.populate(project, assay, searchType);
        add(new JScrollPane(binPeakStatsTable), BorderLayout.CENTER);

        // Add "Escape" key event listener so that the dialog can be closed with the "Escape" key from the keyboard
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener escapeActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // After the user presses the escape key, close the dialog
                BinPeakStatsDialog.this.dispose();
            }
        };
        // The binding is on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever
        // child has focus, including the table itself.
        SwingUtilities.getRootPane(getContentPane()).registerKeyboardAction(escapeActionListener,
                escapeKeyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Must run after the table is added; pack sizes the window from the 1200x640 preferred
        // size set above.
        this.pack();
    }

}
