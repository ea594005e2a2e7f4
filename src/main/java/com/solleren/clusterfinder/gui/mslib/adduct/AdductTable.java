/*
 * Lists adducts for one library feature and lets the user tick which apply. loadAdducts fetches
 * the polarity's adducts and composites from the cache and hands them, with the feature, to the
 * model. It also keeps the feature and polarity, so a database event that reports a changed adduct
 * list can rebuild the same view. Selection runs through the model's Active column: selectAdduct
 * ticks the row whose Name cell equals a given modification, and getSelectedAdducts gathers each
 * ticked row that holds a ChemicalModification. clearTable drops the stored feature and polarity,
 * so no reloads happen until loadAdducts is called again.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.events.DatabaseChangeEvent;
import com.solleren.clusterfinder.gui.events.DatabaseChangeListener;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AdductTable extends BaseTable implements DatabaseChangeListener {
	private static final long serialVersionUID = 8151129274993771L;
	private AdductTableModel model;
	private LibraryMsFeature feature;
	private Polarity polarity;
	
	public AdductTable() {
		super();
		this.model = new AdductTableModel();
		setModel(model);
		
		getTableHeader().setReorderingAllowed(false);
		addColumnSelectorPopup();
		
		chmodRenderer = new ChemicalModificationRenderer();
		// The model index is converted to a view index. A negative result means the column is not
		// in the view, and then no renderer is installed.
		int colIndex = convertColumnIndexToView(model.getColumnIndex(AdductTableModel.NAME_COLUMN));
		if (colIndex >= 0) {
			columnModel.getColumn(colIndex).setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
					// Name cells hold either a ChemicalModification or a plain pattern String.
					// Only modifications go through the modification renderer; strings get the
					// default text rendering.
					if (value instanceof ChemicalModification) {
						return chmodRenderer.getTableCellRendererComponent(t, value, selected, focus, row, column);
					}
					
					return super.getTableCellRendererComponent(t, value, selected, focus, row, column);
				}
			});
		}
		
		this.thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		this.tca = new ColumnAdjuster(this);
        tca.adjustColumns();
        
        // Registers with the core for database events; databaseChanged reloads only while a feature and
        // polarity are held.
        ClusterFinderCore.addListener(this);
	}
	
	public void loadAdducts(LibraryMsFeature libraryFeature, Polarity pol) {
		this.feature = libraryFeature;
		this.polarity = pol;
		List<ChemicalModification> adductList = ChemicalModificationCache.getAdductsAndCompositesByPolarity(pol);
		
		// The filter header is detached while the model is refilled and attached again afterwards.
		// This way it does not follow each row change during the refill and takes up the new
		// contents when it is reattached.
		thf.setTable(null);
		model.setData(adductList, libraryFeature);
		thf.setTable(this);
		
		try {
			this.tca.adjustColumns();
		} catch (Exception ex) {
			// failures while adjusting column widths are ignored
		}
	}
	
	public void selectAdduct(ChemicalModification adduct) {
		if (adduct == null) return;
		
		int nameIndex = getColumnIndex(AdductTableModel.NAME_COLUMN);
		int activeIndex = getColumnIndex(AdductTableModel.ACTIVE_COLUMN);
		
		// Only the first row whose Name equals the adduct is ticked. If no row matches, nothing
		// changes.
		for (int i = 0; i < model.getRowCount(); i++) {
			if (adduct.equals(model.getValueAt(i, nameIndex))) {
				model.setValueAt(true, i, activeIndex);
				break;
			}
		}
	}
	
	/**
	 * Returns all selected (active) adducts.
	 */
	public Collection<ChemicalModification> getSelectedAdducts() {
		Collection<ChemicalModification> selected = new ArrayList<ChemicalModification>();
		
		int active = getColumnIndex(AdductTableModel.ACTIVE_COLUMN);
		int name = getColumnIndex(AdductTableModel.NAME_COLUMN);
		for (int i = 0; i < model.getRowCount(); i++) {
			Object pattern = model.getValueAt(i, name);
			// The instanceof test skips pattern rows, whose Name is a String. The cast and
			// unboxing rely on each Active cell holding a Boolean, which setData stores for every
			// row.
			if (pattern instanceof ChemicalModification && (Boolean)model.getValueAt(i, active)) {
				selected.add((ChemicalModification)pattern);
			}
		}
		
		return selected;
	}
	
	@Override
	public void clearTable() {
		// With feature and polarity cleared, databaseChanged ignores later adduct-list events.
		feature = null;
		polarity = null;
		
		super.clearTable();
	}

	@Override
	public void databaseChanged(DatabaseChangeEvent event) {
		if (event.getDatabaseEvent().equals(DatabaseEvent.ADDUCT_LIST_CHANGED) &&
			feature != null && polarity != null) {
			// The reload fetches the polarity's adduct list again, so the changed database
			// contents show up with the same feature.
			loadAdducts(feature, polarity);
		}
	}
	
}
