/*
 * Holds one row per result set: a Save column followed by assay, search type, result type and file
 * columns. Rows come either from snapshot references, which carry no file, or from .properties
 * files found directly in a project directory. Each properties file is parsed into a
 * ResultSaveObject whose data file is the properties file with its extension changed to robj. Each
 * load clears the existing rows first, and every loaded row starts ticked for saving.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.ResultObjectProperties;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.utils.DirectoryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ResultsTableModel extends ColumnTableModel
{
	private static final long serialVersionUID = 7142413775725630351L;

	public static final String COLUMN_SAVE = "Save";
	public static final String COLUMN_ASSAY_METHOD = "Assay method";
	public static final String COLUMN_SEARCH_TYPE = "Search type";
	public static final String COLUMN_RESULT_TYPE = "Result type";
	public static final String COLUMN_FILE = "File";

	public ResultsTableModel()
	{
		super();
		// Array order fixes the model column order that the constants are looked up against.
		columnArray = new ColumnInfo[]{
				new ColumnInfo(COLUMN_SAVE, Boolean.class, true),
				new ColumnInfo(COLUMN_ASSAY_METHOD, AssayMethod.class, false),
				new ColumnInfo(COLUMN_SEARCH_TYPE, SearchType.class, false),
				new ColumnInfo(COLUMN_RESULT_TYPE, ResultType.class, false),
				new ColumnInfo(COLUMN_FILE, File.class, false)
		};
	}

	public void loadSnapshotResults(List<SnapshotResultRef> entries)
	{
		setRowCount(0);
		for(SnapshotResultRef sr : entries)
		{
			// The snapshot reference supplies only an assay name, so that name is passed for both
			// AssayMethod arguments.
			AssayMethod assay = new AssayMethod(sr.assayName(), sr.assayName());

			super.addRow(new Object[] {
					true,
					assay,
					sr.searchType(),
					sr.resultType(),
					null
			});
		}
	}

	public void loadResultFiles(File projectDirectory)
	{
		setRowCount(0);

		List<Path> propertiesFiles = new ArrayList<Path>();

		try
		{
			// A depth of 1 covers the directory and its direct entries only, not subfolders, and
			// the lower-cased match means a name such as RUN.PROPERTIES also qualifies. If the
			// search throws IOException, the trace is printed and the list stays empty, so the
			// table ends up empty.
			propertiesFiles = Files.find(Paths.get(projectDirectory.getAbsolutePath()), 1,
					(filePath, fileAttr) -> filePath.getFileName().toString().toLowerCase().endsWith(".properties"))
					.collect(Collectors.toList());
		} catch(IOException e)
		{
			e.printStackTrace();
		}

		for(Path path : propertiesFiles)
		{
			ResultSaveObject result = readResultObject(path.toFile());
			// A properties file that fails to load is skipped, so it leaves no row and does not
			// stop the other files from loading.
			if(result == null)
				continue;

			super.addRow(new Object[] {
					true,
					result.getAssay(),
					result.getSearchType(),
					result.getResultType(),
					result.getResultFile() });
		}
	}

	private ResultSaveObject readResultObject(File propertiesFile)
	{
		Parameters params = new Parameters();
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class).configure(params.properties()
				.setFile(propertiesFile));
		Configuration config = null;
		try
		{
			// If loading fails, no result is built and null is returned.
			config = builder.getConfiguration();
		} catch(ConfigurationException e)
		{
			e.printStackTrace();
			return null;
		}

		String id = config.getString(ResultObjectProperties.ASSAY_ID.name());
		String name = config.getString(ResultObjectProperties.ASSAY_NAME.name());
		// Only ConfigurationException is caught; a missing or non-numeric depth or time stamp, or
		// an unknown search or result type name, throws out of loadResultFiles.
		int msDepth = Integer.parseInt(config.getString(ResultObjectProperties.ASSSAY_MS_DEPTH.name()));
		Polarity polarity = Polarity.getValueByCode(config.getString(ResultObjectProperties.ASSAY_POLARITY.name()));

		AssayMethod assay = new AssayMethod(id, name, name, polarity, msDepth);

		SearchType searchType = SearchType.valueOf(config.getString(ResultObjectProperties.SEARCH_TYPE.name()));
		ResultType resultType = ResultType.valueOf(config.getString(ResultObjectProperties.RESULT_TYPE.name()));
		// The time stamp is read as epoch milliseconds.
		Date timeStamp = new Date(Long.parseLong(config.getString(ResultObjectProperties.TIME_STAMP.name()))); 

		// The returned object points at the robj data file, not at the properties file that was
		// read.
		File resultFile = DirectoryUtils.changeExtension(propertiesFile, "robj");

		return new ResultSaveObject(assay, searchType, resultType, resultFile, timeStamp);
	}

}
