/*
 * A modal dialog where the user sets filter criteria for bins: a name pattern, base peak m/z and
 * retention ranges, a minimum quality score, a number of carbons, and a median intensity cutoff
 * with a direction. The Search button sends the FILTER_BINS command to the listener passed into
 * the constructor, and that listener then reads the criteria through the getter methods. This
 * class handles only the clear-form command itself. Field values are loaded from the user
 * preferences node for this package when the dialog is built. They are written back to that node
 * by savePreferences, which within this class is called only after the form is cleared. Empty
 * range fields and a stored 0 map onto each other, so an unset range survives a save and reload.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.enums.CutoffDirection;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class BinFilterDialog extends JDialog implements PreferencesHandler, ActionListener {

	private static final long serialVersionUID = -4605171040271243728L;
	/**
	 * Shared by all instances and loaded once when the class initializes; its image becomes the
	 * window icon in the constructor.
	 */
	private static final Icon filterIcon = SwingComponents.loadSizedIcon("filterBins",32);
	private JFormattedTextField rtMinTextField;
	private JFormattedTextField mzMinTextField;
	private JButton searchButton;
	private JFormattedTextField mzMaxTextField;
	private JFormattedTextField rtMaxTextField;
	private JButton clearFormButton;
	private JLabel lblNameLike;
	private JTextField nameTextField;
	
	
	/**
	 * Holds the node last passed to setPreferences; savePreferences replaces it with the package
	 * node before writing, so saves always go to that node.
	 */
	private Preferences preferences;
    /**
     * Keys under the preferences node, one per form field; the cutoff direction is stored by its
     * enum constant name, the others as strings, doubles or ints.
     */
    public static final String PREF_NAME_FIELD_TEXT = "NAME_FIELD_TEXT";
	public static final String PREF_MIN_RT = "MIN_RT";
	public static final String PREF_MAX_RT = "MAX_RT";
	public static final String PREF_MIN_MZ =  "MIN_MZ";
	public static final String PREF_MAX_MZ =  "MAX_MZ";
	public static final String PREF_NUM_CARBONS = "NUM_CARBONS";
	public static final String PREF_QUALITY_SCORE = "QUALITY_SCORE";
	public static final String PREF_CUTOFF_DIRECTION = "CUTOFF_DIRECTION";
	public static final String PREF_CUTOFF_VALUE = "CUTOFF_VALUE";
	
	private JLabel lblMinQualityScore;
	private JFormattedTextField qcTextField;
	private JLabel lblNumberOfCarbons;
	private JSpinner numCarbSpinner;
	private JLabel lblIntensity;
	/**
	 * Raw combo box whose model holds only CutoffDirection constants, which is why
	 * getCutoffDirection can cast the selected item.
	 */
	private JComboBox intensityCutoffComboBox;
	private JFormattedTextField intensityCutoffTextField;
	
	
	
	
	/**
	 * The listener gets only the Search button's events; it is the caller's hook for reading the
	 * getters once the user asks to filter.
	 */
	public BinFilterDialog(ActionListener listener) {
		
		setTitle("Filter Bins in the tree");
		// Application modal, so calling setVisible(true) blocks the caller until the dialog is
		// disposed by Cancel, Escape or the window's close button.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(((ImageIcon)filterIcon).getImage());
		// pack at the end of the constructor replaces this size with the preferred size, while the
		// minimum keeps the window at least 300 by 200.
		setSize(new Dimension(300, 200));
		setMinimumSize(new Dimension(300,200));
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Five columns hold label, minimum field, "and", maximum field and a spare; weight 1 on
		// columns 1 and 3 makes the two value fields share any extra width evenly.
		gbl_panel.columnWidths = new int[]{0, 120, 0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0};
		// Row 7 holds no component but has weight 1, so extra height collects below the buttons
		// and the form stays at the top.
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		panel.setLayout(gbl_panel);
		
		
		lblNameLike = new JLabel("Name like  ");
		GridBagConstraints gbc_lblNameLike = new GridBagConstraints();
		gbc_lblNameLike.anchor = GridBagConstraints.EAST;
		gbc_lblNameLike.insets = new Insets(0, 0, 5, 5);
		gbc_lblNameLike.gridx = 0;
		gbc_lblNameLike.gridy = 0;
		panel.add(lblNameLike, gbc_lblNameLike);
		
		nameTextField = new JTextField();
		
		GridBagConstraints gbc_nameTextField = new GridBagConstraints();
		// Spans columns 1 to 3, so the name field is as wide as a whole min-"and"-max range row.
		gbc_nameTextField.gridwidth = 3;
		gbc_nameTextField.insets = new Insets(0, 0, 5, 0);
		gbc_nameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_nameTextField.gridx = 1;
		gbc_nameTextField.gridy = 0;
		panel.add(nameTextField, gbc_nameTextField);
		
		
		
		JLabel lblMinMzTitle = new JLabel("Base peak m/z between  ");
		GridBagConstraints gbc_lblMinMzTitle = new GridBagConstraints();
		gbc_lblMinMzTitle.insets = new Insets(0, 0, 5, 5);
		gbc_lblMinMzTitle.anchor = GridBagConstraints.EAST;
		gbc_lblMinMzTitle.gridx = 0;
		gbc_lblMinMzTitle.gridy = 1;
		
		panel.add(lblMinMzTitle, gbc_lblMinMzTitle);
		
		
		// The formatters come from the shared configuration, but the getters and savePreferences
		// read getText and parse it themselves instead of using the field's value.
		mzMinTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
		
		GridBagConstraints gbc_mzMinTextField = new GridBagConstraints();
		gbc_mzMinTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mzMinTextField.insets = new Insets(0, 0, 5, 5);
		gbc_mzMinTextField.gridx = 1;
		gbc_mzMinTextField.gridy = 1;
		panel.add(mzMinTextField, gbc_mzMinTextField);
		
		JLabel lblAnd = new JLabel(" and ");
		GridBagConstraints gbc_lblAnd = new GridBagConstraints();
		gbc_lblAnd.anchor = GridBagConstraints.EAST;
		gbc_lblAnd.insets = new Insets(0, 0, 5, 5);
		gbc_lblAnd.gridx = 2;
		gbc_lblAnd.gridy = 1;
		panel.add(lblAnd, gbc_lblAnd);
		
		mzMaxTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
		
		GridBagConstraints gbc_mzMaxTextField = new GridBagConstraints();
		gbc_mzMaxTextField.insets = new Insets(0, 0, 5, 0);
		gbc_mzMaxTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mzMaxTextField.gridx = 3;
		gbc_mzMaxTextField.gridy = 1;
		panel.add(mzMaxTextField, gbc_mzMaxTextField);
		

		JLabel lblRetentionMirBetween = new JLabel("Retention, min between ");
		GridBagConstraints gbc_lblRetentionMirBetween = new GridBagConstraints();
		gbc_lblRetentionMirBetween.anchor = GridBagConstraints.EAST;
		gbc_lblRetentionMirBetween.insets = new Insets(0, 0, 5, 5);
		gbc_lblRetentionMirBetween.gridx = 0;
		gbc_lblRetentionMirBetween.gridy = 2;
		
		panel.add(lblRetentionMirBetween, gbc_lblRetentionMirBetween);
		
		
		rtMinTextField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		
		
		GridBagConstraints gbc_rtMinTextField = new GridBagConstraints();
		gbc_rtMinTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_rtMinTextField.insets = new Insets(0, 0, 5, 5);
		gbc_rtMinTextField.gridx = 1;
		gbc_rtMinTextField.gridy = 2;
		panel.add(rtMinTextField, gbc_rtMinTextField);
		
		JLabel label_3 = new JLabel(" and ");
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.anchor = GridBagConstraints.EAST;
		gbc_label_3.insets = new Insets(0, 0, 5, 5);
		gbc_label_3.gridx = 2;
		gbc_label_3.gridy = 2;
		panel.add(label_3, gbc_label_3);
		

		rtMaxTextField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		
		GridBagConstraints gbc_rtMaxTextField = new GridBagConstraints();
		gbc_rtMaxTextField.insets = new Insets(0, 0, 5, 0);
		gbc_rtMaxTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_rtMaxTextField.gridx = 3;
		gbc_rtMaxTextField.gridy = 2;
		panel.add(rtMaxTextField, gbc_rtMaxTextField);
		

		/*
		 * 
		 * Cancel button
		 * 
		 */
		ActionListener closeListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
				
			}
		};
		
		// Registered on the root pane for the focused window, so Escape closes the dialog no
		// matter which field has focus, just like Cancel.
		getRootPane().registerKeyboardAction(closeListener,
			       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			       JComponent.WHEN_IN_FOCUSED_WINDOW);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(closeListener);
		
		
		
		lblMinQualityScore = new JLabel("Min. quality score");
		GridBagConstraints gbc_lblMinQualityScore = new GridBagConstraints();
		gbc_lblMinQualityScore.anchor = GridBagConstraints.EAST;
		gbc_lblMinQualityScore.insets = new Insets(0, 0, 5, 5);
		gbc_lblMinQualityScore.gridx = 0;
		gbc_lblMinQualityScore.gridy = 3;
		panel.add(lblMinQualityScore, gbc_lblMinQualityScore);
		
		qcTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		GridBagConstraints gbc_qcTextField = new GridBagConstraints();
		gbc_qcTextField.insets = new Insets(0, 0, 5, 5);
		gbc_qcTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_qcTextField.gridx = 1;
		gbc_qcTextField.gridy = 3;
		panel.add(qcTextField, gbc_qcTextField);
		
		lblNumberOfCarbons = new JLabel("Number of carbons");
		GridBagConstraints gbc_lblNumberOfCarbons = new GridBagConstraints();
		gbc_lblNumberOfCarbons.anchor = GridBagConstraints.EAST;
		gbc_lblNumberOfCarbons.insets = new Insets(0, 0, 5, 5);
		gbc_lblNumberOfCarbons.gridx = 0;
		gbc_lblNumberOfCarbons.gridy = 4;
		panel.add(lblNumberOfCarbons, gbc_lblNumberOfCarbons);
		
		numCarbSpinner = new JSpinner();
		GridBagConstraints gbc_numCarbSpinner = new GridBagConstraints();
		gbc_numCarbSpinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_numCarbSpinner.insets = new Insets(0, 0, 5, 5);
		gbc_numCarbSpinner.gridx = 1;
		gbc_numCarbSpinner.gridy = 4;
		panel.add(numCarbSpinner, gbc_numCarbSpinner);
		
		lblIntensity = new JLabel("Median BP intensity");
		GridBagConstraints gbc_lblIntensity = new GridBagConstraints();
		gbc_lblIntensity.anchor = GridBagConstraints.EAST;
		gbc_lblIntensity.insets = new Insets(0, 0, 5, 5);
		gbc_lblIntensity.gridx = 0;
		gbc_lblIntensity.gridy = 5;
		panel.add(lblIntensity, gbc_lblIntensity);
		
		// Built from every CutoffDirection constant, in declaration order.
		intensityCutoffComboBox = new JComboBox(new DefaultComboBoxModel(CutoffDirection.values()));
		
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 5, 5);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 5;
		panel.add(intensityCutoffComboBox, gbc_comboBox);
		
		// The pattern has no fraction digits, unlike the m/z and retention fields, which use
		// configured formats.
		intensityCutoffTextField = new JFormattedTextField(new DecimalFormat("###"));
		GridBagConstraints gbc_intensityCutoffTextField = new GridBagConstraints();
		// Spans columns 2 and 3, taking the space of the "and" label and the maximum field in the
		// rows above.
		gbc_intensityCutoffTextField.gridwidth = 2;
		gbc_intensityCutoffTextField.insets = new Insets(0, 0, 5, 0);
		gbc_intensityCutoffTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_intensityCutoffTextField.gridx = 2;
		gbc_intensityCutoffTextField.gridy = 5;
		panel.add(intensityCutoffTextField, gbc_intensityCutoffTextField);
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.anchor = GridBagConstraints.EAST;
		gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
		gbc_cancelButton.gridx = 0;
		gbc_cancelButton.gridy = 6;
		panel.add(cancelButton, gbc_cancelButton);
		
		
		/*
		 * 
		 * Clear form
		 * 
		 */
		clearFormButton = new JButton(ClusterFinderCommand.CLEAR_BIN_FILTER_FORM.getName());
		clearFormButton.setActionCommand(ClusterFinderCommand.CLEAR_BIN_FILTER_FORM.getName());
		// Unlike Search, Clear is handled by this dialog's own actionPerformed, matched by its
		// action command.
		clearFormButton.addActionListener(this);
		
		GridBagConstraints gbc_clearFormButton = new GridBagConstraints();
		gbc_clearFormButton.anchor = GridBagConstraints.EAST;
		gbc_clearFormButton.insets = new Insets(0, 0, 0, 5);
		gbc_clearFormButton.gridx = 1;
		gbc_clearFormButton.gridy = 6;
		panel.add(clearFormButton, gbc_clearFormButton);
		
		
		
		
		
		/*
		 * 
		 * Search button
		 * 
		 */
		searchButton = new JButton("Search ...");
		searchButton.setActionCommand(ClusterFinderCommand.FILTER_BINS.getName());
		// Search goes to the outside listener with the FILTER_BINS command; no filtering happens
		// in this class.
		searchButton.addActionListener(listener);
		GridBagConstraints gbc_buttonSearch = new GridBagConstraints();
		gbc_buttonSearch.fill = GridBagConstraints.HORIZONTAL;
		gbc_buttonSearch.gridx = 3;
		gbc_buttonSearch.gridy = 6;
		
		panel.add(searchButton, gbc_buttonSearch);
		
		// Pressing Enter in any field triggers Search.
		getRootPane().setDefaultButton(searchButton);
		
		// Must run after every component has been created, because setPreferences writes into each
		// field and would fail on a null one.
		loadPreferences();
		
		pack();
		
	}

	/**
	 * Returns null when either bound is empty, e.g. "2.5" and "" gives null with no message; "2.5"
	 * and "8.0" gives Range(2.5, 8.0).
	 */
	public Range getRetentionRange(){
		Range range = null;
		if(!rtMinTextField.getText().isEmpty() && !rtMaxTextField.getText().isEmpty()){
			double min = Double.valueOf(rtMinTextField.getText());
			double max = Double.valueOf(rtMaxTextField.getText());
			// both bounds zero means no retention filter
			if(min ==0 && max==0)
				return null;
			
			
			// If the Range constructor throws, an error dialog is shown and null is returned,
			// which the caller cannot tell apart from no filter.
			try{
				range = new Range(min,max);
			}
			catch(Exception e){
				MessageDialogs.showError("Minimal retentionn should be smaller than maximum!", this);
			}
		}
		return range;
	}
	/**
	 * Same rules as getRetentionRange: both fields must be filled, and both zero or a rejected
	 * Range yields null.
	 */
	public Range getMzRange(){
		Range range = null;
		if(!mzMinTextField.getText().isEmpty() && !mzMaxTextField.getText().isEmpty()){
			double min = Double.valueOf(mzMinTextField.getText());
			double max = Double.valueOf(mzMaxTextField.getText());
			// both bounds zero means no m/z filter
			if(min ==0 && max==0)
				return null;
			try{
				range = new Range(min,max);
			}
			catch(Exception e){
				MessageDialogs.showError("Minimal m/z should be smaller than maximum!", this);
			}
		}
		return range;
	}

	/**
	 * Trimmed the same way savePreferences stores it, so a name of only spaces becomes an empty
	 * string.
	 */
	public String getNameFilter(){
		return nameTextField.getText().trim();
	}


	public double getQcScoreCutoff() {
		
		// An empty field yields 0. Clearing the form writes "0" so that the field is not left
		// empty.
		if(qcTextField.getText().isEmpty())
			return 0;
		// Parsed with parseDouble, so text that is not a plain number throws NumberFormatException
		// to the caller.
		return Double.parseDouble(qcTextField.getText());
	}
	
	public int getNumCarbons(){
		// The cast holds because a no-argument JSpinner uses a SpinnerNumberModel over Integer
		// with no minimum or maximum, so negative counts can come back.
		return (Integer)numCarbSpinner.getValue();
	}
	
	public double getIntensityCutoff(){
		double value = 0;
		// An empty field gives 0; otherwise the text must parse as a double or
		// NumberFormatException is thrown.
		if(!intensityCutoffTextField.getText().isEmpty()){
			value = Double.parseDouble(intensityCutoffTextField.getText());
			
		}
		
		return value;
	}
	
	public CutoffDirection getCutoffDirection(){
		// May be cast safely because the model was built only from CutoffDirection.values().
		return (CutoffDirection) intensityCutoffComboBox.getSelectedItem();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the clear-form command is acted on; any other command reaching this listener is
		// ignored.
		if(event.getActionCommand().equals(ClusterFinderCommand.CLEAR_BIN_FILTER_FORM.getName())){
			nameTextField.setText("");
			rtMinTextField.setText("");
			rtMaxTextField.setText("");
			mzMinTextField.setText("");
			mzMaxTextField.setText("");
			// The quality score and intensity fields are reset to "0" rather than left empty.
			qcTextField.setText("0");
			numCarbSpinner.setValue(0);
			intensityCutoffTextField.setText("0");
			// ABOVE matches the direction setPreferences falls back to when nothing is stored.
			intensityCutoffComboBox.setSelectedItem(CutoffDirection.ABOVE);
			// Saving at once makes the cleared state persist; the empty range fields are stored as
			// 0 and so reload as empty.
			savePreferences();
			
		}
		
	}
	
	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;

		// An absent key gives an empty name field.
		nameTextField.setText(this.preferences.get(PREF_NAME_FIELD_TEXT, ""));
		
		double rt_min = this.preferences.getDouble(PREF_MIN_RT, 0);
		// A stored value of 0 or less is shown as an empty field. Since an empty field is saved as
		// 0, an empty field round-trips as empty. A minimum of 0 is shown when a maximum is stored,
		// so a range starting at zero reloads with both bounds filled; the m/z range does the same.
		if(rt_min>0 || this.preferences.getDouble(PREF_MAX_RT, 0)>0){
			rtMinTextField.setText(Double.toString(rt_min));
		}else{
			rtMinTextField.setText("");
		}
		
		double rt_max = this.preferences.getDouble(PREF_MAX_RT, 0);
		if(rt_max>0){
			rtMaxTextField.setText(Double.toString(rt_max));
		}else{
			rtMaxTextField.setText("");
		}
		
		double mz_min = this.preferences.getDouble(PREF_MIN_MZ, 0);
		if(mz_min>0 || this.preferences.getDouble(PREF_MAX_MZ, 0)>0){
			mzMinTextField.setText(Double.toString(mz_min));
		}else{
			mzMinTextField.setText("");
		}
		
		double mz_max = this.preferences.getDouble(PREF_MAX_MZ, 0);
		if(mz_max>0){
			mzMaxTextField.setText(Double.toString(mz_max));
		}else{
			mzMaxTextField.setText("");
		}
		
		double quality_score = this.preferences.getDouble(PREF_QUALITY_SCORE, 0.0);
		
		// Always filled, e.g. "0.0" when nothing is stored, unlike the range fields, which can be
		// left empty.
		qcTextField.setText(Double.toString(quality_score));
		
		int num_carbons = this.preferences.getInt(PREF_NUM_CARBONS, 0);
		numCarbSpinner.setValue(num_carbons);
		
		String intensityDirection = this.preferences.get(PREF_CUTOFF_DIRECTION, CutoffDirection.ABOVE.name());
		// The stored constant name is mapped back to a CutoffDirection, defaulting to ABOVE's name
		// when the key is absent.
		CutoffDirection direction = CutoffDirection.getDirectionByName(intensityDirection);
		intensityCutoffComboBox.setSelectedItem(direction);
		
		double intensityCutOffValue = this.preferences.getDouble(PREF_CUTOFF_VALUE, 0);
		// Written as Double.toString output such as "0.0" or "1500.0", not in the field's "###"
		// pattern.
		intensityCutoffTextField.setText(Double.toString(intensityCutOffValue));
		
		
		
	}

	@Override
	public void loadPreferences() {
		// Uses the node for this class's package, the same node savePreferences writes to, so a
		// save is seen on the next load.
		setPreferences(Preferences.userNodeForPackage(this.getClass()));
	}

	@Override
	public void savePreferences() {
		// Fetched again here rather than reusing the field, so any other node given to
		// setPreferences is not the one written.
		preferences = Preferences.userNodeForPackage(this.getClass());
		
		preferences.put(PREF_NAME_FIELD_TEXT, nameTextField.getText().trim());
		
		// An empty field is stored as 0, which setPreferences turns back into an empty field when
		// the maximum is also 0.
		double rt_min = 0;
		if(!rtMinTextField.getText().isEmpty()){
			rt_min = Double.parseDouble(rtMinTextField.getText());
		}
		preferences.putDouble(PREF_MIN_RT, rt_min);
		
		// Saved on its own, so a filled maximum with an empty minimum stores 0 for the minimum and
		// reloads as "0.0" beside it.
		double rt_max = 0;
		if(!rtMaxTextField.getText().isEmpty()){
			rt_max = Double.parseDouble(rtMaxTextField.getText());
		}
		preferences.putDouble(PREF_MAX_RT, rt_max);
		
		// The m/z bounds follow the same empty-to-zero rule as the retention bounds above.
		double mz_min = 0;
		if(!mzMinTextField.getText().isEmpty()){
			mz_min = Double.parseDouble(mzMinTextField.getText());
		}
		preferences.putDouble(PREF_MIN_MZ, mz_min);
		
		double mz_max = 0;
		if(!mzMaxTextField.getText().isEmpty()){
			mz_max = Double.parseDouble(mzMaxTextField.getText());
		}
		preferences.putDouble(PREF_MAX_MZ, mz_max);
		
		// An empty quality score is stored as 0. A non-numeric one throws NumberFormatException,
		// and the remaining settings are then not saved.
		preferences.putDouble(PREF_QUALITY_SCORE, getQcScoreCutoff());
		// Same Integer cast as getNumCarbons; the int is stored as is, including negative values.
		int numCarbons = (Integer) numCarbSpinner.getValue();
		preferences.putInt(PREF_NUM_CARBONS, numCarbons);
		
		// The constant name is stored so setPreferences can resolve it with getDirectionByName.
		preferences.put(PREF_CUTOFF_DIRECTION, ((CutoffDirection)intensityCutoffComboBox.getSelectedItem()).name());
		
		double intensity = 0;
		// An empty intensity field is stored as 0, matching what getIntensityCutoff returns for
		// it.
		if(!intensityCutoffTextField.getText().isEmpty()){
			intensity = Double.parseDouble(intensityCutoffTextField.getText());
		}
		preferences.putDouble(PREF_CUTOFF_VALUE, intensity);
	}
	
}
