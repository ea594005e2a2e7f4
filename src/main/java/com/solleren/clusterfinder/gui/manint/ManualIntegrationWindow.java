package com.solleren.clusterfinder.gui.manint;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.extraction.chromatogram.IroaChromatogramTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.plot.chromatogram.ChromatogramPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Window for integrating the features of one bin by hand. It shows the C12 and C13 traces of the
 * bin's features (all of them, or the ones picked in the bin tree); the user marks a retention
 * time range with Shift and drag and reintegrates the features over it with the settings of the
 * ReintegrationDialog. The results go to the analysis panel of the window's search type, which
 * rebuilds and renormalizes the bin; the window then shows the new traces.
 */
public class ManualIntegrationWindow extends JFrame implements ActionListener, TaskListener {

	private static final long serialVersionUID = -2231861097406186235L;
	private static final Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration", 24);

	private final CControl control;
	private final ChromatogramPanel chromatogramPanel;
	private final JLabel binLabel;
	private ReintegrationDialog reintegrationDialog;

	private SearchType searchType;
	private IROAFeatureBin bin;
	private List<IROAFeature> features;

	public ManualIntegrationWindow() {
		super("Manual integration");
		// The cast holds only while loadSizedIcon returns an ImageIcon; any other Icon throws
		// ClassCastException here.
		setIconImage(((ImageIcon) manualIntegrationIcon).getImage());
		// The handler keeps one window and reuses it, so closing only hides it.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setPreferredSize(new Dimension(800, 600));
		setLayout(new BorderLayout(0, 0));
		features = new ArrayList<>();

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		SwingComponents.createButtonWithTooltip(toolBar, null, manualIntegrationIcon, this,
				ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName(),
				ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName());
		toolBar.add(Box.createHorizontalStrut(10));
		binLabel = new JLabel("");
		SwingComponents.applyFontAndColor(binLabel, null, Font.BOLD);
		toolBar.add(binLabel);
		add(toolBar, BorderLayout.NORTH);

		control = DockablePanel.createControl(this);
		CGrid grid = new CGrid(control);
		chromatogramPanel = new ChromatogramPanel("Manual integration");
		chromatogramPanel.initChart();
		// The single cell spans the whole grid, so the chromatogram fills the content area.
		grid.add(0, 0, 100, 100, chromatogramPanel);
		control.getContentArea().deploy(grid);
		add(control.getContentArea(), BorderLayout.CENTER);

		pack();
	}

	/**
	 * Selects whose settings the reintegration uses and which analysis panel takes its results.
	 */
	public void setSearchType(SearchType searchType) {
		this.searchType = searchType;
	}

	/**
	 * Shows all features of the bin.
	 */
	public void setBin(IROAFeatureBin bin) {
		this.bin = bin;
		// A new list is built on every set. The object identity of this list is what statusChanged
		// compares to tell whether a redraw is still wanted.
		this.features = new ArrayList<>(bin.getFeatures());
		showFeatures();
	}

	/**
	 * Shows the given features of one bin; the bin is that of the first feature.
	 */
	public void setFeatures(List<IROAFeature> features) {
		this.features = new ArrayList<>(features);
		// An empty list leaves no bin, so the toolbar button does nothing until a bin or features
		// are set again.
		this.bin = features.isEmpty() ? null : features.get(0).getParentBin();
		showFeatures();
	}

	public void clearAll() {
		bin = null;
		features = new ArrayList<>();
		binLabel.setText("");
		chromatogramPanel.clearAll();
	}

	private void showFeatures() {
		binLabel.setText(bin == null ? "" : bin.getName());
		chromatogramPanel.clearAll();
		chromatogramPanel.showFeatures(features);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName())) {
			showReintegrationSetup();
		}
		// This command comes from the dialog's run button, because this window is the listener
		// passed to the dialog.
		if (command.equals(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN.getName())) {
			reintegrate();
		}
	}

	private void showReintegrationSetup() {
		if (bin == null || features.isEmpty()) {
			return;
		}
		if (bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
			MessageDialogs.showWarning("Reintegration of orphan bins is not supported at the moment.", this);
			return;
		}
		if (getIntegrationRange() == null) {
			MessageDialogs.showWarning("No valid intergation range selected.\nUse \"Shift\" + mouse drag to highlight the region of interest.", this);
			return;
		}
		// A new dialog is made each time, so it starts from the stored settings. The field is kept
		// because reintegrate reads the dialog's values and disposes it.
		reintegrationDialog = new ReintegrationDialog(this);
		reintegrationDialog.setLocationRelativeTo(this);
		reintegrationDialog.setVisible(true);
	}

	/**
	 * The range marked on the plot, or null when none or one of zero width is marked.
	 */
	private Range getIntegrationRange() {
		Range rtRange = chromatogramPanel.getSelectedRange();
		if (rtRange == null || rtRange.getSize() == 0.0) {
			return null;
		}
		return rtRange;
	}

	private void reintegrate() {
		Range rtRange = getIntegrationRange();
		// The dialog is disposed even when nothing runs, so the run button never leaves it open.
		if (bin == null || rtRange == null) {
			reintegrationDialog.dispose();
			return;
		}
		// Every shown feature is reintegrated over the same range.
		Map<IROAFeature, Range> peakRegions = new HashMap<>();
		for (IROAFeature feature : features) {
			peakRegions.put(feature, rtRange);
		}
		// The dialog's values are read before it is disposed. Every shown feature uses the one bin
		// taken from setBin or from the first feature.
		IroaChromatogramTask task = new IroaChromatogramTask(bin, peakRegions, reintegrationDialog.getMassTolerance(),
				reintegrationDialog.getMassErrorType(), true, reintegrationDialog.getSmoothingFilterWidth(), searchType,
				reintegrationDialog.getPeakRatioTolerance());
		reintegrationDialog.dispose();
		// The analysis panel rebuilds the bin from the new traces; this window is notified after
		// it, so it redraws the rebuilt features.
		if (SearchType.TARGETED_IROA.equals(searchType)) {
			task.addTaskListener(ClusterFinderCore.getMainWindow().getTargetedResultsPanel());
		} else {
			task.addTaskListener(ClusterFinderCore.getMainWindow().getUntargetedResultsPanel());
		}
		task.addTaskListener(this);
		MainWindow.getTaskManager().addTask(task);
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		// The window unregisters itself on every terminal state, so a finished task keeps no
		// reference to it.
		if (event.getState() == TaskState.FINISHED || event.getState() == TaskState.ERROR || event.getState() == TaskState.CANCELED) {
			((BaseTask) event.getTask()).removeTaskListener(this);
		}
		if (event.getState() == TaskState.FINISHED && event.getTask() instanceof IroaChromatogramTask) {
			// The status event may come from a worker thread, so the redraw is queued. It runs
			// only if setBin, setFeatures or clearAll has not replaced the list in the meantime;
			// otherwise a newer choice would be overdrawn with the old features.
			Collection<IROAFeature> shown = features;
			SwingUtilities.invokeLater(() -> {
				if (shown == features) {
					showFeatures();
				}
			});
		}
	}
}
