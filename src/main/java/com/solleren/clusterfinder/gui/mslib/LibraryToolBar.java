/*
 * Builds the library toolbar: icon buttons, each tied to the shared command listener through the
 * name of a ClusterFinderCommand, and then, at the right edge, a combo box for picking the active
 * compound library. Separators split the buttons into groups for library management, enable and
 * disable, QC and ratios, deletion, export, and database dump plus MSMS adducts. The same listener
 * receives the combo box's item events, so it must implement ItemListener. setActiveLibrary
 * rebuilds the combo box from ClusterFinderCore's library collection while that listener is
 * detached, so refilling the list does not reach the listener as a selection event.
 */
package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class LibraryToolBar
        extends ProjectToolBar {
    private static final long serialVersionUID = 8314495610283942183L;
    /**
     * Each icon is loaded once for the whole class, at size 24.
     */
    private static final Icon libraryManagerIcon = SwingComponents.loadSizedIcon("libraryManager", 24);
    private static final Icon closeIcon = SwingComponents.loadSizedIcon("close", 24);
    private static final Icon libraryExportIcon = SwingComponents.loadSizedIcon("libraryExport", 24);
    private static final Icon libraryExportFilteredIcon = SwingComponents.loadSizedIcon("libraryExportFiltered", 24);
    private static final Icon deleteFeatureIcon = SwingComponents.loadSizedIcon("deleteFeature", 24);
    private static final Icon checkboxFullIcon = SwingComponents.loadSizedIcon("checkboxFull", 24);
    private static final Icon checkboxEmptyIcon = SwingComponents.loadSizedIcon("checkboxEmpty", 24);
    private static final Icon enableAsQCIcon = SwingComponents.loadSizedIcon("enableAsQC", 24);
    private static final Icon disableAsQCIcon = SwingComponents.loadSizedIcon("disableAsQC", 24);
    private static final Icon ratioIcon = SwingComponents.loadSizedIcon("ratio", 24);
    private static final Icon exportLibraryIcon = SwingComponents.loadSizedIcon("exportLibraryToFile", 24);
    private static final Icon loadDbDumpIcon = SwingComponents.loadSizedIcon("loadDbDump", 24);
    private static final Icon linkIcon = SwingComponents.loadSizedIcon("link", 24);
    private static final Icon unlinkIcon = SwingComponents.loadSizedIcon("unlink", 24);
    private static final Icon importLibraryIcon = SwingComponents.loadSizedIcon("importLibraryToDb", 24);
    private static final Icon batchExportIcon = SwingComponents.loadSizedIcon("batchExport", 24);
    /**
     * Every toolbar item and separator uses the button size inherited from ProjectToolBar.
     */
    private static final Dimension itemSize = buttonSize;

    private JButton libraryManagerButton;
    private JButton closeLibraryButton;
    private JButton importLibraryButton;
    private JButton exportLibraryButton;
    private JButton exportFilteredLibraryButton;
    private JButton mergeLibrariesButton;
    private JButton enableSelectedButton;
    private JButton disableSelectedButton;
    private JButton enableAsQCButton;
    private JButton disableAsQCButton;
    private JButton ratioManagetButton;
    private JButton deleteFeatureButton;
    private JButton batchExportButton;
    private JButton createDbDumpButton;
    private JButton loadDbDumpButton;
    private JButton populateMsmsAdductsButton;
    private JComboBox activeLibraryComboBox;

    public LibraryToolBar(ActionListener commandListener) {
        super(commandListener);
        // Each button is built the same way. It gets an icon, the shared listener, the command's
        // name passed twice, and the common item size.
        this.libraryManagerButton = SwingComponents.createSizedButton(this,null, libraryManagerIcon, commandListener, ClusterFinderCommand.SHOW_LIBRARY_MANAGER_COMMAND.getName(), ClusterFinderCommand.SHOW_LIBRARY_MANAGER_COMMAND.getName(), itemSize);
        this.closeLibraryButton = SwingComponents.createSizedButton(this,null, closeIcon, commandListener, ClusterFinderCommand.CLOSE_LIBRARY_COMMAND.getName(), ClusterFinderCommand.CLOSE_LIBRARY_COMMAND.getName(), itemSize);
        // Each separator takes the item size, so the gaps between groups match the button width.
        addSeparator(itemSize);
        this.enableSelectedButton = SwingComponents.createSizedButton(this,null, checkboxFullIcon, commandListener, ClusterFinderCommand.ENABLE_SELECTED_FEATURES_COMMAND.getName(), ClusterFinderCommand.ENABLE_SELECTED_FEATURES_COMMAND.getName(), itemSize);
        this.disableSelectedButton = SwingComponents.createSizedButton(this,null, checkboxEmptyIcon, commandListener, ClusterFinderCommand.DISABLE_SELECTED_FEATURES_COMMAND.getName(), ClusterFinderCommand.DISABLE_SELECTED_FEATURES_COMMAND.getName(), itemSize);
        addSeparator(itemSize);
        this.enableAsQCButton = SwingComponents.createSizedButton(this,null, enableAsQCIcon, commandListener, ClusterFinderCommand.ENABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName(), ClusterFinderCommand.ENABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName(), itemSize);
        this.disableAsQCButton = SwingComponents.createSizedButton(this,null, disableAsQCIcon, commandListener, ClusterFinderCommand.DISABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName(), ClusterFinderCommand.DISABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName(), itemSize);
        this.ratioManagetButton = SwingComponents.createSizedButton(this,null, ratioIcon, commandListener, ClusterFinderCommand.SHOW_FEATURES_RATIO_PAIR_MANAGER_COMMAND.getName(), ClusterFinderCommand.SHOW_FEATURES_RATIO_PAIR_MANAGER_COMMAND.getName(), itemSize);
        addSeparator(itemSize);
        this.deleteFeatureButton = SwingComponents.createSizedButton(this,null, deleteFeatureIcon, commandListener, ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName(), ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName(), itemSize);
        addSeparator(itemSize);
        this.exportLibraryButton = SwingComponents.createSizedButton(this,null, libraryExportIcon, commandListener, ClusterFinderCommand.EXPORT_LIBRARY_COMMAND.getName(), ClusterFinderCommand.EXPORT_LIBRARY_COMMAND.getName(), itemSize);
        this.exportFilteredLibraryButton = SwingComponents.createSizedButton(this,null, libraryExportFilteredIcon, commandListener, ClusterFinderCommand.EXPORT_LIBRARY_FILTERED_COMMAND.getName(), ClusterFinderCommand.EXPORT_LIBRARY_FILTERED_COMMAND.getName(), itemSize);
        addSeparator(itemSize);
        this.createDbDumpButton = SwingComponents.createSizedButton(this,null, exportLibraryIcon, commandListener, ClusterFinderCommand.EXPORT_DBDUMP_COMMAND.getName(), ClusterFinderCommand.EXPORT_DBDUMP_COMMAND.getName(), itemSize);
        this.loadDbDumpButton = SwingComponents.createSizedButton(this,null, loadDbDumpIcon, commandListener, ClusterFinderCommand.IMPORT_DBDUMP_COMMAND.getName(), ClusterFinderCommand.IMPORT_DBDUMP_COMMAND.getName(), itemSize);
        // The MSMS adducts button reuses the full-checkbox icon that the enable-selected button
        // also uses.
        this.populateMsmsAdductsButton = SwingComponents.createSizedButton(this,null, checkboxFullIcon, commandListener, ClusterFinderCommand.POPULATE_MSMS_ADDUCTS_COMMAND.getName(), ClusterFinderCommand.POPULATE_MSMS_ADDUCTS_COMMAND.getName(), itemSize);
        addSeparator(itemSize);
        // Horizontal glue fills the free space, which pushes the label and combo box to the right
        // end of the toolbar.
        this.add(Box.createHorizontalGlue());
        this.add(new JLabel("Active library: "));
        this.activeLibraryComboBox = new JComboBox();

        SwingComponents.applyFontAndColor(this.activeLibraryComboBox, null, 1);
        // The combo box starts with an empty sorted model, and setActiveLibrary replaces it with
        // one filled from the core's libraries.
        this.activeLibraryComboBox.setModel(new SortedComboBoxModel());
        // Keeps the combo box at least 250 pixels wide and 26 high when the toolbar is squeezed.
        this.activeLibraryComboBox.setMinimumSize(new Dimension(250, 26));
        // Selection changes go to commandListener. This cast throws a ClassCastException if
        // commandListener is not also an ItemListener.
        this.activeLibraryComboBox.addItemListener((ItemListener) commandListener);
        this.add(this.activeLibraryComboBox);
    }

    /**
     * Disable export and dbdump buttons
     */
    private void disableExportButtons() {
        // Turns off both library export buttons and both database dump buttons, and leaves every
        // other button as it was.
        this.exportLibraryButton.setEnabled(false);
        this.exportFilteredLibraryButton.setEnabled(false);
        this.createDbDumpButton.setEnabled(false);
        this.loadDbDumpButton.setEnabled(false);
    }

    public void setActiveLibrary(CompoundLibrary library) {
        // The listener is detached first so that swapping the model and setting the selection
        // below send it no item events. It is attached again at the end.
        this.activeLibraryComboBox.removeItemListener((ItemListener) this.commandListener);
        // Copies the core's current library collection into an array, and the new sorted model is
        // built from that array.
        CompoundLibrary[] librarys = ClusterFinderCore.getCompoundLibraries().toArray(new CompoundLibrary[ClusterFinderCore.getCompoundLibraries().size()]);
        this.activeLibraryComboBox.setModel(new SortedComboBoxModel<>(librarys));

        // A library is selected only if it is non-null and present in the core's collection.
        // Otherwise index -1 leaves the combo box with nothing selected.
        if (null != library && ClusterFinderCore.getCompoundLibraries().contains(library)) {
            this.activeLibraryComboBox.setSelectedItem(library);
            // Revalidating and repainting make the combo box show the new selection right away.
            this.activeLibraryComboBox.revalidate();
            this.activeLibraryComboBox.repaint();
        } else {
            this.activeLibraryComboBox.setSelectedIndex(-1);
        }

        // Attaching the listener again means that later choices made by the user in the combo box
        // reach the command listener once more.
        this.activeLibraryComboBox.addItemListener((ItemListener) this.commandListener);
    }

    @Override
    public void refresh(ClusterFinderProject project, AssayMethod method) {

    }
}
