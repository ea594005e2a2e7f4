/*
 * Builds one library selector per assay method that the parent wizard holds, then gathers the
 * user's choices into a map. refreshSelectors rebuilds the column of selectors and queries the
 * database for libraries that match each method's polarity. getLibrarySelections reads the choices
 * back from those same child components. Call refreshSelectors first: until then the column is
 * empty and the map comes back empty.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.gui.mslib.LibrarySelectorPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel for compound library selection
 */
public class CompoundLibrarySelectionPanel extends JPanel {

	private static final long serialVersionUID = -626586858903615135L;
	
	/**
	 * Vertical box that holds only the LibrarySelectorPanel instances added by refreshSelectors.
	 */
	private JPanel selectorPanel;
	
	private ProjectWizard parentDialog;

	public CompoundLibrarySelectionPanel( ProjectWizard parentDialog ) {
		this.parentDialog = parentDialog;
		
		selectorPanel = new JPanel();
		selectorPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(selectorPanel, BorderLayout.CENTER);
		selectorPanel.setLayout(new BoxLayout(selectorPanel, BoxLayout.Y_AXIS));
	}
	
	public void refreshSelectors() {
		// Old selectors are dropped so that repeated visits to this stage do not stack duplicates.
		selectorPanel.removeAll();
		Collection<AssayMethod> acqMethods = parentDialog.getAssayMethods();
		for ( AssayMethod aMthd : acqMethods ) {
			Collection<CompoundLibrary> availableLibs = new ArrayList<CompoundLibrary>();
			try {
				availableLibs = LibraryDao.findRegularLibraries( aMthd.getPolarity() );
			} catch (Exception e) {
				e.printStackTrace();
			}
			LibrarySelectorPanel libSelector = new LibrarySelectorPanel( aMthd, availableLibs );
			libSelector.selectLibrary(null);
			selectorPanel.add(libSelector);
		}
		// Needed because the children changed after the panel was already laid out.
		revalidate();
		repaint();
	}

	public String getHelpText() {
		return "Select from the database compound libraries for acquisition methods defined on the previous stage";
	}
	
	public Map<AssayMethod, CompoundLibrary> getLibrarySelections() {
		Map<AssayMethod, CompoundLibrary> libMap = new HashMap<AssayMethod, CompoundLibrary>();
		
		for (  Component comp: selectorPanel.getComponents() ) {
			if ( comp instanceof LibrarySelectorPanel ) {
				LibrarySelectorPanel libSel = ( LibrarySelectorPanel )comp;
				CompoundLibrary selLib = libSel.getSelectedLibrary();
				// A method with no selected library is left out of the map rather than mapped to
				// null.
				if ( selLib != null ) {
					libMap.put( libSel.getAcqMethod(), libSel.getSelectedLibrary() );
				}
			}
		}
		
		return libMap;
	}
	

}
