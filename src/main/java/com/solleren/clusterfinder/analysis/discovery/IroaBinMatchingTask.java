/*
 * Pairs IROA C13 orphan feature bins with C12 orphan bins that elute in the C13 bin's test
 * retention-time range to build fully labeled bins, then merges overlapping results and numbers
 * them. When one C13 bin has several C12 partners, each candidate pairing is checked against an
 * LTRS reference library and then the compound database to pick one. run() calls the steps in a
 * fixed order: loadLtrsReferenceLibrary fills libraryFeatures, which addLtrsIdentities reads
 * during matchC12C13Features; matching fills resultBins and unmatchedBins; mergeOverlappingBins
 * rewrites resultBins; assignBinIdentifiers numbers the survivors by retention time. Progress goes
 * through the inherited statusMessage, total and processed fields, and an exception in any of the
 * first three steps sets the ERROR state and ends the run.
 */
package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAFeatureBinMatchingCluster;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAMAtchScoringParameter;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.FragmentMatcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After the task reaches FINISHED, callers read getResultBins and getUnmatchedBins; both
 * collections are built in the constructor, so they are non-null even before run().
 */
public class IroaBinMatchingTask extends BaseTask {
	
	private static final Logger log = LoggerFactory.getLogger(IroaBinMatchingTask.class);

	private ClusterFinderProject currentProject;
	private AssayMethod activeAssay;
	/**
	 * Only bins of pattern class C12_ORPHAN or C13_ORPHAN are read from this collection; bins of
	 * other classes do not reach either result collection.
	 */
	private Collection<IROAFeatureBin> inputBins;
	/**
	 * Selects the identifier prefix: IROA_LTRS_BIN when true, IROA_BIN otherwise.
	 */
	private boolean ltrsBinning;
	
	/**
	 * Cleared at the start of matching, then rewritten in place by each merge pass, so its
	 * contents change between steps.
	 */
	private Collection<IROAFeatureBin> resultBins;	
	/**
	 * Receives C12 orphans that no C13 bin consumed, followed by C13 orphans that produced no
	 * complete bin.
	 */
	private Collection<IROAFeatureBin> unmatchedBins;	
	
	/**
	 * Minutes; the largest gap allowed between two bins' RT ranges for merging, and the half-width
	 * of the window around a seed's RT in removePartialPatternBins.
	 */
	private double rtWindow;
	/**
	 * Ppm window used when comparing isotope peaks and when building matching clusters; merging
	 * widens it by mzMultiplier.
	 */
	private double mzWindow;
	private double peakCorrelationCutoff;
	
	/**
	 * Expected label incorporation percentages, passed unchanged to every
	 * IROAFeatureBinMatchingCluster.
	 */
	protected double labelPercentSample;
	protected double labelPercentControl;
	/**
	 * Ppm tolerance used for both the LTRS library match and the compound database queries.
	 */
	private double massErrorValue;
	/**
	 * Minutes, passed to the matching cluster as the allowed shift between C12 and C13 envelopes.
	 */
	private double maxEnvelopeShift;
	/**
	 * Null until loadLtrsReferenceLibrary runs; addLtrsIdentities reads it, so loading must happen
	 * before matching.
	 */
	private List<LibraryMsFeature>libraryFeatures;
	/**
	 * Merge tolerance multiplier: with a 10 ppm mzWindow, two bins merge when their monoisotopic
	 * m/z lie within 50 ppm.
	 */
	private static final double mzMultiplier = 5.0;
		
