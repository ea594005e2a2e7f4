/*
 * A modal dialog that collects a set of MSMS data files and the settings for a wide-window MSMS
 * fragment analysis. The constructor builds the file table, a grid of setting fields and the
 * Cancel and Run buttons, then fills the fields from the user's stored preferences. Run only
 * forwards its action command to the caller's listener. That caller is expected to read the
 * getters, check validateSettings, and optionally call savePreferences, all while the dialog is
 * still open. The preferences node is the one shared by this class's package, so every instance of
 * the dialog sees the same stored values.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.math.NumberUtils;

public class WideWindowMsmsDialog extends JDialog implements PreferencesHandler{

	private static final long serialVersionUID = 1L;
	private static final Icon dialogIcon = SwingComponents.loadSizedIcon("analyzeWWMsms", 32);
	
	/**
	 * Holds the node last used by setPreferences or savePreferences.
	 */
	private Preferences preferences;
	
	/**
	 * These are keys in the package user preferences node. DENOIZE_CUTOFF stores the spinner's
	 * integer percent, not the fraction that getDenoizeCutoff returns.
	 */
	public static final String MAX_MZ_KEY = "MAX_MZ";
	public static final String RT_RANGE_START_KEY = "RT_RANGE_START";
	public static final String RT_RANGE_END_KEY = "RT_RANGE_END";
	public static final String MS_AVERAGING_WINDOW_KEY = "MS_AVERAGING_WINDOW";
	public static final String MS_AVERAGING_MASS_ERROR_TYPE_KEY = "MS_AVERAGING_MASS_ERROR_TYPE";
	public static final String MAX_CHARGE_KEY = "MAX_CHARGE";
	public static final String DENOIZE_CUTOFF_KEY = "DENOIZE_CUTOFF";

	private DataFileTable dataFileTable;
	
	// MS parameters
	private JFormattedTextField maxMZTextField;
	private JFormattedTextField rtRangeStartTextField;
	private JFormattedTextField rtRangeEndTextField;
	private JFormattedTextField msAveragingWindowTextField;
	private JComboBox<MassErrorType> massErrorTypeComboBox;
	private JSpinner maxChargeSpinner;
	private JSpinner denoizeSpinner;
	/**
	 * Create the dialog.
	 */
	public WideWindowMsmsDialog(ActionListener cl, boolean analyzeSelected, List<DataFile> msmsDataFiles) {
		setTitle("Analyze wide window MSMS data");
		setIconImage(((ImageIcon) dialogIcon).getImage());
		// pack() at the end of the constructor sizes the window to this preferred size, so the
		// dialog opens at 700x520 regardless of its contents.
		setPreferredSize(new Dimension(700, 520));
		setSize(new Dimension(700, 520));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		dataFileTable = new DataFileTable();
		JScrollPane scrollPane = new JScrollPane(dataFileTable);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		
		// The table is filled before the settings exist, and all rows start enabled.
		dataFileTable.setDataFiles(msmsDataFiles);
		
		JPanel settingsPanel = new JPanel();
		settingsPanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)), "Analysis settings", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)), new EmptyBorder(10, 10, 10, 10)));
		contentPanel.add(settingsPanel, BorderLayout.SOUTH);
		GridBagLayout gbl_settingsPanel = new GridBagLayout();
		gbl_settingsPanel.columnWidths = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
		gbl_settingsPanel.rowHeights = new int[] {0, 0, 0, 0};
		gbl_settingsPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_settingsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		settingsPanel.setLayout(gbl_settingsPanel);
		
		JLabel maxMZLabel = new JLabel("Max. M/Z to interpret");
		GridBagConstraints gbc_maxMZLabel = new GridBagConstraints();
		gbc_maxMZLabel.insets = new Insets(0, 0, 5, 5);
		gbc_maxMZLabel.anchor = GridBagConstraints.EAST;
		gbc_maxMZLabel.gridx = 0;
		gbc_maxMZLabel.gridy = 0;
		settingsPanel.add(maxMZLabel, gbc_maxMZLabel);
		
		maxMZTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
		maxMZTextField.setMinimumSize(new Dimension(80, 20));
		maxMZTextField.setMaximumSize(new Dimension(80, 20));
		maxMZTextField.setPreferredSize(new Dimension(80, 20));
		GridBagConstraints gbc_maxMZTextField = new GridBagConstraints();
		gbc_maxMZTextField.insets = new Insets(0, 0, 5, 5);
		gbc_maxMZTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_maxMZTextField.gridx = 1;
		gbc_maxMZTextField.gridy = 0;
		settingsPanel.add(maxMZTextField, gbc_maxMZTextField);
		
		JLabel label = new JLabel("Use RT range from");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.anchor = GridBagConstraints.EAST;
		gbc_label.gridx = 3;
		gbc_label.gridy = 0;
		settingsPanel.add(label, gbc_label);
		
		rtRangeStartTextField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		rtRangeStartTextField.setMinimumSize(new Dimension(80, 20));
		rtRangeStartTextField.setPreferredSize(new Dimension(80, 20));
		rtRangeStartTextField.setMaximumSize(new Dimension(80, 20));
		GridBagConstraints gbc_rtRangeStartTextField = new GridBagConstraints();
		gbc_rtRangeStartTextField.insets = new Insets(0, 0, 5, 5);
		gbc_rtRangeStartTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_rtRangeStartTextField.gridx = 4;
		gbc_rtRangeStartTextField.gridy = 0;
		settingsPanel.add(rtRangeStartTextField, gbc_rtRangeStartTextField);
		
		JLabel toLabel = new JLabel("to");
		GridBagConstraints gbc_toLabel = new GridBagConstraints();
		gbc_toLabel.insets = new Insets(0, 0, 5, 5);
		gbc_toLabel.anchor = GridBagConstraints.EAST;
		gbc_toLabel.gridx = 5;
		gbc_toLabel.gridy = 0;
		settingsPanel.add(toLabel, gbc_toLabel);
		
		rtRangeEndTextField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		rtRangeEndTextField.setMinimumSize(new Dimension(80, 20));
		rtRangeEndTextField.setMaximumSize(new Dimension(80, 20));
		rtRangeEndTextField.setPreferredSize(new Dimension(80, 20));
		GridBagConstraints gbc_rtRangeEndTextField = new GridBagConstraints();
		gbc_rtRangeEndTextField.insets = new Insets(0, 0, 5, 5);
		gbc_rtRangeEndTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_rtRangeEndTextField.gridx = 6;
		gbc_rtRangeEndTextField.gridy = 0;
		settingsPanel.add(rtRangeEndTextField, gbc_rtRangeEndTextField);
		
		JLabel rangeMinutesLabel = new JLabel("min.");
		GridBagConstraints gbc_rangeMinutesLabel = new GridBagConstraints();
		gbc_rangeMinutesLabel.insets = new Insets(0, 0, 5, 0);
		gbc_rangeMinutesLabel.gridx = 7;
		gbc_rangeMinutesLabel.gridy = 0;
		settingsPanel.add(rangeMinutesLabel, gbc_rangeMinutesLabel);
		
		JLabel maxChargeLabel = new JLabel("Max. charge");
		GridBagConstraints gbc_maxChargeLabel = new GridBagConstraints();
		gbc_maxChargeLabel.anchor = GridBagConstraints.EAST;
		gbc_maxChargeLabel.insets = new Insets(0, 0, 5, 5);
		gbc_maxChargeLabel.gridx = 0;
		gbc_maxChargeLabel.gridy = 1;
		settingsPanel.add(maxChargeLabel, gbc_maxChargeLabel);
		
		// The spinner allows 1 to 3, starting at 1, and is disabled, so its value comes only from
		// preferences or that default. A stored value outside 1 to 3 would make setValue throw.
		maxChargeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 3, 1));
		maxChargeSpinner.setPreferredSize(new Dimension(80, 20));
		maxChargeSpinner.setMinimumSize(new Dimension(80, 20));
		GridBagConstraints gbc_maxChargeSpinner = new GridBagConstraints();
		gbc_maxChargeSpinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_maxChargeSpinner.insets = new Insets(0, 0, 5, 5);
		gbc_maxChargeSpinner.gridx = 1;
		gbc_maxChargeSpinner.gridy = 1;
		settingsPanel.add(maxChargeSpinner, gbc_maxChargeSpinner);
		maxChargeSpinner.setEnabled(false);
		
		JLabel averagingLabel = new JLabel("Mass window for spectra averaging");
		GridBagConstraints gbc_averagingLabel = new GridBagConstraints();
		gbc_averagingLabel.anchor = GridBagConstraints.EAST;
		gbc_averagingLabel.insets = new Insets(0, 0, 5, 5);
		gbc_averagingLabel.gridx = 3;
		gbc_averagingLabel.gridy = 1;
		settingsPanel.add(averagingLabel, gbc_averagingLabel);
		
		// Unlike the m/z and RT fields, this one has no formatter, so its raw text is parsed
		// later. The unit of the number is chosen by massErrorTypeComboBox.
		msAveragingWindowTextField = new JFormattedTextField();
		msAveragingWindowTextField.setPreferredSize(new Dimension(80, 20));
		msAveragingWindowTextField.setMinimumSize(new Dimension(80, 20));
		GridBagConstraints gbc_msAveragingWindowTextField = new GridBagConstraints();
		gbc_msAveragingWindowTextField.insets = new Insets(0, 0, 5, 5);
		gbc_msAveragingWindowTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_msAveragingWindowTextField.gridx = 4;
		gbc_msAveragingWindowTextField.gridy = 1;
		settingsPanel.add(msAveragingWindowTextField, gbc_msAveragingWindowTextField);
		
		massErrorTypeComboBox = new JComboBox<MassErrorType>(new DefaultComboBoxModel<MassErrorType>(MassErrorType.values()));
		massErrorTypeComboBox.setPreferredSize(new Dimension(80, 20));
		massErrorTypeComboBox.setMinimumSize(new Dimension(80, 20));
		GridBagConstraints gbc_massErrorTypeComboBox = new GridBagConstraints();
		gbc_massErrorTypeComboBox.insets = new Insets(0, 0, 5, 5);
		gbc_massErrorTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_massErrorTypeComboBox.gridx = 6;
		gbc_massErrorTypeComboBox.gridy = 1;
		settingsPanel.add(massErrorTypeComboBox, gbc_massErrorTypeComboBox);
		
		JLabel denoiseLabel = new JLabel("Denoize averaged scan removing points below");
		GridBagConstraints gbc_denoiseLabel = new GridBagConstraints();
		gbc_denoiseLabel.insets = new Insets(0, 0, 0, 5);
		gbc_denoiseLabel.gridx = 3;
		gbc_denoiseLabel.gridy = 2;
		settingsPanel.add(denoiseLabel, gbc_denoiseLabel);
		
		// The spinner holds a whole percent from 0 to 100; getDenoizeCutoff turns 5 into 0.05.
		denoizeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		denoizeSpinner.setPreferredSize(new Dimension(80, 20));
		denoizeSpinner.setMaximumSize(new Dimension(80, 20));
		denoizeSpinner.setMinimumSize(new Dimension(80, 20));
		GridBagConstraints gbc_denoizeSpinner = new GridBagConstraints();
		gbc_denoizeSpinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_denoizeSpinner.insets = new Insets(0, 0, 0, 5);
		gbc_denoizeSpinner.gridx = 4;
		gbc_denoizeSpinner.gridy = 2;
		settingsPanel.add(denoizeSpinner, gbc_denoizeSpinner);
		
		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton cancelButton = new JButton("Cancel");
		buttonPane.add(cancelButton);
		
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		
		// One disposing listener serves both the Cancel button and the Escape key registered
		// below.
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}
		};
		
		cancelButton.addActionListener(actionListener);
		
		JButton runButton = new JButton();
		if(analyzeSelected){
			runButton.setText(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName());
			runButton.setActionCommand(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND_4SELECTED.getName());
		}
		else{
			runButton.setText(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName());
			runButton.setActionCommand(ClusterFinderCommand.RUN_IROA_WIDE_MSMS_FRAGMENT_ANALYSIS_COMMAND.getName());
		}
		runButton.addActionListener(cl);
		buttonPane.add(runButton);
		
		// By now runButton is inside this dialog, so this is the dialog's root pane. Escape works
		// wherever focus is in the window, and Enter fires Run as the default button.
		JRootPane rootPane = SwingUtilities.getRootPane(runButton);
		rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(runButton);
		
		// This must run after all fields exist, because setPreferences writes into each of them
		// and would otherwise hit null.
		loadPreferences();
		
		pack();
	}
	
	public Collection<DataFile> getSelectedDataFiles(){
		return dataFileTable.getSelectedDataFiles();
	}
	
	/**
	 * The text is parsed without a fallback. Empty or non-numeric text makes createDouble fail
	 * rather than return a default, which matters because savePreferences calls this.
	 */
	public double getMaxMz(){
		return NumberUtils.createDouble(maxMZTextField.getText());
	}
	
	public Range getRtRange(){
		double min = 0.0;
		// A blank field counts as 0.0. A range is returned only when end is above start, so "" to
		// "12.5" gives 0 to 12.5. "5" to "" or equal values give null, meaning no RT limit.
		// Non-numeric text throws from createDouble.
		if(!rtRangeStartTextField.getText().isEmpty())
			min = NumberUtils.createDouble(rtRangeStartTextField.getText());
		double max = 0.0;
		if(!rtRangeEndTextField.getText().isEmpty())
			max = NumberUtils.createDouble(rtRangeEndTextField.getText());
		if(max > min)
			return new Range(min, max);
		else
			return null;
	}
	
	public double getAveragingWindow(){
		// There is no fallback here, so blank or non-numeric text throws in the same way as
		// getMaxMz.
		return NumberUtils.createDouble(msAveragingWindowTextField.getText());
	}
	
	public MassErrorType getMassErrorType(){
		// The items come only from MassErrorType.values(), and setPreferences always selects one,
		// so the cast holds.
		return (MassErrorType)massErrorTypeComboBox.getSelectedItem();
	}
	
	public int getMaxCharge(){
		// SpinnerNumberModel built from int arguments yields Integer values, which are unboxed
		// here.
		return (int)maxChargeSpinner.getValue();
	}
	
	public double getDenoizeCutoff(){
		return ((int)denoizeSpinner.getValue()) / 100.0;
	}
	/**
	 * Check if user selected some data and valid settings for analysis
	 * @return	List of error messages
	 */
	public Collection<String>validateSettings(){
		Collection<String>errors = new ArrayList<String>();
		if(getSelectedDataFiles().isEmpty())
			errors.add("No MSMS data files selected");
		if(NumberUtils.toDouble(maxMZTextField.getText(), 0.0) <= 0.0)
			errors.add("Max. M/Z to interpret must be > 0");
		if(NumberUtils.toDouble(msAveragingWindowTextField.getText(), 0.0) <= 0.0)
			errors.add("Mass window for spectra averaging must be > 0");
		
		return errors;
	}

	@Override
	public void setPreferences(Preferences node) {
		// savePreferences ignores this node and always writes to the package node.
		preferences = node;
		
		// The defaults are m/z 300.0, averaging window 30.0, charge 1 and a denoise level of 5
		// percent.
		maxMZTextField.setText(Double.toString(preferences.getDouble(MAX_MZ_KEY, 300.0)));
		
		double start = preferences.getDouble(RT_RANGE_START_KEY, 0.0);
		double end = preferences.getDouble(RT_RANGE_END_KEY, 0.0);
		// The RT fields are filled only for a stored range with end above start. The 0/0 default
		// leaves them blank, so getRtRange returns null.
		if(end > start){
			rtRangeStartTextField.setText(Double.toString(start));
			rtRangeEndTextField.setText(Double.toString(end));
		}
		
		double msAveragingWindow = preferences.getDouble(MS_AVERAGING_WINDOW_KEY, 30.0);
		msAveragingWindowTextField.setText(Double.toString(msAveragingWindow));
		
		// An unknown stored name yields null here and falls back to ppm.
		MassErrorType mft = MassErrorType.getTypeByName(preferences.get(MS_AVERAGING_MASS_ERROR_TYPE_KEY, MassErrorType.ppm.name()));
		if(mft == null)
			mft = MassErrorType.ppm;
		massErrorTypeComboBox.setSelectedItem(mft);
		
		maxChargeSpinner.setValue(preferences.getInt(MAX_CHARGE_KEY, 1));
		denoizeSpinner.setValue(preferences.getInt(DENOIZE_CUTOFF_KEY, 5));
	}

	@Override
	public void loadPreferences() {
		setPreferences(Preferences.userNodeForPackage(this.getClass()));
	}

	@Override
	public void savePreferences() {
		// This always writes to the package node, whatever node setPreferences received.
		preferences = Preferences.userNodeForPackage(this.getClass());
		// The getters for max m/z and averaging window throw on blank text, in which case nothing
		// after this line is stored.
		preferences.putDouble(MAX_MZ_KEY, getMaxMz());
		Range rtr = getRtRange();
		// Only a usable range is written. When getRtRange returns null, the previously stored
		// start and end stay and reappear the next time the dialog opens.
		if(rtr != null){
			preferences.putDouble(RT_RANGE_START_KEY, rtr.getMin());
			preferences.putDouble(RT_RANGE_END_KEY, rtr.getMax());
		}
		preferences.putDouble(MS_AVERAGING_WINDOW_KEY, getAveragingWindow());
		preferences.put(MS_AVERAGING_MASS_ERROR_TYPE_KEY, getMassErrorType().name());
		preferences.putInt(MAX_CHARGE_KEY, getMaxCharge());
		// The raw percent is stored rather than getDenoizeCutoff's fraction, because
		// setPreferences feeds the value straight back into the spinner.
		preferences.putInt(DENOIZE_CUTOFF_KEY, (int)denoizeSpinner.getValue());
	}

}
