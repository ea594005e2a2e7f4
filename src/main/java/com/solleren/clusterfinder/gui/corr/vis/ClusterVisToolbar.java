/*
 * Holds the controls that set up the cluster visualization: a data file selector, three mass-error
 * fields, a button that asks for mass-difference annotation, a sort toggle button and a header
 * check box. Button clicks go to the ActionListener passed to the constructor. Combo box and check
 * box changes go to the ItemListener passed to the constructor. The three mass-error values and
 * the sort property persist under a fixed user Preferences node. setPreferences fills the controls
 * from that node and savePreferences writes them back.
 */
package com.solleren.clusterfinder.gui.corr.vis;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

/**
 * Tool bar with 3 parts: 
 *         * data file selection 
 *         * m/z error 
 *         * other settings
 */
public class ClusterVisToolbar extends ProjectToolBar implements PreferencesHandler {
	private static final long serialVersionUID = 7197153605057272646L;

	/**
	 * Node last handed to setPreferences, or reopened by savePreferences; loadPreferences and the
	 * constructor both pass the same user-root node.
	 */
	private Preferences preferences;
	public static final String PREFERENCES_NODE_NAME         = "com.solleren.clusterfinder.ClusterVisToolbar";
	/**
	 * Keys under that node. The three error keys hold doubles and SORT_PROPERTY_KEY holds the
	 * name() of a SortProperty constant.
	 */
	public static final String PPM_ERROR_KEY                 = "PPM_MASS_ERROR_VALUE";
	public static final String MDA_ERROR_KEY                 = "MDA_MASS_ERROR_VALUE";
	public static final String MASS_ERROR_CUTOFF_KEY         = "MASS_ERROR_TYPE_SWITCH_CUTOFF";
	public static final String SORT_PROPERTY_KEY         = "SORT_PROPERTY";
	
	private static final Icon METHODS_ICON = SwingComponents.loadSizedIcon("methods", 32);
	private static final Icon NEUTRAL_MASS_ICON = SwingComponents.loadSizedIcon("sortByNeutralMass", 32);
	private static final Icon MZ_ICON = SwingComponents.loadSizedIcon("sortByMz", 32);
	private JComboBox<DataFile> dataFileSelector;
	private JButton recalcDiffButton;
	private JButton sortByButton;
	private JFormattedTextField ppmTextField;
	/**
	 * Kept so updateDataFiles can detach it while replacing the combo box model and then reattach
	 * it.
	 */
	private ItemListener itemListener;
	private JCheckBox showHeaderCheckBox;
	private Component horizontalGlue;
	/**
	 * Current sort order. The sort button's icon shows this order, and its action command asks for
	 * the other one.
	 */
	private SortProperty sortProperty;
	private JLabel lblNewLabel;
	private JLabel lblNewLabel_1;
	private JFormattedTextField mdaMassCutoffTextField;
	private JFormattedTextField mdaFormattedTextField;
	
