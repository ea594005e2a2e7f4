/*
 * Modal dialog that shows the active assay's compound-identification parameters in an editable
 * ParameterPanel. Its run button's clicks go to the BinSelectionHandler passed in. During
 * construction it looks up the current project's active assay, loads that assay's COMPOUND_ID
 * parameter set into the panel, and puts the panel's module parameters back into the assay's
 * parameter map. When there is no project or no active assay, no panel is built: the dialog shows
 * only its buttons, and preferencesPanel stays null.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ParameterChangeEvent;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.preferences.ParameterPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Identification workflow parameters dialog
 * 
 */
public class IdentificationParametersDialog extends JDialog implements ParameterChangeListener, ActionListener {

	private static final long serialVersionUID = -2593284141093927587L;

	private final static Icon identificationIcon = SwingComponents.loadSizedIcon("idWorkflow", 24);

	private JButton btnSavePreferences;

	/**
	 * Receives the run button's action events.
	 */
	private BinSelectionHandler parentPanel;

	private ParameterSet idPrefs;

	private ParameterPanel preferencesPanel;
	
	/**
	 * Create the dialog.
	 */
	public IdentificationParametersDialog(final BinSelectionHandler parentPanel) {
		setTitle("Compound identification parameters");
		setIconImage(((ImageIcon)identificationIcon).getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setSize(new Dimension(640, 400));
		setPreferredSize(new Dimension(640, 400));
		setMinimumSize(new Dimension(640, 200));
		getContentPane().setLayout(new BorderLayout(0, 0));

		this.parentPanel = parentPanel;

		final JPanel buttonsPanel = new JPanel();
		((FlowLayout) buttonsPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		// Runs before the buttons are created. JDialog.add forwards the panel's scroll pane to the
		// content pane's CENTER, while the buttons sit at SOUTH.
		this.initPreferencesPanel();
		
		final JButton btnCancel = new JButton("Cancel");
		buttonsPanel.add(btnCancel);

		btnSavePreferences = new JButton(ClusterFinderCommand.RUN_ID_WORKFLOW.getName());
		SwingComponents.applyFontAndColor(btnSavePreferences, null, Font.BOLD);
		btnSavePreferences.setActionCommand(ClusterFinderCommand.RUN_ID_WORKFLOW.getName());
		// Clicks go to parentPanel, not to this dialog; this class's own actionPerformed and
		// parameterChanged do nothing.
		btnSavePreferences.addActionListener(parentPanel);
		buttonsPanel.add(btnSavePreferences);

		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final ActionListener escAction = new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent actionEvent )
			{
				dispose();
			}
		};
		btnCancel.addActionListener(escAction);

		final JRootPane rootPane = SwingUtilities.getRootPane(btnSavePreferences);
		rootPane.registerKeyboardAction(escAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton( btnSavePreferences );
		
		pack();

	}
	
	/**
	 * Label and action command change together, so the listener then receives this text, not
	 * RUN_ID_WORKFLOW's name, as the command.
	 */
	public void setSaveButtonText(final String text) {
		btnSavePreferences.setText(text);
		btnSavePreferences.setActionCommand(text);
	}


	private void initPreferencesPanel()
	{

		// Either early return below leaves idPrefs and preferencesPanel null.
		ClusterFinderProject proj = ClusterFinderCore.getCurrentProject();

		if (proj == null)
			return;
		if(proj.getActiveAssay() == null)
			return;

		AssayPreferences assayPrefs = proj.getAssayPreferences(proj.getActiveAssay());

		preferencesPanel = new ParameterPanel( SettingsClassMap.COMPOUND_ID, this );

		idPrefs = assayPrefs.getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		
		preferencesPanel.loadParameters( idPrefs );

		// Stores the panel's module parameters in the assay's map under the panel's settings key.
		// When that key is COMPOUND_ID, this replaces the entry read above.
		assayPrefs.getParametersMap().put(preferencesPanel.getSettingsClassMap(), preferencesPanel.getModuleParameters());

		add(new JScrollPane(preferencesPanel), BorderLayout.CENTER);

	}
	

	/**
	 * Returns a new list holding the panel's validation errors, so callers can change it without
	 * affecting the panel. An empty list means the panel reported no errors.
	 */
	public Collection<String> getPreferenceNames() {
		
		final ArrayList<String> idPreferenceNames = new ArrayList<String>();
		idPreferenceNames.addAll(preferencesPanel.getValidationErrors());
		return idPreferenceNames;
	}

	@Override
	public void parameterChanged(ParameterChangeEvent evt) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}	
}
