/*
 * Builds a DDA feature list from stored per-injection bin rows. loadDdaData reads one set of rows
 * per data file, and groupSamples splits the files by injection day or puts them all in one group.
 * buildBins clusters the rows of each group into bins by m/z and RT, keeping bins found in more
 * than the given fraction of files. writeBinFiles then writes a tab-separated bin table and a key
 * file that maps each exported bin ID to its source bin IDs and file names.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.data.DDAinputSourceObject;
import com.solleren.clusterfinder.data.DDAinputSourceObjectBin;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.SampleGroupingTypeForCutoff;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.lang3.StringUtils;

public class DdaFeatureListExport extends BaseTask{

	private Collection<DataFile> dataFiles;
    private double mzError;
    private MassErrorType massErrorType;
    private double rtWindow;
    /**
     * A percentage; buildBins divides it by 100.
     */
    private int minBinFraction;
    private SampleGroupingTypeForCutoff groupingType;
    private Instrument instrument;
    private File outputFile;
	private Map<String, Set<DataFile>> groupedFiles;
	private Collection<DDAinputSourceObject> ddaSources;
	private Set<DDAinputSourceObjectBin> bins;
	/**
	 * Set by writeBinFiles when either output write fails; run then ends in ERROR.
	 */
	private boolean writeFailed;
	
	public DdaFeatureListExport(Collection<DataFile> dataFiles, double mzError, 
			MassErrorType massErrorType, double rtWindow, int minBinFraction, 
			SampleGroupingTypeForCutoff groupingType, Instrument instrument, File output) {
		this.dataFiles = dataFiles;
		this.mzError = mzError;
		this.massErrorType = massErrorType;
		this.rtWindow = rtWindow;
		this.minBinFraction = minBinFraction;
		this.groupingType = groupingType;
		this.instrument = instrument;
		this.outputFile = output;
	}
	
	@Override
	public void run() {
		
		setStatus(TaskState.PROCESSING);
		this.description = "Exporting feature list for DDA ... ";
		// Placeholder progress; loadDdaData resets totalSteps to the file count.
		this.totalSteps = 100;
		this.finishedSteps = 20;
		
		try {
			loadDdaData(dataFiles);
		} catch (Exception e1) {
			e1.printStackTrace();
			setStatus(TaskState.ERROR);
			return;
		}
		
		// Grouping has to come before binning, and binning before writing, because each step reads
		// the field the one before it fills.
		groupSamples();
		buildBins();
		writeBinFiles();
		if(writeFailed) {
			setStatus(TaskState.ERROR);
			return;
		}
		
		setStatus(TaskState.FINISHED);
		
	}

	private void groupSamples() {
		// WITHIN_INJECTION_DATE gives one group per calendar day. OVERALL puts every file in one
		// group keyed "ALL".
		if(groupingType.equals(SampleGroupingTypeForCutoff.WITHIN_INJECTION_DATE)) groupedFiles = groupByInjectionDate();
		if(groupingType.equals(SampleGroupingTypeForCutoff.OVERALL)) {
			groupedFiles = new TreeMap<>();
			groupedFiles.put("ALL", new TreeSet<DataFile>(this.dataFiles));
		}
	}

	/**
	 * Each group is binned separately, and the kept bins from all groups go into one set.
	 */
	private void buildBins() {
		this.bins = new HashSet<>();
		double cutoff = minBinFraction/100d;
		for(Set<DataFile> files : groupedFiles.values()) {
			Set<DDAinputSourceObjectBin> binSet = new HashSet<>();
			// Seeded with one empty bin, so the first source has a bin to try.
			binSet.add(new DDAinputSourceObjectBin());
			Set<DDAinputSourceObject> remainingSources = ddaSources.stream().filter(d -> files.contains(d.getDf())).collect(Collectors.toSet());
			Set<DDAinputSourceObject> assigned = new HashSet<>();
			for(DDAinputSourceObject source : remainingSources) {
				boolean addNew = false;
				if(assigned.contains(source)) continue;
				for(DDAinputSourceObjectBin bin : binSet) {
					// First fit: a source goes into the first bin whose addNewDDAinputSourceObject
					// accepts it. Since both collections are HashSets, the iteration order can
					// change how bins form.
					if(bin.addNewDDAinputSourceObject(source, mzError, massErrorType, this.rtWindow)) {
						assigned.add(source);
						addNew = true;
						break;
					}
				}
				if(!addNew) {
					// No bin accepted the source, so it opens a new bin.
					DDAinputSourceObjectBin bin = new DDAinputSourceObjectBin();
					bin.addNewDDAinputSourceObject(source, mzError, massErrorType, this.rtWindow);
					assigned.add(source);
					binSet.add(bin);
				}
			}
			int limit = files.size();
			List<DDAinputSourceObjectBin> toAdd = 
					binSet
					.stream()
					.filter(b -> (b.getSize() / (double)limit) > cutoff)
					.collect(Collectors.toList());
			bins.addAll(toAdd);
		}
	}

	private void writeBinFiles() {
		int num = 1;
		List<String> binList = new ArrayList<>();
		List<String> keyList = new ArrayList<>();
		
		List<String> header = new ArrayList<>();
		header.add("DDA_BIN_ID");
		header.add("C12_MONOISOTOPIC_MZ");
		header.add("C13_MONOISOTOPIC_MZ");
		header.add("NUM_CARBONS");
		header.add("RT");
		header.add("RT_MIN");
		header.add("RT_MAX");
		binList.add(StringUtils.join(header, "\t"));
		NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
		NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
		
		// IDs are numbered in the iteration order of the bins HashSet, so the same bin may get a
		// different number on another run.
		for(DDAinputSourceObjectBin bin : bins) {
			// The counter is left-padded with zeros to six digits, so 1 becomes "000001"; leftPad
			// does not cut longer numbers.
			bin.setUniqueId(DataPrefix.DDA_BIN.getName() + StringUtils.leftPad(Integer.toString(num), 6, '0'));
			num++;
			Range rtWindow = bin.getRtWindow();
			binList.add(StringUtils.join(new String[] {bin.getUniqueId(), mzFormat.format(bin.getMedianC12Mz()),
					mzFormat.format(bin.getMedianC13Mz()), Integer.toString(bin.getNumCarbons()), rtFormat.format(bin.getMedianRt()),
					rtFormat.format(rtWindow.getMin()), rtFormat.format(rtWindow.getMax())}, "\t"));
			// One key line per source object, linking the new bin ID to the source bin ID and its
			// file name.
			for(DDAinputSourceObject source : bin.getDdaObjects())
				keyList.add(StringUtils.join(new String[] {bin.getUniqueId(), source.getLtrsBinId(), source.getDf().getFileName()}, "\t"));
		}
		
		try {
			// Overwrites any existing file. Write failures are printed and the task ends in
			// ERROR.
			Files.write(outputFile.toPath(), binList, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e1) {
			e1.printStackTrace();
			writeFailed = true;
		}
		
		// The key file goes next to the output file, using its base name plus "_BIN_KEY.txt", so
		// "out.tsv" yields "out_BIN_KEY.txt".
		Path keyFile = Paths.get(outputFile.getParentFile().getAbsolutePath(), FileNameUtils.getBaseName(outputFile.getName()) + "_BIN_KEY.txt");
		// Still attempted when the first write failed; both failures set the same flag.
		try {
			Files.write(keyFile, keyList, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e1) {
			e1.printStackTrace();
			writeFailed = true;
		}
	}
	
	private Map<String, Set<DataFile>> groupByInjectionDate(){
		// Days are formatted in the JVM's default time zone, so files are grouped by local
		// calendar date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Set<DataFile>> filesByDay = new TreeMap<>();
		for(DataFile df : dataFiles) {
			String day = format.format(df.getInjectionTime());
			// TreeSet per day, so DataFile must be comparable.
			if(!filesByDay.containsKey(day)) filesByDay.put(day, new TreeSet<>());
			filesByDay.get(day).add(df);
		}
		return filesByDay;
	}
	
	private void loadDdaData(Collection<DataFile> dataFiles) throws Exception {

		this.description = "Fetching DDA data ... ";
		this.totalSteps = dataFiles.size();
		this.finishedSteps = 0;
		
		this.ddaSources = new HashSet<>();
		
		Connection con = DerbyDatabase.getConnection();
		String query = 
				"SELECT LTRS_BIN_ID, C12_MONOISOTOPIC_MZ, C13_MONOISOTOPIC_MZ, " +
				"NUM_CARBONS, RT, RT_MIN, RT_MAX " +
				"FROM CLUSTERFINDER.LTRS_FORDDA_DATA WHERE INJECTION_ID = ? ";
		// One prepared statement is reused for every file, with only the injection ID parameter
		// changed.
		PreparedStatement statement = con.prepareStatement(query);
		
		for(DataFile df : dataFiles) {
			statement.setString(1, df.getInjectionId());
			ResultSet set = statement.executeQuery();
			while(set.next()) {
				DDAinputSourceObject dObj = new DDAinputSourceObject(
						df, 
						set.getString("LTRS_BIN_ID"), 
						set.getInt("NUM_CARBONS"), 
						set.getDouble("C12_MONOISOTOPIC_MZ"), 
						set.getDouble("C13_MONOISOTOPIC_MZ"), 
						set.getDouble("RT_MIN"), 
						set.getDouble("RT_MAX"), 
						set.getDouble("RT"));
				// Collected in a HashSet, so duplicate rows collapse only if DDAinputSourceObject
				// defines equality.
				ddaSources.add(dObj);
			}
			set.close();
			this.finishedSteps++;
		}

		statement.close();
		DerbyDatabase.releaseConnection(con);
		
	}

	@Override
	public Task duplicate() {
		return new DdaFeatureListExport(dataFiles, mzError, massErrorType, rtWindow, minBinFraction, groupingType, instrument, outputFile);
	}

	public File getOutputFile() {
		return outputFile;
	}
}
