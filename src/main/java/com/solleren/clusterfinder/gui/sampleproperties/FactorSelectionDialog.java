/*
 * Shows a modal list of the current project's design factors and deletes the ones the user picks.
 * The list is filled once, when the dialog is built, and the user can pick several factors.
 * "Delete selected" checks that something is picked and asks for a yes before it calls
 * deleteFactors and closes the dialog. Cancel and the Escape key close the dialog and change
 * nothing. While deleteFactors removes the factors it holds back the design's events, then fires a
 * single event once all are gone.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Chooses factors of the experiment design to delete; the "Sample type" factor is not offered.
 * The samples lose their levels of the deleted factors.
 */
public class FactorSelectionDialog extends JDialog {

	private static final long serialVersionUID = 4528109362147063517L;
	/**
	 * Loaded once for all instances; the cast at the window icon line needs loadSizedIcon to
	 * return an ImageIcon.
	 */
	private static final Icon deleteFactorIcon = SwingComponents.loadSizedIcon("deleteFactor", 32);

	private JList<ExperimentDesignFactor> factorList;

	public FactorSelectionDialog(ExperimentDesignFactor selectedFactor) {
		super();
		setTitle("Delete factors");
		setIconImage(((ImageIcon) deleteFactorIcon).getImage());
		// Blocks input to the application's other windows until the dialog is closed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setPreferredSize(new Dimension(350, 300));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JLabel header = new JLabel("Factors to delete:");
		header.setBorder(new EmptyBorder(10, 10, 5, 10));
		getContentPane().add(header, BorderLayout.NORTH);

		// The factors are read when the dialog is built, so factors added to the design later are
		// not shown. The sample type factor is left out by equals against
		// ControlLevel.getSampleTypeFactor().
		ExperimentDesignFactor[] factors = ClusterFinderCore.getCurrentProject().getExperimentDesign().getFactors().stream()
				.filter(f -> !f.equals(ControlLevel.getSampleTypeFactor()))
				.toArray(ExperimentDesignFactor[]::new);
		factorList = new JList<>(factors);
		factorList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The true argument scrolls the list to the preselected factor. A factor that is not in
		// the list, such as the sample type factor, leaves nothing selected.
		if (selectedFactor != null)
			factorList.setSelectedValue(selectedFactor, true);
		JScrollPane scrollPane = new JScrollPane(factorList);
		scrollPane.setBorder(new EmptyBorder(0, 10, 0, 10));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton deleteButton = new JButton("Delete selected");
		deleteButton.addActionListener(e -> deleteSelected());
		buttonPanel.add(deleteButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		// Escape is bound on the dialog's root pane with WHEN_IN_FOCUSED_WINDOW, so it closes the
		// dialog whichever component has focus.
		JRootPane rootPane = SwingUtilities.getRootPane(deleteButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
	}

	private void deleteSelected() {
		List<ExperimentDesignFactor> selected = factorList.getSelectedValuesList();
		// Pressing the button with nothing selected does nothing, and no confirmation is shown.
		if (selected.isEmpty())
			return;
		if (MessageDialogs.showConfirm("Delete selected factor(s) from the experiment design?\n(NO UNDO!)", this) != JOptionPane.YES_OPTION)
			return;
		// The design is fetched again from the current project at click time, not kept from
		// construction.
		deleteFactors(ClusterFinderCore.getCurrentProject().getExperimentDesign(), selected);
		dispose();
	}

	/**
	 * Removes the factors from the design; the listeners are told once.
	 */
	static void deleteFactors(ExperimentDesign design, Collection<ExperimentDesignFactor> factors) {
		design.setSuppressEvents(true);
		try {
			// If a removal throws, the finally block still lifts the suppression, but the
			// exception skips the single event below.
			factors.forEach(design::removeFactor);
		} finally {
			design.setSuppressEvents(false);
		}
		// Fired after suppression is lifted, so listeners get one event for any number of removed
		// factors.
		design.fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
	}
}
