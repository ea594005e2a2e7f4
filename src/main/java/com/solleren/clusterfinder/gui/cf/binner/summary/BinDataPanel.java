/*
 * Builds one non-closable dockable that hosts its own docking control with two stacked child
 * views: a table of the features in the shown bins and a table of their possible isobar
 * identities. The same bins are pushed to both tables. Choosing a row in the isobar table redraws
 * the shared structure view, which starts on the first bin's primary identity. The arrangement of
 * the inner views is kept as XML in a layout file inside the given directory. That file is read
 * back when it exists, written at construction otherwise, and reported as the project file.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.cf.binner.BinSelectionHandler;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

public class BinDataPanel extends DefaultSingleCDockable implements ProjectFileHandler, ListSelectionListener
{
	private static final Icon binInfoIcon = SwingComponents.loadSizedIcon("binInfo", 16);
	/**
	 * Fixed as BinDataPanel.layout under the directory passed to the constructor.
	 */
	private final File layoutFile;
	private BinFeaturesDockable binFeaturesPanel;
	private BinIsobarsDockable isobarsPanel;
	private CControl control;
	private CGrid grid;
	/**
	 * Supplied by the caller and shared with it; this panel only clears and redraws it.
	 */
	private StructureView molStructurePanel;
	
	public BinDataPanel(BinSelectionHandler selectionHandler, StructureView molStructurePanel, Path path)
	{
		super("Spectrum Bin Data", binInfoIcon, "Spectrum Bin Data", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		this.layoutFile = path.resolve("BinDataPanel.layout").toFile();
		this.molStructurePanel = molStructurePanel;
		
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));
		
		// A separate docking control for this panel's children, so their arrangement is read and
		// written apart from the main window's layout.
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);

		// prepare grid for setting the areas
		grid = new CGrid(control);
		// The selection handler listens to row selection in both tables. The panel itself also
		// listens to the isobar table, which drives the structure view.
		binFeaturesPanel = new BinFeaturesDockable(selectionHandler);
		isobarsPanel = new BinIsobarsDockable(selectionHandler);
		isobarsPanel.addSelectionListener(this);

		// Both dockables occupy the same full-size grid area, so they start stacked together
		// rather than side by side.
		grid.add(0, 0, 100, 100, binFeaturesPanel, isobarsPanel);

		control.getContentArea().deploy(grid);
		add(control.getContentArea(), BorderLayout.CENTER);

		// Runs last, after the grid is deployed. A missing layout file therefore captures this
		// default arrangement, and an existing one replaces it.
		setTemplateFile(layoutFile);
	}

	/**
	 * Forwards to the isobar table model only; the feature table raises no events through this
	 * method.
	 */
	public void addTableModelListener(TableModelListener listener)
	{
		isobarsPanel.addTableModelListener(listener);
	}
	
	public void clearAll()
	{
		binFeaturesPanel.clearTable();
		isobarsPanel.clearTable();
		molStructurePanel.clearStructure();
	}
	
	/**
	 * Expects at least one bin, because the default structure comes from the first element the
	 * collection's iterator returns. When that bin has no primary identity, the structure view
	 * keeps whatever it showed before.
	 */
	public void showBins(Collection<IROAFeatureBin> bins)
	{
		binFeaturesPanel.showBins(bins);
		isobarsPanel.showBins(bins);
		// show default structure
		MsFeatureIdentity defaultIdentity = bins.iterator().next().getPrimaryIdentity();
		if (defaultIdentity != null)
			molStructurePanel.showStructure(defaultIdentity.getCompoundIdentity().getSmiles(), formatCompoundLabel(defaultIdentity.getCompoundIdentity()));
	}

	/**
	 * Appends the formula in parentheses when present: name Glucose with formula C6H12O6 gives
	 * "Glucose (C6H12O6)". A null or empty formula yields just the name.
	 */
	private static String formatCompoundLabel(CompoundIdentity compoundIdentity) {
		String name = compoundIdentity.getName();
		String formula = compoundIdentity.getFormula();
		return (formula == null || formula.isEmpty()) ? name : name + " (" + formula + ")";
	}
	
	public void refreshIsobars()
	{
		isobarsPanel.refreshIsobars();
	}
	
	@Override
	public void setTemplateFile(File file)
	{
		// load the saved layout, or write the current one if no layout file exists yet
		if (layoutFile.exists())
		{
			try
			{
				// Errors while reading are only printed, leaving the grid arrangement built in the
				// constructor in place.
				control.readXML(file);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			try
			{
				control.writeXML(file);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File file)
	{
		try
		{
			// Writes the current arrangement of the inner views to whatever file the caller
			// passes.
			control.writeXML(file);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	
	@Override
	public File getProjectFile()
	{
		return layoutFile;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips intermediate events while a selection is still changing, so the structure is drawn
		// once per final selection. A cleared selection gives a null identity and leaves the
		// structure untouched.
		if (!e.getValueIsAdjusting())
		{
			MsFeatureIdentity identity = isobarsPanel.getSelectedIdentity();
			if (identity != null)
			{
				molStructurePanel.showStructure(identity.getCompoundIdentity().getSmiles(), formatCompoundLabel(identity.getCompoundIdentity()));
			}
		}
		
	}
}
