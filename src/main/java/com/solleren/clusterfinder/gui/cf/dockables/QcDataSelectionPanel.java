/*
 * A one-row form for choosing an instrument, a QC assay method, optionally a sample type, and a
 * date range, with a button whose action events go to the listener the caller supplies. Selecting
 * an instrument makes itemStateChanged rebuild the method list from the cached
 * instrument-to-method map. The constructor's last step sets the range to the month ending at the
 * last QC date from the database, or ending now if that query throws. The date getters turn the
 * picker dates into java.util.Date values at midnight in the system time zone, and the end date
 * becomes the start of the following day.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import com.github.lgooddatepicker.components.DatePicker;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The panel is its own ItemListener, but it registers only on the instrument combo box, so item
 * events come from that box alone.
 */
public class QcDataSelectionPanel extends JPanel implements ItemListener {
	private static final long serialVersionUID = -3445007264748243681L;

	private JComboBox instrumentComboBox;

	private JComboBox methodComboBox;

	private JComboBox sampleTypeComboBox;

	private JButton commandButton;

	private DatePicker startDatePicker;

	private DatePicker endDatePicker;

	/**
	 * The listener gets this panel's button events. When addSampleSelection is false,
	 * sampleTypeComboBox stays null, so only call getSampleType on panels built with true.
	 */
	public QcDataSelectionPanel(ActionListener listener, boolean addSampleSelection) {
		setBorder(new EmptyBorder(10, 10, 10, 10));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only columns 1 and 3 (instrument and method) have positive weight, so they absorb extra
		// width. Columns past the ones listed here get a weight of zero.
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblProject = new JLabel("Instrument: ");
		GridBagConstraints gbc_lblProject = new GridBagConstraints();
		gbc_lblProject.anchor = GridBagConstraints.EAST;
		gbc_lblProject.insets = new Insets(0, 0, 0, 5);
		gbc_lblProject.gridx = 0;
		gbc_lblProject.gridy = 0;
		add(lblProject, gbc_lblProject);

		// The cached instrument collection is copied into an array because DefaultComboBoxModel is
		// built from one. Its order sets the order of the list.
		Instrument[] instruments = DataCache.getInstruments().toArray(new Instrument[DataCache.getInstruments().size()]);
		instrumentComboBox = new JComboBox<Instrument>(new DefaultComboBoxModel<Instrument>(instruments));
		// The box starts with no selection, and the listener is added afterwards, so no event
		// fires here and the method box stays empty until the user picks an instrument.
		instrumentComboBox.setSelectedIndex(-1);
		instrumentComboBox.addItemListener(this);
		GridBagConstraints gbc_instrumentComboBox = new GridBagConstraints();
		gbc_instrumentComboBox.insets = new Insets(0, 0, 0, 5);
		gbc_instrumentComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_instrumentComboBox.gridx = 1;
		gbc_instrumentComboBox.gridy = 0;
		add(instrumentComboBox, gbc_instrumentComboBox);

		JLabel lblMethod = new JLabel("Method:");
		GridBagConstraints gbc_lblMethod = new GridBagConstraints();
		gbc_lblMethod.anchor = GridBagConstraints.EAST;
		gbc_lblMethod.insets = new Insets(0, 0, 0, 5);
		gbc_lblMethod.gridx = 2;
		gbc_lblMethod.gridy = 0;
		add(lblMethod, gbc_lblMethod);

		// The method box starts with no model content. itemStateChanged replaces its whole model
		// on each instrument change.
		methodComboBox = new JComboBox<AssayMethod>();
		GridBagConstraints gbc_methodComboBox = new GridBagConstraints();
		gbc_methodComboBox.insets = new Insets(0, 0, 0, 5);
		gbc_methodComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_methodComboBox.gridx = 3;
		gbc_methodComboBox.gridy = 0;
		add(methodComboBox, gbc_methodComboBox);

		if (addSampleSelection) {
			JLabel lblSampleType = new JLabel("Sample type: ");
			GridBagConstraints gbc_lblSampleType = new GridBagConstraints();
			gbc_lblSampleType.anchor = GridBagConstraints.EAST;
			gbc_lblSampleType.insets = new Insets(0, 0, 0, 5);
			gbc_lblSampleType.gridx = 4;
			gbc_lblSampleType.gridy = 0;
			add(lblSampleType, gbc_lblSampleType);

			// Only these two sample types are offered, and the first one, LTRS, is selected by
			// default.
			sampleTypeComboBox = new JComboBox<TruQuantSampleType>(new DefaultComboBoxModel<TruQuantSampleType>(
					new TruQuantSampleType[] { TruQuantSampleType.LTRS, TruQuantSampleType.IS_ONLY }));
			GridBagConstraints gbc_sampleTypeComboBox = new GridBagConstraints();
			gbc_sampleTypeComboBox.insets = new Insets(0, 0, 0, 5);
			gbc_sampleTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
			gbc_sampleTypeComboBox.gridx = 5;
			gbc_sampleTypeComboBox.gridy = 0;
			add(sampleTypeComboBox, gbc_sampleTypeComboBox);
		}

		JLabel lblStartDate = new JLabel("Start date: ");
		GridBagConstraints gbc_lblStartDate = new GridBagConstraints();
		gbc_lblStartDate.anchor = GridBagConstraints.EAST;
		gbc_lblStartDate.insets = new Insets(0, 0, 0, 5);
		// The date fields and the button sit at fixed columns 6 to 10 whether or not the
		// sample-type pair is added, so without it columns 4 and 5 hold no components.
		gbc_lblStartDate.gridx = 6;
		gbc_lblStartDate.gridy = 0;
		add(lblStartDate, gbc_lblStartDate);

		startDatePicker = new DatePicker();
		GridBagConstraints gbc_startDatePicker = new GridBagConstraints();
		gbc_startDatePicker.insets = new Insets(0, 0, 0, 5);
		gbc_startDatePicker.gridx = 7;
		gbc_startDatePicker.gridy = 0;
		add(startDatePicker, gbc_startDatePicker);

		JLabel lblEndDate = new JLabel("End date: ");
		GridBagConstraints gbc_lblEndDate = new GridBagConstraints();
		gbc_lblEndDate.anchor = GridBagConstraints.EAST;
		gbc_lblEndDate.insets = new Insets(0, 0, 0, 5);
		gbc_lblEndDate.gridx = 8;
		gbc_lblEndDate.gridy = 0;
		add(lblEndDate, gbc_lblEndDate);

		endDatePicker = new DatePicker();
		GridBagConstraints gbc_endDatePicker = new GridBagConstraints();
		gbc_endDatePicker.insets = new Insets(0, 0, 0, 5);
		gbc_endDatePicker.gridx = 9;
		gbc_endDatePicker.gridy = 0;
		add(endDatePicker, gbc_endDatePicker);

		// The text and the action command are both the command name, so a listener can branch on
		// getActionCommand. setCommand changes both together.
		commandButton = new JButton(ClusterFinderCommand.GET_QC_DATA_COMMAND.getName());
		commandButton.setActionCommand(ClusterFinderCommand.GET_QC_DATA_COMMAND.getName());
		commandButton.addActionListener(listener);
		GridBagConstraints gbc_exportButton = new GridBagConstraints();
		gbc_exportButton.gridx = 10;
		gbc_exportButton.gridy = 0;
		add(commandButton, gbc_exportButton);

		// This must run after both pickers are created, because it writes into them.
		loadDefaultDates();
	}

