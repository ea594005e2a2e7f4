/*
 * Builds an editor dockable with two stacked forms, one for instruments and one for manufacturers,
 * each with a selector, detail fields and New, Delete and Save buttons. Selecting an entry in a
 * selector fills that form through showInstrument or showManufacturer, and clearing the selection,
 * as New does, empties it. Every save or delete goes to InstrumentQueries; on success it reloads
 * the affected DataCache lists and calls refreshSelectors. refreshSelectors rebuilds all three
 * combo boxes from the cache and reselects the entries just written, found by their identifiers.
 * Whether Save inserts or updates depends only on whether the selector has a selection.
 */
package com.solleren.clusterfinder.gui.cf.panels.lims.detail;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * LIMS dockable for editing instruments and manufacturers. Picking an entry in a selector shows
 * its details; "New" clears the fields for a new entry. Save inserts a new entry or updates the
 * selected one, Delete removes the selected one, both through InstrumentQueries, and the cached
 * lists of DataCache are reloaded afterwards so the rest of the program sees the change.
 */
public class LimsDetailPanel extends DefaultSingleCDockable {

	private static final Icon detailIcon = SwingComponents.loadSizedIcon("editInstrument", 16);

	/**
	 * Selector of the instrument being edited; no selection means the form describes a new
	 * instrument.
	 */
	private JComboBox<Instrument> instrumentComboBox;
	private JTextField instrumentNameField;
	private JTextField instrumentDescriptionField;
	/**
	 * Manufacturer assigned to the instrument; it lists the same cached manufacturers as the
	 * manufacturer selector below.
	 */
	private JComboBox<Manufacturer> instrumentManufacturerComboBox;
	private JTextField modelField;
	private JTextField serialNumberField;

	/**
	 * Selector of the manufacturer being edited; no selection means the form describes a new
	 * manufacturer.
	 */
	private JComboBox<Manufacturer> manufacturerComboBox;
	private JTextField manufacturerNameField;
	private JTextField webPageField;

	public LimsDetailPanel() {
		super("LimsDetailPanel", detailIcon, "Instrument details", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(createInstrumentPanel());
		content.add(createManufacturerPanel());
		add(new JScrollPane(content), BorderLayout.CENTER);

		// Runs only after both forms exist, since refreshSelectors sets the models of all three
		// combo boxes; with nulls both forms start empty.
		refreshSelectors(null, null);
	}

	private JPanel createInstrumentPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Instrument"));

		instrumentComboBox = new JComboBox<>();
		// Fires on every selection change, including clearing, so the fields always show the
		// selected entry.
		instrumentComboBox.addActionListener(e -> showInstrument((Instrument) instrumentComboBox.getSelectedItem()));
		instrumentNameField = new JTextField(30);
		instrumentDescriptionField = new JTextField(30);
		instrumentManufacturerComboBox = new JComboBox<>();
		modelField = new JTextField(30);
		serialNumberField = new JTextField(30);

		addRow(panel, 0, "Instrument", instrumentComboBox);
		addRow(panel, 1, "Name", instrumentNameField);
		addRow(panel, 2, "Description", instrumentDescriptionField);
		addRow(panel, 3, "Manufacturer", instrumentManufacturerComboBox);
		addRow(panel, 4, "Model", modelField);
		addRow(panel, 5, "Serial number", serialNumberField);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton newButton = new JButton("New");
		// Index -1 clears the selection, which fires the selector's listener with null and empties
		// the fields for a new entry.
		newButton.addActionListener(e -> instrumentComboBox.setSelectedIndex(-1));
		JButton saveButton = new JButton("Save instrument");
		saveButton.addActionListener(e -> saveInstrument());
		JButton deleteButton = new JButton("Delete instrument");
		deleteButton.addActionListener(e -> deleteInstrument());
		buttons.add(newButton);
		buttons.add(deleteButton);
		buttons.add(saveButton);
		addRow(panel, 6, null, buttons);
		return panel;
	}

	private JPanel createManufacturerPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Manufacturer"));

