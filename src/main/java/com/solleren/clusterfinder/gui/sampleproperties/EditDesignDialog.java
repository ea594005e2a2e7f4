/*
 * Modal dialog that applies the levels chosen per factor to every sample passed in, then fires one
 * design change event; a factor left at the no-level entry is not touched. LevelSelectionPanel
 * builds one combo box per ordered factor, each with a null entry labelled by caller-supplied
 * text, and returns only the non-null selections. AddSampleDialog reuses the panel with an empty
 * label. Save calls applyLevels and closes; Cancel and Escape close without changes.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Sets the level of one or more factors for all selected samples at once; factors left at
 * "(no change)" keep each sample's own level.
 */
public class EditDesignDialog extends JDialog {

	private static final long serialVersionUID = -3671286027195880123L;
	private static final Icon editDesignIcon = SwingComponents.loadSizedIcon("editDesignSubset", 32);

	/**
	 * The caller's collection is kept as the same reference and is read again when Save is
	 * pressed.
	 */
	private final Collection<ExperimentalSample> samples;
	private LevelSelectionPanel levelPanel;

	public EditDesignDialog(Collection<ExperimentalSample> samples) {
		super();
		this.samples = samples;
		setTitle(ClusterFinderCommand.EDIT_DESIGN_FOR_SELECTED_SAMPLES_COMMAND.getName());
		setIconImage(((ImageIcon) editDesignIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JLabel header = new JLabel("Design levels for " + samples.size() + " selected sample(s)");
		header.setBorder(new EmptyBorder(10, 10, 0, 10));
		getContentPane().add(header, BorderLayout.NORTH);
		// "(no change)" labels each chooser's null entry, which getSelectedLevels leaves out.
		levelPanel = new LevelSelectionPanel(ClusterFinderCore.getCurrentProject().getExperimentDesign(), "(no change)");
		getContentPane().add(levelPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton saveButton = new JButton("Save");
		// Save closes the dialog whatever was chosen, including when every factor was left at no
		// change.
		saveButton.addActionListener(e -> {
			applyLevels(ClusterFinderCore.getCurrentProject().getExperimentDesign(), samples, levelPanel.getSelectedLevels());
			dispose();
		});
		buttonPanel.add(saveButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(saveButton);
		pack();
	}

	/**
	 * Gives every sample each of the levels (for the level's factor); the design's listeners are
	 * told once.
	 */
	static void applyLevels(ExperimentDesign design, Collection<ExperimentalSample> samples, Collection<ExperimentDesignLevel> levels) {
		// When nothing is chosen no event fires, so listeners are not told of a change that did
		// not happen.
		if (levels.isEmpty())
			return;
		// Each chosen level is passed to addDesignLevel for each sample; two samples with levels
		// from two factors make four calls, followed by a single event.
		for (ExperimentalSample sample : samples)
			levels.forEach(sample::addDesignLevel);
		design.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
	}

	/**
	 * One level chooser per factor of the design; the first entry of each chooser (shown with the
	 * given text) chooses no level.
	 */
	static class LevelSelectionPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * There is one combo box per factor, in the order of design.getOrderedFactors(), and index
		 * 0 of each holds null.
		 */
		private final List<JComboBox<ExperimentDesignLevel>> levelComboBoxes = new ArrayList<>();

		LevelSelectionPanel(ExperimentDesign design, String noLevelText) {
			super(new GridBagLayout());
			setBorder(new EmptyBorder(10, 10, 10, 10));
			// row advances once per factor, so a factor's label (column 0) and chooser (column 1)
			// share one GridBag row.
			int row = 0;
			for (ExperimentDesignFactor factor : design.getOrderedFactors()) {
				GridBagConstraints labelConstraints = new GridBagConstraints();
				labelConstraints.anchor = GridBagConstraints.EAST;
				labelConstraints.insets = new Insets(0, 0, 5, 5);
				labelConstraints.gridx = 0;
				labelConstraints.gridy = row;
				add(new JLabel(factor.getName()), labelConstraints);

				JComboBox<ExperimentDesignLevel> comboBox = new JComboBox<>();
				// The null item is the no-level choice, and a fresh combo box's selection starts
				// at null, which is this entry.
				comboBox.addItem(null);
				factor.getLevels().forEach(comboBox::addItem);
				comboBox.setRenderer(new DefaultListCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
							boolean cellHasFocus) {
						// Only the text shown for null is replaced; levels render through their
						// toString.
						return super.getListCellRendererComponent(list, value == null ? noLevelText : value, index, isSelected,
								cellHasFocus);
					}
				});
				GridBagConstraints comboConstraints = new GridBagConstraints();
				comboConstraints.fill = GridBagConstraints.HORIZONTAL;
				// weightx 1.0 gives the choosers the panel's extra width, while the labels stay at
				// their preferred size.
				comboConstraints.weightx = 1.0;
				comboConstraints.insets = new Insets(0, 0, 5, 0);
				comboConstraints.gridx = 1;
				comboConstraints.gridy = row++;
				add(comboBox, comboConstraints);
				levelComboBoxes.add(comboBox);
			}
		}

		/**
		 * Selects the level in the chooser of its factor.
		 */
		void selectLevel(ExperimentDesignLevel level) {
			for (JComboBox<ExperimentDesignLevel> comboBox : levelComboBoxes) {
				// Index 0 is skipped because it is the null entry. The comparison is by identity,
				// so a different level object with the same name is not selected.
				for (int i = 1; i < comboBox.getItemCount(); i++) {
					if (comboBox.getItemAt(i) == level)
						comboBox.setSelectedIndex(i);
				}
			}
		}

		Collection<ExperimentDesignLevel> getSelectedLevels() {
			// Choosers left at the null entry are dropped, so the result holds at most one level
			// per factor and may be empty.
			return levelComboBoxes.stream()
					.map(c -> (ExperimentDesignLevel) c.getSelectedItem())
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
		}
	}
}
