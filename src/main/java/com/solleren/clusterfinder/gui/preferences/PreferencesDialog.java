package com.solleren.clusterfinder.gui.preferences;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.gui.events.ParameterChangeEvent;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ApplicationSettings;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.RunMode;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This dialog allows user to view and change application settings/parameters/defaults.
*/
public class PreferencesDialog extends JDialog implements ParameterChangeListener, ActionListener 
{
// Private reference attributes
	private static final long serialVersionUID 		= 3429382478174359890L;
	private static final Logger logger 		 		= LoggerFactory.getLogger(PreferencesDialog.class);
	private static final ImageIcon preferencesIcon 	= (ImageIcon) SwingComponents.loadSizedIcon("preferences", 32);
	
// Private attributes
	private JTabbedPane tabbedPane;
	private PreferencesPanel generalPreferencesPanel;
	private JButton btnSavePreferences;
	public static final String TITLE = "Application preferences";
	private JButton saveAsDefaultButton;
	private JButton btnSaveAndClose;
	private boolean suppressParameterEvents;
	private boolean adjustIntensityCutoffsBasedOnUntargetedBasePeakValue;
	private boolean suppressRepaint;
	private SettingsClassMap[] settingsClassMap;
	/** Panels configured with the base settings classes */
	private Map<SettingsClassMap, ParameterPanel> prefPanels;
	/** Settings for the currently active assay */
	private AssayPreferences assayPreferences;
	
