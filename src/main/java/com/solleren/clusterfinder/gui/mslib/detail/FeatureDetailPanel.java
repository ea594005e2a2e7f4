package com.solleren.clusterfinder.gui.mslib.detail;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.mslib.adduct.AdductDockable;
import com.solleren.clusterfinder.gui.mslib.adduct.AdductTable;
import com.solleren.clusterfinder.gui.mslib.adduct.PatternDockable;
import com.solleren.clusterfinder.gui.mslib.annotation.AnnotationPanel;
import com.solleren.clusterfinder.gui.mslib.imdata.ImDataDockable;
import com.solleren.clusterfinder.gui.mslib.msms.MsmsDockable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Detail view and editor of one library entry, with its own dock layout: the entry data (name,
 * retention time and range, identification confidence), the adducts of the library spectrum,
 * the isotope patterns kept, the spectrum itself, MS/MS, annotations and ion mobility data.
 * Save and undo send SAVE_LIBRARY_FEATURE_COMMAND and UNDO_LIBRARY_FEATURE_EDIT_COMMAND to the
 * owning panel, which writes the edits back through the getters. Any edit after a feature is
 * shown counts as an unsaved change.
 */
public class FeatureDetailPanel extends DockablePanel implements TableModelListener {

	private static final Icon DETAIL_ICON = SwingComponents.loadSizedIcon("editLibrary", 16);
	private static final Icon DATA_ICON = SwingComponents.loadSizedIcon("text", 16);
	private static final Icon ADDUCTS_ICON = SwingComponents.loadSizedIcon("unkChemModList", 16);

	private final File layoutFile;
	private final NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();

	private LibraryMsFeature currentFeature;
	private boolean unsavedChanges;
	/** True while a feature is loaded into the views, so the change listeners ignore it. */
	private boolean loading;

	private DefaultSingleCDockable dataDockable;
	private JTextField nameTextField;
	private JLabel compoundLabel;
	private JFormattedTextField rtTextField;
	private JFormattedTextField rtMinTextField;
	private JFormattedTextField rtMaxTextField;
	private JComboBox<CompoundIdentificationConfidence> confidenceComboBox;
	private JButton saveButton;
	private JButton undoButton;

	private DefaultSingleCDockable adductDockable;
	private AdductTable adductTable;
	private PatternDockable patternDockable;
	private AdductDockable spectrumDockable;
	private MsmsDockable msmsDockable;
	private AnnotationPanel annotationPanel;
	private ImDataDockable imDataDockable;

	/**
	 * The layout file name keeps only letters, digits and '_' of the owner's simple class name. An
	 * anonymous listener has an empty simple name, so all such owners share
	 * "FeatureDetailPanel-.layout".
	 */
	public FeatureDetailPanel(ActionListener commandListener, Path layoutDirectory) {
		super("LIBRARY_FEATURE_DETAILS", DETAIL_ICON, "Library entry details", DefaultCDockable.Permissions.MIN_MAX_STACK);

		// Several panels keep a detail panel in the same directory, so the owner's class names the
		// layout file.
		layoutFile = layoutDirectory.resolve(
				"FeatureDetailPanel-" + commandListener.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_]", "")
						+ ".layout").toFile();

		createDataDockable(commandListener);

