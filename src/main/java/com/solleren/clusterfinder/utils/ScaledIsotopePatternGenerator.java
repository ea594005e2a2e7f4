package com.solleren.clusterfinder.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.IsotopeContainer;
import org.openscience.cdk.formula.IsotopePattern;
import org.openscience.cdk.formula.IsotopePatternGenerator;
import org.openscience.cdk.formula.IsotopePatternManipulator;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.ILoggingTool;
import org.openscience.cdk.tools.LoggingToolFactory;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * This class estimates the isotope distribution of a chemical
 * formula, i.e. the intensity of each isotope peak. It convolves the
 * isotopes of every atom in the formula one after another, using the
 * given abundance for carbon-13 instead of its natural abundance.
 * 
 * */

public class ScaledIsotopePatternGenerator extends IsotopePatternGenerator
{ 
	private IChemObjectBuilder builder = null;

	private double intensityThreshold = 0.1;

	private IsotopeFactory isotopeFactory;
	private double carbon13Abundance;
	private double unusedAbundance;

	
	private ILoggingTool logger =
			LoggingToolFactory.createLoggingTool(ScaledIsotopePatternGenerator.class);
	/**
	 *  Creates an IsotopePatternGenerator with the specified carbon-13 abundance
	 *  and the default intensity threshold
	 */

	public ScaledIsotopePatternGenerator(double c13Abundance) {
		this(0.1, c13Abundance);}

	/**
	 *  Creates an IsotopePatternGenerator with the specified intensity threshold
	 *  and carbon-13 abundance
	 */

	public ScaledIsotopePatternGenerator(double threshold, double c13Abundance) {


		this.intensityThreshold = threshold;
		this.carbon13Abundance = c13Abundance;

		logger.info("Generating all Isotope structures with IsotopeGenerator");
	}