	/** 
	 * Creates a new modal dialog for the preferences.
	 */
	public PreferencesDialog() 
	{
		// Create a new modal dialog
		super(ClusterFinderCore.getMainWindow(), TITLE, true);
		this.setIconImage(preferencesIcon.getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		prefPanels = new TreeMap<SettingsClassMap, ParameterPanel>();
		buildLayout();
	}
	
	/** 
	 * Builds the Swing components and layout of this dialog
	 */
	public void buildLayout() {
		// Both sizes are set, so pack() below keeps 1000x1000 as the starting size.
		this.setSize(new Dimension(1000, 1000));
		this.setPreferredSize(new Dimension(1000, 1000));
		//Set minimum size so user doesn't shrink the dialog too much
		this.setMinimumSize(new Dimension(640, 400));
		this.getContentPane().setLayout(new BorderLayout(0, 0));

		// Create a new tabbed pane holding the general and the settings tabs
		tabbedPane = new JTabbedPane(SwingConstants.TOP);
		SwingComponents.styleTabbedPane(tabbedPane);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		// Create and add the general preferences panel
		this.generalPreferencesPanel = new PreferencesPanel();
		//Use JScrollPane to show all parameter panels/fields regardless of the window/page size
		JScrollPane scrollPane = new JScrollPane(this.generalPreferencesPanel);
		tabbedPane.addTab("General preferences", scrollPane);
		addSettingsTabs();

		//Buttons at the bottom of the dialog
		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton closeButton = new JButton("Cancel");
		buttonPane.add(closeButton);

		// Build up button for "Save" command
		btnSavePreferences = new JButton("Save");
		SwingComponents.applyFontAndColor(btnSavePreferences, null, Font.BOLD);
		btnSavePreferences.setActionCommand(ClusterFinderCommand.SAVE_PREFERENCES.getName());
		btnSavePreferences.addActionListener(this);

		saveAsDefaultButton = new JButton("Save and set as default");
		saveAsDefaultButton.setActionCommand(ClusterFinderCommand.SAVE_DEFAULT_PREFERENCES.getName());
		saveAsDefaultButton.addActionListener(this);
		SwingComponents.applyFontAndColor(saveAsDefaultButton, Color.BLUE, Font.BOLD);
		buttonPane.add(saveAsDefaultButton);

		// Build up button for "Save and close" command
		btnSaveAndClose = new JButton("Save and close");
		btnSaveAndClose.setActionCommand(ClusterFinderCommand.SAVE_PREFERENCES_AND_CLOSE.getName());
		btnSaveAndClose.addActionListener(this);
		buttonPane.add(btnSaveAndClose);
		buttonPane.add(btnSavePreferences);
			
		// The "Escape" key triggers canceling the preferences dialog
		KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		ActionListener escapeListener = new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// Close and dispose the preferences dialog
				dispose();
			}
		};
		closeButton.addActionListener(escapeListener);
		// Retrieve the root pane of this dialog
		JRootPane rootPane = SwingUtilities.getRootPane(btnSavePreferences);
		// Escape closes the dialog from anywhere in the window, the same way Cancel does.
		rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter triggers Save.
		rootPane.setDefaultButton(btnSavePreferences);
		pack();
	}
	
	/**
	 * Add tabs for each set of settings according to application.
	 */
	private void addSettingsTabs()
	{
		// An application matching neither run mode gets no settings tabs, only the general and
		// About tabs.
		settingsClassMap = new SettingsClassMap[0];
		if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER))
			settingsClassMap = ApplicationSettings.CLUSTER_FINDER_SETTINGS;
		if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS))
			settingsClassMap = ApplicationSettings.MSMLS_SETTINGS;
		
		for (SettingsClassMap scm : settingsClassMap) {
			ParameterPanel paramPanel = new ParameterPanel(scm, this);
			prefPanels.put(scm,paramPanel);
			tabbedPane.addTab(scm.getName(), new JScrollPane(paramPanel));
		}
		
		AboutPanel abouttab = new AboutPanel();
		tabbedPane.addTab("About", abouttab);
	}

	@Override
	public void actionPerformed(ActionEvent event) 
	{
		// "Save" preferences command
		if (event.getActionCommand().equals(ClusterFinderCommand.SAVE_PREFERENCES.getName())) {
			saveSettings(false);
		}
		
		// "Save and close" preferences command
		if (event.getActionCommand().equals(ClusterFinderCommand.SAVE_PREFERENCES_AND_CLOSE.getName())) {
			saveSettings(true);
		}
		
		// "Save and set as default" preferences command
		if (event.getActionCommand().equals(ClusterFinderCommand.SAVE_DEFAULT_PREFERENCES.getName())) {
			saveAsDefault();
		}
		
		// Reset settings to "factory" defaults and save them as default
		if (event.getActionCommand().equals(ClusterFinderCommand.RESET_PREFERENCES_TO_FACTORY_DEFAULTS.getName())) {
			// The factory values are loaded into the panels first; saveAsDefault then still asks
			// for confirmation before storing them.
			resetPreferences(true);
			saveAsDefault();
		}
	}
	
	/**
	 * Saves settings to assay preferences.
	 * 
	 * @param closeWhenDone if true, will close the window when completed.
	 */
	private void saveSettings(boolean closeWhenDone) {
		// If current project is not set, warn user about using save_default_preferences
		if (ClusterFinderCore.getCurrentProject() == null) {
			MessageDialogs.e("There is no active project.\n" 
					+ "If you want the changes to preferences to be preserved, use \"Save and set as default\" button.", this);
			return;
		}
		
		Collection<String> errorMsgs = getValidationErrors();
		
		if (!errorMsgs.isEmpty()) {
			MessageDialogs.e(StringUtils.join(errorMsgs,"\n"), this);
			return;
		}
			
		// This runs only after validation has passed, and only when the untargeted minimum base
		// peak value changed since the last adjustment.
		if (adjustIntensityCutoffsBasedOnUntargetedBasePeakValue) {
			adjustIntensityCutoffs();
			//Do sanity checks again
			getValidationErrors();
		}
		//Store parameters to assay preferences
		storeToAssayPreferences();
		if (closeWhenDone)
			dispose();
	}
	
	private void storeToAssayPreferences() {
		// With no assay loaded, saving changes only the panels and nothing is stored.
		if (assayPreferences == null)
			return;
			
		for (SettingsClassMap scm : settingsClassMap) {
			ParameterSet currentParams = prefPanels.get(scm).getModuleParameters();
			// Stores each panel's current parameter set under its settings class, replacing any
			// earlier entry.
			assayPreferences.getParametersMap().put(scm, prefPanels.get(scm).getModuleParameters());
		}		
	}

	/**
	 * Ask user to confirm and then save preferences as default.
	 */
	private void saveAsDefault() {
		int answer = MessageDialogs.d("Do you want to save new settings as default?", this);
		if (answer == JOptionPane.YES_OPTION) {
			// Return all error messages found during validation of the project.
			// If any errors found, show them and do not save.
			Collection<String> errorMsgs = getValidationErrors();

			if (errorMsgs.isEmpty()) {
				if (adjustIntensityCutoffsBasedOnUntargetedBasePeakValue) {
					adjustIntensityCutoffs();
				}
				//Save preferences
				for (SettingsClassMap scm : settingsClassMap) {
					ParameterSet currentParams = prefPanels.get(scm).getModuleParameters();
					currentParams.savePreferences();
				}
				storeToAssayPreferences();
			} else {
				MessageDialogs.e(StringUtils.join(errorMsgs,"\n"), this);
			}
		}
	}
	
	/**
	 * Loads the settings of the given assay into the panels.
	 */
	public void loadForAssay(AssayMethod am, AssayPreferences ap) {
		this.assayPreferences = ap;
		this.setTitle(TITLE+" | "+am.getMethodName());
		// Painting and parameter events stay off while every panel reloads, so partly loaded
		// values are neither drawn nor mistaken for user edits.
		suppressRepaint = true;
		suppressParameterEvents = true;
		for (SettingsClassMap scm : settingsClassMap) {
			// This assumes the assay map holds a ParameterSet for every settings class shown
			// in this dialog.
			ParameterSet currentParams = ap.getParametersMap().get(scm); 
			prefPanels.get(scm).loadParameters(currentParams);
		}
		suppressParameterEvents = false;
		suppressRepaint = false;
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * Unregisters this dialog from every parameter in the settings panels.
	 */
	public void removeParameterListeners() {
		for (SettingsClassMap scm : settingsClassMap) {
			prefPanels.get(scm).getModuleParameters().getAllParameters().stream().forEach(param -> param.removeListener(this));
		}
	}
	
	/**
	 * Registers this dialog so that edits to parameters reach parameterChanged.
	 */
	public void addParameterListeners() {
		for (SettingsClassMap scm : settingsClassMap) {
			prefPanels.get(scm).getModuleParameters().getAllParameters().stream().forEach(param -> param.addListener(this));
		}
	}
	
	public void resetGeneralPanel() {
		generalPreferencesPanel.loadParameters(null);
	}
	
	/**
	 * Resets the preferences in all child parameter panels
	 * 
	 * @param factoryDefaults - if true, will load defaults using code, else will call ParameterSet.loadPreferences() method
	 */
	public void resetPreferences(boolean factoryDefaults) {
		suppressRepaint = true;
		suppressParameterEvents = true;
		
		resetGeneralPanel();
				
		for (SettingsClassMap scm : settingsClassMap) {
			ParameterPanel pp = prefPanels.get(scm);
			try {
				// A new instance of the settings class holds the values coded as defaults, and
				// loadPreferences then overlays any saved preferences.
				ParameterSet currentParams = (ParameterSet)scm.getSettingsClass().getDeclaredConstructor().newInstance();
				if (!factoryDefaults)
					currentParams.loadPreferences();
				pp.loadParameters(currentParams);
			} catch (ReflectiveOperationException e) {
				logger.error("Failed to instantiate ParameterSet for {}",scm.name(), e);
				MessageDialogs.an("Failed to load preferences for "+scm.getName()+": "+e.getMessage());
			}
		}
			
		// The assay name is dropped from the title, since the panels no longer show assay-specific
		// values.
		this.setTitle("Application preferences");
		suppressParameterEvents = false;
		suppressRepaint = false;
		this.revalidate();
		this.repaint();
	}

	/**
	 * Collects validation messages from the general panel first, then from each settings panel in
	 * tab order. An empty result means every panel is valid.
	 */
	public Collection<String> getValidationErrors() {
		ArrayList<String> msgs = new ArrayList<String>();
		msgs.addAll(generalPreferencesPanel.getValidationErrors());
		
		for (SettingsClassMap scm : settingsClassMap)
			msgs.addAll(prefPanels.get(scm).getValidationErrors());
		
		return msgs;
	}
	
	/**
	 * Auto-adjust intensity cutoff parameters based on the untargeted panel 
	 * Min. base peak intensity value.
	 **/
	private void adjustIntensityCutoffs() {
		if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
			// The flag is cleared before any adjustment, so one change of the base peak value
			// triggers at most one round of adjustments.
			adjustIntensityCutoffsBasedOnUntargetedBasePeakValue = false;
			ParameterSet untParams = prefPanels.get(SettingsClassMap.UNTARGETED_IROA).getModuleParameters();
			ParameterSet targParams = prefPanels.get(SettingsClassMap.TARGETED_IROA).getModuleParameters();			
			
			//Adjust Discovery "Exclude peaks below intensity" - 
			//New value = Min. base peak value/3
			int minBasePeak = (int) untParams.getParameter("Minimum base peak intensity for the feature").getValue();
			// Integer division truncates: a minimum base peak of 10000 gives 3333 here.
			int untExIntensity = minBasePeak/3;
			Parameter p = untParams.getParameter("Exclude peaks below intensity");
			// When the stored parameter is a DoubleParameter, it is replaced by an
			// IntegerParameter of the same name rather than set, so the value stays an int.
			if (p instanceof DoubleParameter) {
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
				IntegerParameter ip = new IntegerParameter(p.getName(), untExIntensity, false, nf);
				untParams.addParameter(ip);
			} else {
				untParams.getParameter("Exclude peaks below intensity").setValue(untExIntensity);
			}

			//Adjust Semi-targeted "Minimum base peak intensity for the feature" - New value = 
			//Min. base peak Untargeted value/5
			int targMinBasePeak = Math.round(minBasePeak/5);
			targParams.getParameter("Minimum base peak intensity for the feature").setValue(targMinBasePeak);

			//Adjust Semi-targeted "Exclude peaks below intensity" - 
			//New value = Min. base peak for Targeted/3  
			int targExIntensity = targMinBasePeak/3;			
			p = targParams.getParameter("Exclude peaks below intensity");
			if (p instanceof DoubleParameter) {
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
				IntegerParameter ip = new IntegerParameter(p.getName(), targExIntensity, false, nf);
				targParams.addParameter(ip);
			} else {
				targParams.getParameter("Exclude peaks below intensity").setValue(targExIntensity);
			}

			//Adjust Semi-targeted "Signal to noise cutoff" - New value = 
			//Untargeted value/1.5
			Double tsn = (double) untParams.getParameter("Signal to noise cutoff").getValue();
			// Loosens the semi-targeted signal to noise cutoff, for example 3.0 becomes 2.0.
			tsn = tsn/1.5;
			targParams.getParameter("Signal to noise cutoff").setValue(tsn);
			
			//Adjust Semi-targeted "M/Z tolerance, ppm" - New value = Untargeted value*1.5		
			Double ts = (double) untParams.getParameter("M/Z tolerance, ppm").getValue();
			// Widens the semi-targeted tolerance, for example 10 ppm becomes 15 ppm.
			ts = ts*1.5;
			targParams.getParameter("M/Z tolerance, ppm").setValue(ts);
			
			//Prepare message
			String msgStr = "<HTML><B>Parameters adjusted based on the new \"Minimum base peak intensity for the feature\" value:</B>"+
				"<BR>Discovery \"Exclude peaks below intensity\" - <B>"+ClusterFinderConfiguration.getIntensityFormat().format(untExIntensity)+"</B>"+
				"<BR>Semi-targeted \"Minimum base peak intensity for the feature\" - <B>"+ClusterFinderConfiguration.getIntensityFormat().format(targMinBasePeak)+"</B>"+
				"<BR>Semi-targeted \"Exclude peaks below intensity\" - <B>"+ClusterFinderConfiguration.getIntensityFormat().format(targExIntensity)+"</B>"+
				"<BR>Semi-targeted \"Signal to noise cutoff\" - <B>"+ClusterFinderConfiguration.getPpmFormat().format(tsn)+"</B>"+
				"<BR>Semi-targeted \"M/Z tolerance, ppm\" - <B>"+ClusterFinderConfiguration.getPpmFormat().format(ts)+
				"<HR>These are suggested values and you may adjust them later to better tune the analysis.";
						
			// The adjusted sets are loaded back into their panels so the dialog shows the new
			// values before the summary message appears.
			prefPanels.get(SettingsClassMap.UNTARGETED_IROA).loadParameters(untParams);
			prefPanels.get(SettingsClassMap.TARGETED_IROA).loadParameters(targParams);
			
			MessageDialogs.a(msgStr, this);
		}
	}
	
	/**
	 * If the user changes untargeted minimum intensity value, we should 
	 * adjust other numbers based on it. This method is invoked by the child
	 * parameters.
	 */
	@Override
	public void parameterChanged(ParameterChangeEvent e) {	
		// Loading or resetting panels sets values programmatically, so those changes must not
		// count as user edits.
		if (!suppressParameterEvents) {
			if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
				ParameterSet untParams = prefPanels.get(SettingsClassMap.UNTARGETED_IROA).getModuleParameters();
				if (e.getParentModule().equals(SettingsClassMap.UNTARGETED_IROA)) {
					// Only an edit of the untargeted minimum base peak value marks the dependent
					// cutoffs for adjustment; the adjustment itself happens on the next save.
					if (e.getParameter().equals(untParams.getParameter("Minimum base peak intensity for the feature"))) {
						adjustIntensityCutoffsBasedOnUntargetedBasePeakValue = true;
					}
				}
			}
		}
	}
	
	/**
	 * Override paint and do not allow repaint until all parameters are loaded
	 */
	@Override
	public void paint(Graphics g) {
		// Skipping painting during a reload avoids drawing half-updated panels; revalidate and
		// repaint after the reload show the final state.
		if (!suppressRepaint)
			super.paint(g);	
	}
}
