/*
 * Lets the user pick one compound library for an assay method from a combo box, with a bold label
 * to its left. The list comes either from a collection the caller supplies, with the method name
 * shown, or from LibraryDao, which loadLibraries queries by the method's polarity. setMethod swaps
 * the method, sets the label text and reloads from the database, discarding any supplied list.
 * selectLibrary sets the choice by matching library ids, and getSelectedLibrary reads it back.
 */
package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LibrarySelectorPanel extends JPanel {
	
	private static final long serialVersionUID = -3865722122459936793L;
	private JComboBox libSelector;
	private CompoundLibrary[] dbLibs;	
	private AssayMethod acqMethod;
	private JLabel methodNameLabel;


	/**
	 * Shows the method name and offers only the given libraries; no database query runs until
	 * setMethod or loadLibraries is called.
	 */
	public LibrarySelectorPanel(AssayMethod acqMethod, Collection<CompoundLibrary> allowedLibraries) {
		initialize(acqMethod, allowedLibraries, true);
	}

	/**
	 * Leaves the label blank and fills the list from the database for the method's polarity.
	 */
	public LibrarySelectorPanel(AssayMethod acqMethod) {
		initialize(acqMethod, null, false);
		loadLibraries();
	}

	private void initialize(AssayMethod acqMethod,Collection<CompoundLibrary> allowedLibraries, boolean showMethodName){
		setBorder(new EmptyBorder(10, 10, 10, 10));
		this.acqMethod = acqMethod;
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		// Column 1 takes all extra width, so the combo box stretches while the label keeps its
		// preferred size.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		methodNameLabel = new JLabel(showMethodName ? acqMethod.getMethodName() : "");
		SwingComponents.applyFontAndColor(methodNameLabel, null, Font.BOLD);
		GridBagConstraints gridBagConstraintsAcqMethodName = new GridBagConstraints();
		gridBagConstraintsAcqMethodName.insets = new Insets(0, 0, 0, 5);
		gridBagConstraintsAcqMethodName.anchor = GridBagConstraints.EAST;
		gridBagConstraintsAcqMethodName.gridx = 0;
		gridBagConstraintsAcqMethodName.gridy = 0;
		add(methodNameLabel, gridBagConstraintsAcqMethodName);
		
		libSelector = new JComboBox();
		// With no collection the combo box keeps its empty default model until loadLibraries
		// replaces it.
		if(allowedLibraries != null){
			libSelector.setModel(new SortedComboBoxModel<>(allowedLibraries));
		}
		libSelector.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagConstraints gridBagConstraintsLibSelector = new GridBagConstraints();
		gridBagConstraintsLibSelector.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraintsLibSelector.gridx = 1;
		gridBagConstraintsLibSelector.gridy = 0;
		add(libSelector, gridBagConstraintsLibSelector);
		
	}

	/**
	 * The flag only chooses the label text; the library list is always reloaded from the database.
	 */
	public void setMethod(AssayMethod acqMethod,boolean methodLabel) {
		this.acqMethod = acqMethod;

		if(methodLabel){
			methodNameLabel.setText(acqMethod.getMethodName());
		} else{
			methodNameLabel.setText("Library: ");
		}
		
		loadLibraries();
	}
	
	public void setSelectorEnabled(boolean enabled){
		libSelector.setEnabled(enabled);
	}

	public void loadLibraries() {
		// The set drops duplicates returned by the lookup, and its iteration order is unspecified.
		HashSet<CompoundLibrary> libs = new HashSet<CompoundLibrary>();

		try{
			// getPolarity is called inside the try, so a null method also ends in the catch and
			// gives an empty list.
			libs.addAll(LibraryDao.findRegularLibraries(this.acqMethod.getPolarity()));
		}catch(Exception e){
			// a failed lookup leaves the selector empty
		}

		dbLibs = libs.toArray(new CompoundLibrary[libs.size()]);
		// A new model replaces the old one, so any previous selection is lost.
		libSelector.setModel(new SortedComboBoxModel<>(dbLibs));
	}

	public AssayMethod getAcqMethod() {
		return acqMethod;
	}
	
	public CompoundLibrary getSelectedLibrary(){
		if(libSelector.getSelectedIndex()>-1){
			return (CompoundLibrary)libSelector.getSelectedItem();
		}else return null;
	}
	
	public void selectLibrary(CompoundLibrary lib){
		// Clearing first means a null argument, or an id that matches no item, leaves nothing
		// selected. Items are compared by getLibraryId rather than by identity, and the first
		// match wins: with item ids 3 and 7 and an argument with id 7, index 1 is selected.
		libSelector.setSelectedIndex(-1);

		if(lib!=null){
			for(int i=0;i<libSelector.getItemCount();i++){
				if(((CompoundLibrary)libSelector.getItemAt(i)).getLibraryId().equals(lib.getLibraryId())){
					libSelector.setSelectedIndex(i);
					return;
				}
			}
		}
	}

}
