package com.solleren.clusterfinder.gui.table2;

import com.solleren.clusterfinder.gui.editors.RadioButtonCellEditor;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.renderer.CompoundIdRenderer;
import com.solleren.clusterfinder.gui.renderer.DateRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IntensityRenderer;
import com.solleren.clusterfinder.gui.renderer.PercentRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.LongTextRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.coderazzi.filters.gui.TableFilterHeader;

/**
 * Base of the program's tables: a column model that finds, hides and shows columns by name, a
 * row sorter, alternating row colors, the filter header and column adjuster the subclasses set up,
 * shared number renderers in the configured formats, a popup menu for the rows (the row it was
 * opened on is kept in popupRow), a header popup to choose the visible columns, and the copy of
 * the table data to the clipboard.
 */
public abstract class BaseTable extends JTable implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);
	public static final Color WHITE_COLOR = Color.WHITE;

	/** The table's column model; it hides JTable's field of the same name and is the same object. */
	protected NamedColumnModel columnModel;
	protected TableFilterHeader thf;
	protected ColumnAdjuster tca;
	protected TableRowSorter<? extends TableModel> rowSorter;
	/** View row the row popup was last opened on, -1 if none. */
	protected int popupRow = -1;
	/** View indexes of the columns the column adjuster leaves at their width. */
	protected Collection<Integer> fixedWidthColumns = new ArrayList<>();

	protected DoubleFormatRenderer mzRenderer;
	protected DoubleFormatRenderer rtRenderer;
	protected DoubleFormatRenderer areaRenderer;
	protected IntensityRenderer intensityRenderer;
	protected PercentRenderer percentRenderer;
	protected IdentityCellRenderer msfIdRenderer;
	protected CompoundIdRenderer cidRenderer;
	protected FeatureCellRenderer cfRenderer;
	protected ChemicalModificationRenderer chmodRenderer;
	protected BooleanCellRenderer radioRenderer;
	protected RadioButtonCellEditor radioEditor;
	protected DateRenderer dtRenderer;
	protected LongTextRenderer longTextRenderer;

	private JPopupMenu tablePopupMenu;
	private boolean tablePopupEnabled = true;
	private boolean columnSelectorAdded;

	public BaseTable() {
		super();
		initTable();
	}

	public BaseTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		initTable();
	}

	private void initTable() {
		// With the auto-created sorter, view rows can differ from model rows; getRowCount and
		// getValueAt below work in view order.
		setAutoCreateRowSorter(true);
		mzRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getMzFormat());
		rtRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getRtFormat());
		areaRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getIntensityFormat());
		// Some platforms report the popup trigger on press and others on release, so both are
		// checked.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showTablePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showTablePopup(e);
			}
		});
	}

	@Override
	protected TableColumnModel createDefaultColumnModel() {
		return new NamedColumnModel();
	}

	@Override
	public void setColumnModel(TableColumnModel model) {
		// JTable's constructor calls this before this class's field initializers run. columnModel
		// has no initializer, so the value set here survives. Giving it one would reset it to
		// null.
		super.setColumnModel(model);
		if (model instanceof NamedColumnModel)
			columnModel = (NamedColumnModel) model;
	}

	/**
	 * Rebuilds the columns from the model; hidden columns of the old model are dropped too.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		// JTable removes only the visible columns itself. Without this step the hidden ones would
		// stay in the full list and could be shown again.
		if (columnModel != null)
			columnModel.removeAllColumns();
		super.createDefaultColumnsFromModel();
	}

	/**
	 * Unselected rows alternate between two colors; cells whose renderer set its own background
	 * keep it.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		Color background = component.getBackground();
		// A shared renderer component may still carry a stripe colour from the previous row, so
		// the default background and both stripe colours all count as unset. View row 0 gets the
		// alternate colour.
		if (!isCellSelected(row, column) && (getBackground().equals(background)
				|| ALTERNATE_ROW_COLOR.equals(background) || WHITE_COLOR.equals(background)))
			component.setBackground(row % 2 == 0 ? ALTERNATE_ROW_COLOR : WHITE_COLOR);
		return component;
	}

	/**
	 * View index of the visible column with this name (ignoring case), or -1.
	 */
	public int getColumnIndex(String name) {
		for (int column = 0; column < getColumnCount(); column++) {
			// Only visible columns are searched, so a hidden column gives -1. The name must not be
			// null.
			if (name.equalsIgnoreCase(getColumnName(column)))
				return column;
		}
		return -1;
	}

	/**
	 * Clears the filters of the filter header.
	 */
	public void resetFilter() {
		if (thf != null)
			thf.resetFilter();
	}

	/**
	 * Removes all rows.
	 */
	public void clearTable() {
		// Tables with any other kind of model keep their rows.
		if (getModel() instanceof DefaultTableModel)
			((DefaultTableModel) getModel()).setRowCount(0);
	}

	/**
	 * Shows the menu on a popup click on the table; popupRow is the row clicked on.
	 */
	public void addTablePopupMenu(JPopupMenu menu) {
		tablePopupMenu = menu;
	}

	public void setTablePopupEnabled(boolean enabled) {
		tablePopupEnabled = enabled;
	}

	public int getPopupRow() {
		return popupRow;
	}

	private void showTablePopup(MouseEvent e) {
		if (!e.isPopupTrigger() || tablePopupMenu == null || !tablePopupEnabled)
			return;
		// Below the last row this is -1. It is a view index and must be converted before use with
		// the model.
		popupRow = rowAtPoint(e.getPoint());
		tablePopupMenu.show(this, e.getX(), e.getY());
	}

	/**
	 * A popup click on the column header lists all columns; ticking one shows or hides it.
	 */
	public void addColumnSelectorPopup() {
		// A second call would add a second listener and open two menus.
		if (columnSelectorAdded)
			return;
		columnSelectorAdded = true;
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showColumnSelector(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showColumnSelector(e);
			}
		});
	}

	private void showColumnSelector(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = new JPopupMenu();
		// The menu is built anew on each click, so the ticks show the current visibility, hidden
		// columns included.
		for (TableColumn column : columnModel.getAllColumns()) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(column.getHeaderValue()),
					columnModel.isColumnVisible(column));
			item.addActionListener(event -> columnModel.setColumnVisible(column, item.isSelected()));
			menu.add(item);
		}
		menu.show(getTableHeader(), e.getX(), e.getY());
	}

	/**
	 * Gives the named column exactly this width.
	 */
	public void setExactColumnWidth(String name, int width) {
		TableColumn column = columnModel.getColumnByName(name);
		if (column == null)
			return;
		// With equal minimum, maximum and preferred widths, neither the user nor the layout can
		// resize the column. An unknown name changes nothing.
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}

	/**
	 * Scrolls the first selected row into view.
	 */
	public void scrollToSelected() {
		int row = getSelectedRow();
		// The rectangle of column 0 covers the row's height, which is enough to bring the row into
		// view.
		if (row >= 0)
			scrollRectToVisible(getCellRect(row, 0, true));
	}

	/**
	 * The copy command of CopyTableDataPopupMenu copies the table.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (ClusterFinderCommand.COPY_TABLE_DATA_COMMAND.getName().equals(e.getActionCommand()))
			copyTableData();
	}

	/**
	 * Puts the visible columns and rows, in view order, on the clipboard as tab-separated text
	 * with a header line.
	 */
	private void copyTableData() {
		StringBuilder text = new StringBuilder();
		// Hidden columns are left out, and columns follow their on-screen order.
		for (int column = 0; column < getColumnCount(); column++)
			text.append(column > 0 ? "\t" : "").append(getColumnName(column));
		for (int row = 0; row < getRowCount(); row++) {
			text.append("\n");
			for (int column = 0; column < getColumnCount(); column++) {
				Object value = getValueAt(row, column);
				// Values are written through toString in sorted view order; null becomes an empty
				// field.
				text.append(column > 0 ? "\t" : "").append(value == null ? "" : value);
			}
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
	}
}
