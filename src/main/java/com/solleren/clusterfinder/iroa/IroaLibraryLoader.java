package com.solleren.clusterfinder.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROALibraryFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROALibraryField;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.TabDelimitedReader;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public abstract class IroaLibraryLoader 
	extends BaseTask 
	implements TaskListener {

	// ### OBJECT VARIABLES ###

	protected ClusterFinderProject currentProject;
	protected AssayMethod activeAssay;
	protected SearchResultSource targetSource;
	protected File libraryFile;
	protected CompoundLibrary library;
	protected IROABinExportCategory binExportCategory;
	protected double qcScoreCutoff;
	protected boolean includeOrphans;
	protected boolean includeApprovedOrphansOnly;
	protected SuppressionCorrectionType suppressionCorrectionType;
	protected double labelPercentControl;
	protected double labelPercentSample;
	protected Collection<IROALibraryFeature>features;
	protected int loadedCount;

	// ### CONSTRUCTOR(S)* ###

	/**
	 * Constructor for loading features from IROA library
	 * 
	 * @param currentProject
	 * @param activeAssay
	 * @param targetSource
	 * @param libraryFile
	 * @param library
	 * @param binExportCategory
	 * @param qcScoreCutoff
	 * @param includeOrphans
	 * @param includeApprovedOrphansOnly
	 */
	public IroaLibraryLoader(
    		ClusterFinderProject currentProject,
    		AssayMethod activeAssay,
			SearchResultSource targetSource, 
			File libraryFile,
			CompoundLibrary library, 
			IROABinExportCategory binExportCategory, 
			double qcScoreCutoff,
			boolean includeOrphans, 
			boolean includeApprovedOrphansOnly) {
		this.currentProject = currentProject;
		this.activeAssay = activeAssay;
		this.targetSource = targetSource;
		this.libraryFile = libraryFile;
		this.library = library;
		this.binExportCategory = binExportCategory;
		this.qcScoreCutoff = qcScoreCutoff;
		this.includeOrphans = includeOrphans;
		this.includeApprovedOrphansOnly = includeApprovedOrphansOnly;
	}

	// ### INSTANCE METHODS ###

	/**
	 * Load library features from the target source into list
	 */
	protected void prepareFeatures() {
    	// Determine loading source
    	suppressionCorrectionType = SuppressionCorrectionType.LEAST_SUPPRESSED;
		// Load from file, database or untargeted search results
    	if (targetSource.equals(SearchResultSource.FILE)) {
			// File-loaded features start from imported internal-standard correction; this must be
			// assigned before the loader runs, and the other sources keep the least-suppressed
			// default set just above.
			suppressionCorrectionType = SuppressionCorrectionType.IMPORTED_IS_ONLY;
			features = this.loadFromFile();
		}
    	// The three source checks are independent ifs, so exactly one loader runs for a given
    	// target source and its result replaces features.
    	if (targetSource.equals(SearchResultSource.DATABASE)) {
			features = this.loadFromDatabase();
		}
		if (targetSource.equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS)) {
			features = this.loadFromUntargetedResults();
		}
		// Get polarity
    	Polarity polarity = activeAssay.getPolarity();
    	// Filter by polarity and RT
    	features = features.stream()
    			.filter(f -> f.getAdduct().getPolarity().equals(polarity))
    			.filter(f -> f.getRt() > 0)
    			.sorted(new IROALibraryFeatureComparator(SortProperty.RT))
    			.collect(Collectors.toList());
	}

	/**
	 * Calculate percent C13 enrichment patterns
	 */
	protected void calculatePatterns() {
    	// Progress counters are reset here so the task reports progress over the filtered,
    	// RT-sorted list rather than over the raw load.
    	totalCount = features.size();
    	processedCount = 0;
    	statusText = "Calculating IROA patterns";
    	// Calculate the relative intensities for each compound
    	for(IROALibraryFeature feature : features) {
    		// Get the theoretical C12 and C13 peak patterns, with simulated percent C13
    		feature.setPeakPattern(SpectrumUtils.libraryFeaturePeaks(feature, labelPercentControl, labelPercentSample));
    		// The pattern uses the current labelPercentControl and labelPercentSample fields, so
    		// these must hold their final values before this loop runs.
    		processedCount++;
    	}
	}

	/**
	 * Load library features from targeted database bin table
	 */
	protected Collection<IROALibraryFeature> loadFromDatabase() {
		// Create collection to hold features
		Collection<IROALibraryFeature> features = new ArrayList<IROALibraryFeature>();
		// Initialize shared data
		IROALibraryFeature feature;
		CompoundIdSource idSource;
		MsFeatureIdentity msFeatureIdentity;
		IROAPatternClass iroaPatternClass;
		ChemicalModification adduct;
		CompoundIdentity identity;
		CompoundIdentificationConfidence confidence;
		CompoundDatabase sourceDatabase;
		try {
			// Get database connection
			Connection connection = DerbyDatabase.getConnection();
			// Get statement
			String query = "SELECT BIN_ID, MONOISOTOPIC_MZ, RETENTION_TIME, RT_MIN, RT_MAX, NUM_CARBONS, "
					+ "C13_PERCENT_CONTROL, C13_PERCENT_SAMPLE, ACCESSION, SOURCE_DATABASE, NAME, ADDUCT, "
					+ "PATTERN_CLASS, MOL_FORMULA, SMILES, ID_SOURCE, ID_CONFIDENCE "
					+ "FROM CLUSTERFINDER.IROA_LIBRARY_COMPONENT "
					+ "WHERE LIBRARY_ID = ? ORDER BY BIN_ID";
			PreparedStatement statement = connection.prepareStatement(query);
			// Execute query for the selected library
			statement.setString(1, library.getLibraryId());
			ResultSet resultSet = statement.executeQuery();
			// Iterate over results
			while(resultSet.next()) {
				// Determine pattern class (don't load orphans)
				String patternClassName = resultSet.getString("PATTERN_CLASS");
				// Orphan rows in the stored library are skipped, matching the file and untargeted
				// loaders.
				iroaPatternClass = IROAPatternClass.getClassByName(patternClassName);
				if(iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)
						|| iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) continue;
				// Determine adduct
				String adductName = resultSet.getString("ADDUCT");
				adduct = ChemicalModificationCache.getModificationByName(adductName);
				// Create new feature
				feature = new IROALibraryFeature(
						resultSet.getString("BIN_ID"),
						resultSet.getString("NAME"),
						resultSet.getDouble("MONOISOTOPIC_MZ"),
						resultSet.getDouble("RETENTION_TIME"),
						resultSet.getInt("NUM_CARBONS"),
						resultSet.getDouble("C13_PERCENT_CONTROL"),
						resultSet.getDouble("C13_PERCENT_SAMPLE"),
						adduct,
						iroaPatternClass);
				// RT_MIN and RT_MAX are read directly, so a missing SQL value comes back from
				// getDouble as 0 for that end of the range.
				feature.setRtRange(new Range(resultSet.getDouble("RT_MIN"), resultSet.getDouble("RT_MAX")));
				// Create MS feature identity
				identity = new CompoundIdentity();
				identity.setCommonName(feature.getName());
				// Set identification confidence
				confidence = CompoundIdentificationConfidence.getConfidenceByLevel(resultSet.getInt("ID_CONFIDENCE"));
				// Set ID source
				idSource = CompoundIdSource.getIdSourceByName(resultSet.getString("ID_SOURCE"));
				// Set formula and SMILES
				identity.setFormula(resultSet.getString("MOL_FORMULA"));
				identity.setSmiles(resultSet.getString("SMILES"));
				// Set DB ID
				String sourceDbName = resultSet.getString("SOURCE_DATABASE");
				String accession = resultSet.getString("ACCESSION");
				// As in the file loader, the accession is attached only when both values are
				// non-empty and the database name resolves.
				if(sourceDbName != null && accession != null && !sourceDbName.isEmpty() && !accession.isEmpty()) {
					sourceDatabase = CompoundDatabase.getDatabaseByName(sourceDbName);
					if(sourceDatabase != null) identity.addDbId(sourceDatabase, accession);
				}
				msFeatureIdentity = new MsFeatureIdentity(identity, confidence);
				msFeatureIdentity.setIdSource(idSource);
				// The stored adduct is recorded as matching itself at a score of 100, giving the
				// identity a single confident adduct.
				msFeatureIdentity.getAdductScoreMap().add(new AdductMatch(adduct, adduct, 100.0d));
				msFeatureIdentity.setExpectedRetention(feature.getRt());
				// Set identity for feature
				feature.setIdentity(msFeatureIdentity);
				// Add feature to list
				features.add(feature);
			}
			// Clean up
			resultSet.close();
			statement.close();
			// The connection is released only after the result set and statement are closed; any
			// exception along the way skips this cleanup.
			DerbyDatabase.releaseConnection(connection);
		} catch (Exception e) {
			// Report any errors
			e.printStackTrace();
			// Any exception while reading sets the task to ERROR and still returns the features
			// collected before the failure.
			setState(TaskState.ERROR);
		}
		// Return feature list
		return features;
	}

	/**
	 * Load library features from untargeted experiment bin list
	 */
	protected Collection<IROALibraryFeature> loadFromUntargetedResults() {
		// Create collection to hold targeted library compounds
		Collection<IROALibraryFeature> features = new ArrayList<IROALibraryFeature>();
		IROALibraryFeature feature;
    	MsFeatureIdentity msFeatureIdentity;
		// Get all compatible bins
		Collection<IROAFeatureBin>bins = 
				FeatureBinFilter.filterBins(currentProject.getUntargetedResultsMap().get(activeAssay), qcScoreCutoff, includeOrphans, binExportCategory);
		// Remove bins with no C13 value if using LTRS bins
		if(binExportCategory.equals(IROABinExportCategory.LTRS_IROA_BINS))
			bins = bins.stream().filter(b -> b.getMinimallySuppressedValue() > 0.0d).collect(Collectors.toList());
		// Get LTRS IS only bins
		Collection<IROAFeatureBin> isOnlyBins = currentProject.getIsOnlyResultsMap().get(activeAssay);
		// Switch to current experiment IS bins if available
		if(suppressionCorrectionType.equals(SuppressionCorrectionType.LEAST_SUPPRESSED)) {
			// The type on entry is the LEAST_SUPPRESSED default that prepareFeatures sets for
			// this source: it becomes CURRENT_EXPERIMENT_IS_ONLY when this assay has at least
			// one IS-only bin, otherwise it stays LEAST_SUPPRESSED. A null map entry counts as
			// having none.
			if(isOnlyBins != null && !isOnlyBins.isEmpty())
				suppressionCorrectionType = SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY;
			else suppressionCorrectionType = SuppressionCorrectionType.LEAST_SUPPRESSED;
		}
		// Iterate over compounds
		for(IROAFeatureBin bin : bins) {
    		// Filter out orphans
			if(bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)
					|| bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
				continue;
			// Create simple feature
    		feature = new IROALibraryFeature(
    				bin.getBinIdentifier(), bin.getName(), bin.getMonoisotopicMz(), bin.getRetentionTime(),
    				bin.getNumberOfCarbons(), labelPercentControl, labelPercentSample,
    				bin.getPrimaryAdduct(), bin.getIroaPatternClass());
			// Set RT range
			feature.setRtRange(bin.getRtRange());
    		// Set identity if one exists
    		if(bin.getPrimaryIdentity() != null) {
    			// An existing primary identity is wrapped as it is; only bins without one get the
    			// placeholder identity built below.
    			feature.setIdentity(new MsFeatureIdentity(bin.getPrimaryIdentity()));
    		} else {
    			// Create MS feature identity
    			CompoundIdentity identity = new CompoundIdentity();
    			identity.setCommonName(bin.getName());
    			// Set identification confidence
    			CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
    			msFeatureIdentity = new MsFeatureIdentity(identity, confidence);
    			// With no real annotation, the bin's primary adduct is recorded as matching itself
    			// at a score of 100.
    			msFeatureIdentity.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100.0d));
    			msFeatureIdentity.setIdSource(CompoundIdSource.UNKNOWN);
    			msFeatureIdentity.setExpectedRetention(bin.getRetentionTime());
    			// Set feature
    			feature.setIdentity(msFeatureIdentity);
    		}
    		// Assign values using appropriate suppression correction method
    		if(suppressionCorrectionType.equals(SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY)) {
	    		// When this branch runs, isOnlyBins is known to be non-null and non-empty, because
	    		// the type can only have become CURRENT_EXPERIMENT_IS_ONLY through the check
	    		// above.
	    		final String binId = bin.getBinIdentifier();
	    		// Bins are paired by comparing the IS-only bin's LTRS identifier with this bin's
	    		// identifier; only the first match is used, and a bin with no match gets 0 with
	    		// the least-suppressed source.
	    		Optional<IROAFeatureBin> matchingBin =
	    				isOnlyBins.stream().filter(b -> b.getLtrsBinIdentifier().equals(binId)).findFirst();
	    		if(matchingBin.isPresent())
	    			feature.setMinimallySuppressedValue(matchingBin.get().getMedianC13Area(), SuppressionCorrectionValueSource.CURRENT_EXPERIMENT_IS);
	    		else
	    			feature.setMinimallySuppressedValue(0.0d, SuppressionCorrectionValueSource.LEAST_SUPPRESSED);
	    		}
    		else
    			feature.setMinimallySuppressedValue(0.0d, SuppressionCorrectionValueSource.LEAST_SUPPRESSED);
    		// Add to list
    		features.add(feature);
		}
		return features;
	}

	/**
	 * Load library features from delimited text file
	 */
	protected Collection<IROALibraryFeature> loadFromFile() {
		// Create collection to hold targeted library compounds
		Collection<IROALibraryFeature> features = new ArrayList<IROALibraryFeature>();
		// Set up variables
		String binId, name, adductString, patternClassString, idConfidenceString, sourceDb, 
			compoundId, formula, smiles, libraryName, idSourceName, minSuppressedString;
		Double mz, rt, rtMin, rtMax, c13PercentControl, c13PercentSample;
		Integer numCarbons;
		ChemicalModification adduct;
		IROAPatternClass patternClass;
		MsFeatureIdentity msFeatureIdentity;
		IROALibraryFeature libraryCompound;
		CompoundIdentity identity;
		// Get all rows from file as String array
		String[][] rows = null;
		try {
			// A read failure leaves rows null, which the next check turns into the ERROR state and
			// an empty list.
			rows = TabDelimitedReader.readCsv(libraryFile, ClusterFinderConfiguration.getTabDelimiter());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Return empty list if file couldn't be read
		if(rows == null) {
			setState(TaskState.ERROR);
			return features;
		}
		// Map column names to corresponding field class
    	Map<IROALibraryField, Integer>columnIndexes = new TreeMap<IROALibraryField, Integer>();
		// Row 0 is the header. Unrecognised column names are ignored, and if a name appears twice
		// the later column index replaces the earlier one in the map.
		for(int i=0; i<rows[0].length; i++) {
			IROALibraryField field = IROALibraryField.getFieldByName(rows[0][i]);
			if(field != null) columnIndexes.put(field, i);
		}
		// Respond to incorrect column field names
		if(!hasRequiredColumns(columnIndexes)) {
			MessageDialogs.showErrorMessage("Missing or incorrect column names", ClusterFinderCore.getMainWindow());
			setState(TaskState.ERROR);
			return features;
		}
		// Iterate over remaining rows from file
		for(int i=1; i<rows.length; i++) {
			// Get pattern class
			patternClassString = rows[i][columnIndexes.get(IROALibraryField.PATTERN_CLASS)];
			// Rows whose pattern class is unrecognised or is either orphan class are skipped
			// before any other field is parsed, so their numeric cells are never read.
			patternClass = IROAPatternClass.getClassByName(patternClassString);
			// Skip unknown pattern classes and orphans
			if(patternClass == null 
					|| patternClass.equals(IROAPatternClass.C12_ORPHAN) 
					|| patternClass.equals(IROAPatternClass.C13_ORPHAN))
				continue;
			// Get data from current row
			binId = rows[i][columnIndexes.get(IROALibraryField.BIN_ID)];
			name = rows[i][columnIndexes.get(IROALibraryField.NAME)];
			// Numeric cells are parsed with no local handling, so a non-numeric value here ends
			// loading with a NumberFormatException.
			mz = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.MONOISOTOPIC_MZ)]);
			rt = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.RT)]);
			numCarbons = Integer.parseInt(rows[i][columnIndexes.get(IROALibraryField.NUM_CARBONS)]);
			c13PercentControl = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.C13_PERCENT_CONTROL)]);
			c13PercentSample = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.C13_PERCENT_SAMPLE)]);
			adductString = rows[i][columnIndexes.get(IROALibraryField.ADDUCT)];
			adduct = ChemicalModificationCache.getModificationByName(adductString);
			// A row with an adduct name the cache does not know is reported to standard output and
			// skipped; the rest of the file still loads.
			if (adduct == null) {
				System.out.println("Unknown adduct: " + rows[i][columnIndexes.get(IROALibraryField.ADDUCT)]);
				continue;
			}
			// Create library compound
			libraryCompound = new IROALibraryFeature(
					binId, name, mz, rt, numCarbons,
					c13PercentControl, c13PercentSample,
					adduct, patternClass); 
			// Set RT range
			if(columnIndexes.get(IROALibraryField.RT_MIN) != null 
					&& columnIndexes.get(IROALibraryField.RT_MAX) != null) {
				rtMin = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.RT_MIN)]);
				rtMax = Double.parseDouble(rows[i][columnIndexes.get(IROALibraryField.RT_MAX)]);
				libraryCompound.setRtRange(new Range(rtMin, rtMax));
			}
			// Get ID source
			CompoundIdSource source = CompoundIdSource.UNKNOWN;
			if(columnIndexes.get(IROALibraryField.ID_SOURCE) != null) {
				idSourceName = rows[i][columnIndexes.get(IROALibraryField.ID_SOURCE)];
				source = CompoundIdSource.getIdSourceByName(idSourceName);
			}
			// Get identification confidence
			CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
			// An explicit ID_CONFIDENCE column wins. Without it, confidence follows the ID source:
			// DATABASE or FORMULA_GENERATOR gives accurate mass, LIBRARY adds RT, LIBRARY_MS2 adds
			// RT and MS/MS, and any other source keeps UNKNOWN_ACCURATE_MASS_RT.
			if(columnIndexes.get(IROALibraryField.ID_CONFIDENCE) != null) {
				idConfidenceString = rows[i][columnIndexes.get(IROALibraryField.ID_CONFIDENCE)];
				confidence = CompoundIdentificationConfidence.getConfidenceByName(idConfidenceString);
			} else {
				// Assign confidence based on ID source if not provided
				if(source.equals(CompoundIdSource.DATABASE) || source.equals(CompoundIdSource.FORMULA_GENERATOR))
					confidence = CompoundIdentificationConfidence.ACCURATE_MASS;
				if(source.equals(CompoundIdSource.LIBRARY)) confidence = CompoundIdentificationConfidence.ACCURATE_MASS_RT;
				if(source.equals(CompoundIdSource.LIBRARY_MS2)) confidence = CompoundIdentificationConfidence.ACCURATE_MASS_RT_MSMS;
			}
			// Create MS feature identity
			compoundId = columnIndexes.get(IROALibraryField.COMPOUND_ID) != null
					? rows[i][columnIndexes.get(IROALibraryField.COMPOUND_ID)] : "";
			sourceDb = columnIndexes.get(IROALibraryField.SOURCE_DATABASE) != null
					? rows[i][columnIndexes.get(IROALibraryField.SOURCE_DATABASE)] : "";
			formula = columnIndexes.get(IROALibraryField.FORMULA) != null
					? rows[i][columnIndexes.get(IROALibraryField.FORMULA)] : null;
			smiles = columnIndexes.get(IROALibraryField.SMILES) != null
					? rows[i][columnIndexes.get(IROALibraryField.SMILES)] : null;
			identity = new CompoundIdentity();
			identity.setCommonName(name);
			identity.setFormula(formula);
			identity.setSmiles(smiles);
			// A database cross-reference is attached only when both the database name and the
			// compound ID are non-empty and the name resolves to a known database.
			if(!sourceDb.isEmpty() && !compoundId.isEmpty()) {
				CompoundDatabase sourceDatabase = CompoundDatabase.getDatabaseByName(sourceDb);
				if(sourceDatabase != null) identity.addDbId(sourceDatabase, compoundId);
			}
			// Reset on every row so that a missing LIBRARY_NAME column leaves null instead of a
			// value carried over from an earlier row.
			libraryName = null;
			if(columnIndexes.get(IROALibraryField.LIBRARY_NAME) != null)
				libraryName = rows[i][columnIndexes.get(IROALibraryField.LIBRARY_NAME)];
			msFeatureIdentity = new MsFeatureIdentity(identity, confidence);
			msFeatureIdentity.getAdductScoreMap().add(new AdductMatch(adduct, adduct, 100.0d));
			msFeatureIdentity.setIdSource(source);
			msFeatureIdentity.setExpectedRetention(rt);
			msFeatureIdentity.setLibraryName(libraryName);
			// Set identity for feature
			libraryCompound.setIdentity(msFeatureIdentity);
			// Assign least suppressed value if provided
    		if(columnIndexes.get(IROALibraryField.MIN_SUPPRESSED_VALUE) != null 
    				&& columnIndexes.get(IROALibraryField.MIN_SUPPRESSED_VALUE_SOURCE) != null) {
    			// The value only counts when both the value and source columns exist. An empty or
    			// unparseable cell stays 0, so, for example, "12500" becomes an external-IS value
    			// of 12500.0, while "", "n/a" or "0" all fall back to the least-suppressed source.
    			double minimallySuppressedValue = 0.0d;
    			minSuppressedString = rows[i][columnIndexes.get(IROALibraryField.MIN_SUPPRESSED_VALUE)];
    			if(minSuppressedString != null && !minSuppressedString.isEmpty()) {
    				try {
    					minimallySuppressedValue = Double.parseDouble(minSuppressedString);
    				} catch (NumberFormatException e) {
    					e.printStackTrace();
    				}
    			}
    			// Assign value and source (if valid)
    			if(minimallySuppressedValue > 0.0d) {
    				libraryCompound.setMinimallySuppressedValue(minimallySuppressedValue, SuppressionCorrectionValueSource.EXTERNAL_IS);
    			} else libraryCompound.setMinimallySuppressedValue(0.0d, SuppressionCorrectionValueSource.LEAST_SUPPRESSED);
    		}
    		// Add compound to list
			features.add(libraryCompound);
		}
		return features;
	}

	/**
	 * Checks to see if given list of column names contains the minimum required
	 * 
	 * @param columnIndexes
	 * @return boolean indicating whether minimum required columns are present
	 */
	protected boolean hasRequiredColumns(final Map<IROALibraryField, Integer>columnIndexes) {
		// The check looks at column presence only, not at the contents of individual rows; all
		// nine fields must be present for the file to load.
		Set<IROALibraryField> fields = columnIndexes.keySet();
		if(!fields.contains(IROALibraryField.BIN_ID)) return false;
		if(!fields.contains(IROALibraryField.NAME)) return false;
		if(!fields.contains(IROALibraryField.MONOISOTOPIC_MZ)) return false;
		if(!fields.contains(IROALibraryField.RT)) return false;
		if(!fields.contains(IROALibraryField.NUM_CARBONS)) return false;
		if(!fields.contains(IROALibraryField.C13_PERCENT_CONTROL)) return false;
		if(!fields.contains(IROALibraryField.C13_PERCENT_SAMPLE)) return false;
		if(!fields.contains(IROALibraryField.ADDUCT)) return false;
		if(!fields.contains(IROALibraryField.PATTERN_CLASS)) return false;
		return true;
	}
	
}