		manufacturerComboBox = new JComboBox<>();
		manufacturerComboBox.addActionListener(e -> showManufacturer((Manufacturer) manufacturerComboBox.getSelectedItem()));
		manufacturerNameField = new JTextField(30);
		webPageField = new JTextField(30);

		addRow(panel, 0, "Manufacturer", manufacturerComboBox);
		addRow(panel, 1, "Company name", manufacturerNameField);
		addRow(panel, 2, "Web page", webPageField);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton newButton = new JButton("New");
		newButton.addActionListener(e -> manufacturerComboBox.setSelectedIndex(-1));
		JButton saveButton = new JButton("Save manufacturer");
		saveButton.addActionListener(e -> saveManufacturer());
		JButton deleteButton = new JButton("Delete manufacturer");
		deleteButton.addActionListener(e -> deleteManufacturer());
		buttons.add(newButton);
		buttons.add(deleteButton);
		buttons.add(saveButton);
		addRow(panel, 3, null, buttons);
		return panel;
	}

	/**
	 * Reloads the selectors from DataCache and selects the given entries; null leaves the
	 * selector empty, ready for a new entry.
	 */
	private void refreshSelectors(Instrument selectedInstrument, Manufacturer selectedManufacturer) {
		// Both manufacturer selectors are built from the same cached array, so they list the same
		// entries in the same order.
		Manufacturer[] manufacturers = DataCache.getManufacturers().toArray(new Manufacturer[0]);
		manufacturerComboBox.setModel(new DefaultComboBoxModel<>(manufacturers));
		instrumentManufacturerComboBox.setModel(new DefaultComboBoxModel<>(manufacturers));
		instrumentComboBox.setModel(new DefaultComboBoxModel<>(DataCache.getInstruments().toArray(new Instrument[0])));
		// Selection is matched with equals against the reloaded entries; a null argument clears
		// the selection and so the form.
		instrumentComboBox.setSelectedItem(selectedInstrument);
		manufacturerComboBox.setSelectedItem(selectedManufacturer);
		// Fills both forms from whatever is now selected, so the fields match the reloaded cache.
		showInstrument((Instrument) instrumentComboBox.getSelectedItem());
		showManufacturer((Manufacturer) manufacturerComboBox.getSelectedItem());
	}

	private void showInstrument(Instrument instrument) {
		instrumentNameField.setText(instrument == null ? "" : instrument.getInstrumentName());
		instrumentDescriptionField.setText(instrument == null ? "" : instrument.getDescription());
		// Selected by equals within the manufacturer list; null clears it.
		instrumentManufacturerComboBox.setSelectedItem(instrument == null ? null : instrument.getManufacturer());
		modelField.setText(instrument == null ? "" : instrument.getModel());
		serialNumberField.setText(instrument == null ? "" : instrument.getSerialNumber());
	}

	private void showManufacturer(Manufacturer manufacturer) {
		manufacturerNameField.setText(manufacturer == null ? "" : manufacturer.getName());
		webPageField.setText(manufacturer == null ? "" : manufacturer.getCatalogWebAddress());
	}

	/**
	 * Checks the name and manufacturer and lists both problems together. The instrument is built
	 * with the selected entry's identifier, or null for a new one, so the selector decides between
	 * insert and update. The form's current manufacturer selection is kept through the refresh.
	 */
	private void saveInstrument() {
		List<String> errors = new ArrayList<>();
		String name = instrumentNameField.getText().trim();
		Manufacturer manufacturer = (Manufacturer) instrumentManufacturerComboBox.getSelectedItem();
		if (name.isEmpty()) {
			errors.add("Instrument name can not be empty");
		}
		if (manufacturer == null) {
			errors.add("Manufacturer not specified");
		}
		if (!errors.isEmpty()) {
			MessageDialogs.showError(StringUtils.join(errors, "\n"), getContentPane());
			return;
		}
		Instrument selected = (Instrument) instrumentComboBox.getSelectedItem();
		Instrument instrument = new Instrument(selected == null ? null : selected.getInstrumentId(), name,
				instrumentDescriptionField.getText().trim(), manufacturer, modelField.getText().trim(),
				serialNumberField.getText().trim());
		try {
			// A new instrument gets its identifier from saveInstrument.
			if (selected == null) {
				InstrumentQueries.saveInstrument(instrument);
			} else {
				InstrumentQueries.updateInstrument(instrument);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to save the instrument:\n" + e.getMessage(), getContentPane());
			return;
		}
		// The cache is reloaded before refreshSelectors, which builds its selectors from it.
		DataCache.reloadInstruments();
		// Looks the saved entry up by identifier in the fresh cache, so the selector points to the
		// reloaded object rather than the one built here.
		refreshSelectors(DataCache.findInstrumentById(instrument.getInstrumentId()),
				(Manufacturer) manufacturerComboBox.getSelectedItem());
	}

	/**
	 * Does nothing without a selection or without a YES in the confirmation; after a failed delete
	 * the cache and the forms stay unchanged.
	 */
	private void deleteInstrument() {
		Instrument selected = (Instrument) instrumentComboBox.getSelectedItem();
		if (selected == null) {
			return;
		}
		if (MessageDialogs.showConfirmDialog("Delete instrument \"" + selected.getInstrumentName()
				+ "\" from the database?\n(NO UNDO!)", getContentPane()) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			InstrumentQueries.deleteInstrument(selected);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to delete the instrument, it may still be referenced by uploaded data:\n"
					+ e.getMessage(), getContentPane());
			return;
		}
		// Only the instrument list is reloaded; the instrument form is then cleared and the
		// manufacturer form keeps its selection.
		DataCache.reloadInstruments();
		refreshSelectors(null, (Manufacturer) manufacturerComboBox.getSelectedItem());
	}

	/**
	 * Follows the same insert-or-update rule as saveInstrument, keyed on the manufacturer
	 * selector; only the company name is required, and the web page may be empty.
	 */
	private void saveManufacturer() {
		String name = manufacturerNameField.getText().trim();
		if (name.isEmpty()) {
			MessageDialogs.showError("Company name can not be empty", getContentPane());
			return;
		}
		Manufacturer selected = (Manufacturer) manufacturerComboBox.getSelectedItem();
		Manufacturer manufacturer = new Manufacturer(selected == null ? null : selected.getId(), name,
				webPageField.getText().trim());
		try {
			// A new manufacturer gets its identifier from saveManufacturer.
			if (selected == null) {
				InstrumentQueries.saveManufacturer(manufacturer);
			} else {
				InstrumentQueries.updateManufacturer(manufacturer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to save the manufacturer:\n" + e.getMessage(), getContentPane());
			return;
		}
		// Instruments hold their manufacturer, so both lists are reloaded.
		DataCache.reloadManufacturers();
		DataCache.reloadInstruments();
		// Keeps the instrument selection and selects the saved manufacturer, found by identifier
		// in the fresh cache.
		refreshSelectors((Instrument) instrumentComboBox.getSelectedItem(), DataCache.findManufacturerById(manufacturer.getId()));
	}

	/**
	 * Uses the same guards as deleteInstrument: a selection and a YES are required, and a failed
	 * delete leaves everything as it was.
	 */
	private void deleteManufacturer() {
		Manufacturer selected = (Manufacturer) manufacturerComboBox.getSelectedItem();
		if (selected == null) {
			return;
		}
		if (MessageDialogs.showConfirmDialog("Delete manufacturer \"" + selected.getName()
				+ "\" from the database?\n(NO UNDO!)", getContentPane()) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			InstrumentQueries.deleteManufacturer(selected);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to delete the manufacturer, it may still be assigned to instruments:\n" + e.getMessage(), getContentPane());
			return;
		}
		// Only the manufacturer list is reloaded here; the manufacturer form is cleared and the
		// instrument selection is kept.
		DataCache.reloadManufacturers();
		refreshSelectors((Instrument) instrumentComboBox.getSelectedItem(), null);
	}
}
