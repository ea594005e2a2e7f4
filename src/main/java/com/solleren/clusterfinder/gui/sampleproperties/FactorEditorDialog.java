package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a factor of the experiment design (when opened without one) or edits one: its name and
 * its levels, which can be added, renamed and removed. A factor needs at least two levels. The
 * changes are made through the design's own methods, so its listeners hear of them; samples keep
 * their level when it is renamed and lose it when it is removed.
 */
public class FactorEditorDialog extends JDialog {

	private static final long serialVersionUID = -8273402164012873119L;
	private static final Icon factorIcon = SwingComponents.loadSizedIcon("editFactor", 32);
	private static final String NEW_LEVEL_NAME = "New level";

	private final ExperimentDesignFactor factor;
	private JTextField factorNameTextField;
	private DefaultTableModel levelModel;
	private JTable levelTable;
	/** The level each row was loaded from, null for rows added here; parallel to the rows. */
	private final List<ExperimentDesignLevel> rowLevels = new ArrayList<>();

	public FactorEditorDialog(ExperimentDesignFactor factor) {
		super();
		this.factor = factor;
		setTitle(factor == null ? "Add factor" : "Edit factor \"" + factor.getName() + "\"");
		setIconImage(((ImageIcon) factorIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setPreferredSize(new Dimension(400, 400));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel namePanel = new JPanel(new BorderLayout(5, 5));
		namePanel.setBorder(new EmptyBorder(10, 10, 5, 10));
		namePanel.add(new JLabel("Factor name"), BorderLayout.WEST);
		factorNameTextField = new JTextField(factor == null ? "" : factor.getName(), 20);
		namePanel.add(factorNameTextField, BorderLayout.CENTER);
		getContentPane().add(namePanel, BorderLayout.NORTH);

		// A single column and no rows; every row added or removed must be mirrored in rowLevels.
		levelModel = new DefaultTableModel(new Object[] { "Levels" }, 0);
		if (factor != null) {
			for (ExperimentDesignLevel level : factor.getLevels()) {
				levelModel.addRow(new Object[] { level.getName() });
				rowLevels.add(level);
			}
		}
		levelTable = new JTable(levelModel);
		levelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// An edit in progress is committed when the table loses focus, so its text reaches the
		// model.
		levelTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JPanel levelPanel = new JPanel(new BorderLayout(5, 5));
		levelPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
		levelPanel.add(new JScrollPane(levelTable), BorderLayout.CENTER);
		JPanel levelButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton addLevelButton = new JButton("Add level");
		addLevelButton.addActionListener(e -> addLevel());
		levelButtonPanel.add(addLevelButton);
		JButton removeLevelButton = new JButton("Remove level");
		removeLevelButton.addActionListener(e -> removeSelectedLevel());
		levelButtonPanel.add(removeLevelButton);
		levelPanel.add(levelButtonPanel, BorderLayout.SOUTH);
		getContentPane().add(levelPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton saveButton = new JButton("Save factor");
		saveButton.addActionListener(e -> save());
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
		pack();
	}

	/**
	 * Starts editing the name of the level.
	 */
	public void setLevel(ExperimentDesignLevel level) {
		// Matched with equals; a level not loaded into this dialog is ignored.
		int row = rowLevels.indexOf(level);
		if (row < 0)
			return;
		editRow(row);
	}

	/**
	 * Adds a row for a new level and starts editing its name.
	 */
	public void addLevel() {
		levelModel.addRow(new Object[] { NEW_LEVEL_NAME });
		// null marks a row whose level is still to be created.
		rowLevels.add(null);
		editRow(levelModel.getRowCount() - 1);
	}

	private void editRow(int row) {
		// The row is selected before editing so Remove level acts on it; scrolling shows a row
		// added at the bottom.
		levelTable.setRowSelectionInterval(row, row);
		levelTable.editCellAt(row, 0);
		levelTable.scrollRectToVisible(levelTable.getCellRect(row, 0, true));
	}

	private void removeSelectedLevel() {
		int row = levelTable.getSelectedRow();
		if (row < 0)
			return;
		// The edit is cancelled first, so its text is not written into the row that takes the
		// removed row's place.
		if (levelTable.isEditing())
			levelTable.getCellEditor().cancelCellEditing();
		levelModel.removeRow(row);
		// remove(int) removes by index, keeping rowLevels parallel to the model rows.
		rowLevels.remove(row);
	}

	private void save() {
		// A running edit is committed first so the typed name is in the model before it is read.
		if (levelTable.isEditing())
			levelTable.getCellEditor().stopCellEditing();
		String name = factorNameTextField.getText().trim();
		List<String> levelNames = new ArrayList<>();
		for (int row = 0; row < levelModel.getRowCount(); row++) {
			Object value = levelModel.getValueAt(row, 0);
			// A null cell counts as an empty name and fails validation.
			levelNames.add(value == null ? "" : value.toString().trim());
		}
		ExperimentDesign design = ClusterFinderCore.getCurrentProject().getExperimentDesign();
		Collection<String> errors = validateFactor(design, factor, name, levelNames);
		if (!errors.isEmpty()) {
			MessageDialogs.showWarning(StringUtils.join(errors, "\n"), this);
			return;
		}
		saveFactor(design, factor, name, rowLevels, levelNames);
		dispose();
	}

	/**
	 * The name must be given and not be used by another factor; the levels need at least two
	 * distinct, non-empty names.
	 */
	static Collection<String> validateFactor(ExperimentDesign design, ExperimentDesignFactor factor, String name,
			List<String> levelNames) {
		Collection<String> errors = new ArrayList<>();
		// The edited factor is excluded, so keeping its own name is no conflict; names must match
		// exactly.
		if (name.isEmpty())
			errors.add("Factor name can not be empty");
		else if (design.getFactors().stream().anyMatch(f -> f != factor && f.getName().equals(name)))
			errors.add("Factor \"" + name + "\" already exists");
		// The count includes empty and repeated rows, which are reported separately below.
		if (levelNames.size() < 2)
			errors.add("Factor should contain at least two levels");
		if (levelNames.stream().anyMatch(String::isEmpty))
			errors.add("Level name can not be empty");
		Set<String> seen = new HashSet<>();
		for (String levelName : levelNames) {
			// Empty names are reported once above and skipped here; each extra copy adds a
			// message, so a name given three times gives two.
			if (!levelName.isEmpty() && !seen.add(levelName))
				errors.add("Level \"" + levelName + "\" is listed twice");
		}
		return errors;
	}

	/**
	 * Makes the design's factor match the edited rows: originals.get(i) is the level row i was
	 * loaded from (null for a new row) and levelNames.get(i) its name now. Without a factor a new
	 * one is added to the design. A renamed factor is replaced by a new factor. Returns the factor
	 * the design holds afterwards.
	 */
	static ExperimentDesignFactor saveFactor(ExperimentDesign design, ExperimentDesignFactor factor, String name,
			List<ExperimentDesignLevel> originals, List<String> levelNames) {
		// A new factor gets a fresh level per name, in row order; no sample receives any of them.
		if (factor == null) {
			ExperimentDesignFactor newFactor = new ExperimentDesignFactor(name);
			levelNames.forEach(levelName -> newFactor.addLevel(new ExperimentDesignLevel(levelName)));
			design.addFactor(newFactor);
			return newFactor;
		}

		ExperimentDesignFactor target = factor;
		// The single event after all changes tells the listeners of the finished factor.
		design.setSuppressEvents(true);
		try {
			// A renamed factor is rebuilt; each loaded level maps to its replacement so samples
			// can be moved, while new rows map to nothing.
			if (!factor.getName().equals(name)) {
				target = new ExperimentDesignFactor(name);
				Map<ExperimentDesignLevel, ExperimentDesignLevel> newLevels = new HashMap<>();
				for (int i = 0; i < levelNames.size(); i++) {
					ExperimentDesignLevel level = new ExperimentDesignLevel(levelNames.get(i));
					target.addLevel(level);
					if (originals.get(i) != null)
						newLevels.put(originals.get(i), level);
				}
				for (ExperimentalSample sample : design.getSamples()) {
					ExperimentDesignLevel oldLevel = sample.getLevel(factor);
					// Samples whose level was removed, or that had none, get no level of the new
					// factor.
					if (oldLevel != null && newLevels.containsKey(oldLevel))
						sample.addDesignLevel(newLevels.get(oldLevel));
				}
				// The old factor leaves only after the loop above has read each sample's old
				// level.
				design.removeFactor(factor);
			} else {
				// Removed and renamed levels leave the factor first, so a new name may be one that
				// another level gives up.
				Map<ExperimentDesignLevel, Collection<ExperimentalSample>> renamed = new HashMap<>();
				// The loop runs over a copy, so removing levels from the factor cannot disturb it.
				for (ExperimentDesignLevel level : new ArrayList<>(factor.getLevels())) {
					int row = originals.indexOf(level);
					// A loaded level whose name is unchanged stays, together with its samples.
					if (row >= 0 && level.getName().equals(levelNames.get(row)))
						continue;
					// A renamed level's holders are recorded before its removal takes the level
					// from them; a deleted level's holders just lose it.
					if (row >= 0) {
						Collection<ExperimentalSample> holders = new ArrayList<>();
						for (ExperimentalSample sample : design.getSamples()) {
							if (sample.getLevel(factor) == level)
								holders.add(sample);
						}
						renamed.put(level, holders);
					}
					design.removeLevel(level);
				}
				for (int i = 0; i < levelNames.size(); i++) {
					ExperimentDesignLevel original = originals.get(i);
					// Unchanged levels are skipped; new and renamed rows get fresh levels after
					// the kept ones, so A, B, C with B renamed to D end as A, C, D.
					if (original != null && !renamed.containsKey(original))
						continue;
					ExperimentDesignLevel level = new ExperimentDesignLevel(levelNames.get(i));
					factor.addLevel(level);
					// Samples that held the old level get its renamed replacement.
					if (original != null)
						renamed.get(original).forEach(sample -> sample.addDesignLevel(level));
				}
			}
			// Adding the factor (again) brings the complete design subset up to date with the levels.
			design.addFactor(target);
		} finally {
			// Suppression ends even when a step throws, but then the event below is not fired.
			design.setSuppressEvents(false);
		}
		// Fired also when nothing was changed.
		design.fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
		return target;
	}
}
