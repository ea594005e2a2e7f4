/*
 * Shows the experiment design as a single-selection, non-editable tree whose rows carry DesignNode
 * entries drawn by DesignTreeCellRenderer. Mouse clicks go to a DesignTreeMouseHandler built with
 * the caller's listener. That handler uses findFirstFactor and findFirstLevel to decide which menu
 * applies. resetModel swaps in a fresh model.
 */
package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.gui.tree.BaseTree;

import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class DesignTree extends BaseTree {
    private static final long serialVersionUID = 4254421705570197976L;

    private final DesignTreeCellRenderer renderer;
    private DesignTreeMouseHandler designTreeMouseHandler;

    public DesignTree(final ActionListener actionListener) {
        super();
        setModel(new ExperimentDesignTableModel());
        // A toggle count of 0 stops double-clicks from expanding or collapsing rows, which leaves
        // double-click free for the mouse handler's edit action.
        setToggleClickCount(0);
        renderer = new DesignTreeCellRenderer();
        setCellRenderer(renderer);
        setRootVisible(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // cells are never editable
        setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer)getCellRenderer()) {
           @Override
           public boolean isCellEditable(final EventObject e) {
               return false;
           }
        });

        designTreeMouseHandler = new DesignTreeMouseHandler(actionListener, this);
        this.addMouseListener(designTreeMouseHandler);
    }

    /**
     * Expands the tree from root to leaf
     */
    public void expandAll() {
        // getRowCount grows as rows open, so the loop also reaches children it has just revealed.
        // Expanding the root at row 0 adds rows 1..n, and those are then expanded in turn.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    public void expandFactors() {
        for (int i = 0; i < getRowCount(); i++) {
            // Compares the node's string with the Factors literal and expands only the first
            // match, then stops.
            if (getPathForRow(i).getLastPathComponent().toString() == "Factors") {
                expandRow(i);
                break;
            }
        }
    }

    public void resetModel() {
        this.setModel(new ExperimentDesignTableModel());
    }

    public ExperimentDesignFactor findFirstFactor() {
        // Casts each selected entry to DesignNode, unwraps it and returns the first object that is
        // a factor, or null when no selected entry holds one. findFirstLevel does the same for
        // levels.
        return this.getSelectedUserObjects().stream()
                .map(o -> ((DesignNode)o).getUserObject())
                .filter(ExperimentDesignFactor.class::isInstance)
                .map(ExperimentDesignFactor.class::cast)
                .findFirst().orElse(null);
    }

    public ExperimentDesignLevel findFirstLevel() {
        return this.getSelectedUserObjects().stream()
                .map(o -> ((DesignNode)o).getUserObject())
                .filter(ExperimentDesignLevel.class::isInstance)
                .map(ExperimentDesignLevel.class::cast)
                .findFirst().orElse(null);
    }

}
