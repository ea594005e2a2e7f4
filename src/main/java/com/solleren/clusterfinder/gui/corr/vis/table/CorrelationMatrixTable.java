/*
 * Shows one cluster's correlation matrix as a Swing table: six fixed columns (edit and delete
 * buttons, identity, formula and m/z, adduct, lock), then one column per feature identity.
 * loadCluster refills a CorrelationTableModel2 through populateSorted, rebuilds the columns, then
 * fills two per-cell arrays of renderers and editors that getCellRenderer and getCellEditor
 * consult before falling back to the base table. Popup actions reach actionPerformed, which opens
 * a formula search for a mass-difference cell, flips an identity lock and reloads, or opens the
 * add-bin-to-library dialog. The cell arrays are sized in loadCluster and emptied in clearTable,
 * and must match the model whenever cells are rendered or edited.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mslib.table.AddBinToLibraryDialog;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.editors.RadioButtonCellEditor;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.ButtonRenderer;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.LongTextRenderer;
import com.solleren.clusterfinder.gui.renderer.SortIconHeaderRenderer;
import com.solleren.clusterfinder.gui.toolbox.FormulaSearchWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CorrelationMatrixTable extends BaseTable {

    private static final long serialVersionUID = -8814895104950235933L;

    private static final Icon deleteIcon = SwingComponents.loadSizedIcon("delete", 16);
    private static final Icon editIcon = SwingComponents.loadSizedIcon("edit", 16);

    private CorrelationTableModel2 model;

    private LongTextRenderer binHeaderRenderer;
    private LongTextRenderer longTextRenderer;
    private ButtonRenderer editButtonRenderer;
    private ButtonRenderer deleteButtonRenderer;
    private EditBinButtonEditor buttonEditor;
    private DeleteBinButtonEditor buttonDeletor;

    private CorrelationCellRenderer ccRenderer;
    private MassDifferenceRenderer mdRenderer;
    private FormulaCellEditor mdEditor;
    private IdentityCellRenderer identityRenderer;
    private ChemicalModificationRenderer chmodRenderer;
    private BooleanCellRenderer radioRenderer;
    private RadioButtonCellEditor radioEditor;

    /**
     * Header colors applied by highlightColumn to the chosen identity column; other identity
     * headers go back to black on defaultHeaderBg.
     */
    private static final Color highlightForeground = Color.decode("#F61079");
    private static final Color highlightBackground = Color.decode("#09F3A8");

    /**
     * Action command matched in actionPerformed to start a formula search for the selected cell.
     */
    public static final String generateFormulaCommand = "Generate formula";
    public static final String editBinCommand = "Edit bin";
    public static final String deleteBinCommand = "Delete bin";
    /**
     * Editors indexed [row][column] with the same shape as the model, built in loadCluster; a null
     * entry means the base table's default editor is used.
     */
    private TableCellEditor[][] mdpEditorMap;
    private TableCellRenderer[][] mdpRendererMap;
    private Collection<ChemicalModification> commonMassDifferences;

    private CorrelationPanel parentFrame;
    private MsFeatureCluster activeCluster;
    private DataFile selectedFile;
    private Color defaultHeaderBg;
    /**
     * View index of the highlighted identity column, or -1 when none; every load and clear resets
     * it to -1.
     */
    private int highlightedColumn;

    private LockChangeListener modelListener;

    /**
     * Kept so that refresh and toggleIdentityLock reload the cluster in the same row and column
     * order.
     */
    private SortProperty sortProperty;

    public CorrelationMatrixTable(CorrelationPanel parentFrame) {
        super();
        this.parentFrame = parentFrame;
        commonMassDifferences = ChemicalModificationCache.getLossRepeatExchangeModifications(true);

        // Columns are rebuilt only by the explicit createDefaultColumnsFromModel calls in
        // loadCluster and clearTable, so header renderers set after a rebuild are not discarded by
        // later model events.
        setAutoCreateColumnsFromModel(false);

        model = new CorrelationTableModel2();
        setModel(model);
        // View and model columns must stay in the same order, because the per-cell arrays and the
        // fixed column positions in loadCluster use view indices as model indices.
        this.getTableHeader().setReorderingAllowed(false);
        // Rows keep the order populateSorted gives them; a sorter would make view rows differ from
        // the rows the cell arrays were built for.
        setRowSorter(null);
        // Only one cell can be selected, which is the cell generateFormula reads.
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The default header background is taken from a fresh header renderer so highlightColumn
        // can restore unhighlighted headers.
        defaultHeaderBg = new SortIconHeaderRenderer().getBackground();
        binHeaderRenderer = new LongTextRenderer();

        editButtonRenderer = new ButtonRenderer(null, editIcon);
        buttonEditor = new EditBinButtonEditor(new JCheckBox(), this, null, editIcon);

        deleteButtonRenderer = new ButtonRenderer(null, deleteIcon);
        buttonDeletor = new DeleteBinButtonEditor(new JCheckBox(), this, null, deleteIcon);

        identityRenderer = new IdentityCellRenderer(CompoundIdentityField.NAME);
        mdRenderer = new MassDifferenceRenderer();
        mdEditor = new FormulaCellEditor();
        longTextRenderer = new LongTextRenderer();
        ccRenderer = new CorrelationCellRenderer();
        chmodRenderer = new ChemicalModificationRenderer();

        radioRenderer = new BooleanCellRenderer();
        radioEditor = new RadioButtonCellEditor(new JCheckBox());

        // Column adjuster used at the end of loadCluster to size the columns to their content.
        tca = new ColumnAdjuster(this);

        highlightedColumn = -1;
        super.addTablePopupMenu(new TablePopupMenu(this));
    }

    /**
     * Recolors only identity columns, starting at the fixed column count, since only those get a
     * header renderer in loadCluster. If columnIndex names a fixed column or no column, nothing is
     * highlighted and highlightedColumn stays -1. Example: 6 fixed columns and 3 identities give
     * columns 6 to 8; highlightColumn(7) colors column 7 and resets 6 and 8.
     */
    public void highlightColumn(int columnIndex) {
        highlightedColumn = -1;
        for (int c = model.getStdColumnCount(); c < this.getColumnModel().getColumnCount(); c++) {
            TableColumn tc = this.getColumnModel().getColumn(c);
            @SuppressWarnings("cast")
            JComponent tr = (JComponent) tc.getHeaderRenderer();

            if (c == columnIndex) {
                tr.setForeground(highlightForeground);
                tr.setBackground(highlightBackground);
                highlightedColumn = c;
            } else {
                tr.setForeground(Color.BLACK);
                tr.setBackground(defaultHeaderBg);
            }
        }
        this.getTableHeader().resizeAndRepaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Uses the array filled by loadCluster, so row and column must lie within the model size
        // from the last load or clear.
        TableCellRenderer renderer = this.mdpRendererMap[row][column];
        if (renderer == null) {
            renderer = super.getCellRenderer(row, column);
        }
        return renderer;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // Only Edit and Delete cells have an entry here; any other cell gets the base table's
        // editor.
        TableCellEditor editor = this.mdpEditorMap[row][column];
        if (editor == null) {
            editor = super.getCellEditor(row, column);
        }
        return editor;
    }

    /**
     * Order matters: an open editor is cancelled while the old arrays still match the rows, then
     * the model is refilled, the arrays are reallocated to the new size, the columns are rebuilt,
     * and only then are renderers assigned and the rows and columns sized.
     */
    public void loadCluster(MsFeatureCluster cluster, DataFile file, SortProperty property) {
        activeCluster = cluster;
        selectedFile = file;
        sortProperty = property;

        if (isEditing()) {
            cancelEditing();
        }

        highlightedColumn = -1;
        model.populateSorted(cluster, file, property);
        int rowCount = model.getRowCount();
        int colunnCount = model.getColumnCount();

        mdpRendererMap = new TableCellRenderer[rowCount][colunnCount];
        mdpEditorMap = new TableCellEditor[rowCount][colunnCount];
        // The rebuild creates new TableColumn objects, so header renderers and widths must be set
        // after it.
        createDefaultColumnsFromModel();
        this.getTableHeader().setReorderingAllowed(false);
        setRowSorter(null);

        Enumeration<TableColumn> columns = this.getColumnModel().getColumns();

        while (columns.hasMoreElements()) {
            TableColumn thisCol = columns.nextElement();
            // Fixed headers are known by name; every other header belongs to an identity column
            // and gets its own sortable header renderer, which highlightColumn later recolors.
            if (!model.getStdColumnNames().contains(thisCol.getHeaderValue())) {
                SortableHeaderRenderer hr = new SortableHeaderRenderer();

                hr.setBackground(defaultHeaderBg);
                thisCol.setHeaderRenderer(hr);
            }
        }
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colunnCount; c++) {
                // The fixed positions follow the order in which populateSorted adds columns: 0
                // Edit, 1 Delete, 2 ID, 3 formula and m/z (default renderer), 4 Adduct, 5 Lock.
                // Only columns 0 and 1 get editors, matching the model's editable cells.
                if (c == 0) {
                    mdpRendererMap[r][c] = editButtonRenderer;
                    mdpEditorMap[r][c] = buttonEditor;
                }
                if (c == 1) {
                    mdpRendererMap[r][c] = deleteButtonRenderer;
                    mdpEditorMap[r][c] = buttonDeletor;
                }
                if (c == 2) {
                    mdpRendererMap[r][c] = identityRenderer;
                }
                // adduct
                if (c == 4) {
                    mdpRendererMap[r][c] = chmodRenderer;
                }
                // lock
                if (c == 5) {
                    mdpRendererMap[r][c] = radioRenderer;
                }

                // In an identity column c, the cell belongs to identity c minus the fixed count.
                // Below the diagonal the model holds a Double coefficient, so it gets ccRenderer;
                // above it holds a CorrelationDataObject, so it gets mdRenderer; the diagonal cell
                // is null and keeps the default. Example: 6 fixed columns, row 1: column 6 gets
                // ccRenderer, column 7 is the diagonal, column 8 gets mdRenderer.
                if (c >= model.getStdColumnCount()) {
                    // add cc renderer
                    if (c < r + model.getStdColumnCount()) {
                        mdpRendererMap[r][c] = ccRenderer;
                    }
                    // add md renderer
                    if (c > r + model.getStdColumnCount()) {
                        mdpRendererMap[r][c] = mdRenderer;
                    }
                }
            }
        }

        // Row heights are measured through prepareRenderer with the new renderers, so this must
        // follow the array fill.
        adjustRowHeights();

        tca.adjustColumns();
        // The Edit and Delete widths are set after the adjuster runs so that it does not override
        // them.
        this.getColumnModel().getColumn(0).setWidth(50);
        this.getColumnModel().getColumn(1).setWidth(50);
    }

    /**
     * On a change to the Lock column, reads the identity and new lock value of the first changed
     * row and stores them in the active cluster; the event source must be a
     * CorrelationTableModel2.
     */
    private class LockChangeListener implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            CorrelationTableModel2 mdl = (CorrelationTableModel2) e.getSource();

            if (e.getColumn() == mdl.getColumnIndex(CorrelationTableModel2.lockLabel)) {
                MsFeatureIdentity identity = (MsFeatureIdentity) mdl.getValueAt(e.getFirstRow(), mdl.getColumnIndex(CorrelationTableModel2.idLabel));
                Boolean val = (Boolean) mdl.getValueAt(e.getFirstRow(), mdl.getColumnIndex(CorrelationTableModel2.lockLabel));
                activeCluster.setIdLock(identity, val);
            }
        }

    }

    /**
     * Each row grows to its tallest rendered cell, starting from the table's default row height,
     * so multi-line HTML formula cells fit.
     */
    private void adjustRowHeights() {
        // simple code to re-size row heights.
        for (int row = 0; row < this.getRowCount(); row++) {
            int rowHeight = this.getRowHeight();

            for (int column = 0; column < this.getColumnCount(); column++) {
                Component comp = this.prepareRenderer(this.getCellRenderer(row, column), row, column);
                if (comp != null) {
                    rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
                }
            }

            this.setRowHeight(row, rowHeight);
        }
        // With two or more rows, the last row then takes the height of the row above it instead of
        // its own measured height.
        if (this.getRowCount() > 1) {
            this.setRowHeight(this.getRowCount() - 1, this.getRowHeight(this.getRowCount() - 2));

        }
    }

    @Override
    public void clearTable() {
        if (this.isEditing()) {
            this.cancelEditing();
        }

        if (model != null) {
            model.clearModel();
        }

        // Empty arrays match the emptied model, so renderer and editor lookups cannot go past
        // their bounds.
        mdpRendererMap = new TableCellRenderer[0][0];
        mdpEditorMap = new TableCellEditor[0][0];
        highlightedColumn = -1;

        createDefaultColumnsFromModel();
        this.revalidate();
        this.repaint();
    }

    /**
     * Cancels rather than stops, so an edit in progress is discarded and not written back; every
     * cell is visited, including those with default editors.
     */
    private void cancelEditing() {
        for (int r = 0; r < this.getRowCount(); r++) {
            for (int c = 0; c < this.getColumnCount(); c++) {
                TableCellEditor editor = this.getCellEditor(r, c);
                if (editor != null) {
                    editor.cancelCellEditing();
                }
            }
        }
    }

    public void forwardBinEdit(IROAFeatureBin bin) {
        parentFrame.openBinEditor(bin);
    }

    public void forwardBinDelete(IROAFeatureBin bin) {
        parentFrame.confirmDeleteBin(bin);
    }

    /**
     * Each known command is tested in turn, and the event is then passed to the base table as
     * well, so its own commands keep working.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String action = evt.getActionCommand();

        if (action.equals(generateFormulaCommand)) {
            generateFormula();
        }
        if (action.equals(ClusterFinderCommand.TOGGLE_LOCK_IDENTITY_COMMAND.getName())) {
            toggleIdentityLock();
        }
        if (action.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName())) {

            showAddBinToLibraryDialog();
        }

        if (action.equals(ClusterFinderCommand.ADD_BIN_TO_LIBRARY.getName())) {

            addBinToLibrary();
        }

        super.actionPerformed(evt);
    }

    private void showAddBinToLibraryDialog() {
        // The Edit column holds the row's bin, so the popup row gives the bin to add.
        IROAFeatureBin bin = (IROAFeatureBin) this.getValueAt(this.getPopupRow(), this.getColumnIndex("Edit"));
        if (bin == null) {
            return;
        }
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return;
        }
        AssayMethod method = project.getActiveAssay();
        if (method == null) {
            return;
        }

        // Returns quietly when there is no bin, project or active assay, and shows an error only
        // when the active assay has no compound libraries.
        if (project.getCompoundLibrariesForMethod(project.getActiveAssay()).isEmpty()) {
            MessageDialogs.showErrorMessage("No libraries loaded for assay \"" + method.getMethodName() + "\"!", this);
            return;
        }

        // Reuses the main window's single dialog and places it next to this table.
        AddBinToLibraryDialog addBinWindow = ClusterFinderCore.getMainWindow().getAddBinToLibraryDialog();
        addBinWindow.setBinToAdd(bin);
        addBinWindow.setLocationRelativeTo(this);
        addBinWindow.setVisible(true);

    }

    protected void addBinToLibrary() {
    }

    private void generateFormula() {
        if (this.getCellEditor() != null) {
            this.getCellEditor().getCellEditorValue();
        }

        // Only cells above the diagonal hold a CorrelationDataObject; a coefficient below it, the
        // empty diagonal, a fixed column or no selection all lead to the warning.
        if (this.getValueAt(this.getSelectedRow(), this.getSelectedColumn()) instanceof CorrelationDataObject) {
            CorrelationDataObject cdo = (CorrelationDataObject) this.getValueAt(this.getSelectedRow(), this.getSelectedColumn());
            FormulaSearchWindow formWindow = MainWindow.getFormulaSearchWindow();
            formWindow.resetSearch();
            formWindow.setVisible(true);
            // The observed m/z difference is searched with the modification named "M".
            ChemicalModification adductModification = ChemicalModificationCache.getModificationByName("M");
            double mz = cdo.getObservedMzDifference();
            int carbonCount = cdo.getCarbonDifference();
            // The carbon difference is passed to the search only when it is positive; zero or a
            // negative count uses the m/z-only search.
            if (carbonCount > 0) {

                formWindow.searchMassDifference(mz, adductModification, carbonCount);
            } else {
                formWindow.searchMassDifference(Double.valueOf(mz), adductModification);

            }
        } else {
            MessageDialogs.showWarningMessage("Please select mass difference cell", this);
        }
    }

    private void toggleIdentityLock() {
        // The popup row is also used as a model row, which holds because there is no sorter and
        // column reordering is off.
        int rowIndex = this.getPopupRow();

        MsFeatureIdentity identity = (MsFeatureIdentity) this.getValueAt(rowIndex, this.getColumnIndex(CorrelationTableModel2.idLabel));
        Boolean val = (Boolean) model.getValueAt(rowIndex, model.getColumnIndex(CorrelationTableModel2.lockLabel));

        // Stores the inverse of the shown lock value, then reloads the whole table so the Lock
        // column and the cell arrays reflect the new state.
        activeCluster.setIdLock(identity, !val);
        loadCluster(activeCluster, selectedFile, sortProperty);
    }

    public int getHighlightedColumn() {
        return highlightedColumn;
    }

    /**
     * Reloads with the last sort property, so the order stays the same.
     */
    public void refresh(MsFeatureCluster clu, DataFile selectedFile) {
        loadCluster(clu, selectedFile, sortProperty);
    }
}
