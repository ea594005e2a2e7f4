package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.SamplePropertyRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ControlLevel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Chooses which of the reference samples kept in the database belong to the project's design: a
 * ticked sample that the design lacks is added, an unticked one that it has is removed. The apply
 * button sends EDIT_REFERENCE_SAMPLES_COMMAND to the listener, which reads the two lists.
 */
public class ReferenceSamplesDialog extends JDialog {

	private static final long serialVersionUID = -2710853612346270915L;
	private static final Icon referenceIcon = SwingComponents.loadSizedIcon("switchToLtrs", 32);

	/**
	 * These indexes follow the header order of the model; column 2 holds the sample name.
	 */
	private static final int INCLUDED_COLUMN = 0;
	private static final int SAMPLE_COLUMN = 1;

	private final ClusterFinderProject project;
	private DefaultTableModel model;
	private JTable table;

	public ReferenceSamplesDialog(ActionListener listener, ClusterFinderProject project) {
		super();
		this.project = project;
		setTitle("Reference samples");
		setIconImage(((ImageIcon) referenceIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setPreferredSize(new Dimension(480, 400));
		// The listener reads the lists after the dialog is hidden, so it is kept, not disposed.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		model = new DefaultTableModel(new Object[] { "In design", "Sample ID", "Sample name" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int column) {
				// Boolean gives the first column a check box; ExperimentalSample cells use the
				// renderer set below.
				return column == INCLUDED_COLUMN ? Boolean.class : column == SAMPLE_COLUMN ? ExperimentalSample.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the tick can change; the two lists are derived from the ticks alone.
				return column == INCLUDED_COLUMN;
			}
		};
		// Rows are built once per dialog; a reopened dialog refreshes only the ticks, not the set
		// of reference samples.
		for (ExperimentalSample reference : ControlLevel.getReferenceSamples())
			model.addRow(new Object[] { inDesign(reference) != null, reference, reference.getName() });
		table = new JTable(model);
		table.setDefaultRenderer(ExperimentalSample.class, new SamplePropertyRenderer(SortProperty.ID));
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton applyButton = new JButton("Apply");
		applyButton.setActionCommand(ClusterFinderCommand.EDIT_REFERENCE_SAMPLES_COMMAND.getName());
		applyButton.addActionListener(listener);
		buttonPanel.add(applyButton);

		ActionListener hideListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		cancelButton.addActionListener(hideListener);
		JRootPane rootPane = SwingUtilities.getRootPane(applyButton);
		rootPane.registerKeyboardAction(hideListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
	}

	/**
	 * Ticks the reference samples the design holds now, so a reopened dialog shows the current state.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// This overwrites ticks left by a cancelled visit, so unapplied changes are dropped on
			// reopening.
			for (int row = 0; row < model.getRowCount(); row++)
				model.setValueAt(inDesign((ExperimentalSample) model.getValueAt(row, SAMPLE_COLUMN)) != null, row, INCLUDED_COLUMN);
		}
		super.setVisible(visible);
	}

	/**
	 * The design's sample with the reference sample's id, or null.
	 */
	private ExperimentalSample inDesign(ExperimentalSample reference) {
		// Without a project nothing counts as in the design: every row starts unticked,
		// getAddedSamples returns all ticked rows and getRemovedSamples is always empty.
		if (project == null)
			return null;
		return project.getExperimentDesign().getSamples().stream()
				.filter(s -> s.getSampleId().equals(reference.getSampleId()))
				.findFirst().orElse(null);
	}

	/**
	 * Ticked reference samples the design does not hold yet.
	 */
	public Collection<ExperimentalSample> getAddedSamples() {
		Collection<ExperimentalSample> added = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			ExperimentalSample reference = (ExperimentalSample) model.getValueAt(row, SAMPLE_COLUMN);
			// The cell always holds a Boolean, since rows are built with one and only the check
			// box edits it.
			if ((Boolean) model.getValueAt(row, INCLUDED_COLUMN) && inDesign(reference) == null)
				added.add(reference);
		}
		return added;
	}

	/**
	 * The design's samples of the unticked reference samples.
	 */
	public Collection<ExperimentalSample> getRemovedSamples() {
		Collection<ExperimentalSample> removed = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			// The design's own sample object is collected, not the reference row object, because
			// the two match only by id.
			ExperimentalSample designSample = inDesign((ExperimentalSample) model.getValueAt(row, SAMPLE_COLUMN));
			if (!(Boolean) model.getValueAt(row, INCLUDED_COLUMN) && designSample != null)
				removed.add(designSample);
		}
		return removed;
	}
}
