/*
 * Swing table listing MS/MS fragments of IROA features, backed by an IroaPatternTableModel.
 * setFeature adds a feature to the model, then fits each row's height to its tallest rendered cell
 * and lets the ColumnAdjuster resize the columns. Renderer and editor lookups try optional
 * per-cell maps before the defaults, and each popup request stores its mouse point as a client
 * property.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.HeaderRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.LongTextRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class FragmentTable extends BaseTable {

	private static final long serialVersionUID = -554482801459031757L;
	
	private IroaPatternTableModel model;
    private TableCellRenderer headerRenderer;
    private JPopupMenu popupMenu;
    private JMenuItem generateFormulaMenuItem;
    private Pattern mzPattern;
    
	private static final String GENERATE_FORMULA_ACTION = "GENERATE_FORMULA";
    private static final Icon GENERATE_FORMULA_ICON = SwingComponents
			.loadSizedIcon("MFG", 24);
    private TableCellEditor[][] mdpEditorMap;
    private TableCellRenderer[][] mdpRendererMap;
    
    public FragmentTable() {
    	// Reordering is off, so view column indices equal model indices, which the per-cell maps
    	// and the row-height loop use directly.
    	super.getTableHeader().setReorderingAllowed(false);
    	model = new IroaPatternTableModel();
    	setModel(model);
    	longTextRenderer = new LongTextRenderer();
		tca = new ColumnAdjuster(this);
		headerRenderer = new HeaderRenderer();
		
		popupMenu = new JPopupMenu();
		generateFormulaMenuItem = SwingComponents.createMenuItem(popupMenu, GENERATE_FORMULA_ACTION, this);
		generateFormulaMenuItem.setIcon(GENERATE_FORMULA_ICON);
		this.setComponentPopupMenu(popupMenu);
		
		mzPattern = Pattern.compile(">(\\d+\\.\\d+)");
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
    	
    }
    
    @Override
	public void clearTable() {
    	// A null model is skipped and any exception from clearing is swallowed, so callers never
    	// see a failure.
    	try {
    		if (model != null)
        		model.clearTable();
    	} catch (Exception e) {}
	}
    
    /**
     * Heights are set per row, so they are recomputed after every model change, before the columns
     * are resized.
     */
    public void setFeature(IROAFeature feature) {
    	model.addFeature(feature, 10.0);
    	updateRowHeights();
    	tca.adjustColumns();
    }
    
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
    	// A null map or a null slot falls back to BaseTable's renderer; a non-null map is indexed
    	// directly, so it must span every row and column or the lookup throws
    	// ArrayIndexOutOfBoundsException.
    	TableCellRenderer renderer = mdpRendererMap != null ? mdpRendererMap[row][column] : null;
        if (renderer == null) {
            renderer = super.getCellRenderer(row, column);
        }
        return renderer;
    }
    
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
    	// Same fallback and sizing rule as the renderer map.
    	TableCellEditor editor = mdpEditorMap != null ? mdpEditorMap[row][column] : null;
        if (editor == null) {
            editor = super.getCellEditor(row, column);
        }
        return editor;
    }
    
    @Override
    public Point getPopupLocation(MouseEvent event) {
    	// The trigger point is stored before the default location is returned, and can be read
    	// afterwards through getClientProperty("popupTriggerLocation").
    	recordPopupEvent(event);
        return super.getPopupLocation(event);
    }
    
    protected void recordPopupEvent(MouseEvent event) {
        // A null event stores null, which replaces any earlier point.
        putClientProperty("popupTriggerLocation",
                          event != null ? event.getPoint() :
                          null);
    }
    
    // grows each row to the tallest rendered cell
    private void updateRowHeights() {
    	for(int row = 0; row < getRowCount(); row++) {
    		// Starting from the table's default row height means no row is set shorter than that,
    		// even when every cell renders smaller.
    		int maxHeight = getRowHeight();
    		for(int i = 0; i < getColumnCount(); i++) {
    			Component comp = prepareRenderer(getCellRenderer(row,  i), row, i);
    			if(comp == null) continue;
    			maxHeight = Math.max(maxHeight, comp.getPreferredSize().height);
    		}
    		setRowHeight(row, maxHeight);
    	}
	}

}
