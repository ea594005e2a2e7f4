/*
 * Dockable panel for MS/MS (DIA) views of IROA data, hosting a spectrum plot, a peak table and a
 * pattern table in its own docking control whose layout is saved in the project folder.
 * showFeature and showBin clear all views and pass a non-null composite MS/MS to
 * showFeatureSpectra or showBinSpectra. For complete IROA patterns these take the apical
 * composite's representative spectrum, cluster it into fragments with FragmentClusterer, replace
 * the fragments stored on the composite, attach candidate formulas through assignFormulas and plot
 * the matched clusters; orphan patterns get a single tandem spectrum built on their one
 * monoisotopic peak.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.datapoints.DataPointsPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.utils.FragmentClusterer;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

public class MsmsAnalysisPanel extends DefaultSingleCDockable implements ProjectFileHandler {

	private static final Icon MSMS_ICON = SwingComponents.loadSizedIcon("msms", 16);
	private final File layoutFile;

	private CControl control;
	private CGrid grid;
	private IroaPatternsDockable swathPatternTable;
	private SpectrumPanel msmsPlot;
	private DataPointsPanel msmsTable;

	public MsmsAnalysisPanel(Path projectFolder) {
		super("MSMS IROA pattern analysis", MSMS_ICON, "MSMS/DIA analysis", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The layout file sits in the project folder; setTemplateFile reads or writes it and
		// getProjectFile returns it.
		this.layoutFile = projectFolder.resolve("MsMsAnalysisPanel.layout").toFile();
		this.setCloseable(false);
		this.setLayout(new BorderLayout(0, 0));

		// The docking control is bound to the main application window, so that window must exist
		// before this panel is built.
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);

		this.add(control.getContentArea(), BorderLayout.CENTER);
		grid = new CGrid(control);

		// grids
		swathPatternTable = new IroaPatternsDockable();
		msmsPlot = new SpectrumPanel("MSMS IROA pattern plot");
		msmsPlot.setTitleText("DIA scan");
		msmsTable = new DataPointsPanel("MSMS IROA pattern table");
		msmsTable.setTitleText("DIA scan peaks");

		// place grids
		grid.add(0, 0, 100, 100, msmsPlot, swathPatternTable, msmsTable);
		grid.select(0, 0, 100, 100, msmsPlot);
		control.getContentArea().deploy(grid);

		this.add(control.getContentArea(), BorderLayout.CENTER);
		// Layout restore runs last, after the dockables are deployed, so a saved layout has them
		// in place to arrange.
		setTemplateFile(layoutFile);
	}

	private static Set<MsPoint> toMsPointSet(FragmentClusterer.ClusterResult result) {
		// Merges the left and right peaks of the clusters; a point present on both sides is kept
		// once, by MsPoint equality.
		Set<MsPoint> points = new HashSet<>(result.getLeftPeaks());
		points.addAll(result.getRightPeaks());
		return points;
	};

	@Override
	public void setTemplateFile(File file) {
		// If a saved layout exists it is loaded; a layout that fails to load is deleted and
		// replaced by the current arrangement.
		if(layoutFile.exists()) {
			try {
				control.readXML(file);
			} catch (Exception e) {
				layoutFile.delete();
				try {
					control.writeXML(file);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// A loaded layout that hides both the plot and the peak table is discarded and the
			// current arrangement written instead, so such a layout is not kept.
			if (!msmsPlot.isVisible() && !msmsTable.isVisible()) {
				layoutFile.delete();
				try {
					control.writeXML(file);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		} else {
			// No saved layout yet, so the current arrangement is written as the starting one.
			try {
				control.writeXML(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File file) {
		try {
			// Saves the current dock arrangement; a write failure is only printed.
			control.writeXML(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}

	public void clearAll() {
		swathPatternTable.clearTable();
		msmsPlot.clearAll();
		msmsTable.clearTable();
	}

	public void showFeature(IROAFeature feature) {
		// Clearing first means a feature without composite MS/MS shows empty views instead of the
		// previous selection.
		clearAll();
		if (feature.getCompositeTandemMs() != null)
			showFeatureSpectra(feature.getCompositeTandemMs(), feature);
	}

	public void showBin(IROAFeatureBin bin) {
		clearAll();
		if (bin.getCompositeTandemMs() != null)
			showBinSpectra(bin.getCompositeTandemMs(), bin);
	}

	public void showSpectrum(TandemMassSpectrum spectrum) {
		clearAll();
		// Shows one spectrum as it is, with no fragment clustering and no pattern table update.
		msmsPlot.showTandemSpectrum(spectrum);
		msmsTable.setPoints(spectrum.getSpectrum());
	}

	public void showFeatureSpectra(CompositeTandemMs compositeTandemMs, IROAFeature feature) {
		clearAll();
		// Views use the apical composite for the feature's retention time, but found fragments are
		// stored on the full compositeTandemMs passed in, replacing the fragments it held.
		CompositeTandemMs composite = compositeTandemMs.getApicalComposite(feature.getRt());

		if(feature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {

			Collection<MsPoint> representativeSpectra = composite.getRepresentativeSpectrum(50, 0.3);

			// Clustering needs at least two points; with fewer, nothing is plotted and only the
			// peak table is filled.
			if (representativeSpectra != null && representativeSpectra.size() >= 2) {

				int numCarbons = feature.getNumberOfCarbons();

				ArrayList<MsPoint> spectraList = new ArrayList<>(representativeSpectra);
				FragmentClusterer.ClusterResult result = FragmentClusterer.findFragments(spectraList, 50.0,
						numCarbons);
				if (!result.isEmpty()) {
					msmsPlot.showMatchedClusters(spectraList, result.getFragments(),
							composite.getScanNumbers(), toMsPointSet(result));
					
					// Old fragments are dropped before the new ones are added, so showing the same
					// feature again does not pile up duplicates; this changes the data object, not
					// only the view.
					compositeTandemMs.getIroaFragments().clear();
					for(IROAmsmsFragment fragment : result.getFragments())
						compositeTandemMs.addIroaMsmsFragment(fragment);
					// Formula assignment needs a bin, so a feature without a parent bin keeps its
					// fragments without formulas.
					if(feature.getParentBin()!=null) {
						assignFormulas(compositeTandemMs.getIroaFragments(),
								feature.getParentBin());
					}
					// The pattern table is updated only after the stored fragments and formulas
					// have changed.
					swathPatternTable.showFeature(feature);						
				} else {
					// No clusters found: the raw window is plotted instead, marked with the
					// feature's C12 and C13 monoisotopic m/z.
					msmsPlot.showMsmsWindow(representativeSpectra,
							feature.getC12monoisotopicPeak().getMz(),
							feature.getC13monoisotopicPeak().getMz(),
							composite.getScanNumbers());
				}
			}
		
			msmsTable.setPoints(composite.getRepresentativeSpectrum(50, 0.3));
		} else {
			MsPoint mp = null;
			// An orphan has one isotope peak, used here as the precursor of a plain tandem
			// spectrum; any other pattern class leaves the plot empty.
			if(feature.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) mp = feature.getC12monoisotopicPeak();
			if(feature.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) mp = feature.getC13monoisotopicPeak();
			if(mp!=null) {
				TandemMassSpectrum spec = new TandemMassSpectrum(2, mp, composite.getRepresentativeSpectrum(50, 0.3));
				msmsPlot.showTandemSpectrum(spec);
			}
		}
		msmsTable.setPoints(composite.getRepresentativeSpectrum(50, 0.3));
	}

	public void showBinSpectra(CompositeTandemMs ms, IROAFeatureBin bin) {
		clearAll();
		CompositeTandemMs composite = ms.getApicalComposite(bin.getRetentionTime());
		if(bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
			Collection<MsPoint> representativeSpectra = composite.getRepresentativeSpectrum(50, 0.3);
			if (representativeSpectra != null) {
			int numCarbons = bin.getNumberOfCarbons();
			ArrayList<MsPoint> spectraList = new ArrayList<>(representativeSpectra);
			// Unlike showFeatureSpectra there is no minimum point count, and the stored fragments
			// are replaced and given formulas even when clustering finds nothing.
			FragmentClusterer.ClusterResult result = FragmentClusterer.findFragments(spectraList, 50.0, numCarbons);
			ms.getIroaFragments().clear();
			for(IROAmsmsFragment fragment : result.getFragments())
				ms.addIroaMsmsFragment(fragment);
			assignFormulas(ms.getIroaFragments(), bin);
			// Matched clusters are plotted only when both the clustering result and the stored
			// fragment list are non-empty.
			if (!result.isEmpty() && !ms.getIroaFragments().isEmpty()) {
				msmsPlot.showMatchedClusters(spectraList,
						result.getFragments(), composite.getScanNumbers(), toMsPointSet(result));
				// Isolation window: the composite's own, else that of the first spectrum in the
				// map that has one; if none has one, no DIA window is drawn.
				Range window = composite.getIsolationWindow();
				if (window == null) {
					for (TandemMassSpectrum spectrum : composite.getSpectraMap()) {
						if (spectrum.getIsolationWindow() != null) {
							window = spectrum.getIsolationWindow();
							break;
						}
					}
				}
				if (window != null) {
					msmsPlot.setDiaWindow(window);
				}
				// Marks both parent ions, at the bin's C12 and C13 monoisotopic m/z, on the plot.
				msmsPlot.showParentIons(bin.getMonoisotopicMz(), bin.getC13MonoisotopicMz(), spectraList);
			} else {
				msmsPlot.showMsmsWindow(representativeSpectra, bin.getMonoisotopicMz(),
						bin.getC13MonoisotopicMz(), composite.getScanNumbers());
			}
			}
			msmsTable.setPoints(composite.getRepresentativeSpectrum(50, 0.3));
			// The pattern table is updated for every complete-pattern bin, even when the
			// representative spectrum was null.
			swathPatternTable.showPatternBin(bin);
		} else {
			MsPoint mp = null;
			// Orphan bins take their single peak from the representative feature.
			if(bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) mp = bin.getRepresentativeFeature().getC12monoisotopicPeak();
			if(bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) mp = bin.getRepresentativeFeature().getC13monoisotopicPeak();
			if(mp!=null) {
				TandemMassSpectrum spec = new TandemMassSpectrum(2, mp, composite.getRepresentativeSpectrum(50, 0.3));
				msmsPlot.showTandemSpectrum(spec);
			}
		}
		msmsTable.setPoints(composite.getRepresentativeSpectrum(50, 0.3));
	}
	
	private FragmentClusterer.ClusterResult collectFragments(CompositeTandemMs compositeMs,
			CompositeTandemMs composite, IROAFeatureBin bin) {
		int numCarbons = bin.getNumberOfCarbons();
		Collection<MsPoint> representativeSpectra = composite
				.getRepresentativeSpectrum(50, 0.3);
		
		if (representativeSpectra == null || representativeSpectra.isEmpty()) {
			return new FragmentClusterer.ClusterResult();
		}

		FragmentClusterer.ClusterResult result = FragmentClusterer
				.findFragments(representativeSpectra, 50.0, numCarbons);
		compositeMs.getIroaFragments().clear();
		for(IROAmsmsFragment fragment : result.getFragments())
			compositeMs.addIroaMsmsFragment(fragment);
		
		assignFormulas(compositeMs.getIroaFragments(), bin);
		
		return result;
	}
	
	private void assignFormulas(Collection<IROAmsmsFragment> fragments,
			IROAFeatureBin bin) {
		// Carbon's major isotope is needed to pin the carbon count; if the lookup throws, no
		// fragment gets formulas.
		IIsotope major = null; // calculate formula for each fragment
		try {
			major = Isotopes.getInstance().getMajorIsotope("C");
		} catch (Exception e) {return;}
		IMolecularFormula featureFormula = bin.getPrimaryObservedFormula();
		for(IROAmsmsFragment ms : fragments) {
			// Fragments that already have a formula keep it, and fragments whose C12 m/z is above
			// 500 are skipped.
			if(ms.getFormulaWithMinimalError()!=null || major==null) continue;
			if(ms.getC12peak().getMz()>500) continue;
			double ppm = 20;
			// Half-width of the mass window from a 20 ppm range: if ppmRange's upper bound is mz ×
			// (1 + ppm/1e6), a 250.0 fragment gets 0.005 and the search runs from 249.995 to
			// 250.005.
			double scale = SpectrumUtils.ppmRange(ms.getC12peak().getMz(), ppm).getMax() - ms.getC12peak().getMz();
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			// The element rule's range has its carbon bounds replaced by exactly the fragment's
			// carbon count, so every generated candidate has that many carbons.
			MolecularFormulaRange range = (MolecularFormulaRange) SpectrumUtils.createElementRule().getParameters()[0];
			range.removeIsotope(major);
			range.addIsotope(major, ms.getNumCarbons(), ms.getNumCarbons());
			// A generator failure skips this fragment without notice and moves on to the next one.
			try {
				MolecularFormulaGenerator generator = new MolecularFormulaGenerator(builder,
						ms.getC12peak().getMz()-scale, ms.getC12peak().getMz()+scale, range);
				IMolecularFormulaSet setOfMolecularFormulas = generator.getAllFormulas();
				if( setOfMolecularFormulas != null ) {
					// Candidates contained in the feature's observed formula are preferred: if any
					// match, only they are added; otherwise every candidate is added.
					boolean hasMainFormula = false;
					List<IMolecularFormula> formulas = new ArrayList<>();
					for(IMolecularFormula formula : setOfMolecularFormulas.molecularFormulas()) {
						if(formula!=null) {
							formulas.add(formula);
							if(featureFormula!=null && FormulaUtils2.containsFormula(featureFormula, formula)) {
								ms.addFormula(formula);
								hasMainFormula = true;
							}
						}
					}
					if(!hasMainFormula)
						for(IMolecularFormula formula : formulas) {
							ms.addFormula(formula);
						}
				}
			} catch (Exception e) {}
		}
	}
}
