/*
 * Dockable wrapper that places a CompoundInfoPanel inside a non-closeable panel and passes its
 * calls straight through. FeatureEditDialog uses it to show the chosen compound and read back the
 * identity and modification.
 */
package com.solleren.clusterfinder.gui.features;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

public class LtrsFeatureDataDockable extends DefaultSingleCDockable {

    private static final Icon dataIcon = SwingComponents.loadSizedIcon("dbLookup", 16);

    private CompoundInfoPanel dataPanel;

    public LtrsFeatureDataDockable() {
        // The first argument is the dockable's unique id, which distinguishes it from the other
        // dockables in the dialog, including in the layout file.
        super("LTRSFeatureDataPanel", dataIcon, "LTRS reference feature data", null,
                DefaultCDockable.Permissions.MIN_MAX_STACK);
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));

        dataPanel = new CompoundInfoPanel();
        dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(dataPanel, BorderLayout.CENTER);

    }

    /**
     * Hands the identity to CompoundInfoPanel.setCompoundIdentity, which also clears the
     * modification selection, so a modification must be chosen again for each compound.
     */
    public void setCompoundIdentity(CompoundIdentity cid) {
        dataPanel.setCompoundIdentity(cid);
    }

    public void clearData() {
        dataPanel.clearFields();
    }

    public CompoundIdentity getCid() {
        return dataPanel.getCid();
    }

    public ChemicalModification getSelectedModification() {
        return dataPanel.getSelectedModification();
    }
}
