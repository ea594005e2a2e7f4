/*
 * Turns mouse and menu events on a DataFileTree into actions on the objects selected in it.
 * Presses and releases pick a popup menu by the type of the user object under the cursor. The menu
 * items send their command names to actionPerformed, which dispatches on the name. The removal
 * commands delete the selected chromatograms or spectra from their DataFile lists and from the
 * tree model, then ask the ClusterPanel to refresh. The color command sets the RGB value of the
 * selected DataFiles.
 */
package com.solleren.clusterfinder.gui.tree;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.panels.ClusterPanel;
import com.solleren.clusterfinder.gui.panels.ColorDialog;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreePopupHandler extends MouseAdapter implements ActionListener {
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("delete", 24);
	private static final Icon colorIcon = SwingComponents.loadSizedIcon("colorPicker", 24);
	private static final Icon sortByNameIcon = SwingComponents.loadSizedIcon("sortByName", 24);
	private static final Icon sortByMassIcon = SwingComponents.loadSizedIcon("sortByMass", 24);

	private ColorDialog colorDialog;
	private DataFileTree tree;
	/**
	 * This cached copy of the tree's model is re-read at every action, so it matches whatever
	 * model the tree holds at that moment.
	 */
	private FileTreeModel treeModel;
	private ClusterPanel owner;

	private JPopupMenu filePopup;
	private JPopupMenu genericPopup;
	private JPopupMenu chromatogramPopup;
	private JPopupMenu spectrumPopup;

	private JMenuItem chooseColorItem;
	private JMenuItem removeChromatogramItem;
	private JMenuItem removeSpectrumItem;

	public TreePopupHandler(DataFileTree tree, ClusterPanel parent) {
		this.tree = tree;
		this.treeModel = (FileTreeModel) tree.getModel();
		this.owner = parent;

		filePopup = new JPopupMenu();
		// Each item uses the command name both as its label and as its action command, and
		// actionPerformed compares against that command.
		chooseColorItem = SwingComponents.createMenuItemWithIcon(filePopup, ClusterFinderCommand.CHOOSE_FILE_COLOR.getName(),
			this, ClusterFinderCommand.CHOOSE_FILE_COLOR.getName(), colorIcon);

		chromatogramPopup = new JPopupMenu();
		removeChromatogramItem = SwingComponents.createMenuItemWithIcon(chromatogramPopup,
			ClusterFinderCommand.REMOVE_CHROMATOGRAM.getName(), this,
			ClusterFinderCommand.REMOVE_CHROMATOGRAM.getName(), deleteIcon);

		spectrumPopup = new JPopupMenu();
		removeSpectrumItem = SwingComponents.createMenuItemWithIcon(spectrumPopup,
			ClusterFinderCommand.REMOVE_SPECTRUM.getName(), this, ClusterFinderCommand.REMOVE_SPECTRUM.getName(),
			deleteIcon);

		// The dialog gets this handler in its constructor; SET_FILE_COLOR is the one handled
		// command that no menu item built here sends.
		colorDialog = new ColorDialog(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		treeModel = (FileTreeModel) tree.getModel();

		if (e.getActionCommand().equals(ClusterFinderCommand.CHOOSE_FILE_COLOR.getName())) {
			colorDialog.setLocationRelativeTo(tree);
			colorDialog.setVisible(true);
		}

		if (e.getActionCommand().equals(ClusterFinderCommand.SET_FILE_COLOR.getName())) {
			applyFileColor();
		}

		if (e.getActionCommand().equals(ClusterFinderCommand.REMOVE_SPECTRUM.getName())) {
			removeSpectra();
		}

		if (e.getActionCommand().equals(ClusterFinderCommand.REMOVE_CHROMATOGRAM.getName())) {
			removeChromatograms();
		}
	}

	private void removeChromatograms() {
		// Only ExtractedChromatogram user objects are kept, so data files or spectra selected
		// alongside them are ignored.
		List<ExtractedChromatogram> removeItems = tree.getSelectedUserObjects().stream()
			.filter(u -> u instanceof ExtractedChromatogram)
			.map(ExtractedChromatogram.class::cast)
			.collect(Collectors.toList());

		// An empty list returns before the confirm dialog, so no prompt appears when nothing
		// removable is selected.
		if (removeItems.size() == 0) {
			return;
		}

		int res = MessageDialogs.showConfirmDialog("Are you sure you want to delete selected cromatograms?",
			ClusterFinderCore.getMainWindow());

		if (res == JOptionPane.OK_OPTION) {
			for (ExtractedChromatogram cr : removeItems) {
				// The chromatogram leaves the file's own list first, and then its node is removed
				// if the model still has one; a missing node is skipped rather than failing.
				cr.getDataFile().getChromatograms().remove(cr);

				DefaultMutableTreeNode node = treeModel.findNode(cr);
				if (node != null) {
					treeModel.removeNodeFromParent(node);
				}
			}

			// The refresh runs once after the loop, and only when the user confirmed.
			owner.refreshChromatograms();
		}
	}

	private void removeSpectra() {
		// This follows the same flow as removeChromatograms, but for AverageMassSpectrum objects,
		// which come out of the file's user spectra list and end with refreshSpectra.
		List<AverageMassSpectrum> removeItems = tree.getSelectedUserObjects().stream()
			.filter(u -> u instanceof AverageMassSpectrum)
			.map(AverageMassSpectrum.class::cast)
			.collect(Collectors.toList());

		if (removeItems.size() == 0) {
			return;
		}

		int res = MessageDialogs.showConfirmDialog("Are you sure you want to delete selected spectra?",
			ClusterFinderCore.getMainWindow());

		if (res == JOptionPane.OK_OPTION) {
			for (AverageMassSpectrum spectrum : removeItems) {
				spectrum.getDataFile().getUserSpectra().remove(spectrum);

				DefaultMutableTreeNode node = treeModel.findNode(spectrum);
				if (node != null) {
					treeModel.removeNodeFromParent(node);
				}
			}

			owner.refreshSpectra();
		}
	}

	private void applyFileColor() {
		final List<DataFile> dataFiles = tree.getSelectedUserObjects().stream()
			.filter(u -> u instanceof DataFile)
			.map(DataFile.class::cast)
			.collect(Collectors.toList());

		// With no color chosen the files keep their colors, but the dialog is still hidden below;
		// a chosen color is stored as the packed int from getRGB.
		if (colorDialog.getSelectedColor() != null) {
			dataFiles.stream().forEach(d -> d.setColor(colorDialog.getSelectedColor().getRGB()));
		}

		colorDialog.setVisible(false);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Popup triggers are checked on both press and release because platforms differ on which
		// of the two events carries the trigger.
		if (e.isPopupTrigger()) {
			showPopup(e);
		}

		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			handleDoubleClick(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	private void showPopup(MouseEvent e) {
		// A click that lands on no row gives a null path, and nothing is shown.
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}

		// The popup is chosen by the clicked node, not by the selection; the actions later work on
		// the selection, which may differ.
		Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

		if (o instanceof DataFile) {
			filePopup.show(e.getComponent(), e.getX(), e.getY());
		}

		if (o instanceof ExtractedChromatogram) {
			chromatogramPopup.show(e.getComponent(), e.getX(), e.getY());
		}

		if (o instanceof AverageMassSpectrum) {
			spectrumPopup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private void handleDoubleClick(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}

		Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

		if (o instanceof DataFile) {

		}

		if (o instanceof MassSpectrum) {

		}

		if (o instanceof ExtractedChromatogram) {

		}
	}
}