	@Override
	public IsotopePattern getIsotopes(IMolecularFormula atomCont){

		// isotopeFactory and builder are set on the first call, from that formula's builder, and
		// are reused afterwards.
		if (builder == null) {
			try {
				isotopeFactory = Isotopes.getInstance();
				builder = atomCont.getBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// rebuild the formula from its string form
		IMolecularFormula workFormula = MolecularFormulaManipulator.getMolecularFormula(
				MolecularFormulaManipulator.getString(atomCont, true), builder);

		IsotopePattern resultPattern = null;

		// One convolution runs per atom, so C6 convolves the carbon isotopes six times and cost
		// grows with atom count.
		for (IIsotope isotope : workFormula.isotopes()){
			String symbol = isotope.getSymbol();
			int isotopePairs = workFormula.getIsotopeCount(isotope);
			for (int j = 0; j < isotopePairs; j++){
				resultPattern = this.convolveElement(resultPattern, symbol);
			}
		}

		// Sorting by intensity puts the most intense peak at index 0, which filterByIntensity
		// keeps as the monoisotope whatever the threshold. sortByMass then restores mass order.
		resultPattern = IsotopePatternManipulator.sortAndNormalizedByIntensity(resultPattern);


		resultPattern = this.filterByIntensity(resultPattern, intensityThreshold);

		resultPattern = IsotopePatternManipulator.sortByMass(resultPattern);
		return resultPattern;
	}


	@SuppressWarnings("deprecation")
	private IsotopePattern convolveElement(IsotopePattern res, String elem){


		//Test for valid element symbol
		IIsotope[] isotopes = isotopeFactory.getIsotopes(elem);

		if (isotopes == null){
			return res;
		}

		//Test for stable isotopes
		if (isotopes.length == 0) {
			return res;
		}

		//Convolvement. Add together all spectrum
		HashMap<Double, Double> map = new HashMap<Double, Double>();
		IsotopePattern pattern = new IsotopePattern();
		for (int i = 0; i < isotopes.length; i++)
		{


			double atomicmass = isotopes[i].getExactMass();
			// carbon13Abundance must be in the same units as getNaturalAbundance. The 12C
			// intensity goes negative if carbon13Abundance exceeds the 12C natural abundance.
			double intensity = isotopes[i].getNaturalAbundance();

			// adjust intensity
			if(elem.equals("C")) {
				// the 12C abundance is reduced by the 13C abundance
				// and the 13C abundance is replaced
				if(isotopes[i].getMassNumber() == 12)
					intensity -= this.carbon13Abundance; // get new abndnce of 12c
				if(isotopes[i].getMassNumber() == 13)
					intensity = this.carbon13Abundance; // set intensity to 13c
			}

			IsotopeContainer cont = new IsotopeContainer(atomicmass, intensity);
			pattern.addIsotope(cont);
		}

		// add the first element
		if(res==null){
			res = pattern;
		}
		else{
			for (int mp=0; mp < res.getNumberOfIsotopes(); mp++){
				double massPeak = res.getIsotopes().get(mp).getIntensity();
				if(massPeak== 0)
					continue;
				for (int cp=0; cp < pattern.getNumberOfIsotopes(); cp++){
					double convPeak = pattern.getIsotopes().get(cp).getIntensity();
					double mass = res.getIsotopes().get(mp).getMass();
					if(convPeak == 0)
						continue;
					// Intensities are percentages: 98.9 × 98.9 × 0.01 ≈ 97.8, which is still a
					// percentage.
					double Inte = massPeak*convPeak*0.01;
					mass += pattern.getIsotopes().get(cp).getMass();
					// Test if this compound is already in the results
					double nearestMass = findNearestMass (map.keySet(), mass);
					if(map.containsKey(nearestMass)){
						Inte += map.get(nearestMass).doubleValue();
						mass = nearestMass;
					}
					// Products at or below 1e-10, negative ones included, are dropped.
					if(Inte > 1E-10) map.put(mass, Inte);
				}
			}
			// Collect the results
			Iterator<Double> ite = map.keySet().iterator();

			res = new IsotopePattern();

			while(ite.hasNext()){
				double tmp = ite.next();
				IsotopeContainer cont = new IsotopeContainer(tmp, map.get(tmp));
				res.addIsotope(cont);
			}


		}

		return res;


	}


	/**
	 *
	 * Returns the first mass of the set within tolerance of the given mass, or 0 if there is none
	 */
	private double findNearestMass(Set<Double> massSet, double mass) {

		double smolMass = 0.00005f;

		for (Double foundMass: massSet){
			if(Math.abs(foundMass-mass) < smolMass) return foundMass;
		}
		return 0;
	}

	private IsotopePattern filterByIntensity(
			IsotopePattern sortAndNormalizedByIntensity, double intensityThreshold) {

		double maxIntensity = 0;

		for (IsotopeContainer isoContainer : sortAndNormalizedByIntensity.getIsotopes()){
			double val = isoContainer.getIntensity();
			if (val > maxIntensity)	
				maxIntensity = val;
		}

		for (IsotopeContainer isoContainer : sortAndNormalizedByIntensity.getIsotopes()){
			double val = isoContainer.getIntensity();
			// This scales the largest peak to 1, so the default threshold of 0.1 keeps peaks at
			// 10% or more of the base peak. Negative results are clamped to 0.
			val = val/maxIntensity;
			if (val<0)
				val = 0;
			isoContainer.setIntensity(val);
		}

		IsotopePattern newPattern = new IsotopePattern();

		IsotopeContainer isoContainer = new IsotopeContainer(sortAndNormalizedByIntensity.getIsotopes().get(0).getMass(),
				sortAndNormalizedByIntensity.getIsotopes().get(0).getIntensity());
		newPattern.setMonoIsotope(isoContainer);

		for (int i=1; i<sortAndNormalizedByIntensity.getNumberOfIsotopes(); i++){
			if (sortAndNormalizedByIntensity.getIsotopes().get(i).getIntensity()>=intensityThreshold){
				isoContainer = new IsotopeContainer(sortAndNormalizedByIntensity.getIsotopes().get(i).getMass(),
						sortAndNormalizedByIntensity.getIsotopes().get(i).getIntensity());
				newPattern.addIsotope(isoContainer);

			}
		}	


		return newPattern;
	}

}
