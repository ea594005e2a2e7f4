/*
 * Non-closable dockable that wraps an IsotopicPatternTable in a scroll pane and passes showFeature
 * and clearTable on to it for the enclosing feature window.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class IsotopicPatternPanel extends DefaultSingleCDockable {
    
    private static final Icon isotopicIcon = SwingComponents.loadSizedIcon("IROAIcon", 16);
    private IsotopicPatternTable isotopicTable;

    public IsotopicPatternPanel() {
        super("Isotopic pattern table", isotopicIcon, "Isotopic pattern table", null, Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        isotopicTable = new IsotopicPatternTable();
        // The scroll pane supplies the column header and lets long isotopic patterns scroll.
        add(new JScrollPane(isotopicTable));
    }
    
    public void showFeature(IROAFeature feature) {
        isotopicTable.showFeature(feature);
    }
    
    public void clearTable() {
        isotopicTable.clearTable();
    }
    
}
