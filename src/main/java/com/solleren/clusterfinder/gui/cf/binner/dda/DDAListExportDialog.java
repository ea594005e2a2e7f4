/*
 * Collects the settings of a DDA inclusion list export, checks them, loads the matching DDA data
 * files through InstrumentQueries and queues a DdaFeatureListExport task with the main window's
 * task manager. The instrument list and the method list for each instrument both come from
 * DataCache's map of DDA assay methods by instrument, so choosing an instrument refills the method
 * selector. The numeric settings, the grouping and the output folder are kept in a per-user
 * Preferences node. That node is read when the dialog is built and written only when an export is
 * actually queued. The dialog listens to its own task and closes after reporting the output path
 * once the task finishes.
 */
package com.solleren.clusterfinder.gui.cf.binner.dda;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.SampleGroupingTypeForCutoff;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.msms.iroa.DdaFeatureListExport;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.DirectoryUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Modal dialog that exports a DDA inclusion list for an instrument. The user picks an instrument
 * and assay method with uploaded LTRS DDA data, the injection date range, the binning windows,
 * the share of files a bin must be found in and how the files are grouped for that cutoff, and
 * the output file. The export runs as a DdaFeatureListExport task over the DDA injections found in
 * the database; the dialog closes when the task has finished.
 */
public class DDAListExportDialog extends JDialog implements PreferencesHandler, TaskListener {

	private static final long serialVersionUID = -1946553301834071395L;
	/**
	 * Also used as the window icon; the constructor casts it to ImageIcon, so loadSizedIcon must
	 * return one here.
	 */
	private static final Icon ddaIcon = SwingComponents.loadSizedIcon("saveDDAToDatabase", 32);

	/**
	 * Preferences node named after this class, so the stored settings are per user and shared by
	 * every instance of the dialog; the keys below are stored under it.
	 */
	public static final String PREFERENCES_NODE = DDAListExportDialog.class.getName();
	public static final String MZ_ERROR_KEY = "MZ_ERROR";
	public static final String MZ_ERROR_TYPE_KEY = "MZ_ERROR_TYPE";
	public static final String RT_WINDOW_KEY = "RT_WINDOW";
	public static final String MIN_BIN_FRACTION_KEY = "MIN_BIN_FRACTION";
	public static final String GROUPING_TYPE_KEY = "GROUPING_TYPE";
	public static final String OUTPUT_DIRECTORY_KEY = "OUTPUT_DIRECTORY";

	private Preferences preferences;
	private JComboBox<Instrument> instrumentComboBox;
	private JComboBox<AssayMethod> methodComboBox;
	private JSpinner fromDateSpinner;
	private JSpinner toDateSpinner;
	private JFormattedTextField mzErrorField;
	private JComboBox<MassErrorType> mzErrorTypeComboBox;
	private JFormattedTextField rtWindowField;
	private JSpinner minBinFractionSpinner;
	private JComboBox<SampleGroupingTypeForCutoff> groupingComboBox;
	private JTextField outputFileField;
	/**
	 * Folder the file chooser opens in; it comes from the preferences, is replaced when a file is
	 * chosen or an export starts, and is stored only while it is not null.
	 */
	private File outputDirectory;

