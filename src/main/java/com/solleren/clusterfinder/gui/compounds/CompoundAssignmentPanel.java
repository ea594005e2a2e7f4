/*
 * A dockable panel for assigning compounds to samples: the sample table on the left drives the
 * compound table on the right, and a tool bar above both sends add and remove commands to the
 * controller. A selection change in the sample table reaches valueChanged, which loads that
 * sample's compounds into the compound table. Selection changes in the compound table go straight
 * to the controller. When a project is loaded, its experiment design's samples fill the sample
 * table and the compound table is emptied.
 */
package com.solleren.clusterfinder.gui.compounds;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.ProjectListener;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CompoundAssignmentPanel extends DefaultSingleCDockable implements ProjectListener, ListSelectionListener {

	/**
	 * Static, so the icon is loaded once and shared by every instance of the panel.
	 */
	private static final Icon addCompoundIcon = SwingComponents.loadSizedIcon("addCompound", 16);
	
	private CompoundToolBar toolBar;
	private SampleTable sampleTable;
	private CompoundTable2 compoundTable;
	
	/**
	 * Serves as the tool bar's ActionListener and as the listener on the compound table's
	 * selection, so user actions in this panel are handled there.
	 */
	private MlsProjectSetupPanel controller;
	
	public CompoundAssignmentPanel(MlsProjectSetupPanel controller){
		super("Compound asignment", addCompoundIcon, "Compound asignment", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The user can minimize, maximize or stack the panel, as the permissions passed to super
		// allow, but cannot close it.
		setCloseable(false);
		this.controller = controller;
		
		toolBar = new CompoundToolBar(this.controller);
		add(toolBar, BorderLayout.NORTH);

		JPanel sampleCompoundPanel = new JPanel();
		sampleCompoundPanel.setBorder(null);
		add(sampleCompoundPanel, BorderLayout.CENTER);
		sampleCompoundPanel.setLayout(new BorderLayout(0,0));

		JSplitPane splitPane = new JSplitPane();
		// When the split pane is resized, the left side gets 35% of the extra space. For example,
		// if the pane grows by 100 px, the sample table gains 35 px and the compound table gains
		// 65 px.
		splitPane.setResizeWeight(0.35);
		sampleCompoundPanel.add(splitPane, BorderLayout.CENTER);
		
		sampleTable = new SampleTable();
		// Only the sample table's selection model reports to this panel, which makes the sample
		// selection the thing that decides what the compound table shows.
		sampleTable.getSelectionModel().addListSelectionListener(this);
		splitPane.setLeftComponent(new JScrollPane(sampleTable));

		compoundTable = new CompoundTable2();
		// The compound selection skips this panel and goes to the controller.
		compoundTable.getSelectionModel().addListSelectionListener(this.controller);
		splitPane.setRightComponent(new JScrollPane(compoundTable));
	}

	/** Listen only to changes in the sample table */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Reacts only to events from the sample table's selection model, so a listener registered
		// on anything else by mistake cannot reload the compound table.
		if(e.getSource().equals(sampleTable.getSelectionModel()))
			compoundTable.setSample(sampleTable.getSelectedSample());
	}

	@Override
	public void clearView(){
		sampleTable.clearTable();
		compoundTable.clearTable();
	}

	@Override
	public void onProjectLoaded(ClusterFinderProject project, AssayMethod assay){
		// Cleared first, so compound rows from the previous project are not left on screen beside
		// the new project's samples.
		compoundTable.clearTable();
		sampleTable.setSamples(project.getExperimentDesign().getSamples());	
	}
	
	public CompoundTable2 getCompoundTable(){
		return compoundTable;
	}

	public ExperimentalSample getSelectedSample() {
		return sampleTable.getSelectedSample();
	}

	public MLSCompoundIdentity getSelectedCompound() {
		return compoundTable.getSelectedIdentity();
	}

	/**
	 * If this changes the sample table's selection, valueChanged reloads the compound table for
	 * the new sample.
	 */
	public void selectSample(ExperimentalSample sample) {
		sampleTable.selectSample(sample);
	}
	
}