	public ClusterVisToolbar(ActionListener listener, ItemListener itemListener){
		super(listener);
		this.setAlignmentY(Component.CENTER_ALIGNMENT);
		this.itemListener = itemListener;
		
		JLabel label = new JLabel("Data file: ");
		add(label);
		
		dataFileSelector = new JComboBox<>(); 
		dataFileSelector.setMaximumSize(new Dimension(400, 25));
		dataFileSelector.setAlignmentX(Component.LEFT_ALIGNMENT);
		dataFileSelector.setPreferredSize(new Dimension(300, 30));
		dataFileSelector.setToolTipText("Select data file ");
		// The combo box and the header check box report to this same listener, so it must tell
		// them apart by the item type.
		dataFileSelector.addItemListener(itemListener);
		add(dataFileSelector);
		
		
		this.addSeparator(buttonSize);
		
		label = new JLabel(" M/Z error ");	
		add(label);
		
		
		ppmTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		ppmTextField.setMaximumSize(new Dimension(80, 23));
		ppmTextField.setColumns(4);
		add(ppmTextField);
		
		label = new JLabel("  ppm  ");	
		add(label);
		
		this.addSeparator(buttonSize);
		
		label = new JLabel("  M/Z error below  ");
		add(label);
		
		mdaMassCutoffTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
		mdaMassCutoffTextField.setMaximumSize(new Dimension(80, 23));
		mdaMassCutoffTextField.setColumns(4);
		
		add(mdaMassCutoffTextField);
		
		label = new JLabel("  Da  ");
		add(label);
		
		mdaFormattedTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		mdaFormattedTextField.setMaximumSize(new Dimension(80, 23));
		mdaFormattedTextField.setColumns(4);
		add(mdaFormattedTextField );
		
		label = new JLabel("  mDa  ");
		add(label);
		
		
		this.addSeparator(buttonSize);
		
		recalcDiffButton = SwingComponents.createButtonWithTooltip(this, 
				ClusterFinderCommand.ANNOTATE_MASS_DIFFERENCES_COMMAND.getName(), METHODS_ICON, listener, 
				ClusterFinderCommand.ANNOTATE_MASS_DIFFERENCES_COMMAND.getName(), 
				ClusterFinderCommand.ANNOTATE_MASS_DIFFERENCES_COMMAND.getName());

		this.addSeparator(buttonSize);
		
		
		// Temporary start value; setPreferences at the end of the constructor replaces it with the
		// stored one, or MZ if none is stored.
		sortProperty = SortProperty.MZ;
		// Starts with the MZ icon and the neutral-mass command, which is the same state
		// updateSortProperty(MZ) would produce.
		sortByButton = SwingComponents.createButtonWithTooltip(this, null, MZ_ICON, listener, 
				ClusterFinderCommand.SORT_IDENTITIES_BY_NEUTRAL_MASS_COMMAND.getName(), 
				ClusterFinderCommand.SORT_IDENTITIES_BY_NEUTRAL_MASS_COMMAND.getName());

		showHeaderCheckBox =new JCheckBox("Header");

		
		showHeaderCheckBox.setSelected(true);
		// Item events fire on both checking and unchecking, so the listener is told of every
		// header toggle.
		showHeaderCheckBox.addItemListener(itemListener);
		
		horizontalGlue = Box.createHorizontalGlue();
		add(horizontalGlue);

		// Added after the horizontal glue, so the glue takes up the free space between the other
		// controls and this check box.
		add(showHeaderCheckBox);
		
		// This must run after every text field exists, because setPreferences writes into them and
		// also sets the sort button.
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE_NAME));

	}

	/**
	 * Set the sort property and update button icons and commands
	 * @param sortProperty
	 */
	public void updateSortProperty(SortProperty sortProperty){
		// The button works as a toggle. With neutralMass it shows the neutral-mass icon and
		// carries the by-m/z command, so a click asks for MZ. The handler's updateSortProperty(MZ)
		// call then sets the MZ icon and the by-neutral-mass command. A constant other than these
		// two leaves the button as it was.
		this.sortProperty = sortProperty;
		if(this.sortProperty.equals(SortProperty.neutralMass)){
			sortByButton.setIcon(NEUTRAL_MASS_ICON);
			sortByButton.setActionCommand(ClusterFinderCommand.SORT_IDENTITIES_BY_MZ_COMMAND.getName());
			sortByButton.setToolTipText(ClusterFinderCommand.SORT_IDENTITIES_BY_MZ_COMMAND.getName());
		}
		
		if(this.sortProperty.equals(SortProperty.MZ)){
			sortByButton.setIcon(MZ_ICON);
			sortByButton.setActionCommand(ClusterFinderCommand.SORT_IDENTITIES_BY_NEUTRAL_MASS_COMMAND.getName());
			sortByButton.setToolTipText(ClusterFinderCommand.SORT_IDENTITIES_BY_NEUTRAL_MASS_COMMAND.getName());
		}
	}

	public boolean isHeaderShown(){
		return showHeaderCheckBox.isSelected();
	}
	
	/**
	 * Reads the same ppm field as getPpmError. Text that is not a plain number throws
	 * NumberFormatException.
	 */
	public double getMassError() {
		return Double.parseDouble(ppmTextField.getText());
	}

	public void updateDataFiles(MsFeatureCluster cluster,
			DataFile selectedDataFile) {
		// The listener is detached so that swapping the model and setting the selection fire no
		// item events. The frame calls this from showCluster, and its item handler calls
		// showCluster again, so an event here would re-enter that path.
		dataFileSelector.removeItemListener(itemListener);
		
		dataFileSelector.setModel(new SortedComboBoxModel<>(cluster.getDataFiles()));
		dataFileSelector.setSelectedItem(selectedDataFile);
		
		dataFileSelector.addItemListener(itemListener);
	}

	public void selectDataFile(DataFile dataFile) {
		// The listener stays attached here. If the selection changes, the item listener gets a
		// SELECTED event for the new file.
		dataFileSelector.setSelectedItem(dataFile);
	}

	@Override
	public void refresh(ClusterFinderProject project, AssayMethod method) {
	}

	@Override
	public void loadPreferences() {
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE_NAME));
		
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// Defaults when a key is absent: 15 ppm, 20 mDa, and a cutoff of 100 Da.
		ppmTextField.setText(Double.toString(this.preferences.getDouble(PPM_ERROR_KEY, 15)));
		mdaFormattedTextField.setText(Double.toString(this.preferences.getDouble(MDA_ERROR_KEY, 20)));
		mdaMassCutoffTextField.setText(Double.toString(this.preferences.getDouble(MASS_ERROR_CUTOFF_KEY, 100)));
		// SortProperty.valueOf throws IllegalArgumentException if the stored name matches no
		// constant.
		updateSortProperty(SortProperty.valueOf(this.preferences.get( SORT_PROPERTY_KEY, SortProperty.MZ.name())));

	}

	@Override
	public void savePreferences() {
		// Reopens the fixed node instead of reusing the field, so values always land under
		// PREFERENCES_NODE_NAME even after setPreferences was given another node.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		
		// Each field is parsed in turn. Non-numeric text throws NumberFormatException at that
		// field, and the keys put before it keep their new values.
		preferences.putDouble(PPM_ERROR_KEY, Double.valueOf(ppmTextField.getText()));
		preferences.putDouble(MDA_ERROR_KEY, Double.valueOf(mdaFormattedTextField.getText()));
		preferences.putDouble(MASS_ERROR_CUTOFF_KEY, Double.valueOf(mdaMassCutoffTextField.getText()));
		preferences.put(SORT_PROPERTY_KEY, sortProperty.name());
	}

	public void updateFromParameters(CorrelationAnalysisParameterSet parameterSet) {
		// Only the three error fields change. The sort property and the stored preferences stay as
		// they are until savePreferences runs.
		ppmTextField.setText(Double.toString(parameterSet.getPpmMassError()));
		mdaFormattedTextField.setText(Double.toString(parameterSet.getMdaMassError()));
		mdaMassCutoffTextField.setText(Double.toString(parameterSet.getMassErrorTypeSwitchCutoff()));
		
	}

	public double getPpmError(){
		return Double.valueOf(ppmTextField.getText());
	}

	public double getMdaError(){
		return Double.valueOf(mdaFormattedTextField.getText());
	}
	
	public double getMassErrorCutoff(){
		return Double.valueOf(mdaMassCutoffTextField.getText());
	}

	public SortProperty getSortProperty() {
		return sortProperty;
	}
	
	
}
