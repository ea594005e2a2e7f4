/*
 * Lets the user pick an .msp file, then hands the export to the application's task manager as a
 * LibraryExportTask. The constructor fixes the entry collection and sets up a save chooser with a
 * suggested name. actionPerformed turns the chooser's approval and the two check boxes into a
 * task. The task calls createMspRecords, which joins entryFields, a precursor line and addPeaks
 * into one string per record, and writes the records with a blank line between them.
 */
package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MSPField;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.DirectoryUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Save dialog that writes the entries of a library (or the given subset, in the given order) to a
 * file in the MSP format the library import reads: per entry one record per adduct with its MS1
 * peaks, and optionally one record per MS/MS spectrum. The records of one entry share its id, so
 * an import puts them back together. The file is written by a background task.
 */
public class LibraryExportDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -2570119357913780357L;
	private static final Icon EXPORT_ICON = SwingComponents.loadSizedIcon("libraryExport", 32);

	private final CompoundLibrary library;
	private final Collection<LibraryMsFeature> features;
	private DirectoryChooser chooser;
	private JCheckBox includeMsmsCheckBox;
	private JCheckBox activeOnlyCheckBox;

	/**
	 * @param features the entries to export in this order, or null for the whole library
	 * @param libraryDirectory the folder the chooser starts in
	 */
	public LibraryExportDialog(CompoundLibrary library, Collection<LibraryMsFeature> features, Path libraryDirectory) {
		this.library = library;
		// A null subset means the whole library, so the entry count label and the export both use
		// getFeatures().
		this.features = features == null ? library.getFeatures() : features;

		setTitle("Export library \"" + library.getLibraryName() + "\"");
		// Only an ImageIcon has an image to give the window; any other Icon leaves the default
		// window icon.
		if (EXPORT_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) EXPORT_ICON).getImage());
		setPreferredSize(new Dimension(640, 560));
		setSize(new Dimension(640, 560));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		chooser = new DirectoryChooser(libraryDirectory.toFile());
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileNameExtensionFilter(MsLibraryFormat.MSP.getName(), MsLibraryFormat.MSP.getFileExtension()));
		chooser.setApproveButtonText("Export library");
		String timestamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
		// Each run of characters other than letters, digits, dot, underscore and hyphen becomes
		// one underscore, so a library named "My lib/v2" is suggested as My_lib_v2, a hyphen, the
		// timestamp and .msp, inside the library directory.
		chooser.setSelectedFile(libraryDirectory.resolve(library.getLibraryName().replaceAll("[^A-Za-z0-9._-]+", "_")
				+ "-" + timestamp + "." + MsLibraryFormat.MSP.getFileExtension()).toFile());
		// The chooser's own approve and cancel buttons end the dialog.
		chooser.addActionListener(this);
		contentPanel.add(chooser, BorderLayout.CENTER);

		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The count is of the entries passed in, before the active-only filter, so fewer entries
		// may be written than it shows.
		optionsPanel.add(new JLabel(this.features.size() + " entries"));
		includeMsmsCheckBox = new JCheckBox("Include MS/MS spectra", true);
		optionsPanel.add(includeMsmsCheckBox);
		activeOnlyCheckBox = new JCheckBox("Active entries only", false);
		optionsPanel.add(activeOnlyCheckBox);
		contentPanel.add(optionsPanel, BorderLayout.SOUTH);

		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null selection returns before dispose, so the dialog stays open; any other chooser
		// action, such as cancel, skips the task and only closes the dialog.
		if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
			File file = chooser.getSelectedFile();
			if (file == null)
				return;
			file = DirectoryUtils.changeExtension(file, MsLibraryFormat.MSP.getFileExtension());
			LibraryExportTask task = new LibraryExportTask(library, features, file,
					includeMsmsCheckBox.isSelected(), activeOnlyCheckBox.isSelected());
			// The dialog does not wait for the file to be written; it closes right after the task
			// is queued.
			MainWindow.getTaskManager().addTask(task);
		}
		dispose();
	}

	/**
	 * The MSP records of the entries: the shared fields of an entry (name, id, retention time,
	 * formula, SMILES, mass) are followed by the precursor and the peak list of each adduct
	 * pattern and, when asked for, of each MS/MS spectrum. Entries without peaks give no record.
	 */
	static List<String> createMspRecords(Collection<LibraryMsFeature> features, boolean includeMsms, boolean activeOnly) {
		List<String> records = new ArrayList<>();
		for (LibraryMsFeature feature : features) {
			MassSpectrum spectrum = feature.getLibrarySpectrum();
			// An entry with no library spectrum gives no record at all; with activeOnly set,
			// inactive entries are skipped too.
			if (spectrum == null || (activeOnly && !feature.isActive()))
				continue;

			// One record per adduct with peaks: an entry with two adducts holding 3 and 0 peaks
			// and one MS/MS spectrum with peaks and a parent gives one MS1 record, plus one MS/MS
			// record when includeMsms is set.
			for (ChemicalModification adduct : spectrum.getAdducts()) {
				MsPoint[] points = spectrum.getMsForAdduct(adduct);
				if (points == null || points.length == 0)
					continue;
				List<String> lines = entryFields(feature);
				lines.add(MSPField.ADDUCT.getName() + ": " + adduct.getName());
				// The precursor m/z is the first point that getMsForAdduct returns for this
				// adduct.
				lines.add(MSPField.PRECURSORMZ.getName() + ": " + mz(points[0].getMz()));
				addPeaks(lines, points);
				records.add(String.join("\n", lines));
			}
			if (!includeMsms)
				continue;

			for (TandemMassSpectrum tandem : spectrum.getTandemSpectra()) {
				MsPoint[] points = tandem.getMassSortedSpectrum();
				// A tandem spectrum without a parent has no precursor to write, so it is dropped
				// along with empty ones.
				if (points == null || points.length == 0 || tandem.getParent() == null)
					continue;
				List<String> lines = entryFields(feature);
				lines.add(MSPField.PRECURSORMZ.getName() + ": " + mz(tandem.getParent().getMz()));
				addPeaks(lines, points);
				records.add(String.join("\n", lines));
			}
		}
		return records;
	}

	private static List<String> entryFields(LibraryMsFeature feature) {
		List<String> lines = new ArrayList<>();
		lines.add(MSPField.NAME.getName() + ": " + feature.getName());
		// Without a unique id the name is written as BIN_ID, so two entries with the same name and
		// no id get the same id value.
		lines.add(MSPField.BIN_ID.getName() + ": " + (feature.getUniqueId() == null ? feature.getName() : feature.getUniqueId()));
		// A retention time or exact mass of zero or below, and an empty formula or SMILES, are
		// left out rather than written as empty fields.
		if (feature.getRt() > 0)
			lines.add(MSPField.RETENTION_TIME.getName() + ": " + String.format(Locale.ROOT, "%.4f", feature.getRt()));

		CompoundIdentity compound = feature.getPrimaryIdentity() == null ? null
				: feature.getPrimaryIdentity().getCompoundIdentity();
		if (compound != null) {
			if (compound.getFormula() != null && !compound.getFormula().isEmpty())
				lines.add(MSPField.FORMULA.getName() + ": " + compound.getFormula());
			if (compound.getSmiles() != null && !compound.getSmiles().isEmpty())
				lines.add(MSPField.SMILES.getName() + ": " + compound.getSmiles());
			if (compound.getExactMass() > 0)
				lines.add(MSPField.MW.getName() + ": " + mz(compound.getExactMass()));
		}
		return lines;
	}

	private static void addPeaks(List<String> lines, MsPoint[] points) {
		// NUM_PEAKS comes first, then one line per point: an m/z of 123.4 with intensity 1000
		// becomes "123.400000 1000.00".
		lines.add(MSPField.NUM_PEAKS.getName() + ": " + points.length);
		for (MsPoint point : points)
			lines.add(mz(point.getMz()) + " " + String.format(Locale.ROOT, "%.2f", point.getIntensity()));
	}

	/**
	 * Numbers are written with a dot whatever the locale, so the import can read them back.
	 */
	private static String mz(double value) {
		return String.format(Locale.ROOT, "%.6f", value);
	}

	/**
	 * Writes the records to a temporary file next to the target and moves it into place when
	 * done.
	 */
	static class LibraryExportTask extends BaseTask {

		private final Collection<LibraryMsFeature> features;
		private final File exportFile;
		private final boolean includeMsms;
		private final boolean activeOnly;

		LibraryExportTask(CompoundLibrary library, Collection<LibraryMsFeature> features, File exportFile,
				boolean includeMsms, boolean activeOnly) {
			// The entries are copied into a new list, so adding to or removing from the caller's
			// collection afterwards does not change what is exported.
			this.features = new ArrayList<>(features);
			this.exportFile = exportFile;
			this.includeMsms = includeMsms;
			this.activeOnly = activeOnly;
			taskDescription = "Exporting library " + library.getLibraryName() + " to " + exportFile.getName();
		}

		@Override
		public void run() {
			setState(TaskState.PROCESSING);
			// The temporary file sits in the target's folder, for example out.msp.tmp next to
			// out.msp, so the final move stays within one directory.
			Path tmp = exportFile.toPath().resolveSibling(exportFile.getName() + ".tmp");
			try {
				List<String> records = createMspRecords(features, includeMsms, activeOnly);
				// All records are built before the file is opened, which gives totalSteps its
				// value; progress then counts records written.
				totalSteps = records.size();
				processedSteps = 0;
				try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
					for (String record : records) {
						// On cancel the method returns inside try, so the move is skipped, an
						// existing target keeps its contents and finally removes the partial
						// temporary file.
						if (isCanceled())
							return;
						writer.append(record).append("\n\n");
						processedSteps++;
					}
				}
				// REPLACE_EXISTING lets the export overwrite a file picked in the chooser; without
				// it the move would throw when the target exists.
				Files.move(tmp, exportFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				setState(TaskState.FINISHED);
			} catch (IOException e) {
				// Only IOException is caught; its message and the exception are kept in the task's
				// errorMessage and exception fields.
				errorMessage = "Library export failed: " + e.getMessage();
				exception = e;
				setState(TaskState.ERROR);
			} finally {
				try {
					// After a successful move the temporary file is gone, so this only removes
					// something after a cancel or a failed write.
					Files.deleteIfExists(tmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
