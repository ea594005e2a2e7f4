/*
 * Modal dialog that collects a sample id, a name and an optional level per design factor, then
 * adds the sample to the current project's experiment design. The constructor proposes the next id
 * and tries to preselect the regular sample level. The Add button, also triggered by Enter, runs
 * addSample, which trims the fields, gathers all validation errors into one warning, and builds
 * the sample and closes only when there are none. The static helpers take the design as a
 * parameter and use no dialog state.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.utils.NameUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds a sample to the current project's design: its id (the next free one is proposed), its
 * name and its level for each factor. A sample without a sample type level is a regular sample.
 */
public class AddSampleDialog extends JDialog {

	private static final long serialVersionUID = 8420197761253030812L;
	private static final Icon addSampleIcon = SwingComponents.loadSizedIcon("addSample", 32);

	private JTextField idTextField;
	private JTextField nameTextField;
	/**
	 * This is the chooser shared with EditDesignDialog, built here with an empty text for its
	 * no-level entry.
	 */
	private EditDesignDialog.LevelSelectionPanel levelPanel;

	public AddSampleDialog() {
		super();
		setTitle(ClusterFinderCommand.ADD_SAMPLE_DIALOG_COMMAND.getName());
		setIconImage(((ImageIcon) addSampleIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		ExperimentDesign design = ClusterFinderCore.getCurrentProject().getExperimentDesign();

		JPanel fieldsPanel = new JPanel(new GridLayout(2, 2, 5, 5));
		fieldsPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
		fieldsPanel.add(new JLabel("Sample ID"));
		// The field is prefilled with the proposed id, but the user may overwrite it, and only the
		// typed value is validated.
		idTextField = new JTextField(nextSampleId(design), 25);
		fieldsPanel.add(idTextField);
		fieldsPanel.add(new JLabel("Sample name"));
		nameTextField = new JTextField(25);
		fieldsPanel.add(nameTextField);
		getContentPane().add(fieldsPanel, BorderLayout.NORTH);

		levelPanel = new EditDesignDialog.LevelSelectionPanel(design, "");
		// selectLevel matches by identity, so this only has an effect when one of the design's
		// factors holds that very level object.
		levelPanel.selectLevel(ControlLevel.SAMPLE_LEVEL);
		getContentPane().add(levelPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton addButton = new JButton("Add sample");
		addButton.addActionListener(e -> addSample());
		buttonPanel.add(addButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		// This is the dialog's own root pane, so Escape closes the dialog from any focused field
		// and Enter presses Add.
		JRootPane rootPane = SwingUtilities.getRootPane(addButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(addButton);
		pack();
	}

	private void addSample() {
		ExperimentDesign design = ClusterFinderCore.getCurrentProject().getExperimentDesign();
		// Surrounding spaces are dropped before validation, so " S0002 " is checked and stored as
		// "S0002".
		String id = idTextField.getText().trim();
		String name = nameTextField.getText().trim();
		Collection<String> errors = validateSample(design, id, name);
		if (!errors.isEmpty()) {
			// Each error is shown on its own line in one warning, and the dialog stays open so the
			// input can be corrected.
			MessageDialogs.showWarning(StringUtils.join(errors, "\n"), this);
			return;
		}
		addSample(design, id, name, levelPanel.getSelectedLevels());
		dispose();
	}

	/**
	 * The id after the highest one of the design; "S0001" for an empty design.
	 */
	static String nextSampleId(ExperimentDesign design) {
		// The empty case comes first because an empty design has no last sample whose id could be
		// incremented.
		if (design.getSamples().isEmpty())
			return NameUtils.padIdentifier("S", 1, 5);
		return NameUtils.nextIdentifier(design.getLastSample().getSampleId());
	}

	/**
	 * Id and name must be given and must not be used by another sample of the design.
	 */
	static Collection<String> validateSample(ExperimentDesign design, String id, String name) {
		Collection<String> errors = new ArrayList<>();
		// The id and name checks are independent, so an empty id together with a taken name gives
		// two messages. Duplicates are exact, case-sensitive equals matches.
		if (id.isEmpty())
			errors.add("Sample ID can not be empty");
		else if (design.getSamples().stream().anyMatch(s -> s.getSampleId().equals(id)))
			errors.add("Sample with ID \"" + id + "\" already exists");
		if (name.isEmpty())
			errors.add("Sample name can not be empty");
		else if (design.getSamples().stream().anyMatch(s -> s.getName().equals(name)))
			errors.add("Sample with name \"" + name + "\" already exists");
		return errors;
	}

	/**
	 * Adds the sample with the levels to the design, which tells its listeners.
	 */
	static ExperimentalSample addSample(ExperimentDesign design, String id, String name, Collection<ExperimentDesignLevel> levels) {
		ExperimentalSample sample = new ExperimentalSample(id, name);
		levels.forEach(sample::addDesignLevel);
		// When no control level was chosen, the sample falls back to ControlLevel.SAMPLE_LEVEL and
		// counts as a regular sample.
		if (sample.getControlLevel() == null)
			sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
		// The sample has all its levels before design.addSample, so listeners see it complete.
		design.addSample(sample);
		return sample;
	}
}
