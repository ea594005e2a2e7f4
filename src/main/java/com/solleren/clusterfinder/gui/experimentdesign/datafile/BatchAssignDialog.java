/*
 * Lets the user give one batch to the samples of the chosen data files. The constructor fills an
 * editable combo box with the names of the design's existing batch levels. Assign passes the
 * trimmed text to the static assignBatch, which runs against the current project's design, and
 * then closes the dialog. Cancel, Escape and the window's close box only dispose it, so the design
 * stays unchanged. Enter presses Assign because it is the default button.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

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
 * Assigns a batch to the samples of the selected data files. The batch is a level of the design's
 * "Batch" factor: an existing level is chosen or a new name typed; the factor and the level are
 * created when the design does not have them yet.
 */
public class BatchAssignDialog extends JDialog {

	private static final long serialVersionUID = 2087735226143915820L;
	/**
	 * Loaded once when the class loads and shared by every dialog; the constructor casts it to
	 * ImageIcon, so the loader must return one.
	 */
	private static final Icon batchIcon = SwingComponents.loadSizedIcon("assignBatch", 32);

	/**
	 * Kept by reference and read again when Assign is pressed; its size only feeds the label text.
	 */
	private final Collection<DataFile> dataFiles;
	private JComboBox<String> batchComboBox;

	public BatchAssignDialog(Collection<DataFile> dataFiles) {
		super();
		this.dataFiles = dataFiles;
		setTitle(ClusterFinderCommand.ASSIGN_BATCH_FOR_SELECTED_DATA_FILES_COMMAND.getName());
		setIconImage(((ImageIcon) batchIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel batchPanel = new JPanel(new BorderLayout(5, 5));
		batchPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		batchPanel.add(new JLabel("Batch for the samples of " + dataFiles.size() + " data file(s):"), BorderLayout.NORTH);
		batchComboBox = new JComboBox<>();
		// Editable so that a batch name not yet in the design can be typed; the list only offers
		// levels that already exist.
		batchComboBox.setEditable(true);
		// Read from the current project when the dialog is built; with no Batch factor yet, the
		// list starts empty and the user has to type a name.
		ExperimentDesignFactor batchFactor = ClusterFinderCore.getCurrentProject().getExperimentDesign()
				.getFactorByName(StandardFactors.BATCH.getName());
		if (batchFactor != null)
			batchFactor.getLevels().forEach(level -> batchComboBox.addItem(level.getName()));
		batchPanel.add(batchComboBox, BorderLayout.CENTER);
		getContentPane().add(batchPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton assignButton = new JButton("Assign batch");
		assignButton.addActionListener(e -> assign());
		buttonPanel.add(assignButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		// The button is already in the content pane here, so this finds the dialog's own root
		// pane; doing it before the button is added would find none.
		JRootPane rootPane = SwingUtilities.getRootPane(assignButton);
		// Escape anywhere in the dialog closes it just as Cancel does.
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(assignButton);
		pack();
	}

	private void assign() {
		// The editor's item is read instead of the selected item, so text the user typed but never
		// committed with Enter still counts.
		Object item = batchComboBox.getEditor().getItem();
		// A null item becomes empty and the text is trimmed, so "  B2 " is stored as "B2" and a
		// name of only spaces is refused.
		String batchName = item == null ? "" : item.toString().trim();
		if (batchName.isEmpty()) {
			// Returns without disposing, so the user can correct the name in the still open
			// dialog.
			MessageDialogs.showWarning("Batch name can not be empty", this);
			return;
		}
		// The design is fetched again at press time, not taken from the constructor.
		assignBatch(ClusterFinderCore.getCurrentProject().getExperimentDesign(), dataFiles, batchName);
		dispose();
	}

	/**
	 * Gives the samples of the files the batch level with this name, creating the "Batch" factor
	 * and the level if needed. Files without a sample are skipped. The design's listeners are told
	 * once.
	 */
	static void assignBatch(ExperimentDesign design, Collection<DataFile> files, String batchName) {
		ExperimentDesignFactor batchFactor = design.getFactorByName(StandardFactors.BATCH.getName());
		// Remembered because the notification at the end depends on whether anything new was
		// created.
		boolean newFactor = batchFactor == null;
		if (newFactor)
			batchFactor = new ExperimentDesignFactor(StandardFactors.BATCH.getName());

		ExperimentDesignLevel level = batchFactor.getLevelByName(batchName);
		boolean newLevel = level == null;
		if (newLevel) {
			level = new ExperimentDesignLevel(batchName);
			// The new level goes into the factor first, so the factor already holds it when it is
			// added to the design.
			batchFactor.addLevel(level);
		}

		// Example: files A and B in sample S1 and file C with no sample map to S1, S1, null; the
		// filter drops the null, and the TreeSet keeps S1 once, so S1 gets the level a single
		// time. The TreeSet relies on the samples' natural ordering.
		Set<ExperimentalSample> samples = files.stream()
				.map(DataFile::getParentSample)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(TreeSet::new));
		for (ExperimentalSample sample : samples)
			sample.addDesignLevel(level);

		// Adding the factor again refreshes the complete design subset with the new level; both
		// paths fire the design event.
		if (newFactor || newLevel)
			design.addFactor(batchFactor);
		else
			design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
	}
}
