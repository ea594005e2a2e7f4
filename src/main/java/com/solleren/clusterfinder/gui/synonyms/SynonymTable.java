/*
 * Shows one CompoundNameSet as rows of a primary flag and a name, sorted with the primary name
 * first and the rest alphabetically. Popup commands and the add dialog's Save button all reach
 * actionPerformed. Each edit changes currentNameSet, reloads the model and stores the set through
 * CompoundDao.updateNames. During the reload the model listener set by SynonymTableListener is
 * detached. It is then reattached and notified once by fireTableDataChanged.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.data.CompoundNameSet;
import com.solleren.clusterfinder.database.CompoundDao;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

public class SynonymTable extends BaseTable {

	private static final long serialVersionUID = -7302585893077525162L;
	
	private SynonymTableModel model = new SynonymTableModel();
	private CompoundNameSet currentNameSet;
	
	private TableRowSorter<SynonymTableModel> rowSorter;
	private List<RowSorter.SortKey> sortKeys;
	
	private SynonymTableListener modelListener;
	private AddSynonymDialog addSynonymDialog;
	
	public SynonymTable() {
		super();
		this.setModel(model);
		
		rowSorter = new TableRowSorter<SynonymTableModel>();
		rowSorter.setModel(this.model);

		sortKeys =  new ArrayList<RowSorter.SortKey>();
		// Boolean sorts false before true, so DESCENDING puts the single primary row (true) above
		// the others, and the names below it are sorted A to Z.
		sortKeys.add(new RowSorter.SortKey(this.getColumnIndex(SynonymTableModel.PRIMARY_COLUMN), SortOrder.DESCENDING));
		sortKeys.add(new RowSorter.SortKey(this.getColumnIndex(SynonymTableModel.NAME_COLUMN), SortOrder.ASCENDING));	
		this.rowSorter.setSortKeys(sortKeys);
		
		this.setRowSorter(rowSorter);
		
		radioRenderer = new BooleanCellRenderer();
		this.columnModel.getColumnByName(SynonymTableModel.PRIMARY_COLUMN).setCellRenderer(radioRenderer);
		
		// The table itself is the menu's controller, so menu choices arrive in actionPerformed
		// below.
		this.addTablePopupMenu(new SynonymPopupMenu(this));
		this.addColumnSelectorPopup();
		
		this.tca = new ColumnAdjuster(this);
		tca.adjustColumns();
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		
		// The primary column is capped at 50 pixels after the column adjuster has run; clearTable
		// and setNameSet apply the cap again after they reload.
		columnModel.getColumnByName(SynonymTableModel.PRIMARY_COLUMN).setMaxWidth(50);
		
	}
		
	@Override
	public void actionPerformed(ActionEvent e) {
		// BaseTable's own commands are handled first. After that, every synonym command is ignored
		// until a name set has been shown.
		super.actionPerformed(e);
		if (this.currentNameSet == null) {return;}

		String command = e.getActionCommand();
		if(command.equals(ClusterFinderCommand.ADD_SYNONYM_DIAOG_COMMAND.getName())) {
			showAddSynonymDialog();
		}
		
		// This command comes from the AddSynonymDialog's Save button, because the dialog is
		// created with this table as its controller.
		if(command.equals(ClusterFinderCommand.SAVE_NEW_SYNONYM_COMMAND.getName())) {
			saveNewSynonym();
		}

		if(command.equals(ClusterFinderCommand.DELETE_SYNONYM_COMMAND.getName())) {
			deleteSelectedSynonym();
		}
		
		if(command.equals(ClusterFinderCommand.SET_PRIMARY_COMPOUND_NAME_COMMAND.getName())) {
			setSelectedAsPrimary();
		}
		
	}

	private void saveNewSynonym() {
		String synonymText = this.addSynonymDialog.getSynonymText();
		// Empty text returns before dispose(), so the dialog stays open for another try.
		if(synonymText.isEmpty()) {return;}
		if(this.addSynonymDialog.isPrimarySelected()) {
			// The primary path goes through setPrimaryName, which stores the set and notifies the
			// listener.
			this.setPrimaryName(synonymText);
		}else {
			this.currentNameSet.addSynonym(synonymText);
			// Follows the same pattern as setPrimaryName: detach the listener, reload, store,
			// reattach, then fire one change event.
			this.model.removeTableModelListener(this.modelListener);
			this.model.loadSynonyms(this.currentNameSet);
			try {
				// A failed store is reported to the user; the table still shows the in-memory change.
				CompoundDao.updateNames(this.currentNameSet);
			} catch (Exception e1) {
				e1.printStackTrace();
				MessageDialogs.showError("The names could not be saved to the database.", this);
			}
			this.model.addTableModelListener(this.modelListener);
			this.model.fireTableDataChanged();
		}
		this.addSynonymDialog.dispose();
	}

	private void showAddSynonymDialog() {
		// A new dialog is made each time and kept in the field so saveNewSynonym can read it.
		// Because the dialog is modal, setVisible blocks until it is disposed.
		this.addSynonymDialog = new AddSynonymDialog(this);
		this.addSynonymDialog.setLocationRelativeTo(this);
		this.addSynonymDialog.setVisible(true);
	}
	
	private void deleteSelectedSynonym() {
		String selection = this.getSelectedName();
		if (selection == null) {return;}
		// Only a dialog result of 0 deletes the name.
		if(MessageDialogs.showConfirmDialog("Do you want to delete selected name?", this) == 0) {
			this.currentNameSet.removeName(selection);
			// Calling setPrimaryName with the set's current primary reloads the rows, stores the
			// reduced set and notifies the listener.
			setPrimaryName(currentNameSet.getPrimaryName());
		}
	}

	private void setSelectedAsPrimary() {
		String selection = this.getSelectedName();
		if (selection == null) {return;}
		// Choosing the name that is already primary does nothing: no reload, no store and no
		// event.
		if(selection.equals(this.currentNameSet.getPrimaryName())) {return;};
		
		setPrimaryName(selection);
		
	}

	public void setPrimaryName(String newName) {
		// the listener is detached while the rows are reloaded and notified once afterwards
		this.model.removeTableModelListener(this.modelListener);
		this.currentNameSet.setPrimaryName(newName);
		this.model.loadSynonyms(this.currentNameSet);
		try {
			// If the store fails, an error is shown, but the in-memory set and the table keep the
			// new primary and the listener is still notified.
			CompoundDao.updateNames(this.currentNameSet);
		} catch (Exception e1) {
			e1.printStackTrace();
			MessageDialogs.showError("The names could not be saved to the database.", this);
		}
		this.model.addTableModelListener(this.modelListener);
		// A single event fires only after the listener is back, so it sees the final state exactly
		// once.
		this.model.fireTableDataChanged();
	}
	
	@Override
	public void clearTable() {
		// The listener is detached so clearing rows does not trigger it; currentNameSet itself is
		// left unchanged.
		this.model.removeTableModelListener(this.modelListener);
		super.clearTable();
		this.model.addTableModelListener(this.modelListener);
		
		columnModel.getColumnByName(SynonymTableModel.PRIMARY_COLUMN).setMaxWidth(50);
	}

	
	/**
	 * The listener is reattached only after loading, and no event is fired, so showing a name set
	 * never pushes its primary name to the compound panel.
	 */
	public void setNameSet(CompoundNameSet nameset) {
		this.model.removeTableModelListener(this.modelListener);
		this.currentNameSet = nameset;
		this.model.loadSynonyms(this.currentNameSet);
		this.tca.adjustColumns();
		
		columnModel.getColumnByName(SynonymTableModel.PRIMARY_COLUMN).setMaxWidth(50);
		this.model.addTableModelListener(this.modelListener);
	}
	
	public String getSelectedName() {
		int viewRow = this.getSelectedRow();
		// Returns null when no row is selected. JTable.getValueAt takes view indices, so the
		// sorted or filtered row needs no conversion to the model.
		if (viewRow == -1) {return null;}
		int selectedName = this.getColumnIndex(SynonymTableModel.NAME_COLUMN);
		return (String) this.getValueAt(viewRow, selectedName);
	}
	
	public Map <String, Boolean> getSelectedNames(){
		// A LinkedHashMap keeps the order in which the selected rows are returned, mapping each
		// name to its primary flag; with no selection it comes back empty.
		Map <String, Boolean> result = new LinkedHashMap <String, Boolean>();
		if(this.getSelectedRowCount() == 0) {return result;}
		
		int primaryCol = getColumnIndex(SynonymTableModel.PRIMARY_COLUMN);
		int nameCol = getColumnIndex(SynonymTableModel.NAME_COLUMN);
		
		for(int row : this.getSelectedRows()) {
			result.put((String) this.getValueAt(row, nameCol), (Boolean) this.getValueAt(row, primaryCol));
		}
		return result;
	}

	public CompoundNameSet getNameSet() {
		return this.currentNameSet;
	}

	public void setModelListener(SynonymTableListener synonymTableListener) {
		this.modelListener = synonymTableListener;
		
	}
	
}
