/*
 * Collects the settings of a feature correlation run in nine text fields and fills them from a
 * per-user preferences node when the dialog is built. The run button's event goes to the caller's
 * listener. The typed getters parse the field text directly and throw NumberFormatException on
 * anything unreadable, so they should be read only once getValidationErrors returns an empty list.
 * savePreferences writes the current values back through those same getters. Cancel and Escape
 * dispose the dialog, and Enter fires the run button.
 */
package com.solleren.clusterfinder.gui.corr;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Parameters of the feature correlation analysis: the retention time range of the features, the
 * apex RT window and correlation cutoff for clustering, the mass errors used when the clusters'
 * mass differences are interpreted, the largest cluster that is interpreted and the number of
 * threads. The run button sends CALCULATE_FEATURE_CORRELATIONS_COMMAND to the listener, which
 * checks getValidationErrors before it reads the values.
 */
public class CorrelationSetupDialog extends JDialog implements PreferencesHandler {

	private static final long serialVersionUID = 6349110580327765013L;
	/**
	 * Loaded once and shared by every dialog; the constructor casts it to ImageIcon, which throws
	 * ClassCastException if loadSizedIcon returns another Icon type.
	 */
	private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 32);

	/**
	 * Path of the node under the user root; loadPreferences and savePreferences both use it, so
	 * values saved by one dialog are shown by the next.
	 */
	public static final String PREFERENCES_NODE_NAME = "com.solleren.clusterfinder.gui.corr.CorrelationSetupDialog";
	/**
	 * Keys inside that node, one per text field; renaming a key leaves earlier saved values
	 * unread, so the field falls back to its default.
	 */
	public static final String RT_MIN_KEY = "RT_MIN";
	public static final String RT_MAX_KEY = "RT_MAX";
	public static final String APEX_RT_WINDOW_KEY = "APEX_RT_WINDOW";
	public static final String CORRELATION_CUTOFF_KEY = "CORRELATION_CUTOFF";
	public static final String PPM_ERROR_KEY = "PPM_MASS_ERROR";
	public static final String MDA_ERROR_KEY = "MDA_MASS_ERROR";
	public static final String MASS_ERROR_CUTOFF_KEY = "MASS_ERROR_TYPE_SWITCH_CUTOFF";
	public static final String MAX_CLUSTER_SIZE_KEY = "MAX_CLUSTER_SIZE_FOR_INTERPRETATION";
	public static final String MAX_THREADS_KEY = "MAX_THREADS";

	/**
	 * The node last applied by setPreferences or written by savePreferences; the getters read the
	 * text fields, not this node.
	 */
	private Preferences preferences;

	private JTextField rtMinTextField;
	private JTextField rtMaxTextField;
	private JTextField apexRtWindowTextField;
	private JTextField correlationCutoffTextField;
	private JTextField ppmErrorTextField;
	private JTextField mdaErrorTextField;
	private JTextField massErrorCutoffTextField;
	private JTextField maxClusterSizeTextField;
	private JTextField maxThreadsTextField;

	/**
	 * The listener is attached only to the run button, so after a run the dialog stays open unless
	 * the listener closes it.
	 */
	public CorrelationSetupDialog(ActionListener listener) {
		super();
		setTitle(ClusterFinderCommand.SHOW_CORRELATIONS_ANALYSIS_SETUP_COMMAND.getName());
		setIconImage(((ImageIcon) correlationIcon).getImage());
		// Application modal: setVisible(true) blocks the caller until the dialog is disposed or
		// hidden.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(optionsPanel, BorderLayout.CENTER);

		rtMinTextField = new JTextField(8);
		rtMaxTextField = new JTextField(8);
		apexRtWindowTextField = new JTextField(8);
		correlationCutoffTextField = new JTextField(8);
		ppmErrorTextField = new JTextField(8);
		mdaErrorTextField = new JTextField(8);
		massErrorCutoffTextField = new JTextField(8);
		maxClusterSizeTextField = new JTextField(8);
		maxThreadsTextField = new JTextField(8);

		int row = 0;
		addRow(optionsPanel, row++, "Retention time from, min", rtMinTextField);
		addRow(optionsPanel, row++, "Retention time to, min", rtMaxTextField);
		addRow(optionsPanel, row++, "Apex RT window, min", apexRtWindowTextField);
		addRow(optionsPanel, row++, "Correlation cutoff", correlationCutoffTextField);
		addRow(optionsPanel, row++, "Mass error, ppm", ppmErrorTextField);
		addRow(optionsPanel, row++, "Mass error, mDa", mdaErrorTextField);
		addRow(optionsPanel, row++, "Use mDa error below mass, Da", massErrorCutoffTextField);
		addRow(optionsPanel, row++, "Max cluster size for interpretation", maxClusterSizeTextField);
		addRow(optionsPanel, row++, "Max threads", maxThreadsTextField);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton runButton = new JButton(ClusterFinderCommand.CALCULATE_FEATURE_CORRELATIONS_COMMAND.getName());
		SwingComponents.applyFontAndColor(runButton, null, Font.BOLD);
		// The listener tells this event apart by its action command, which is the same name as the
		// button's label.
		runButton.setActionCommand(ClusterFinderCommand.CALCULATE_FEATURE_CORRELATIONS_COMMAND.getName());
		runButton.addActionListener(listener);
		buttonPanel.add(runButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		// The run button is already inside the content pane at this point, so this returns the
		// dialog's own root pane.
		JRootPane rootPane = SwingUtilities.getRootPane(runButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter in the form presses the run button and sends the run command.
		rootPane.setDefaultButton(runButton);

		loadPreferences();
		pack();
	}

	/**
	 * Shows the range, for example the RT range of the bin the analysis is started for.
	 */
	public void setRtRange(Range rtRange) {
		// Double.toString always shows a fraction: a range of 2 to 15 fills the fields with 2.0
		// and 15.0. Nothing is stored until savePreferences runs.
		rtMinTextField.setText(Double.toString(rtRange.getMin()));
		rtMaxTextField.setText(Double.toString(rtRange.getMax()));
	}

	/**
	 * One message per field that is not a number or is out of its range; empty when all values can
	 * be read.
	 */
	public Collection<String> getValidationErrors() {
		// Every field is checked and every problem is added, so one call can return several
		// messages. A field that fails to parse has its range checks skipped.
		Collection<String> errors = new ArrayList<>();
		Double rtMin = readDouble(rtMinTextField, "Retention time from", errors);
		Double rtMax = readDouble(rtMaxTextField, "Retention time to", errors);
		// Example: from 12 and to 5 adds the ordering message, while from -1 and to 5 passes the
		// ordering check but adds the negative message. If either bound fails to parse, only its
		// not-a-number message is added.
		if (rtMin != null && rtMax != null && rtMin >= rtMax)
			errors.add("Retention time range start must be lower than its end");
		if (rtMin != null && rtMin < 0)
			errors.add("Retention time can not be negative");

		Double apexWindow = readDouble(apexRtWindowTextField, "Apex RT window", errors);
		if (apexWindow != null && apexWindow <= 0)
			errors.add("Apex RT window must be greater than 0");

		Double cutoff = readDouble(correlationCutoffTextField, "Correlation cutoff", errors);
		// Accepts 0 < cutoff <= 1, so 0 and 1.01 are rejected and 1 is allowed.
		if (cutoff != null && (cutoff <= 0 || cutoff > 1))
			errors.add("Correlation cutoff must be greater than 0 and not more than 1");

		Double ppm = readDouble(ppmErrorTextField, "Mass error, ppm", errors);
		if (ppm != null && ppm <= 0)
			errors.add("Mass error in ppm must be greater than 0");
		Double mda = readDouble(mdaErrorTextField, "Mass error, mDa", errors);
		if (mda != null && mda <= 0)
			errors.add("Mass error in mDa must be greater than 0");
		Double switchCutoff = readDouble(massErrorCutoffTextField, "Mass error type cutoff", errors);
		// Zero is allowed here, unlike the two mass error values above.
		if (switchCutoff != null && switchCutoff < 0)
			errors.add("Mass error type cutoff can not be negative");

		Integer clusterSize = readInt(maxClusterSizeTextField, "Max cluster size for interpretation", errors);
		// A value of 1 is rejected here, and text such as 2.5 already failed in readInt with the
		// whole-number message.
		if (clusterSize != null && clusterSize < 2)
			errors.add("Max cluster size for interpretation must be at least 2");
		Integer threads = readInt(maxThreadsTextField, "Max threads", errors);
		if (threads != null && threads < 1)
			errors.add("Max threads must be at least 1");
		return errors;
	}

	/**
	 * Parses the trimmed text; on failure it adds one message naming the field and returns null.
	 * Blank text also fails, because Double.parseDouble rejects an empty string.
	 */
	private static Double readDouble(JTextField field, String name, Collection<String> errors) {
		try {
			return Double.parseDouble(field.getText().trim());
		} catch (NumberFormatException e) {
			errors.add(name + " is not a number");
			return null;
		}
	}

	/**
	 * Works like readDouble for integers: decimals, blank text and values beyond the int range all
	 * fail with the whole-number message.
	 */
	private static Integer readInt(JTextField field, String name, Collection<String> errors) {
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			errors.add(name + " is not a whole number");
			return null;
		}
	}

	public Range getRtRange() {
		return new Range(Double.parseDouble(rtMinTextField.getText().trim()),
				Double.parseDouble(rtMaxTextField.getText().trim()));
	}

	/**
	 * This getter and the ones below it reparse the trimmed text on each call and throw
	 * NumberFormatException when the text cannot be read.
	 */
	public double getApexRtWindow() {
		return Double.parseDouble(apexRtWindowTextField.getText().trim());
	}

	public double getCorrelationCutoff() {
		return Double.parseDouble(correlationCutoffTextField.getText().trim());
	}

	public double getMassError() {
		return Double.parseDouble(ppmErrorTextField.getText().trim());
	}

	public double getMdaMassError() {
		return Double.parseDouble(mdaErrorTextField.getText().trim());
	}

	public double getMassErrorTypeSwitchCutoff() {
		return Double.parseDouble(massErrorCutoffTextField.getText().trim());
	}

	public int getMaxClusterSizeForInterpretation() {
		return Integer.parseInt(maxClusterSizeTextField.getText().trim());
	}

	public int getMaxThreads() {
		return Integer.parseInt(maxThreadsTextField.getText().trim());
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		rtMinTextField.setText(Double.toString(preferences.getDouble(RT_MIN_KEY, 0.0d)));
		rtMaxTextField.setText(Double.toString(preferences.getDouble(RT_MAX_KEY, 100.0d)));
		apexRtWindowTextField.setText(Double.toString(preferences.getDouble(APEX_RT_WINDOW_KEY, 0.05d)));
		correlationCutoffTextField.setText(Double.toString(preferences.getDouble(CORRELATION_CUTOFF_KEY, 0.8d)));
		// Same defaults as the cluster visualizer's mass error fields.
		ppmErrorTextField.setText(Double.toString(preferences.getDouble(PPM_ERROR_KEY, 15.0d)));
		mdaErrorTextField.setText(Double.toString(preferences.getDouble(MDA_ERROR_KEY, 20.0d)));
		massErrorCutoffTextField.setText(Double.toString(preferences.getDouble(MASS_ERROR_CUTOFF_KEY, 100.0d)));
		maxClusterSizeTextField.setText(Integer.toString(preferences.getInt(MAX_CLUSTER_SIZE_KEY, 20)));
		maxThreadsTextField.setText(Integer.toString(
				preferences.getInt(MAX_THREADS_KEY, ClusterFinderConfiguration.getMaxThreadNumber())));
	}

	@Override
	public void loadPreferences() {
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE_NAME));
	}

	/**
	 * Stores the values for the next analysis; call only after getValidationErrors found none.
	 */
	@Override
	public void savePreferences() {
		// Always writes to the user-root node with this name, whatever node setPreferences was
		// last given.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		// If the RT fields cannot be read, the method throws here before any value is put. A
		// failure on a later field leaves the earlier values already stored.
		Range rtRange = getRtRange();
		preferences.putDouble(RT_MIN_KEY, rtRange.getMin());
		preferences.putDouble(RT_MAX_KEY, rtRange.getMax());
		preferences.putDouble(APEX_RT_WINDOW_KEY, getApexRtWindow());
		preferences.putDouble(CORRELATION_CUTOFF_KEY, getCorrelationCutoff());
		preferences.putDouble(PPM_ERROR_KEY, getMassError());
		preferences.putDouble(MDA_ERROR_KEY, getMdaMassError());
		preferences.putDouble(MASS_ERROR_CUTOFF_KEY, getMassErrorTypeSwitchCutoff());
		preferences.putInt(MAX_CLUSTER_SIZE_KEY, getMaxClusterSizeForInterpretation());
		preferences.putInt(MAX_THREADS_KEY, getMaxThreads());
	}
}
