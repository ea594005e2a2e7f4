package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Bar above the sample table for choosing the samples an analysis uses: how many of the design's
 * samples are enabled, and buttons that enable, disable or invert samples, edit their design or
 * the reference samples. The buttons send their commands to the listener.
 */
public class SampleFilterPanel extends JPanel {

	private static final long serialVersionUID = -1570524604127734718L;

	private static final Icon enableIcon = SwingComponents.loadSizedIcon("checkboxFull", 24);
	private static final Icon disableIcon = SwingComponents.loadSizedIcon("checkboxEmpty", 24);
	private static final Icon invertIcon = SwingComponents.loadSizedIcon("invertSelection", 24);
	private static final Icon editDesignIcon = SwingComponents.loadSizedIcon("editDesignSubset", 24);
	private static final Icon referenceIcon = SwingComponents.loadSizedIcon("switchToLtrs", 24);

	private JLabel sampleCountLabel;
	/**
	 * Every button is kept so that update can enable or disable them all together.
	 */
	private Collection<JButton> buttons = new ArrayList<>();

	public SampleFilterPanel(ActionListener listener) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 2));
		// These commands match those of the table's popup menu, so one listener can serve both.
		addButton(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND, enableIcon, listener);
		addButton(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND, disableIcon, listener);
		addButton(ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND, invertIcon, listener);
		addButton(ClusterFinderCommand.EDIT_DESIGN_FOR_SELECTED_SAMPLES_COMMAND, editDesignIcon, listener);
		addButton(ClusterFinderCommand.SHOW_REFERENCE_SAMPLES_EDIT_DIALOG_COMMAND, referenceIcon, listener);
		sampleCountLabel = new JLabel();
		add(sampleCountLabel);
		// The panel starts in the no-project state: buttons disabled and the count blank.
		update(null, null);
	}

	private void addButton(ClusterFinderCommand command, Icon icon, ActionListener listener) {
		buttons.add(SwingComponents.createButtonWithTooltip(this, null, icon, listener, command.getName(), command.getName()));
	}

	/**
	 * Shows the sample counts of the project's design; without a project the buttons are disabled.
	 */
	public void update(ClusterFinderProject project, AssayMethod assay) {
		buttons.forEach(b -> b.setEnabled(project != null));
		if (project == null) {
			sampleCountLabel.setText("");
			return;
		}
		Collection<ExperimentalSample> samples = project.getExperimentDesign().getSamples();
		// The count covers the whole design, not the rows the table filter shows; for example 9 of
		// 12 enabled gives "9 of 12 samples enabled".
		long enabled = samples.stream().filter(ExperimentalSample::isEnabled).count();
		sampleCountLabel.setText(enabled + " of " + samples.size() + " samples enabled");
	}

	public void setPanelVisible(boolean visible) {
		setVisible(visible);
		// Revalidating lets the parent layout give back or take the space of the bar.
		revalidate();
	}
}
