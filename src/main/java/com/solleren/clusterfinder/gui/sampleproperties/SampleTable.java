package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.ExperimentDesignFields;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.renderer.DesignLevelRenderer;
import com.solleren.clusterfinder.gui.renderer.SamplePropertyRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

/**
 * The samples of the project's experiment design, one row per sample: enabled, sample id, name
 * and the sample's level for each factor of the design. Ticking "Enabled" enables or disables
 * the sample in the design.
 */
public class SampleTable extends BaseTable {

	private static final long serialVersionUID = -5546082391390946322L;

	private ClusterFinderProject currentProject;
	private SampleTableModel model;

	public SampleTable() {
		super();
		// Columns are rebuilt on every load, because the factor columns follow the design.
		setAutoCreateColumnsFromModel(false);
		model = new SampleTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getTableHeader().setReorderingAllowed(false);

		setDefaultRenderer(ExperimentalSample.class, new SamplePropertyRenderer(SortProperty.ID));
		setDefaultRenderer(ExperimentDesignLevel.class, new DesignLevelRenderer());

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		tca = new ColumnAdjuster(this);
	}

	public void setProject(ClusterFinderProject project) {
		currentProject = project;
		refresh();
	}

	/**
	 * Loads the samples of the project's design again.
	 */
	public void refresh() {
		// The filter header is detached while the columns are replaced and attached again
		// afterward to match the new columns.
		thf.setTable(null);
		model.loadDesign(currentProject == null ? null : currentProject.getExperimentDesign());
		// Automatic column creation is off, so without this call the columns would keep the
		// previous design's factors.
		createDefaultColumnsFromModel();
		addColumnSelectorPopup();
		thf.setTable(this);
		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}
		// The sample commands of the popup menu need rows to work on.
		setTablePopupEnabled(model.getRowCount() > 0);
	}

	@Override
	public void clearTable() {
		thf.setTable(null);
		model.loadDesign(null);
		createDefaultColumnsFromModel();
		thf.setTable(this);
		setTablePopupEnabled(false);
	}

	/**
	 * The samples of the selected rows, empty when none is selected.
	 */
	public Collection<ExperimentalSample> getSelectedSamples() {
		// The column is looked up by its header. The selected rows are view indices, which the
		// table's getValueAt maps through the filter.
		int column = getColumnIndex(SampleTableModel.SAMPLE_ID_HEADER);
		Collection<ExperimentalSample> samples = new ArrayList<>();
		for (int row : getSelectedRows())
			samples.add((ExperimentalSample) getValueAt(row, column));
		return samples;
	}

	/**
	 * Enables or disables the selected samples.
	 */
	public void setSamplesEnabled(boolean enabled) {
		Collection<ExperimentalSample> samples = getSelectedSamples();
		// With no selection or no project nothing changes and no event is fired.
		if (samples.isEmpty() || currentProject == null)
			return;
		// This writes to the samples directly, so the model cells stay stale until the refresh
		// below rebuilds them.
		samples.forEach(s -> s.setEnabled(enabled));
		currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
		refresh();
	}

	/**
	 * Flips the enabled state of every sample the table shows (filtered rows are left alone).
	 */
	public void invertEnabledSamples() {
		if (currentProject == null)
			return;
		int column = getColumnIndex(SampleTableModel.SAMPLE_ID_HEADER);
		// The table's getRowCount counts only the rows that pass the filter, so hidden samples are
		// not flipped.
		for (int row = 0; row < getRowCount(); row++) {
			ExperimentalSample sample = (ExperimentalSample) getValueAt(row, column);
			sample.setEnabled(!sample.isEnabled());
		}
		currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
		refresh();
	}

	/**
	 * The design as tab-separated text that the design file reader reads back: a header of
	 * "Sample ID", "Sample name" and the factor names, then one line per sample with its level
	 * names (empty where the sample has no level).
	 */
	public String getDesignText() {
		return model.getDesignText();
	}

	/**
	 * Rows of [enabled, sample, sample name, one level per ordered factor].
	 */
	static class SampleTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 1L;

		static final String ENABLED_HEADER = "Enabled";
		static final String SAMPLE_ID_HEADER = ExperimentDesignFields.SAMPLE_ID.getName();
		static final String SAMPLE_NAME_HEADER = ExperimentDesignFields.SAMPLE_NAME.getName();
		static final int ENABLED_COLUMN = 0;
		static final int SAMPLE_COLUMN = 1;
		/**
		 * Enabled, sample and name come first, and factor i sits in column FIXED_COLUMNS + i. For
		 * example, with two factors there are 5 columns and the second factor is in column 4.
		 */
		static final int FIXED_COLUMNS = 3;

		private ExperimentDesign design;
		private ExperimentDesignFactor[] factors = new ExperimentDesignFactor[0];

		SampleTableModel() {
			// The model starts with the three fixed columns and no rows.
			loadDesign(null);
		}

		void loadDesign(ExperimentDesign design) {
			this.design = design;
			// getDesignText reuses this array, so its header and level values follow the same
			// factor order as the columns.
			factors = design == null ? new ExperimentDesignFactor[0] : design.getOrderedFactors();
			// Old rows are cleared before the columns change, so none are padded or cut to the new
			// column count.
			setRowCount(0);
			List<Object> headers = new ArrayList<>(List.of(ENABLED_HEADER, SAMPLE_ID_HEADER, SAMPLE_NAME_HEADER));
			for (ExperimentDesignFactor factor : factors)
				headers.add(factor.getName());
			setColumnIdentifiers(headers.toArray());
			// Rows exist only when there is a design, so setValueAt never meets a null design.
			if (design == null)
				return;
			for (ExperimentalSample sample : design.getSamples()) {
				Object[] row = new Object[FIXED_COLUMNS + factors.length];
				row[ENABLED_COLUMN] = sample.isEnabled();
				row[SAMPLE_COLUMN] = sample;
				row[2] = sample.getName();
				for (int i = 0; i < factors.length; i++)
					row[FIXED_COLUMNS + i] = sample.getLevel(factors[i]);
				addRow(row);
			}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column == ENABLED_COLUMN)
				return Boolean.class;
			if (column == SAMPLE_COLUMN)
				return ExperimentalSample.class;
			if (column == 2)
				return String.class;
			// Every column from FIXED_COLUMNS on is a factor level, drawn by DesignLevelRenderer.
			return ExperimentDesignLevel.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == ENABLED_COLUMN;
		}

		/**
		 * A change of "Enabled" is written to the sample, and the design's listeners are told.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			// The cell is stored first, so the table shows the value even when the sample already
			// has it.
			super.setValueAt(value, row, column);
			if (column != ENABLED_COLUMN)
				return;
			ExperimentalSample sample = (ExperimentalSample) getValueAt(row, SAMPLE_COLUMN);
			// Setting the same value again fires no event.
			if (sample.isEnabled() == (Boolean) value)
				return;
			sample.setEnabled((Boolean) value);
			design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
		}

		String getDesignText() {
			String delimiter = String.valueOf(ClusterFinderConfiguration.getTabDelimiter());
			StringBuilder text = new StringBuilder();
			List<String> header = new ArrayList<>(List.of(SAMPLE_ID_HEADER, SAMPLE_NAME_HEADER));
			for (ExperimentDesignFactor factor : factors)
				header.add(factor.getName());
			text.append(String.join(delimiter, header));
			// Model rows are read, so every sample is written whatever the table filter hides.
			for (int row = 0; row < getRowCount(); row++) {
				ExperimentalSample sample = (ExperimentalSample) getValueAt(row, SAMPLE_COLUMN);
				List<String> line = new ArrayList<>(List.of(sample.getSampleId(), sample.getName()));
				for (int i = 0; i < factors.length; i++) {
					ExperimentDesignLevel level = (ExperimentDesignLevel) getValueAt(row, FIXED_COLUMNS + i);
					line.add(level == null ? "" : level.getName());
				}
				// Lines are joined with "\n" and there is no trailing newline. A sample with no
				// level for the last factor ends in a delimiter, and a null id or name is written
				// as "null".
				text.append("\n").append(line.stream().map(Objects::toString).collect(Collectors.joining(delimiter)));
			}
			return text.toString();
		}
	}
}