	/**
	 * Repurposes the button for another command. Text and action command are set together, so the
	 * label always matches what the listener receives.
	 */
	public void setCommand(ClusterFinderCommand commandType) {
		commandButton.setText(commandType.getName());
		commandButton.setActionCommand(commandType.getName());
	}

	private void loadDefaultDates() {
		// Stays at the current time if the query below throws, which gives a range ending today.
		Date endDate0 = new Date();
		try {
			endDate0 = InstrumentQueries.loadLastQcDate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Example: a last QC date of March 31 gives a start of February 28 (or 29), because
		// minusMonths clamps to the last valid day of the month.
		LocalDate startDate = LocalDateTime.from(endDate0.toInstant().atZone(ZoneId.systemDefault())).minusMonths(1)
				.toLocalDate();
		startDatePicker.setDate(startDate);

		LocalDate endDate = endDate0.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		endDatePicker.setDate(endDate);
	}

	/**
	 * Runs on both the deselect and the select event of one change, and each run rebuilds from the
	 * current selection. When the selection is null, the previous method list is left in place.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		Instrument instrument = (Instrument) instrumentComboBox.getSelectedItem();

		if (instrument == null) {
			return;
		}

		// An instrument with no entry or an empty collection gets an empty model. A fresh model
		// drops the old method selection, and a non-empty array model selects its first method.
		Collection<AssayMethod> methods = DataCache.qcAssayMethodsByInstrument.get(instrument);
		AssayMethod[] items = new AssayMethod[0];

		if (methods != null && !methods.isEmpty()) {
			items = methods.toArray(new AssayMethod[methods.size()]);
		}

		methodComboBox.setModel(new DefaultComboBoxModel<AssayMethod>(items));
	}

	/**
	 * Returns null when no instrument has been chosen or the chosen instrument has no QC methods.
	 */
	public AssayMethod getSelectedMethod() {
		return (AssayMethod) methodComboBox.getSelectedItem();
	}

	public Instrument getSelectedInstrument() {
		return (Instrument) instrumentComboBox.getSelectedItem();
	}

	/**
	 * The result is midnight at the start of the chosen day in the system time zone. The picker
	 * must hold a date, because getDate is dereferenced directly.
	 */
	public Date getStartDate() {
		return Date.from(startDatePicker.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * The result is an exclusive upper bound. For an end date D it is midnight starting D+1, so an
	 * injection at 23:59 on D still falls before it.
	 */
	public Date getEndDate() {
		return Date.from(endDatePicker.getDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Only valid when the panel was built with addSampleSelection true, otherwise the combo box is
	 * null.
	 */
	public TruQuantSampleType getSampleType() {
		return (TruQuantSampleType) sampleTypeComboBox.getSelectedItem();
	}
}
