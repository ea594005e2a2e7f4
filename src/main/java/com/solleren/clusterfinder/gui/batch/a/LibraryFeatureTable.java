/*
 * Shows library features in a single-selection table with sorting, a filter header, a column
 * selector and custom renderers for the ID, name, compound, retention time and mass columns.
 * Loading a library detaches the filter header, replaces the model rows, then reattaches the
 * header and re-fits the columns. Selection is read back by converting the view row to a model row
 * and returning the feature object stored in the entry-name column. A mouse-motion listener shows
 * a hand cursor over the ID column while that column is visible.
 */
package com.solleren.clusterfinder.gui.batch.a;

import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.CompoundNameRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.table.TableRowSorter;

public class LibraryFeatureTable extends BaseTable {

    private static final long serialVersionUID = -1796705932786773010L;
    private LibraryFeatureTableModel model = new LibraryFeatureTableModel();
    /**
     * Sorter bound to the model; the ID column sorts by feature identity ID rather than by its
     * string form.
     */
    private TableRowSorter<LibraryFeatureTableModel> featureSorter;
    private MouseMotionAdapter mma;

    /**
     * Set only when a non-null library is loaded; a null load clears the rows but keeps the
     * previous library here.
     */
    private IROALibrary library;

    public LibraryFeatureTable() {
        super();
        this.setModel(model);
        // Single selection means getSelectedFeature only ever has one row to report.
        this.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        featureSorter = new TableRowSorter<>();
        this.setRowSorter(featureSorter);
        featureSorter.setModel(model);
        featureSorter.setComparator(model.getColumnIndex(LibraryFeatureTableModel.ID_COLUMN),
                new MsFeatureIdentityComparator(SortProperty.ID));
        // Identity cells render the DB_ID field, and feature cells render by name with adduct.
        cfRenderer = new FeatureCellRenderer(SortProperty.NameWithAdduct);
        msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);

        this.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
        columnModel.getColumnByName(LibraryFeatureTableModel.ENTRY_NAME_COLUMN).setCellRenderer(cfRenderer);
        columnModel.getColumnByName(LibraryFeatureTableModel.COMPOUND_NAME_COLUMN).setCellRenderer(new CompoundNameRenderer());
        columnModel.getColumnByName(LibraryFeatureTableModel.ID_COLUMN).setCellRenderer(msfIdRenderer);
        columnModel.getColumnByName(LibraryFeatureTableModel.RT_COLUMN).setCellRenderer(rtRenderer);
        columnModel.getColumnByName(LibraryFeatureTableModel.MONOISOTOPIC_MASS_COLUMN).setCellRenderer(mzRenderer);

        // Uses a hand cursor only when the ID column is visible and under the pointer; every other
        // case falls back to the default cursor.
        mma = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                Point p = event.getPoint();
                if (columnModel.isColumnVisible(columnModel.getColumnByName(LibraryFeatureTableModel.ID_COLUMN))) {
                    if (columnAtPoint(p) == columnModel.getColumnIndex(LibraryFeatureTableModel.ID_COLUMN)) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        this.addMouseMotionListener(mma);

        // The identity renderer is also registered as a mouse and mouse-motion listener on the
        // table.
        this.addMouseListener(msfIdRenderer);
        this.addMouseMotionListener(msfIdRenderer);

        this.addColumnSelectorPopup();
        // Filter header with automatic choices; identity values get the same DB_ID format and ID
        // comparator as the sorter and renderer, so filtering and sorting agree.
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);

        thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
        thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));

        tca = new ColumnAdjuster(this);
        tca.adjustColumns();

    }

    public void loadLibrary(IROALibrary lib) {
        // The filter header is detached while rows change and reattached in both the null and the
        // normal path.
        thf.setTable(null);
        if (lib == null) {
            // A null library leaves an empty table and returns without re-fitting columns.
            model.setRowCount(0);
            thf.setTable(this);
            return;
        } else {
            library = lib;
        }

        // Exceptions from loading, reattaching the filter header and adjusting columns are each
        // discarded separately, so a failure in one step does not skip the next.
        try {
            model.loadFeatures(lib.getFeatures());
        } catch (Exception e) {

        }

        try {
            thf.setTable(this);
        } catch (Exception e) {

        }
        try {
            tca.adjustColumns();
        } catch (Exception e) {

        }
    }

    public IROALibraryFeature getSelectedFeature() {
        int row = this.getSelectedRow();

        if (row == -1) {
            return null;
        }

        // Sorting and filtering reorder the view, so the view index must be mapped before reading
        // the model; view row 0 may be model row 7.
        row = this.convertRowIndexToModel(row);



        // The entry-name column stores the feature object itself, which is why the cast holds.
        return (IROALibraryFeature) model.getValueAt(row, model.getColumnIndex(LibraryFeatureTableModel.ENTRY_NAME_COLUMN));
    }

    public IROALibraryFeature getPopupFeature() {
        // popupRow below zero means no row is set for the popup.
        if (popupRow < 0) {
            return null;
        }


        // Reads through the table view using the table's own column index, unlike
        // getSelectedFeature, which reads the model.
        return (IROALibraryFeature) this.getValueAt(popupRow, this.getColumnIndex(LibraryFeatureTableModel.ENTRY_NAME_COLUMN));
    }
}