		adductTable = new AdductTable();
		// Edits in the adduct table count as unsaved changes through tableChanged.
		adductTable.getModel().addTableModelListener(this);
		adductDockable = new DefaultSingleCDockable("Adducts", ADDUCTS_ICON, "Adducts", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		adductDockable.setCloseable(false);
		adductDockable.add(new JScrollPane(adductTable));

		patternDockable = new PatternDockable(this);
		spectrumDockable = new AdductDockable("Library spectrum");
		msmsDockable = new MsmsDockable("MS/MS");
		annotationPanel = new AnnotationPanel("Annotations");
		imDataDockable = new ImDataDockable();

		// The numbers are x, y, width and height in grid units. Dockables given together share one
		// cell and are stacked, e.g. adducts with patterns.
		grid.add(0, 0, 35, 50, dataDockable);
		grid.add(35, 0, 30, 50, adductDockable, patternDockable);
		grid.add(65, 0, 35, 50, spectrumDockable);
		grid.add(0, 50, 50, 50, msmsDockable);
		grid.add(50, 50, 50, 50, annotationPanel, imDataDockable);
		// The default grid must be deployed before setTemplateFile. Otherwise the first run would
		// write an empty layout, and a saved layout would have nothing to replace.
		control.getContentArea().deploy(grid);
		setTemplateFile(layoutFile);

		createDockActions();
		populatePanelsMenu();
		// The panel starts with no feature and no unsaved changes.
		clear();
	}

