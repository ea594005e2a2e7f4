/*
 * Moves the chosen data files into one sample picked from the design. The combo box lists the
 * design's samples in sorted order and starts on the sample of the first file. Assign passes the
 * choice to the static reassignSample, which runs against the current project's design, and then
 * closes the dialog. reassignSample takes each file out of every sample of the design and puts it
 * into the chosen one. It then fires a single change event. Cancel, Escape and the close box only
 * dispose the dialog.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.SampleLabelRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Moves the selected data files to another sample of the design: the files leave the samples
 * they belonged to and are attached to the chosen one.
 */
public class ReassignSampleDialog extends JDialog {

	private static final long serialVersionUID = -6450017946523470236L;
	private static final Icon sampleIcon = SwingComponents.loadSizedIcon("editSample", 32);

	/**
	 * Kept by reference; its size feeds the label, its first element picks the starting sample,
	 * and the whole collection is moved on Assign.
	 */
	private final Collection<DataFile> dataFiles;
	private JComboBox<ExperimentalSample> sampleComboBox;

	public ReassignSampleDialog(Collection<DataFile> dataFiles) {
		super();
		this.dataFiles = dataFiles;
		setTitle(ClusterFinderCommand.REASSIGN_SAMPLE_FOR_SELECTED_DATA_FILES_COMMAND.getName());
		setIconImage(((ImageIcon) sampleIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel samplePanel = new JPanel(new BorderLayout(5, 5));
		samplePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		samplePanel.add(new JLabel("New sample for " + dataFiles.size() + " data file(s):"), BorderLayout.NORTH);
		// Built from the design's samples when the dialog is created.
		sampleComboBox = new JComboBox<>(new SortedComboBoxModel<>(
				ClusterFinderCore.getCurrentProject().getExperimentDesign().getSamples()));
		// The renderer only changes how a sample is shown; the items stay ExperimentalSample
		// objects, so the cast in assign holds.
		sampleComboBox.setRenderer(new SampleLabelRenderer());
		// Preselect the sample of the first file.
		if (!dataFiles.isEmpty())
			sampleComboBox.setSelectedItem(dataFiles.iterator().next().getParentSample());
		samplePanel.add(sampleComboBox, BorderLayout.CENTER);
		getContentPane().add(samplePanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton assignButton = new JButton("Assign sample");
		assignButton.addActionListener(e -> assign());
		buttonPanel.add(assignButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		// The button is already inside the dialog here, so this returns the dialog's root pane for
		// the Escape key and the default button.
		JRootPane rootPane = SwingUtilities.getRootPane(assignButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(assignButton);
		pack();
	}

	private void assign() {
		// Null when nothing is selected, for instance when the design has no samples.
		ExperimentalSample sample = (ExperimentalSample) sampleComboBox.getSelectedItem();
		if (sample == null) {
			// Returns without disposing, so the user can still pick a sample.
			MessageDialogs.showWarning("Please select a sample", this);
			return;
		}
		reassignSample(ClusterFinderCore.getCurrentProject().getExperimentDesign(), dataFiles, sample);
		dispose();
	}

	/**
	 * Detaches every file from the samples of the design and attaches it to the given sample; the
	 * design's listeners are told once.
	 */
	static void reassignSample(ExperimentDesign design, Collection<DataFile> files, ExperimentalSample sample) {
		// Every design sample gives up the file, the target included, before the file is added to
		// the target. Example: a file held by S1 and S2 and moved to S2 is removed from both and
		// then added to S2 once.
		for (DataFile file : files) {
			for (ExperimentalSample designSample : design.getSamples())
				designSample.removeDataFile(file);
			sample.addDataFile(file);
		}
		// Fired once after the whole loop, not once per file. It fires even when files is empty.
		design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
	}
}