	public IroaBinMatchingTask(
			ClusterFinderProject currentProject, 
			AssayMethod activeAssay, 
			Collection<IROAFeatureBin> inputBins, 
			final boolean ltrsBinning) {
		
		super();
		this.currentProject = currentProject;
		this.activeAssay = activeAssay;
		this.inputBins = inputBins;
		this.ltrsBinning = ltrsBinning;
		// Values are looked up by their exact label strings, so these strings must match the
		// labels registered in the UNTARGETED_IROA parameter set.
		ParameterSet ps = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
		rtWindow = ((DoubleParameter)ps.getParameter("RT window for peak binning, min")).getDoubleValue();
		mzWindow = ((DoubleParameter)ps.getParameter("M/Z window for peak binning, ppm")).getDoubleValue();
		this.labelPercentControl = ((DoubleParameter)ps.getParameter("% [13C] incorporation in control")).getDoubleValue();
		this.labelPercentSample = ((DoubleParameter)ps.getParameter("% [13C] incorporation in sample")).getDoubleValue();
		peakCorrelationCutoff = ((DoubleParameter)ps.getParameter("Peak shape correlation cutoff for isotopes  (0.00 - 1.00)")).getDoubleValue();
		maxEnvelopeShift = ((DoubleParameter)ps.getParameter("Max. shift between C12 and C13 envelopes, min")).getDoubleValue();
		// The database and library mass tolerance comes from the compound identification settings,
		// not from the IROA settings.
		ParameterSet cps = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		this.massErrorValue = ((DoubleParameter)cps.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
		resultBins = new ArrayList<IROAFeatureBin>();
		unmatchedBins = new ArrayList<IROAFeatureBin>();
	}

	@Override
	public void run() {
		
		updateTaskState(TaskState.PROCESSING);
		
		try {
		    // Runs first because matchC12C13Features calls addLtrsIdentities, which streams over
		    // libraryFeatures.
		    loadLtrsReferenceLibrary();
		} catch (Exception e1) {
		    e1.printStackTrace();
		    updateTaskState(TaskState.ERROR);
		    return;
		}
		
		try {
			matchC12C13Features();
		} catch (Exception e1) {
			e1.printStackTrace();
			updateTaskState(TaskState.ERROR);
			return;
		}
		
		try {
		    // Runs after matching because it only regroups bins already in resultBins.
		    mergeOverlappingBins();
		} catch (Exception e1) {
		    e1.printStackTrace();
		    updateTaskState(TaskState.ERROR);
		    return;
		}
		
		// Numbering is redone here because merged bins replace their parts and resultBins is not
		// kept in retention-time order.
		assignBinIdentifiers();
		
		updateTaskState(TaskState.FINISHED);
	}
	
	private void assignBinIdentifiers() {
		
		// Bins are numbered in ascending RT order, so bins at RT 3.2, 1.5 and 7.0 min get 000002,
		// 000001 and 000003; a bin numbered 12 in method "HILIC Pos" becomes prefix +
		// "000012_HILICPos".
		List<IROAFeatureBin>sortedBins = resultBins.stream().sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList());
    	int binNum = 1;
    	String prefix = DataPrefix.IROA_BIN.getName();
    	if(ltrsBinning)
    		prefix = DataPrefix.IROA_LTRS_BIN.getName();
		
	    for(IROAFeatureBin bin : sortedBins) {
	      
	      bin.setBinIdentifier(prefix + 
	          StringUtils.leftPad(Integer.toString(binNum), 6, '0') + "_" +
	          bin.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
	      binNum++;
	    }
	}
	
	private void mergeOverlappingBins() {
		
		// Passes repeat until one combines nothing, because a merged bin can have a wider RT range
		// or shifted m/z and newly overlap bins that its parts did not.
		statusMessage = "Merging overlapping bins ...";
		while(mergeBinsPass());
	}
	
	/**
	 * Returns true when at least one merge happened in this pass. Each bin joins at most one merge
	 * per pass, because members are added to binsToRemove and later seeds and candidate filters
	 * skip them.
	 */
	private boolean mergeBinsPass() {
		
		total = resultBins.size();
	    processed = 0;
	    Collection<IROAFeatureBin>binsToRemove = new HashSet<IROAFeatureBin>();
	    Collection<IROAFeatureBin>combinedBins = new HashSet<IROAFeatureBin>();
	    
	    // Changes are only collected inside the loop and applied after it, so resultBins is not
	    // modified while it is being iterated.
	    for(IROAFeatureBin sb : resultBins){
	      
	    	if(binsToRemove.contains(sb)) {
	    		
	    		processed++;
	    		continue;
	    	}
	    	
	    	// The tolerance is mzMultiplier × mzWindow ppm around the seed's monoisotopic m/z.
	    	Range mzRange = SpectrumUtils.ppmRange(sb.getMonoisotopicMz(), mzMultiplier * mzWindow);
	    	int sbCharge = sb.getCharge();
	    	int sbCarbons = sb.getNumberOfCarbons();
	    	
	    	// Candidates must match the seed's charge and carbon count exactly, must not already
	    	// be claimed this pass, and must pass isRtCompatible; mass is checked separately so
	    	// near misses can be logged.
	    	Collection<IROAFeatureBin>sameChargeBins = 
	    			resultBins.stream().
	    			filter(b -> !b.equals(sb)).
	    			filter(b -> !binsToRemove.contains(b)).
	    			filter(b -> b.getCharge() == sbCharge).
	    			filter(b -> b.getNumberOfCarbons() == sbCarbons).
	    			filter(b -> isRtCompatible(sb, b)).
	    			collect(Collectors.toList());
	    	// Logs only candidates that passed every test except mass, which shows merges blocked
	    	// by m/z alone.
	    	logMassMismatch(sb, mzRange, sameChargeBins);
	    	Collection<IROAFeatureBin>rtAndMzBins = sameChargeBins.stream().
	    			filter(b -> mzRange.contains(b.getMonoisotopicMz())).
	    			collect(Collectors.toList());
	    	
	    	if(rtAndMzBins.isEmpty()) {
	    		processed++;
	    		continue;
	    	}
	    	else
	    		rtAndMzBins.add(sb);
	    	
	    	logMergeSuccess(rtAndMzBins);
    		// Every member, the seed included, is marked consumed so no later seed in this pass
    		// can take it again.
    		binsToRemove.addAll(rtAndMzBins);
    		IROAFeatureBin newBin = FeatureBinFilter.mergeBins(rtAndMzBins);	    		
    		// The merged bin is a product of the algorithm, so it is marked as not manually
    		// edited.
    		newBin.setManuallyEdited(false);
    		combinedBins.add(newBin);
	    	processed++;	      		        
	    }
	    //	Delete combined bins from the results and add newly generated to the stack
	    resultBins.removeAll(binsToRemove);
	    resultBins.addAll(combinedBins);
	    return !combinedBins.isEmpty();
	}

	//	RT ranges overlap or are separated by no more than the RT window
	private boolean isRtCompatible(IROAFeatureBin a, IROAFeatureBin b) {
		// Overlapping ranges, with zero tolerance, are always compatible.
		if (a.getRtRange().overlapsWith(b.getRtRange(), 0.0)) {
			return true;
		}
		// Gap when b starts after a ends: for a = 1.0–2.0, b = 2.3–3.0 and rtWindow 0.5 the gap is
		// 0.3, so compatible; if b started at 2.6 the gap 0.6 would fail.
		double gap = b.getRtRange().getMin() - a.getRtRange().getMax();
		if (gap >= 0 && gap <= rtWindow) {
			return true;
		}
		// Same test with the roles swapped, for b lying entirely before a.
		gap = a.getRtRange().getMin() - b.getRtRange().getMax();
		if (gap >= 0 && gap <= rtWindow) {
			return true;
		}
		return false;
	}

	/**
	 * Debug-only report of same-charge, same-carbon, RT-compatible bins whose m/z fell outside the
	 * merge range; it returns at once when debug logging is off.
	 */
	private void logMassMismatch(IROAFeatureBin sb, Range mzRange,
	                             Collection<IROAFeatureBin> sameChargeBins) {
		if (!log.isDebugEnabled()) {
			return;
		}
		for (IROAFeatureBin b : sameChargeBins) {
			if (mzRange.contains(b.getMonoisotopicMz())) {
				continue;
			}
			double mzA = sb.getMonoisotopicMz();
			double mzB = b.getMonoisotopicMz();
			// Gap relative to the seed's m/z: for mzA 300.0000 and mzB 300.0300 this is 0.03 / 300
			// × 1,000,000 = 100 ppm.
			double gapPpm = Math.abs(mzA - mzB) / mzA * 1_000_000;
			log.debug(
					"Bin merge [{} / {}] RT-overlapping or adjacent, same charge/carbon count, but mass mismatch blocked the merge: {} mz={} (RT {}) vs {} mz={} (RT {}) -- gap {} ppm (tolerance {} ppm)",
					sb.getBinIdentifier(),
					b.getBinIdentifier(),
					sb.getBinIdentifier(), String.format("%.5f", mzA), String.format("%.3f ~ %.3f", sb.getRtRange().getMin(), sb.getRtRange().getMax()),
					b.getBinIdentifier(), String.format("%.5f", mzB), String.format("%.3f ~ %.3f", b.getRtRange().getMin(), b.getRtRange().getMax()),
					String.format("%.2f", gapPpm),
					String.format("%.2f", mzWindow * mzMultiplier)
			);
		}
	}

	/**
	 * Debug-only listing of the bins about to be merged, including the seed, with each bin's m/z
	 * and RT range.
	 */
	private void logMergeSuccess(Collection<IROAFeatureBin> rtAndMzBins) {
		if (!log.isDebugEnabled()) {
			return;
		}
		String members = rtAndMzBins.stream()
				.map(b -> String.format("%s mz=%.5f (RT %.3f ~ %.3f)",
						b.getBinIdentifier(),
						b.getMonoisotopicMz(),
						b.getRtRange().getMin(),
						b.getRtRange().getMax()))
				.collect(Collectors.joining(", "));
		log.debug("Bin merge succeeded, {} bins combined: [{}]", rtAndMzBins.size(), members);
	}

	/**
	 * The bins are ordered by retention time and each one's apex is the scan with the largest
	 * total area. Walking the earlier bin's scans from its apex on, the first scan shared with the
	 * later bin where the earlier area falls below the later one gives the crossing area. The
	 * result is (smaller apex − crossing area) / smaller apex.
	 */
	private double computeAreaDivergence(IROAFeatureBin a, IROAFeatureBin b) {
		IROAFeatureBin earlier = a;
		IROAFeatureBin later = b;
		// Ties in retention time leave a as the earlier bin.
		if (b.getRetentionTime() < a.getRetentionTime()) {
			earlier = b;
			later = a;
		}
		Map<Integer, Double> earlierAreas = earlier.getTotalAreaByScan();
		Map<Integer, Double> laterAreas = later.getTotalAreaByScan();
		double earlierMaxArea = 0.0;
		int earlierMaxScan = -1;
		for (Map.Entry<Integer, Double> e : earlierAreas.entrySet()) {
			// Strict comparison keeps the first scan reached on equal areas; an empty map leaves
			// the apex scan at -1.
			if (e.getValue() > earlierMaxArea) {
				earlierMaxArea = e.getValue();
				earlierMaxScan = e.getKey();
			}
		}
		double laterMaxArea = 0.0;
		int laterMaxScan = -1;
		for (Map.Entry<Integer, Double> e : laterAreas.entrySet()) {
			if (e.getValue() > laterMaxArea) {
				laterMaxArea = e.getValue();
				laterMaxScan = e.getKey();
			}
		}
		// A shared apex scan means the peaks are not separated, so the divergence is 0.
		if (earlierMaxScan == laterMaxScan) {
			return 0.0;
		}
		double earlierLaterPeakArea = 0.0;
		// Scans are visited in the map's iteration order. Example: earlier apex 100 at scan 10,
		// later apex 80; at scan 12 the areas are 30 and 40, so the result is (80 − 30) / 80 =
		// 0.625. With no crossing, the crossing area stays 0 and the result is 1.0.
		for (Map.Entry<Integer, Double> e : earlierAreas.entrySet()) {
			if (e.getKey() < earlierMaxScan) {
				continue;
			}
			if (!laterAreas.containsKey(e.getKey())) {
				continue;
			}
			if (e.getValue() < laterAreas.get(e.getKey())) {
				earlierLaterPeakArea = e.getValue();
				break;
			}
		}
		double smallerPeak = Math.min(earlierMaxArea, laterMaxArea);
		return (smallerPeak - earlierLaterPeakArea) / smallerPeak;
	}
	
	/**
	 * For each seed, finds same-charge bins with fewer carbons whose RT lies within ±rtWindow of
	 * the seed's RT. Those that share at least two isotope peaks with the seed are merged into it.
	 * Like mergeBinsPass, changes are applied after the loop and consumed bins are skipped.
	 */
	private void removePartialPatternBins() {
		
		statusMessage = "Removing partial pattern bins ...";
		total = resultBins.size();
	    processed = 0;
	    Collection<IROAFeatureBin>binsToRemove = new HashSet<IROAFeatureBin>();
	    Collection<IROAFeatureBin>combinedBins = new HashSet<IROAFeatureBin>();	    
	    
	    for(IROAFeatureBin sb : resultBins){
	      
	    	// For a seed at RT 5.0 min and rtWindow 0.2, candidates must have RT between 4.8 and
	    	// 5.2.
	    	Range rtRange = new Range(sb.getRetentionTime() - rtWindow, sb.getRetentionTime() + rtWindow);
	    	int sbCharge = sb.getCharge();
	    	int sbNumCarbons = sb.getNumberOfCarbons();
	    	
	    	Collection<IROAFeatureBin>partialPatternhBins = 
	    			resultBins.stream().
	    			filter(b -> !b.equals(sb)).
	    			filter(b -> rtRange.contains(b.getRetentionTime())).
	    			filter(b -> b.getCharge() == sbCharge).
	    			filter(b -> b.getNumberOfCarbons() < sbNumCarbons).
	    			filter(b -> !binsToRemove.contains(b)).
	    			collect(Collectors.toList());
	    	
	    	if(partialPatternhBins.isEmpty()) {
	    		processed++;
	    		continue;
	    	}
	    	Collection<IROAFeatureBin>toCombine = new HashSet<IROAFeatureBin>();
	    	MsPoint[]pattern = sb.getIsotopicPattern();
	    	for(IROAFeatureBin cmp : partialPatternhBins) {
	    		
	    		// A lower-carbon bin is combined only if its pattern overlaps the seed's pattern
	    		// on more than one peak.
	    		if(sharesIsotopePeaks(pattern, cmp.getIsotopicPattern()))
	    			toCombine.add(cmp);
	    	}
	    	if(toCombine.isEmpty()) {
	    		processed++;
	    		continue;
	    	}
	    	else
	    		toCombine.add(sb);
	    	
    		binsToRemove.addAll(toCombine);
    		IROAFeatureBin newBin = FeatureBinFilter.mergeBins(toCombine);	    		
    		newBin.setManuallyEdited(false);
    		combinedBins.add(newBin);
	    	processed++;
	    }	
	    //	Delete combined bins from the results and add newly generated to the stack
	    resultBins.removeAll(binsToRemove);
	    resultBins.addAll(combinedBins);
	}
	
	/**
	 * Counts the peaks of bin1 that have any bin2 peak within mzWindow ppm, and returns true only
	 * for two or more. One bin2 peak may match several bin1 peaks, and a single shared peak is not
	 * enough.
	 */
	private boolean sharesIsotopePeaks(MsPoint[]bin1, MsPoint[]bin2) {
		
		int commonPeaks = 0;
		List<MsPoint>bin2List = Arrays.asList(bin2);
		for(MsPoint pb1 : bin1) {
			
			Range mzRange = SpectrumUtils.ppmRange(pb1.getMz(), mzWindow);
			MsPoint matchedPeak = bin2List.stream().
					filter(pb2 -> mzRange.contains(pb2.getMz())).
					findFirst().orElse(null);
			if(matchedPeak != null)
				commonPeaks++;
		}
		if(commonPeaks > 1)
			return true;
		else
			return false;
	}

	private void matchC12C13Features() throws Exception  {
		
		statusMessage = "Matching C12/C13 features ...";		
		
		IROAFeatureBinComparator comparatorRT = new IROAFeatureBinComparator(SortProperty.RT);
		IROAFeatureBinComparator comparatorArea = new IROAFeatureBinComparator(SortProperty.Area, SortDirection.DESC);
		// C12 orphans are sorted by RT; C13 orphans by area, descending, so the most intense C13
		// bins pick their C12 partners first, before weaker bins can take them.
		List<IROAFeatureBin>c12OrphanBins = 
				inputBins.stream().filter(b -> b.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).
						sorted(comparatorRT).collect(Collectors.toList());
		List<IROAFeatureBin>c13OrphanBins = 
				inputBins.stream().filter(b -> b.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).
						sorted(comparatorArea).collect(Collectors.toList());
		// Progress is counted per C13 bin, and each branch of the loop below increments processed
		// exactly once.
		total = c13OrphanBins.size();
		processed = 0;
		resultBins.clear();
		
		// C12 bins already paired with a C13 bin; the candidate filter excludes them so each C12
		// bin completes at most one labeled bin.
		Collection<IROAFeatureBin>binsToRemove = new HashSet<IROAFeatureBin>();
		// Collects the C13 orphans that yield no complete bin; they are added to the unmatchedBins
		// field at the end.
		Collection<IROAFeatureBin>unmatchedBins = new HashSet<IROAFeatureBin>();
		int binNum = 1;
    	String prefix = DataPrefix.IROA_BIN.getName();
    	if(ltrsBinning)
    		prefix = DataPrefix.IROA_LTRS_BIN.getName();
    	
    	// Default cutoff passed to the matching cluster is 0.5; flux and phenotypic IROA projects
    	// use 0.01.
    	double matchCutoff = 0.5;
    	if(currentProject.getProjectType().equals(ProjectType.FLUX_IROA) || 
    			currentProject.getProjectType().equals(ProjectType.PHENOTYPIC_IROA))
    		matchCutoff = 0.01;
    	
    	// One connection and both prepared statements serve every C13 bin in the loop.
    	Connection conn = DerbyDatabase.getConnection();
    	// Parameters: carbon count, minimum and maximum exact mass; only neutral compounds (CHARGE
    	// = 0) are returned.
    	PreparedStatement neutralStatement = conn.prepareStatement(
    		    "SELECT ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, " +
    		        "SMILES FROM CLUSTERFINDER.COMPOUND_DATA D " + 
    		        "WHERE D.NUM_CARBONS = ? AND EXACT_MASS >= ? AND EXACT_MASS <= ? AND CHARGE = 0");
    	
    	// Same query for charged compounds, with the bin's charge as the fourth parameter.
    	PreparedStatement ionStatement = conn.prepareStatement(
    		    "SELECT ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, " +
    		        "SMILES FROM CLUSTERFINDER.COMPOUND_DATA D " + 
    		        "WHERE D.NUM_CARBONS = ? AND EXACT_MASS >= ? AND EXACT_MASS <= ? AND CHARGE = ?");
    	
    	// The label lets a pairing that gains an identity skip straight to the next C13 bin.
    	c13loop:
    	for(IROAFeatureBin c13bin : c13OrphanBins) {
    		
    		IROAFeatureBinMatchingCluster match = new IROAFeatureBinMatchingCluster(
  	      	c13bin, 
  	      	mzWindow, 
  	      	maxEnvelopeShift, 
  	      	labelPercentSample, 
  	      	labelPercentControl, 
  	      	IROAMAtchScoringParameter.AverageIroaScore, 
  	      	peakCorrelationCutoff,
  	      	matchCutoff);
    		
    		// Candidate C12 bins must have their RT inside the cluster's test range, must not be
    		// consumed yet, and are offered in descending area order.
    		Range rtWindow = match.getTestRtRange();
    		List<IROAFeatureBin>c12CandidateBins = 
    				c12OrphanBins.stream().
    				filter(b -> rtWindow.contains(b.getRetentionTime())).
    				filter(b -> !binsToRemove.contains(b)).
    				sorted(comparatorArea).
    				collect(Collectors.toList());
    		for(IROAFeatureBin c12bin : c12CandidateBins)
    			match.addC12Bin(c12bin, false, false);
    		
    		// Each retry with different flag values runs only if the previous pass attached no C12
    		// bin.
    		if(match.getC12bins().isEmpty())	    		
	    		for(IROAFeatureBin c12bin : c12CandidateBins)
	    			match.addC12Bin(c12bin, true, false);
    		
    		if(match.getC12bins().isEmpty())	    		
	    		for(IROAFeatureBin c12bin : c12CandidateBins)
	    			match.addC12Bin(c12bin, true, true);
    		
    		IROAFeatureBin binFullLabel = match.getCompleteBin();
	    	// No C12 partner at all: the C13 bin is unmatched.
	    	if(match.getC12bins().isEmpty()) {
	    		unmatchedBins.add(c13bin);
	    		processed++;
	    		continue;
	    	}
    		else if(match.getC12bins().size() == 1 && binFullLabel != null) {
    			
	    		// A single partner with a complete bin is accepted directly, and that one C12 bin
	    		// is marked consumed.
	    		binFullLabel.setBinIdentifier(prefix + 
	    		          StringUtils.leftPad(Integer.toString(binNum), 6, '0') + "_" +
	    		          binFullLabel.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
    			binNum++;
	    		resultBins.add(binFullLabel);
	    		binsToRemove.add(match.getC12bins().iterator().next());
	    		processed++;
	    		continue;
    		}
    		else if(match.getC12bins().size() > 1 && binFullLabel != null) {
    			
    			// With several partners the combined bin is dropped and each possible pairing is
    			// tried instead; the first pairing that gains an LTRS identity, or failing that a
    			// database identity, is accepted and its C12 bin consumed.
    			binFullLabel = null;
    			Map<IROAFeatureBin, IROAFeatureBin>completeBins = match.getPossibleCompleteBins();
    			if(completeBins.isEmpty()){
    				
    				unmatchedBins.add(c13bin);
    				processed++;
    				continue;
    			}
    			for(Map.Entry<IROAFeatureBin, IROAFeatureBin>bp : completeBins.entrySet()) {
    				
    				IROAFeatureBin binProduct = bp.getValue();
    				// LTRS library identities are tried before the compound database.
    				addLtrsIdentities(binProduct);    				
    				if(!binProduct.getIdentifications().isEmpty()) {
    					
		    			binProduct.setBinIdentifier(prefix + 
		    		          StringUtils.leftPad(Integer.toString(binNum), 6, '0') + "_" +
		    		          binProduct.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
		    			binNum++;
		    			resultBins.add(binProduct);
			    		binsToRemove.add(bp.getKey());
			    		processed++;
			    		continue c13loop;
    				}
    				else {
    					
    					//	Match to database here
    					try {
    						// A database error is printed and the pairing counts as unidentified,
    						// so the loop moves to the next pairing.
    						addDatabaseIdentities(binProduct, neutralStatement, ionStatement);
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    	    						        					        	
	    				if(!binProduct.getIdentifications().isEmpty()) {
	    					
			    			binProduct.setBinIdentifier(prefix + 
			    		          StringUtils.leftPad(Integer.toString(binNum), 6, '0') + "_" +
			    		          binProduct.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
			    			// Database hits only pick the pairing; they are cleared before the bin
			    			// enters the results, while LTRS identities are kept.
			    			binProduct.clearIdentification();
			    			binNum++;
			    			resultBins.add(binProduct);
				    		binsToRemove.add(bp.getKey());
				    		processed++;
				    		continue c13loop;
	    				}
    				}
    			}
    		}
    		// Fallback when no pairing gained an identity, or when the branches above did not
    		// apply: the cluster's complete bin is used, and its best-matching C12 bin is
    		// consumed.
    		if(binFullLabel == null)
    			binFullLabel = match.getCompleteBin();
    		
    		// For example, one partner with no complete bin ends here and the C13 bin goes to
    		// unmatched.
    		if(binFullLabel == null)
	    		unmatchedBins.add(c13bin);
    		else {
    			binFullLabel.setBinIdentifier(prefix + 
				          StringUtils.leftPad(Integer.toString(binNum), 6, '0') + "_" +
				          binFullLabel.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
    			binNum++;
	    		resultBins.add(binFullLabel);
	    		binsToRemove.add(match.getBestMatchC12bin());
    		}
	    		
	  		processed++;
    	}
    	neutralStatement.close();
    	DerbyDatabase.releaseConnection(conn);
    	
    	// C12 orphans never consumed come first, then the unmatched C13 orphans.
    	this.unmatchedBins.addAll(CollectionUtils.subtract(c12OrphanBins, binsToRemove));
    	this.unmatchedBins.addAll(unmatchedBins);
    	return;		
	}

	/**
	 * Adds database identities whose carbon count matches the bin and whose exact mass lies within
	 * massErrorValue ppm of the bin's neutral mass (neutral compounds) or of its monoisotopic m/z
	 * (charged compounds). Neutral compounds get the adduct for the bin's charge. Charged compounds
	 * of the same charge get an electron modification.
	 */
	private void addDatabaseIdentities(
			IROAFeatureBin testBin,
			PreparedStatement neutralStatement,
			PreparedStatement ionStatement) throws Exception {
		
		
		// The neutral query is compared with the representative feature's neutral mass, the ion
		// query with its monoisotopic m/z, each with the same ppm tolerance.
		Range massRange = SpectrumUtils.ppmRange(
				testBin.getRepresentativeFeature().getNeutralMass(), massErrorValue);
		Range massRangeMz = SpectrumUtils.ppmRange(
				testBin.getRepresentativeFeature().getMonoisotopicMz(), massErrorValue);

		neutralStatement.setInt(1, testBin.getNumberOfCarbons());
		neutralStatement.setDouble(2, massRange.getMin());
		neutralStatement.setDouble(3, massRange.getMax());
		ResultSet rs = neutralStatement.executeQuery();
		while(rs.next()) {

			String accession = rs.getString("ACCESSION");
			CompoundDatabase srcDb = 
    				CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
    		String name = rs.getString("CPD_NAME");
    		String formula = rs.getString("CHEMICAL_FORMULA");
    		double exactMass = rs.getDouble("EXACT_MASS");
    		String smiles = rs.getString("SMILES");
    		
    		CompoundIdentity cid = new CompoundIdentity(srcDb, accession, name, null, formula, exactMass, smiles);
    		// Each database hit is recorded at accurate-mass plus carbon-count confidence with
    		// source DATABASE.
    		MsFeatureIdentity identity = new MsFeatureIdentity(cid, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
    		identity.setIdSource(CompoundIdSource.DATABASE);
    		ChemicalModification neutralAdduct = ChemicalModificationCache.getModificationByCharge(testBin.getCharge());
    		// The adduct is taken from the bin's charge, and the adduct score is fixed at 100.
    		AdductMatch adductMatch = new AdductMatch(neutralAdduct, neutralAdduct, 100.0);
    		identity.getAdductScoreMap().add(adductMatch);
			testBin.addIdentity(identity, false);
		}
		rs.close();
		
		ionStatement.setInt(1, testBin.getNumberOfCarbons());
		ionStatement.setDouble(2, massRangeMz.getMin());
		ionStatement.setDouble(3, massRangeMz.getMax());
		ionStatement.setInt(4, testBin.getCharge());
		rs = ionStatement.executeQuery();
		while(rs.next()) {
			
			String accession = rs.getString("ACCESSION");
			CompoundDatabase srcDb = 
    				CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
    		String name = rs.getString("CPD_NAME");
    		String formula = rs.getString("CHEMICAL_FORMULA");
    		double exactMass = rs.getDouble("EXACT_MASS");
    		String smiles = rs.getString("SMILES");
    		
    		CompoundIdentity cid = new CompoundIdentity(srcDb, accession, name, null, formula, exactMass, smiles);
    		MsFeatureIdentity identity = new MsFeatureIdentity(cid, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
    		identity.setIdSource(CompoundIdSource.DATABASE);
    		// Charged compounds are treated as already ionized, so only an electron modification
    		// for the bin's charge is attached.
    		ChemicalModification ionAdduct = ChemicalModificationCache.getElectronModification(testBin.getCharge());
    		AdductMatch adductMatch = new AdductMatch(ionAdduct, ionAdduct, 100.0);
    		identity.getAdductScoreMap().add(adductMatch);
			testBin.addIdentity(identity, false);
		}
		rs.close();
	}
	
	/**
	 * Returns early unless at least one library feature has the bin's carbon count and a primary
	 * adduct of the bin's charge. Otherwise each library feature is matched by FragmentMatcher
	 * within massErrorValue ppm. Every non-null match is added to the bin, and the first one, in
	 * library load order, becomes the primary identity.
	 */
	private void addLtrsIdentities(IROAFeatureBin testBin) {
				
		List<LibraryMsFeature> chargeFeatures = libraryFeatures.stream().
				filter(f -> f.getNumCarbons() == testBin.getNumberOfCarbons()).
				filter(f -> f.getSpectrum().getPrimaryAdduct().getCharge() == testBin.getCharge()).
				collect(Collectors.toList());		
		if (chargeFeatures.isEmpty()) {
			return;
		}
		List<MsFeatureIdentity>idMatches = new ArrayList<MsFeatureIdentity>();
		// Library features for which FragmentMatcher returns null are skipped.
		for(LibraryMsFeature candidate : libraryFeatures) {
			
			MsFeatureIdentity matchId = FragmentMatcher.createLibraryIdentity(
					testBin, 
					candidate, 
					massErrorValue);
			if(matchId != null) {
				// Library matches are relabeled with accurate-mass plus carbon-count confidence
				// and the LTRS reference library source.
				matchId.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
				matchId.setIdSource(CompoundIdSource.LTRS_REFERENCE_LIBRARY);
				idMatches.add(matchId);
			}
		}
		if(!idMatches.isEmpty()) {
			
			idMatches.stream().forEach(i -> testBin.addIdentity(i, false));
			testBin.setPrimaryIdentity(idMatches.get(0));
		}
	}
	
	/**
	 * Turns each LTRS reference row into a LibraryMsFeature: the compound is loaded by accession,
	 * a theoretical isotope pattern is built for its formula and adduct, and the carbon count
	 * after the modification is stored with an identity carrying the LTRS id.
	 */
	protected void loadLtrsReferenceLibrary() throws Exception{

		statusMessage = "Creating reference LTRS library ... ";
		total = 100;
		processed = 0;
		libraryFeatures = new ArrayList<LibraryMsFeature>();
		Polarity polarity = null;
		if(activeAssay != null)
			polarity = activeAssay.getPolarity();
		
		Connection conn = DerbyDatabase.getConnection();
		PreparedStatement ps = null;
		try {
		// A scroll-insensitive cursor allows rs.last() to count rows for the progress total before
		// rewinding with beforeFirst.
		ps = conn.prepareStatement(
				"SELECT LTRS_ID, ACCESSION, ADDUCT FROM CLUSTERFINDER.LTRS_REFERENCE_FEATURES", 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = ps.executeQuery();
		if(rs.last()){
			total = rs.getRow();
			rs.beforeFirst();
		}
		while(rs.next()) {
			//	<LTRS_ID,ACCESSION,ADDUCT>
			ChemicalModification cm = ChemicalModificationCache.getModificationByName(rs.getString("ADDUCT"));
			// With an active assay, adducts of the other polarity are skipped but still counted as
			// processed.
			if(polarity != null && !cm.getPolarity().equals(polarity)) {
				processed++;
				continue;
			}
			CompoundIdentity cid = CompoundDao.loadByAccession(rs.getString("ACCESSION"), conn);
			MsFeatureIdentity identity = new MsFeatureIdentity(cid, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
			identity.setIdSource(CompoundIdSource.LTRS_REFERENCE_LIBRARY);
			AdductMatch adductMatch = new AdductMatch(cm, cm, 100.0);
			identity.getAdductScoreMap().add(adductMatch);
			identity.setLtrsReferenceId(rs.getString("LTRS_ID"));
			
			// The reference spectrum is computed from the formula and adduct, not read from stored
			// spectra.
			MsPoint refPattern[] = SpectrumUtils.filteredPatternForFormula(cid.getFormula(), cm);
			MassSpectrum ref = new MassSpectrum();
			ref.addSpectrumForAdduct(cm, Arrays.asList(refPattern));
			String refFeatureName = 
					cid.getName() + " (" + cm.getName() + ") [" + rs.getString("LTRS_ID") + "]";
			LibraryMsFeature reference = new LibraryMsFeature(refFeatureName, ref, 0.0);
			// The carbon count is set only when both formula and modification are present;
			// addLtrsIdentities compares it with the bin's carbon count.
			if(cid.getFormula() != null && cm != null)				
				reference.setNumCarbons(
					FormulaUtils2.getCarbonCountAfterModification(cid.getFormula(), cm));
			
			reference.setPrimaryIdentity(identity);
			libraryFeatures.add(reference);
			processed++;
		}
		rs.close();
		ps.close();
		} finally {
			if(ps != null)
				ps.close();
			DerbyDatabase.releaseConnection(conn);
		}
		return;
	}
	
	@Override
	public Task getResultContainer() {
		
		return null;
    }
	
	/**
	 * Returns the live collection, whose contents change until the task finishes.
	 */
	public Collection<IROAFeatureBin> getResultBins() {
		
		return resultBins;
	}

	/**
	 * Returns the live collection of unmatched C12 and C13 orphans.
	 */
	public Collection<IROAFeatureBin> getUnmatchedBins() {
		
		return unmatchedBins;
	}
}
