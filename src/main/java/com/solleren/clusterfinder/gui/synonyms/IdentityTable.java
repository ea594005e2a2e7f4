/*
 * Lists compound identities, one row per identity, with its primary database name and the identity
 * object in the ID column. A CompoundIdRenderer draws that ID column and is also registered as a
 * mouse listener, so it receives the table's clicks and moves. A separate motion listener shows a
 * hand cursor over the ID column. setIdentities replaces the rows and refreshes the filter header
 * and column widths.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.CompoundIdRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

public class IdentityTable extends BaseTable {

	private static final long serialVersionUID = 1672474751840148196L;
	
	private IdentityTableModel model = new IdentityTableModel();
	
	private MouseMotionAdapter mouseMotionAdapter;
	
	public IdentityTable() {
		super();
		
		this.setModel(this.model);
		this.getTableHeader().setReorderingAllowed(false);
		// cidRenderer, columnModel, thf and tca come from BaseTable.
		cidRenderer = new CompoundIdRenderer(CompoundIdentityField.DB_ID);
		this.columnModel.getColumnByName(IdentityTableModel.ID_COLUMN).setCellRenderer(cidRenderer);
		
		mouseMotionAdapter = new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(MouseEvent e) {

				Point p = e.getPoint();
				
				// The hand cursor appears only when the ID column is shown and the pointer is over
				// it; in every other case the default cursor is restored.
				if (columnModel.isColumnVisible(columnModel.getColumnByName(IdentityTableModel.ID_COLUMN))) {
					if(columnAtPoint(p) == columnModel.getColumnIndex(IdentityTableModel.ID_COLUMN)) {				
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}else {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			
			}
			
		};
		this.addMouseMotionListener(mouseMotionAdapter);
		this.addMouseListener(cidRenderer);
		this.addMouseMotionListener(cidRenderer);
		
		this.addColumnSelectorPopup();			
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		
		this.tca = new ColumnAdjuster(this);
		tca.setSpacing(0);
		
	}
	
	public void setIdentities(List <CompoundIdentity> cids) {
		// The filter header is taken off the table while rows are replaced and is put back
		// afterwards, so filtering is set up again over the new rows.
		thf.setTable(null);
		this.model.loadIdentities(cids);
		thf.setTable(this);
		// Any failure while resizing columns is ignored; the new rows stay loaded either way.
		try {
			tca.adjustColumns();
		}catch (Exception e) {
			//no op
		}
		
	}
	
	
}
