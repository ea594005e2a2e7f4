/*
 * Non-closable dockable that wraps an IroaParameterTable in a scroll pane and passes showFeature
 * and clearTable on to it, so the enclosing feature window can refresh the table without holding a
 * reference to it.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class IroaParameterPanel extends DefaultSingleCDockable {

    private IroaParameterTable parameterTable;
    private static final Icon parameterIcon = SwingComponents.loadSizedIcon("doe-list", 16);

    public IroaParameterPanel() {
        super("IROA feature parameters", parameterIcon, "IROA feature parameters", null, Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        parameterTable = new IroaParameterTable();
        // The scroll pane supplies the column header and lets long parameter lists scroll.
        add(new JScrollPane(parameterTable));
    }

    public void showFeature(IROAFeature feature) {
        parameterTable.showFeature(feature);
    }
    
    public void clearTable() {
        parameterTable.clearTable();
    }

}