	private void createDataDockable(ActionListener commandListener) {
		JPanel dataPanel = new JPanel(new GridBagLayout());
		dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Every text change goes through markChanged, which ignores changes made while loading.
		DocumentListener changeListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				markChanged();
			}
		};

		compoundLabel = new JLabel();
		addRow(dataPanel, 0, "Compound", compoundLabel);
		nameTextField = new JTextField();
		nameTextField.getDocument().addDocumentListener(changeListener);
		addRow(dataPanel, 1, "Entry name", nameTextField);
		rtTextField = new JFormattedTextField(rtFormat);
		rtTextField.getDocument().addDocumentListener(changeListener);
		addRow(dataPanel, 2, "Retention time", rtTextField);
		rtMinTextField = new JFormattedTextField(rtFormat);
		rtMinTextField.getDocument().addDocumentListener(changeListener);
		addRow(dataPanel, 3, "RT range start", rtMinTextField);
		rtMaxTextField = new JFormattedTextField(rtFormat);
		rtMaxTextField.getDocument().addDocumentListener(changeListener);
		addRow(dataPanel, 4, "RT range end", rtMaxTextField);
		confidenceComboBox = new JComboBox<CompoundIdentificationConfidence>(CompoundIdentificationConfidence.values());
		// Confidence changes reach itemStateChanged.
		confidenceComboBox.addItemListener(this);
		addRow(dataPanel, 5, "ID confidence", confidenceComboBox);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The label is the command name, which the owner matches on.
		undoButton = new JButton(ClusterFinderCommand.UNDO_LIBRARY_FEATURE_EDIT_COMMAND.getName());
		undoButton.setActionCommand(ClusterFinderCommand.UNDO_LIBRARY_FEATURE_EDIT_COMMAND.getName());
		undoButton.addActionListener(commandListener);
		buttonPanel.add(undoButton);
		saveButton = new JButton(ClusterFinderCommand.SAVE_LIBRARY_FEATURE_COMMAND.getName());
		saveButton.setActionCommand(ClusterFinderCommand.SAVE_LIBRARY_FEATURE_COMMAND.getName());
		saveButton.addActionListener(commandListener);
		buttonPanel.add(saveButton);

		JPanel content = new JPanel(new BorderLayout(0, 0));
		content.add(dataPanel, BorderLayout.NORTH);
		content.add(buttonPanel, BorderLayout.SOUTH);

		dataDockable = new DefaultSingleCDockable("Entry data", DATA_ICON, "Entry data", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		dataDockable.setCloseable(false);
		dataDockable.add(new JScrollPane(content));
	}

	private void markChanged() {
		// Edits count only while a feature is shown and not while one is being loaded.
		if (!loading && currentFeature != null)
			unsavedChanges = true;
	}

	/**
	 * Shows the library entry in every view; the polarity selects the adducts offered.
	 */
	public void showFeature(LibraryMsFeature feature, Polarity polarity) {
		if (feature == null) {
			clear();
			return;
		}
		// Loading is set before any field is filled so the listeners do not mark changes. The
		// finally block resets it even if a view throws.
		loading = true;
		try {
			currentFeature = feature;

			CompoundIdentity compound = feature.getPrimaryIdentity() == null ? null
					: feature.getPrimaryIdentity().getCompoundIdentity();
			compoundLabel.setText(compound == null ? ""
					: compound.getName() + (compound.getFormula() == null ? "" : " (" + compound.getFormula() + ")"));
			nameTextField.setText(feature.getName());
			rtTextField.setValue(feature.getRt());
			Range rtRange = feature.getRtRange();
			// Without a stored range both fields stay blank, and getRtRange then returns the
			// stored null.
			rtMinTextField.setValue(rtRange == null ? null : rtRange.getMin());
			rtMaxTextField.setValue(rtRange == null ? null : rtRange.getMax());
			// Without a primary identity the combo has no selection.
			confidenceComboBox.setSelectedItem(feature.getPrimaryIdentity() == null ? null
					: feature.getPrimaryIdentity().getConfidenceLevel());

			adductTable.loadAdducts(feature, polarity);
			// The feature is both reference and subject, so every pattern it has shows as active.
			patternDockable.setFeatures(feature, feature);
			spectrumDockable.setLibraryFeature(feature);
			// Only the single spectrum from getTandemSpectrum is shown, not every MS/MS spectrum.
			TandemMassSpectrum tandem = feature.getLibrarySpectrum() == null ? null
					: feature.getLibrarySpectrum().getTandemSpectrum();
			if (tandem == null)
				msmsDockable.clearTable();
			else
				msmsDockable.showSpectrum(tandem);
			annotationPanel.setFeature(feature);
			imDataDockable.setFeature(feature);
		} finally {
			loading = false;
		}
		// Filling the views must not count as an edit.
		unsavedChanges = false;
	}

	public void showFeatureData(LibraryMsFeature feature, Polarity polarity) {
		showFeature(feature, polarity);
	}

	/**
	 * Empties every view; afterwards no feature is shown and nothing is unsaved.
	 */
	@Override
	public void clear() {
		loading = true;
		try {
			currentFeature = null;
			compoundLabel.setText("");
			nameTextField.setText("");
			rtTextField.setValue(null);
			rtMinTextField.setValue(null);
			rtMaxTextField.setValue(null);
			// Index -1 leaves nothing selected, so getIdConfidence falls back to the stored value.
			confidenceComboBox.setSelectedIndex(-1);
			adductTable.clearTable();
			patternDockable.clearData();
			spectrumDockable.clearTable();
			msmsDockable.clearTable();
			annotationPanel.clearTable();
			imDataDockable.clearData();
		} finally {
			loading = false;
		}
		unsavedChanges = false;
	}

	@Override
	public void clearPanel() {
		clear();
	}

	public LibraryMsFeature getCurrentFeature() {
		return currentFeature;
	}

	public LibraryMsFeature getFeature() {
		return currentFeature;
	}

	public boolean hasUnsavedChanges() {
		return unsavedChanges;
	}

	public String getNameText() {
		// Surrounding spaces are never saved.
		return nameTextField.getText().trim();
	}

	/**
	 * The retention time typed in; text that is not a number keeps the entry's stored value.
	 */
	public double getRetentionTime() {
		Double rt = parse(rtTextField);
		if (rt != null)
			return rt;
		// With no feature shown and no number typed, the result is 0.
		return currentFeature == null ? 0d : currentFeature.getRt();
	}

	/**
	 * The range typed in, with start and end in either order; when either end is missing or
	 * not a number, the entry's stored range.
	 */
	public Range getRtRange() {
		Double start = parse(rtMinTextField);
		Double end = parse(rtMaxTextField);
		if (start == null || end == null)
			return currentFeature == null ? null : currentFeature.getRtRange();
		// For example, start 5.2 and end 3.1 give the range 3.1 to 5.2.
		return new Range(Math.min(start, end), Math.max(start, end));
	}

	private Double parse(JFormattedTextField field) {
		String text = field.getText().trim();
		// Blank means missing, not zero.
		if (text.isEmpty())
			return null;
		try {
			// NumberFormat.parse reads a leading number and ignores text after it, so "3.5 min"
			// gives 3.5. The decimal separator follows rtFormat's locale.
			return rtFormat.parse(text).doubleValue();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The identification confidence chosen; without a choice, the one the entry has.
	 */
	public CompoundIdentificationConfidence getIdConfidence() {
		CompoundIdentificationConfidence confidence = (CompoundIdentificationConfidence) confidenceComboBox.getSelectedItem();
		// The selection is null after clear, or when the entry had no confidence.
		if (confidence == null && currentFeature != null && currentFeature.getPrimaryIdentity() != null)
			confidence = currentFeature.getPrimaryIdentity().getConfidenceLevel();
		return confidence;
	}

	/**
	 * The adducts ticked in the adduct table.
	 */
	public Collection<ChemicalModification> getSelectedAdducts() {
		return adductTable.getSelectedAdducts();
	}

	/**
	 * The ids of the isotope patterns to keep.
	 */
	public Collection<String> getPatterns() {
		return patternDockable.getSelectedPatterns();
	}

	/**
	 * The MS/MS spectra of the shown entry; they are kept as they are.
	 */
	public Collection<TandemMassSpectrum> getTandemSpectra() {
		if (currentFeature == null)
			return Collections.emptyList();
		MassSpectrum spectrum = currentFeature.getLibrarySpectrum();
		// This is a copy of the list, so the caller can change it without touching the spectrum.
		return spectrum == null ? Collections.emptyList() : new ArrayList<>(spectrum.getTandemSpectra());
	}

	/**
	 * Whether the entry data (name, retention time and range, confidence) can be changed.
	 */
	public void setEditable(boolean editable) {
		nameTextField.setEditable(editable);
		rtTextField.setEditable(editable);
		rtMinTextField.setEditable(editable);
		rtMaxTextField.setEditable(editable);
		confidenceComboBox.setEnabled(editable);
	}

	/**
	 * Whether anything of the entry can be changed and saved: the entry data, adducts, patterns
	 * and annotations.
	 */
	public void setEditingEnabled(boolean enabled) {
		setEditable(enabled);
		adductTable.setEnabled(enabled);
		// The pattern view holds several components, so each nested one is switched.
		setEnabledRecursive(patternDockable.getContentPane(), enabled);
		saveButton.setEnabled(enabled);
		undoButton.setEnabled(enabled);
		annotationPanel.setToolbarEnabled(enabled);
	}

	private static void setEnabledRecursive(Container container, boolean enabled) {
		for (Component component : container.getComponents()) {
			component.setEnabled(enabled);
			if (component instanceof Container)
				setEnabledRecursive((Container) component, enabled);
		}
	}

	/**
	 * Edits in the adduct and pattern tables.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		markChanged();
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Changing the selection fires DESELECTED for the old item and SELECTED for the new one.
		// Only SELECTED is counted.
		if (e.getSource() == confidenceComboBox && e.getStateChange() == ItemEvent.SELECTED)
			markChanged();
	}

	/**
	 * The buttons send their commands to the owning panel, not to this one.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
	}

	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {
	}

	/**
	 * Library entries do not depend on the open project.
	 */
	@Override
	public void onProjectChanged(ClusterFinderProject project, AssayMethod assay) {
	}

	@Override
	public void setTemplateFile(File templateFile) {
		// The saved layout is restored when there is one; the first run writes the default
		// layout so later runs can read it.
		if (layoutFile.exists()) {
			try {
				// A layout that cannot be read is reported, and the deployed default grid stays.
				control.readXML(templateFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				control.writeXML(templateFile);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File projectFile) {
		try {
			// The current layout is written to the given file.
			control.writeXML(projectFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}
}
