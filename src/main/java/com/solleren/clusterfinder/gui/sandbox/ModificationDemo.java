/*
 * Command-line check of chemical modification handling. It loads the default configuration,
 * connects to the Derby database and fills the modification cache. It then builds a composite
 * modification by hand and prints its mass correction, its hydrogen difference against a fixed
 * formula, and the nominal mass correction of every cached modification. Setup failures are
 * printed and skipped, so the later steps still run.
 */
package com.solleren.clusterfinder.gui.sandbox;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.io.File;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class ModificationDemo {
	
    /**
     * Both paths are relative, so they resolve against the working directory.
     */
    public static final String ETC_DIR = "." + File.separator + "etc";    
    public static final String DB_DIR = ETC_DIR + File.separator + "database" + File.separator + "CFDB";
    private static String APP_NAME = "clusterfinder";
    private static String SHORT_APP_NAME = "clustfind";
    
	public static void main(String[] args) {
		//initialize default config
		ClusterFinderConfiguration.initialize();
		
		//initialize database
        try {        	
        	// derby.system.home is set before connecting so Derby places its system files under
        	// the database directory.
        	System.setProperty("derby.system.home", DB_DIR);            
        	DerbyDatabase.connect(DB_DIR, APP_NAME, SHORT_APP_NAME, false);
        } 
        catch (Exception e) {
        	e.printStackTrace();
        }
		
        //retrieve data from database to populate data structures
		try {		
		    ChemicalModificationCache.populateDataLists();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//run test of just this component
		runModificationTest();
		printModificationMasses();
	}
	
	/**
	 * Applies a composite modification to fixed example formulas
	 */
	private static void runModificationTest() {
		
		//input values
		String initialFormulaStr = "C10H9N";
		String precursorMassDifference =  "M+H";
		String bacteriaFormulaStr = "C11H12N2O2";
		String composite = "M+H -CO2 -NH3";
		
		// A null result is reported as not found in the output below.
		ChemicalModification foundPrecursorMass = ChemicalModificationCache.getModificationByName(precursorMassDifference);
		 
		ChemicalModification cmpdB = new ChemicalModification(composite, composite, 
	             1, 1, ModificationType.COMPOSITE);
	       // The added and removed groups spell out the composite name: H is added for M+H, and
	       // CO2 and NH3 are removed together. finalizeModification runs only after both are set
	       // and before any mass is read.
	       cmpdB.setAddedGroup("H");
	       cmpdB.setRemovedGroup("CO2NH3");
	       cmpdB.finalizeModification();	       
	       
	    //bring in formulas and calculate
		IChemObjectBuilder bldr = DefaultChemObjectBuilder.getInstance();
		IMolecularFormula seedFormula = MolecularFormulaManipulator.getMolecularFormula(initialFormulaStr, bldr);
		IMolecularFormula bacteriaFormula = MolecularFormulaManipulator.getMolecularFormula(bacteriaFormulaStr, bldr);
		// The seed and bacteria formulas are parsed but not used further; the results are printed.
		int hDifferenceFB = FormulaUtils2.computeHydrogenDifference(bacteriaFormulaStr, cmpdB);
		System.out.println(precursorMassDifference + " (cache)\t"
				+ (foundPrecursorMass == null ? "not found" : foundPrecursorMass.getMassCorrection()));
		System.out.println(composite + " (composite)\t" + cmpdB.getMassCorrection());
		System.out.println("Hydrogen difference of " + bacteriaFormulaStr + " with " + composite + "\t" + hDifferenceFB);
	      
	}
		
	
	private static void printModificationMasses() {
		
		double dummyInputMass = 100;
		
		for (ChemicalModification Mod: ChemicalModificationCache.getAllModifications()) {
			// Each name is printed with its nominal mass correction, formatted by the configured
			// m/z format and separated by a tab.
			System.out.println(Mod.getName()+"\t"+ClusterFinderConfiguration.getMzFormat().format(Mod.getNominalMassCorrection()));
		}
		
	}
	
}
