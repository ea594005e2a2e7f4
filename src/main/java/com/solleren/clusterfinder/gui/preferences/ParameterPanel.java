package com.solleren.clusterfinder.gui.preferences;

import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Edits one parameter set (one settings class of main.config.modules): one row per parameter,
 * each drawn by the parameter's own gui. Values typed in the rows reach the parameters only when
 * getValidationErrors checks them; each row applies its value if the parameter accepts it and
 * reports an error otherwise. The listener given at construction is registered with the
 * parameters shown.
 */
public class ParameterPanel extends JPanel {

	private static final long serialVersionUID = -1871620360232451954L;

	private final SettingsClassMap settingsClassMap;
	private final ParameterChangeListener listener;
	/**
	 * The guis are kept in the order shown; getValidationErrors walks this list.
	 */
	private final List<ParameterGui> parameterGuis = new ArrayList<ParameterGui>();
	private ParameterSet moduleParameters;

	/**
	 * Starts with the module's defaults (coded defaults overlaid by the saved ones).
	 */
	public ParameterPanel(SettingsClassMap settingsClassMap, ParameterChangeListener listener) {
		this.settingsClassMap = settingsClassMap;
		this.listener = listener;
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new GridBagLayout());
		// settingsClassMap must be set before this call, because the defaults are built from it.
		loadParameters(null);
	}

	/**
	 * Shows the given set, which the panel then edits in place; null shows the module's defaults.
	 */
	public void loadParameters(ParameterSet parameters) {
		if (parameters == null)
			parameters = AssayPreferences.createDefaultParameters(settingsClassMap);
		// The listener is detached from the previous set before the switch, so edits to a set no
		// longer shown do not reach it.
		if (moduleParameters != null)
			moduleParameters.getAllParameters().forEach(p -> p.removeListener(listener));
		moduleParameters = parameters;

		// Rows and parameterGuis are cleared together so they stay in step; otherwise validation
		// would also apply the values of rows that were removed.
		removeAll();
		parameterGuis.clear();
		int row = 0;
		for (Parameter parameter : parameters.getAllParameters()) {
			ParameterGui gui = parameter.getGuiComponent();
			gui.addParameterListener(listener);
			GridBagConstraints gbc_gui = new GridBagConstraints();
			gbc_gui.anchor = GridBagConstraints.EAST;
			gbc_gui.gridx = 0;
			gbc_gui.gridy = row++;
			// Every ParameterGui must be a Component; any other kind fails with a
			// ClassCastException here.
			add((Component) gui, gbc_gui);
			parameterGuis.add(gui);
		}
		// The filler row takes the spare height, keeping the rows at the top.
		GridBagConstraints gbc_filler = new GridBagConstraints();
		gbc_filler.weighty = 1.0;
		gbc_filler.gridx = 0;
		gbc_filler.gridy = row;
		add(Box.createGlue(), gbc_filler);
		// The children changed, so layout and painting have to be redone for the new rows to
		// appear.
		revalidate();
		repaint();
	}

	public ParameterSet getModuleParameters() {
		return moduleParameters;
	}

	public SettingsClassMap getSettingsClassMap() {
		return settingsClassMap;
	}

	/**
	 * Checks every row and writes each accepted value to its parameter. An empty result means all
	 * values were accepted; otherwise one message per refused value, and those parameters keep
	 * their previous values.
	 */
	public Collection<String> getValidationErrors() {
		Collection<String> errors = new ArrayList<String>();
		for (ParameterGui gui : parameterGuis) {
			// The loop goes on past a refused value, so all errors are reported in one pass.
			try {
				String error = gui.validateAndApplyChanges();
				if (error != null)
					errors.add(error);
			} catch (NumberFormatException e) {
				// Non-numeric text turns into a message naming the parameter and the text typed,
				// instead of an exception.
				errors.add("Parameter " + gui.getParameter().getName() + ": \"" + gui.getStringValue() + "\" is not a number");
			}
		}
		return errors;
	}
}