	public DDAListExportDialog() {
		setTitle(ClusterFinderCommand.EXPORT_DDA_LIST_FOR_INSTRUMENT.getName());
		setIconImage(((ImageIcon) ddaIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Only the middle column, the fields, takes extra width when the dialog is resized.
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0};
		panel.setLayout(gbl_panel);

		// Only instruments with DDA injections in the database are offered.
		instrumentComboBox = new JComboBox<>(new DefaultComboBoxModel<>(
				DataCache.getDdaAssayMethodsByInstrument().keySet().toArray(new Instrument[0])));
		// Building the combo box with an array selects its first instrument without firing this
		// listener, so the initial method list is filled by the explicit updateMethods call at the
		// end of the constructor.
		instrumentComboBox.addActionListener(e -> updateMethods());
		addRow(panel, 0, "Instrument: ", instrumentComboBox, null);

		methodComboBox = new JComboBox<>();
		addRow(panel, 1, "Assay method: ", methodComboBox, null);

		// The range defaults to the last 30 days up to now.
		Calendar calendar = Calendar.getInstance();
		// Taken before the calendar is moved back, so the same calendar gives both the end, now,
		// and the start.
		Date now = calendar.getTime();
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		// No minimum or maximum, so any date can be entered; the order of start and end is checked
		// only when exporting.
		fromDateSpinner = new JSpinner(new SpinnerDateModel(calendar.getTime(), null, null, Calendar.DAY_OF_MONTH));
		fromDateSpinner.setEditor(new JSpinner.DateEditor(fromDateSpinner, "yyyy-MM-dd HH:mm"));
		addRow(panel, 2, "Injected from: ", fromDateSpinner, null);

		toDateSpinner = new JSpinner(new SpinnerDateModel(now, null, null, Calendar.DAY_OF_MONTH));
		toDateSpinner.setEditor(new JSpinner.DateEditor(toDateSpinner, "yyyy-MM-dd HH:mm"));
		addRow(panel, 3, "Injected to: ", toDateSpinner, null);

		// The text, not the formatter's value, is read later with Double.parseDouble, both in
		// exportDdaList and in savePreferences.
		mzErrorField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		mzErrorField.setColumns(10);
		mzErrorTypeComboBox = new JComboBox<>(new DefaultComboBoxModel<>(MassErrorType.values()));
		addRow(panel, 4, "M/Z error: ", mzErrorField, mzErrorTypeComboBox);

		rtWindowField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		rtWindowField.setColumns(10);
		addRow(panel, 5, "RT window, min: ", rtWindowField, null);

		// Starts at 50 and ranges from 0 to 100 in steps of 1; the whole percentage, not a
		// fraction, goes to the task, e.g. 50 for half the files.
		minBinFractionSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
		addRow(panel, 6, "Found in more than, % of files: ", minBinFractionSpinner, null);

		groupingComboBox = new JComboBox<>(new DefaultComboBoxModel<>(SampleGroupingTypeForCutoff.values()));
		addRow(panel, 7, "Apply the cutoff: ", groupingComboBox, null);

		outputFileField = new JTextField();
		outputFileField.setColumns(30);
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e -> selectOutputFile());
		addRow(panel, 8, "Output file: ", outputFileField, browseButton);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		JButton exportButton = new JButton(ClusterFinderCommand.EXPORT_DDA_LIST_FOR_INSTRUMENT.getName());
		SwingComponents.applyFontAndColor(exportButton, null, Font.BOLD);
		exportButton.addActionListener(e -> exportDdaList());
		buttonPanel.add(exportButton);

		// Shared by Cancel and Escape; both close the dialog without saving preferences or
		// starting an export.
		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(dismisser);

		// Found from the export button, which is already inside the content pane; as the default
		// button it is pressed by Enter.
		JRootPane rootPane = SwingUtilities.getRootPane(exportButton);
		rootPane.setDefaultButton(exportButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Order matters: methods are filled for the preselected instrument, the stored preferences
		// then replace the field defaults, and pack sizes the window to the filled contents.
		updateMethods();
		loadPreferences();
		pack();
	}

	/**
	 * Places one form row: the label in column 0 anchored right, the field in column 1 stretched
	 * across the growing column, and an optional extra control in column 2 anchored left; every
	 * cell has a 5 pixel bottom gap, and only the last column has no right gap.
	 */
	private static void addRow(JPanel panel, int row, String label, JComponent field, JComponent extra) {
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.EAST;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = row;
		panel.add(new JLabel(label), gbc_label);

		GridBagConstraints gbc_field = new GridBagConstraints();
		gbc_field.fill = GridBagConstraints.HORIZONTAL;
		gbc_field.insets = new Insets(0, 0, 5, 5);
		gbc_field.gridx = 1;
		gbc_field.gridy = row;
		panel.add(field, gbc_field);

		if (extra != null) {
			GridBagConstraints gbc_extra = new GridBagConstraints();
			gbc_extra.anchor = GridBagConstraints.WEST;
			gbc_extra.insets = new Insets(0, 0, 5, 0);
			gbc_extra.gridx = 2;
			gbc_extra.gridy = row;
			panel.add(extra, gbc_extra);
		}
	}

	/**
	 * Offers the methods with DDA injections on the selected instrument.
	 */
	private void updateMethods() {
		// With no instrument selected, e.g. when no DDA data is cached, the method list is
		// emptied.
		Instrument instrument = (Instrument) instrumentComboBox.getSelectedItem();
		Collection<AssayMethod> methods = instrument == null ? new ArrayList<>()
				: DataCache.getDdaAssayMethodsByInstrument().get(instrument);
		methodComboBox.setModel(new DefaultComboBoxModel<>(methods.toArray(new AssayMethod[0])));
	}

	private void selectOutputFile() {
		// Opens in the remembered folder; for a null folder JFileChooser uses the user's default
		// directory.
		JFileChooser chooser = new JFileChooser(outputDirectory);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileNameExtensionFilter("Text files", "txt"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = DirectoryUtils.changeExtension(chooser.getSelectedFile(), "txt");
			outputFileField.setText(file.getAbsolutePath());
			// Remembered for the next browse and written to the preferences when an export is
			// started.
			outputDirectory = file.getParentFile();
		}
	}

	/**
	 * Checks all inputs at once and lists every problem in one message, then queries the DDA data
	 * files. Any failure or an empty result shows a message and keeps the dialog open. Only after
	 * data is found are the preferences saved and the task queued, with this dialog as its
	 * listener.
	 */
	private void exportDdaList() {
		List<String> errors = new ArrayList<>();
		Instrument instrument = (Instrument) instrumentComboBox.getSelectedItem();
		AssayMethod method = (AssayMethod) methodComboBox.getSelectedItem();
		Date fromDate = (Date) fromDateSpinner.getValue();
		Date toDate = (Date) toDateSpinner.getValue();
		if (instrument == null) {
			errors.add("Instrument not specified");
		}
		if (method == null) {
			errors.add("Assay method not specified");
		}
		// The test is strict, so equal start and end times are rejected as well as a reversed
		// range.
		if (!fromDate.before(toDate)) {
			errors.add("Start of the injection date range must be before its end");
		}
		if (outputFileField.getText().trim().isEmpty()) {
			errors.add("Output file not specified");
		}
		double mzError = 0.0d;
		double rtWindow = 0.0d;
		try {
			// If the m/z error does not parse, the RT window is not read; one message covers both
			// fields.
			mzError = Double.parseDouble(mzErrorField.getText().trim());
			rtWindow = Double.parseDouble(rtWindowField.getText().trim());
		} catch (NumberFormatException e) {
			errors.add("M/Z error and RT window must be numbers");
		}
		if (!errors.isEmpty()) {
			MessageDialogs.showError(StringUtils.join(errors, "\n"), this);
			return;
		}
		Collection<DataFile> dataFiles = null;
		try {
			dataFiles = InstrumentQueries.loadDataFiles(instrument, method, fromDate, toDate, InjectionType.DDA);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to read DDA injections from the database:\n" + e.getMessage(), this);
			return;
		}
		// With nothing to export, this warns and keeps the dialog open so the range or method can
		// be changed.
		if (dataFiles.isEmpty()) {
			MessageDialogs.showWarning("No DDA injections of " + method.getMethodName() + " on " + instrument
					+ " in the selected date range", this);
			return;
		}
		// Made absolute so that getParentFile gives a folder even for a bare file name typed into
		// the field; such a name is resolved against the working directory.
		File outputFile = new File(outputFileField.getText().trim()).getAbsoluteFile();
		outputDirectory = outputFile.getParentFile();
		// Reached only after the checks above, so both numbers parse again in savePreferences.
		savePreferences();

		// The task takes its arguments in this order: data files, m/z error and its type, RT
		// window, percentage, grouping, instrument and output file.
		DdaFeatureListExport task = new DdaFeatureListExport(dataFiles, mzError,
				(MassErrorType) mzErrorTypeComboBox.getSelectedItem(), rtWindow, (Integer) minBinFractionSpinner.getValue(),
				(SampleGroupingTypeForCutoff) groupingComboBox.getSelectedItem(), instrument, outputFile);
		// The listener is attached before the task is handed to the task manager.
		task.addTaskListener(this);
		MainWindow.getTaskManager().addTask(task);
	}

	/**
	 * On FINISHED the listener is removed; for this export task the path is shown and the dialog
	 * disposed inside invokeLater, so that Swing work runs on the event thread whichever thread
	 * reports the status. On ERROR or CANCELED the listener is removed,
	 * MainWindow.handleFailedTask is called and the dialog stays open.
	 */
	@Override
	public void statusChanged(TaskStatusEvent event) {
		if (event.getState() == TaskState.FINISHED) {
			((BaseTask) event.getTask()).removeTaskListener(this);
			if (event.getTask() instanceof DdaFeatureListExport) {
				File outputFile = ((DdaFeatureListExport) event.getTask()).getOutputFile();
				SwingUtilities.invokeLater(() -> {
					MessageDialogs.showInfo("DDA list exported to\n" + outputFile.getAbsolutePath(), this);
					dispose();
				});
			}
		}
		if (event.getState() == TaskState.ERROR || event.getState() == TaskState.CANCELED) {
			((BaseTask) event.getTask()).removeTaskListener(this);
			MainWindow.handleFailedTask();
		}
	}

	/**
	 * Fills the fields from the node, with defaults of 20, ppm, the configured RT window, 50
	 * percent, OVERALL and the default project folder; a stored error type name that getTypeByName
	 * does not resolve falls back to ppm.
	 */
	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// Double.toString writes the stored value, e.g. 20.0, without applying the field's ppm
		// format.
		mzErrorField.setText(Double.toString(preferences.getDouble(MZ_ERROR_KEY, 20.0d)));
		MassErrorType errorType = MassErrorType.getTypeByName(preferences.get(MZ_ERROR_TYPE_KEY, MassErrorType.ppm.name()));
		mzErrorTypeComboBox.setSelectedItem(errorType == null ? MassErrorType.ppm : errorType);
		rtWindowField.setText(Double.toString(preferences.getDouble(RT_WINDOW_KEY, ClusterFinderConfiguration.getRtWindow())));
		minBinFractionSpinner.setValue(preferences.getInt(MIN_BIN_FRACTION_KEY, 50));
		groupingComboBox.setSelectedItem(SampleGroupingTypeForCutoff.valueOf(
				preferences.get(GROUPING_TYPE_KEY, SampleGroupingTypeForCutoff.OVERALL.name())));
		String directory = preferences.get(OUTPUT_DIRECTORY_KEY, ClusterFinderConfiguration.getDefaultProjectDirectory());
		outputDirectory = new File(directory);
	}

	/**
	 * Reads the per-user node named by PREFERENCES_NODE and applies it to the fields.
	 */
	@Override
	public void loadPreferences() {
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE));
	}

	@Override
	public void savePreferences() {
		// Writes the current field values back into the same node; the enum selections are stored
		// by name, which setPreferences reads back with getTypeByName and valueOf.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE);
		preferences.putDouble(MZ_ERROR_KEY, Double.parseDouble(mzErrorField.getText().trim()));
		preferences.put(MZ_ERROR_TYPE_KEY, ((MassErrorType) mzErrorTypeComboBox.getSelectedItem()).name());
		preferences.putDouble(RT_WINDOW_KEY, Double.parseDouble(rtWindowField.getText().trim()));
		preferences.putInt(MIN_BIN_FRACTION_KEY, (Integer) minBinFractionSpinner.getValue());
		preferences.put(GROUPING_TYPE_KEY, ((SampleGroupingTypeForCutoff) groupingComboBox.getSelectedItem()).name());
		if (outputDirectory != null) {
			preferences.put(OUTPUT_DIRECTORY_KEY, outputDirectory.getAbsolutePath());
		}
	}
}
