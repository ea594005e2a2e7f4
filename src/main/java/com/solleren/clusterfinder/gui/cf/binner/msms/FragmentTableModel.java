/*
 * Table model for MS/MS fragments: each row shows one IROAmsmsFragment with a library match flag,
 * C12 and C13 m/z, carbon count, best formula, the loss against the parent formula, rounded area
 * and whether it lies near the parent ion. Every show method first clears all rows. showBin,
 * showFeature and showFragments gather library masses, observed formula and isotopic pattern from
 * a bin or feature and pass them to addFragmentRows. showLibraryFeature builds its rows itself
 * from a parsed library formula and the spectrum's monoisotopic m/z.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.FragmentMatcher;

import java.util.Collection;
import java.util.Collections;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FragmentTableModel extends ColumnTableModel {
	
	private static final long serialVersionUID = -6929600546301278437L;

	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_C12_MZ = "M/Z C12";
	public static final String COLUMN_C13_MZ = "M/Z C13";
	public static final String COLUMN_CARBON_COUNT = "Number of carbons";
	public static final String COLUMN_FORMULA = "Formula";
	public static final String COLUMN_LOSS = "Loss";
	public static final String COLUMN_AREA = "Area";
	public static final String COLUMN_IS_PARENT = "Is parent";
	public static final String COLUMN_IN_LIBRARY = "In library";

	public FragmentTableModel() {
		// Row arrays built below must follow this column order, index for index.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(COLUMN_IN_LIBRARY, Boolean.class, false), // 0
				new ColumnInfo(COLUMN_NAME, IROAmsmsFragment.class, true), // 1
				new ColumnInfo(COLUMN_C12_MZ, Double.class, false), // 2
				new ColumnInfo(COLUMN_C13_MZ, Double.class, false), // 3
				new ColumnInfo(COLUMN_CARBON_COUNT, Integer.class, false), // 4
				new ColumnInfo(COLUMN_FORMULA, IMolecularFormula.class, false), // 5
				new ColumnInfo(COLUMN_LOSS, IMolecularFormula.class, false), // 6
				new ColumnInfo(COLUMN_AREA, Double.class, false), // 7
				new ColumnInfo(COLUMN_IS_PARENT, Boolean.class, false), // 8
				};
	}
	
	public void showBin(IROAFeatureBin bin) {
		// Rows are cleared before the null check, so a bin without a composite MS/MS leaves an
		// empty table rather than the previous rows.
		super.setRowCount(0);
		CompositeTandemMs composite = bin.getCompositeTandemMs();
		if(composite == null) return;
		addFragmentRows(composite.getIroaFragments(), 
				getPrimaryMasses(bin),
				bin.getPrimaryObservedFormula(),
				bin.getIsotopicPattern());
	}
	
	public void showFeature(IROAFeature feature) {
		super.setRowCount(0);
		CompositeTandemMs composite = feature.getCompositeTandemMs();
		if(composite == null) return;
		// A feature without a parent bin still gets rows, but with no library masses and a null
		// observed formula, so every Loss cell is null; Is parent is judged against the feature's
		// own isotopic pattern.
		IROAFeatureBin bin = feature.getParentBin();
		Collection<Double> primaryMasses = (bin==null) ? Collections.<Double>emptyList() 
				: getPrimaryMasses(bin);
		IMolecularFormula observedFormula = (bin==null) ? null : bin.getPrimaryObservedFormula();
		addFragmentRows(composite.getIroaFragments(), 
				primaryMasses,
				observedFormula,
				feature.getIsotopicPattern());
	}
	
	/**
	 * @param fragments fragments to show
	 * @param bin parent bin, may be null
	 */
	public void showFragments(Collection<IROAmsmsFragment> fragments, IROAFeatureBin bin) {
		super.setRowCount(0);
		if(fragments==null || fragments.isEmpty()) return;
		if(bin==null) {
			// Without a bin an empty isotopic pattern is passed, so isNearPoints returns false and
			// every Is parent cell is false; Loss stays null.
			addFragmentRows(fragments, Collections.<Double>emptyList(), null, new MsPoint[]{});
			return;
		}
		addFragmentRows(fragments, 
				getPrimaryMasses(bin),
				bin.getPrimaryObservedFormula(),
				bin.getIsotopicPattern());
	}
	
	private void addFragmentRows(Collection<IROAmsmsFragment> fragments, Collection<Double> parentMasses,
			IMolecularFormula molecularFormula, MsPoint[] isotopicPattern) {
		if(fragments==null || fragments.isEmpty() ) return;
		for(IROAmsmsFragment fragment : fragments) {
			// Loss is filled only when both the parent formula and the fragment's best formula are
			// known; otherwise the cell is null.
			IMolecularFormula fragmentFormula = fragment.getFormulaWithMinimalError();
			IMolecularFormula loss = null;
			if(molecularFormula!=null && fragmentFormula!=null) 
				loss = FormulaUtils2.subtractFormula(molecularFormula, fragmentFormula);
			boolean isInLibrary = isInLibrary(fragment, parentMasses);
			// Values must match the constructor's column order. Area is rounded to the nearest
			// whole number but kept as a double, for example 1234.6 becomes 1235.0.
			super.addRow(new Object[] {
					isInLibrary,
					fragment, 
					fragment.getC12peak().getMz(), 
					fragment.getC13peak().getMz(), 
					fragment.getNumCarbons(), 
					fragmentFormula, 
					loss, 
					(double) Math.round(fragment.getArea()),  isNearPoints(fragment, isotopicPattern)
					});
		}
	}
	
	private Collection<Double> getPrimaryMasses(IROAFeatureBin bin) {
		// These library m/z values of the bin's primary identity decide the In library column.
		return FragmentMatcher.collectLibraryMzValues(bin.getPrimaryIdentity());
	}
	
	private boolean isInLibrary(IROAmsmsFragment fragment, Collection<Double> parentMasses) {
		return FragmentMatcher.hasMatchingPeak(fragment, parentMasses);
	}
	
	private boolean isNearPoints(IROAmsmsFragment fragment, MsPoint[] points) {
		if(points==null || points.length==0) return false;
		// Both peaks are compared with the first pattern point only, as ppm of that point: for a
		// point at 200.0 and a C12 peak at 200.03 the error is 0.03 / 200.0 × 1e6 = 150 ppm, under
		// the 200 ppm limit, so the row is marked as parent.
		double c12ppmError = Math.abs(fragment.getC12peak().getMz()-points[0].getMz()) / points[0].getMz()*1e6;
		double c13ppmError = Math.abs(fragment.getC13peak().getMz()-points[0].getMz()) / points[0].getMz()*1e6;
		if(c12ppmError < 200 || c13ppmError < 200 ) return true;
		return false;
	}
	
	/**
	 * Unlike the other show methods, rows built here have no library masses to match, so their
	 * "In library" value is false.
	 */
	public void showLibraryFeature(LibraryMsFeature feature) {
		super.setRowCount(0);
		Collection<IROAmsmsFragment> fragments = feature.getIroaFragments();
		if(fragments == null || fragments.isEmpty()) return;
		IMolecularFormula molecularFormula = null;
		// Both the primary identity and its compound identity must be present; if the formula
		// string fails to parse, the stack trace is printed and Loss stays null for every row.
		if(feature.getPrimaryIdentity()!=null && feature.getPrimaryIdentity().getCompoundIdentity()!=null) {
			String formula = feature.getPrimaryIdentity().getCompoundIdentity().getFormula();
			try {
				molecularFormula = MolecularFormulaManipulator.getMolecularFormula(formula, DefaultChemObjectBuilder.getInstance());
			}catch (Exception e) {e.printStackTrace();}
		}
		for(IROAmsmsFragment fragment : fragments) {
			IMolecularFormula fragmentFormula = fragment.getFormulaWithMinimalError();
			IMolecularFormula loss = null;
			if(molecularFormula!=null && fragmentFormula!=null) 
				loss = FormulaUtils2.subtractFormula(molecularFormula, fragmentFormula);
			// Same column layout as addFragmentRows, with In library fixed to false and Is parent
			// tested against the library spectrum's monoisotopic m/z.
			super.addRow(new Object[] {
					false,
					fragment, 
					fragment.getC12peak().getMz(), 
					fragment.getC13peak().getMz(), 
					fragment.getNumCarbons(), 
					fragmentFormula, 
					loss, 
					(double) Math.round(fragment.getArea()),  isNearMass(fragment, feature.getSpectrum().getMonoisotopicMz())
					});
		}
	}
	
	private boolean isNearMass(IROAmsmsFragment fragment, double mz) {
		// Same 200 ppm test as isNearPoints, against one m/z. With mz equal to zero the division
		// yields infinity or NaN, both fail the comparison, so the result is false.
		double c12ppmError = Math.abs(fragment.getC12peak().getMz()-mz) / mz*1e6;
		double c13ppmError = Math.abs(fragment.getC13peak().getMz()-mz) / mz*1e6;
		if(c12ppmError < 200 || c13ppmError < 200 ) return true;
		return false;
	}
	
}
