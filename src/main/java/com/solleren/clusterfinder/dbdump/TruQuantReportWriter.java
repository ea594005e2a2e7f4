/*
 * Builds an Excel workbook from a project's IROA feature bins and writes it to the export file as
 * a background task. run first collects and filters the bins for one assay or for every assay,
 * then fills shared fields: the assay set, the enabled-sample name map, and the dilution samples
 * with their complete bins. writeWorkbook then creates the workbook and styles, and adds sheets in
 * a fixed order: experiment design, settings, six per-file numeric matrices, an optional graphics
 * sheet, found compounds and a detailed long-format table. Every sheet writer reads the fields set
 * by collectBins and prepareSamples, so those two must finish first. Several writers also reset
 * the inherited progress counters while they run.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.plot.ReportFonts;
import com.solleren.clusterfinder.gui.plot.ClusterChartPanel;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.ClientAnchor.AnchorType;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Runs as a task. The constructor only stores inputs, and run does all the work, filling the
 * fields below step by step.
 */
public class TruQuantReportWriter extends BaseTask {

	private ClusterFinderProject project;
	/**
	 * A null assay means every assay of the project is exported. Otherwise only this one is
	 * exported.
	 */
	private AssayMethod assay;
	private SearchType searchType;
	/**
	 * Passed with threshold to FeatureBinFilter.filterBins to choose which collected bins are
	 * exported.
	 */
	private IROABinExportCategory binExportCategory;
	private double threshold;
	private File exportFile;
	/**
	 * Read from the configuration once, in the constructor. The numeric sheets and the per-sample
	 * sums use it, but some detailed-report columns query the configuration again.
	 */
	private PeakIntensityMeasure intensityMeasure;

	/**
	 * Created in createStyles, so createStyles must run before any method that adds a sheet.
	 */
	private XSSFWorkbook workbook;
	private XSSFCreationHelper creationHelper;
	/**
	 * decimal3Style and ratioStyle both show three decimals, mzStyle shows four, and integerStyle
	 * shows none. headerStyle rotates bin IDs vertically.
	 */
	private XSSFCellStyle decimal3Style, mzStyle, integerStyle, ratioStyle,
			headerStyle, boldStyle, textStyle;
	/**
	 * Filtered bins produced by collectBins. run stops with an error status if this is null.
	 */
	private Collection<IROAFeatureBin> bins;
	/**
	 * Bins sorted by ID. This order fixes the bin columns of the numeric sheets and the row order
	 * of the other bin-based sheets.
	 */
	private IROAFeatureBin[] sortedBins;
	private Collection<DataFile> dataFiles;
	/**
	 * A TreeSet, so every per-assay loop visits assays in AssayMethod's natural order, with no
	 * duplicates.
	 */
	private TreeSet<AssayMethod> methods;
	/**
	 * Maps each enabled sample to its name. TreeMap key order sets the row order of the numeric
	 * and detailed sheets.
	 */
	private TreeMap<ExperimentalSample, String> sampleNames;
	/**
	 * Built in createChart with its legend removed. writeGraphics later fills plot with datasets
	 * and a custom legend.
	 */
	private ClusterChartPanel chartPanel;
	private XYPlot plot;
	/**
	 * Complete-pattern bins that have a feature in every dilution sample. Set only when both the
	 * dilution and sample-type factors exist.
	 */
	private Collection<IROAFeatureBin> completeBins;
	private Collection<ExperimentalSample> dilutionSamples;

	/**
	 * Used to build the synthetic compound ID of unidentified bins in the detailed report.
	 */
	private static final NumberFormat mzFormat = ClusterFinderConfiguration
			.getMzFormat();
	private static final NumberFormat rtFormat = ClusterFinderConfiguration
			.getRtFormat();
	private static final NumberFormat integerFormat = new DecimalFormat("###");
	private static final NumberFormat decimalFormat = new DecimalFormat(
			"###.###");

	/**
	 * Only stores the arguments and sets the progress text. No bins are read until run.
	 */
	public TruQuantReportWriter(ClusterFinderProject project,
			AssayMethod assay, SearchType searchType,
			IROABinExportCategory binExportCategory, double threshold,
			File exportFile) {
		super();
		this.taskDescription = "Creating TruQuant report ...";
		this.project = project;
		this.assay = assay;
		this.searchType = searchType;
		this.binExportCategory = binExportCategory;
		this.threshold = threshold;
		this.exportFile = exportFile;
		this.intensityMeasure = ClusterFinderConfiguration
				.getPeakIntensityMeasure();
	}

	/**
	 * Sets progress to 10 of 100, then runs collect, prepare and write in order. Any exception
	 * from those steps sets ERROR and attaches a TaskError. writeWorkbook sets FINISHED itself
	 * after saving, and run sets it again on normal exit.
	 */
	@Override
	public void run() {

		this.setStatus(TaskState.PROCESSING);
		this.totalSteps = 100;
		this.processedSteps = 10;

		try {
			collectBins();

			// A null result from the filter stops the task with ERROR but no TaskError attached.
			if (bins == null) {
				this.setStatus(TaskState.ERROR);
				return;
			}

			prepareSamples();

			writeWorkbook(bins);
		} catch (Exception e) {
			this.setStatus(TaskState.ERROR);
			this.taskError = new TaskError("Results export failed!", e, null);
			return;
		}
		this.setStatus(TaskState.FINISHED);
	}

	/**
	 * Gathers raw bins from the targeted or untargeted results map, chosen by searchType, for the
	 * one assay or for each project assay. Any other search type adds nothing, so filtering starts
	 * from an empty list.
	 */
	private void collectBins() {

		Collection<IROAFeatureBin> rawBins = new ArrayList<>();

		if (assay != null) {
			if (searchType.equals(SearchType.TARGETED_IROA))
				rawBins.addAll(project.getTargetedResultsMap().get(assay));
			if (searchType.equals(SearchType.UNTARGETED_IROA))
				rawBins.addAll(project.getUntargetedResultsMap().get(assay));
		} else {
			// This loop variable shadows the assay field, so the field stays null and later steps
			// still treat the export as all-assay.
			for (AssayMethod assay : project.getAssays()) {
				if (searchType.equals(SearchType.TARGETED_IROA))
					rawBins.addAll(project.getTargetedResultsMap().get(assay));
				if (searchType.equals(SearchType.UNTARGETED_IROA))
					rawBins.addAll(project.getUntargetedResultsMap().get(assay));
			}
		}

		bins = FeatureBinFilter.filterBins(rawBins, threshold, false,
				binExportCategory);

		// Sorting once here lets every sheet share the same bin order through sortedBins.
		sortedBins = bins.stream()
				.sorted(new IROAFeatureBinComparator(SortProperty.ID))
				.toArray(IROAFeatureBin[]::new);
	}

	/**
	 * Depends on bins and sortedBins from collectBins. It ends by calling findDilutionSamples,
	 * which walks sortedBins.
	 */
	private void prepareSamples() {
		methods = new TreeSet<>();

		if (assay == null)
			methods.addAll(project.getAssays());
		else
			methods.add(assay);

		// Only enabled samples get names, and only named samples appear in the numeric and
		// detailed sheets.
		List<ExperimentalSample> enabledSamples = project
				.getExperimentDesign().getSamples().stream()
				.filter(s -> s.isEnabled()).collect(Collectors.toList());

		// Holds each distinct data file that carries a feature of a filtered bin and belongs to an
		// enabled sample, sorted by DataFile order.
		dataFiles = bins.stream().flatMap(b -> b.getFeatures().stream())
				.map(f -> f.getDataFile()).distinct()
				.filter(df -> enabledSamples.contains(df.getParentSample()))
				.sorted().collect(Collectors.toList());

		// Filled from enabledSamples with each sample's own name.
		sampleNames = new TreeMap<>();
		int[] i = new int[] { 1 };
		enabledSamples.stream().filter(sample -> sample.isEnabled())
				.forEach(sample -> {

					sampleNames.put(sample, sample.getName());

					i[0]++;
				});
		findDilutionSamples();

	}

	/**
	 * A sample counts as a dilution sample when its sample-type level name matches
	 * TruQuantSampleType.SAMPLE and its dilution level name is all digits. If either factor is
	 * missing from the design, it returns early and leaves dilutionSamples and completeBins null.
	 */
	private void findDilutionSamples() {
		ExperimentDesignFactor dilutionFactor = project
				.getExperimentDesign()
				.getFactorByName(TruQuantSampleType.DILUTION.getName());
		ExperimentDesignFactor typeFactor = project
				.getExperimentDesign()
				.getFactorByName(StandardFactors.SAMPLE_CONTROL_TYPE.getName());

		if (dilutionFactor == null || typeFactor == null)
			return;

		dilutionSamples = new ArrayList<>();
		completeBins = new ArrayList<>();

		// Looks only at enabled samples, matching the sample set used by the sheets.
		for (ExperimentalSample sample : project.getExperimentDesign()
				.getSamples().stream().filter(s -> s.isEnabled())
				.collect(Collectors.toList())) {
			ExperimentDesignLevel typeLevel = sample.getDesignCell()
					.get(typeFactor);
			if (!typeLevel.getName().equals(TruQuantSampleType.SAMPLE.getName()))
				continue;

			ExperimentDesignLevel dLevel = sample.getDesignCell().get(
					dilutionFactor);
			// StringUtils.isNumeric accepts digits only. A level named "10" qualifies, but "1.5",
			// "-2" or "1e3" do not, and such samples are left out.
			if (StringUtils.isNumeric(dLevel.getName()))
				dilutionSamples.add(sample);
		}

		// Walks bins in ID order, so completeBins keeps that order. Only complete-pattern bins can
		// qualify.
		for (IROAFeatureBin bin : sortedBins) {
			if (bin.getIroaPatternClass().equals(
					IROAPatternClass.COMPLETE_PATTERN)) {
				TreeSet<ExperimentalSample> found = new TreeSet<>();
				for (IROAFeature feature : bin.getFeatures()) {
					if (dilutionSamples.contains(feature.getDataFile()
							.getParentSample()))
						found.add(feature.getDataFile().getParentSample());
				}
				// Counts distinct dilution samples, not features. With 3 dilution samples, a bin
				// with a feature in each is kept. A sample whose two data files both hold a
				// feature counts once.
				if (found.size() == dilutionSamples.size())
					completeBins.add(bin);
			}
		}

	}

	/**
	 * Sheet order in the saved file follows this call order. createStyles comes first because it
	 * also creates the workbook. createChart must precede writeGraphics, which draws into its
	 * plot.
	 */
	private void writeWorkbook(Collection<IROAFeatureBin> bins) {

		createStyles();

		createChart();

		writeExperimentDesign();

		writeSettings();

		writeNumericSheet(IroaNumericDataType.C12_RAW);

		writeNumericSheet(IroaNumericDataType.C12_SUP_CORR);

		writeNumericSheet(IroaNumericDataType.C12_NORMALIZED);

		writeNumericSheet(IroaNumericDataType.C12_C13_RATIO);

		writeNumericSheet(IroaNumericDataType.C13_RAW);

		writeNumericSheet(IroaNumericDataType.C13_SUP_CORR);

		// The graphics sheet is added only when the design has a dilution factor. Without one, the
		// workbook has no "Graphics" sheet.
		if (project.getExperimentDesign().getFactorByName(
				TruQuantSampleType.DILUTION.getName()) != null)
			writeGraphics();

		writeFoundCompounds();

		writeDetailedReport();

		try {
			// Writes the whole in-memory workbook to the canonical path in one call.
			FileOutputStream fileOut = new FileOutputStream(
					exportFile.getCanonicalPath());
			workbook.write(fileOut);
			fileOut.close();
			this.setStatus(TaskState.FINISHED);
		} catch (IOException e) {
			this.setStatus(TaskState.ERROR);
			e.printStackTrace();
			// The rethrown exception reaches run's catch block, which sets ERROR and records the
			// TaskError.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Lays out one block per assay side by side, three columns apart: parameter name, value and an
	 * empty spacer. In each block, row 0 holds the method name, row 1 is blank, and then each
	 * SettingsClassMap section follows as a title row, a "Parameter/Value" row, one row per
	 * parameter and a blank row.
	 */
	private void writeSettings() {

		this.taskDescription = "Writing assay preferences ...";
		XSSFSheet sheet = workbook.createSheet("Settings");

		int headerRow = 0;
		int headerCol = 0;

		for (AssayMethod assay : methods) {

			// 1. assay
			int currentRow = headerRow;
			// Each assay restarts at row 0, so blocks line up and share rows. That is why rows
			// come from getOrCreateRow.
			int currentCol = headerCol;
			// write header
			Row assayRow = getOrCreateRow(sheet, headerRow);
			Cell assayCell = assayRow.createCell(currentCol);
			assayCell.setCellValue("Method: " + assay.getMethodName());
			assayCell.setCellStyle(textStyle);

			// 2. settings
			currentRow++;
			currentRow++;
			AssayPreferences prefs = project.getAssayPreferences(assay);
			// Every SettingsClassMap entry gets a titled section, even if the assay has no
			// parameter set for it.
			for (SettingsClassMap mapItem : SettingsClassMap.values()) {

				// headers
				Row headerRow2 = getOrCreateRow(sheet, currentRow);
				Cell headerCell = headerRow2.createCell(currentCol);
				headerCell.setCellValue(mapItem.getName() + " preferences");
				headerCell.setCellStyle(textStyle);
				currentRow++;

				Row headerRow3 = getOrCreateRow(sheet, currentRow);
				Cell parameterName = headerRow3.createCell(currentCol);
				parameterName.setCellValue("Parameter");
				parameterName.setCellStyle(textStyle);
				parameterName = headerRow3.createCell(currentCol + 1);
				parameterName.setCellValue("Value");
				parameterName.setCellStyle(textStyle);
				currentRow++;

				// write section content
				ParameterSet parameterSet = prefs.getParametersMap().get(
						mapItem);
				// With no parameter set, the section keeps its two header rows and trailing blank
				// row but lists no parameters.
				if (parameterSet != null) {
					for (Parameter p : parameterSet.getAllParameters()) {
						Row paramRow = getOrCreateRow(sheet, currentRow);
						Cell pCell = paramRow.createCell(currentCol);
						pCell.setCellValue(p.getName());
						pCell = paramRow.createCell(currentCol + 1);
						// The value exported is the string currently shown by the parameter's GUI
						// component.
						pCell.setCellValue(p.getGuiComponent()
								.getStringValue());
						currentRow++;
					}
				}
				currentRow++;
			} // end settings

			currentRow++;
			// Shifts the next assay's block right. With two assays the blocks start at columns 0
			// and 3, headerCol ends at 6, and the autosize loop covers columns 0 to 9.
			headerCol += 3;
		} // end assays

		// autosize columns
		for (int col = 0; col <= headerCol + 3; col++) {
			sheet.autoSizeColumn(col);
		}

	}

	// assays are written side by side, so rows of earlier assays must be reused
	private Row getOrCreateRow(XSSFSheet sheet, int rowIdx) {
		// Sheet.createRow on an index that already holds a row replaces it, which would erase the
		// cells the previous assay wrote on that row.
		Row row = sheet.getRow(rowIdx);
		if (row == null)
			row = sheet.createRow(rowIdx);
		return row;
	}

	/**
	 * Creates the workbook itself, so it must run before any sheet is added. Each data format is
	 * registered through the workbook's DataFormat table.
	 */
	private void createStyles() {
		// create workbook
		workbook = new XSSFWorkbook();
		creationHelper = workbook.getCreationHelper();

		decimal3Style = workbook.createCellStyle();
		decimal3Style.setDataFormat(workbook.createDataFormat().getFormat(
				"0.000"));

		mzStyle = workbook.createCellStyle();
		mzStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0000"));

		integerStyle = workbook.createCellStyle();
		integerStyle.setDataFormat(workbook.createDataFormat().getFormat("0"));

		ratioStyle = workbook.createCellStyle();
		// Same format as decimal3Style but a separate style object. Ratio columns could be
		// restyled without affecting RT columns.
		ratioStyle.setDataFormat(workbook.createDataFormat().getFormat("0.000"));

		// create headers format

		XSSFFont headerFont = workbook.createFont();
		headerFont.setBold(true);
		headerStyle = workbook.createCellStyle();
		headerStyle.setWrapText(true);
		// Bin IDs stand vertically in the numeric-sheet header row, whose height is set to 100
		// points to fit them.
		headerStyle.setRotation((short) 90);
		headerStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setFont(headerFont);

		boldStyle = workbook.createCellStyle();
		boldStyle.setFont(headerFont);

		// Bold, wrapped and left-aligned. It is used for column headers and for some data cells
		// such as sample and file names.
		textStyle = workbook.createCellStyle();
		textStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		textStyle.setAlignment(HorizontalAlignment.LEFT);
		textStyle.setWrapText(true);
		textStyle.setFont(headerFont);
	}

	private void createChart() {
		chartPanel = new ClusterChartPanel();
		// The default legend is dropped so that writeGraphics can add one that lists only the
		// scatter series.
		chartPanel.getChart().removeLegend();
		plot = chartPanel.getPlot();
	}

	/**
	 * Writes one row per data file for each assay and each design sample, including disabled ones.
	 * The header holds Sample ID, Sample name, one column per ordered factor, the acquisition
	 * method and the data file name.
	 */
	private void writeExperimentDesign() {

		this.taskDescription = "Writing experiment design ...";
		XSSFSheet sheet = workbook.createSheet("Experiment design");

		int rowIdx = 0;
		int colIdx = 0;

		// row 0 - headers
		Cell sampleIDCell, sampleNameCell, c;

		Row headerRow = sheet.createRow(rowIdx);
		sampleIDCell = headerRow.createCell(colIdx);
		sampleIDCell.setCellValue("Sample ID");
		sampleIDCell.setCellStyle(textStyle);
		colIdx++;
		sampleNameCell = headerRow.createCell(colIdx);
		sampleNameCell.setCellValue("Sample name");
		sampleNameCell.setCellStyle(textStyle);
		colIdx++;

		// Factor columns follow getOrderedFactors. Data rows read each factor's level in the same
		// order, so header and cells stay aligned.
		ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign()
				.getOrderedFactors();
		for (int i = 0; i < orderedFactors.length; i++) {
			c = headerRow.createCell(colIdx);
			c.setCellValue(orderedFactors[i].getName());
			c.setCellStyle(textStyle);
			colIdx++;
		}
		c = headerRow.createCell(colIdx);
		c.setCellValue("Acquisition method");
		c.setCellStyle(textStyle);
		colIdx++;
		c = headerRow.createCell(colIdx);
		c.setCellValue("Data file");
		c.setCellStyle(textStyle);
		colIdx++;
		// Points one past the last header column. With two factors, the headers fill columns 0 to
		// 5 and this is 6, so autosize covers 0 to 6.
		int lastHeaderCol = colIdx;
		rowIdx++;

		for (AssayMethod assay : methods) {
			for (ExperimentalSample sample : project.getExperimentDesign()
					.getSamples()) {
				for (DataFile dataFile : sample
						.getDataFileArrayForMethod(assay)) {

					colIdx = 0;
					Row row = sheet.createRow(rowIdx);
					c = row.createCell(colIdx);
					// The ID column takes the sampleNames value, which equals sample.getName() for
					// enabled samples. Disabled samples have no entry in that map.
					c.setCellValue(sampleNames.get(sample));
					colIdx++;
					c = row.createCell(colIdx);
					c.setCellValue(sample.getName());
					for (ExperimentDesignFactor factor : orderedFactors) {
						colIdx++;
						c = row.createCell(colIdx);
						c.setCellValue(sample.getDesignCell().get(factor)
								.getName());
					}
					colIdx++;
					c = row.createCell(colIdx);
					c.setCellValue(assay.getMethodName());
					colIdx++;
					c = row.createCell(colIdx);
					c.setCellValue(dataFile.getFileName());

					rowIdx++;
				}
			}
		}

		// autosize columns
		for (int i = 0; i <= lastHeaderCol; i++) {
			sheet.autoSizeColumn(i);
		}

		// freeze panes
		sheet.createFreezePane(1, 1);
	}

	/**
	 * Writes a matrix with one row per data file, for each assay and each enabled sample, and one
	 * column per sorted bin. Each cell holds the feature's value of the given type in the
	 * configured intensity measure. Row 0 comes from writeBinHeaders, so data starts at row 1.
	 */
	private void writeNumericSheet(IroaNumericDataType type) {

		this.taskDescription = "Writing " + type.getName() + "  ...";

		XSSFSheet sheet = workbook.createSheet(type.getName());

		// Data starts below the header row that writeBinHeaders creates at row 0.
		int rowIdx = 1;
		int colIdx = 0;
		Cell c;
		XSSFCellStyle style;

		writeBinHeaders(sheet);

		for (AssayMethod assay : methods) {

			for (Entry<ExperimentalSample, String> entry : sampleNames
					.entrySet()) {

				for (DataFile dataFile : entry.getKey().getDataFilesForMethod(
						assay)) {

					// 0 - sample name, 1 - data file
					colIdx = 0;
					Row row = sheet.createRow(rowIdx);
					c = row.createCell(colIdx);
					c.setCellValue(entry.getValue());
					c.setCellStyle(textStyle);
					colIdx++;
					c = row.createCell(colIdx);
					c.setCellValue(dataFile.getFileName());
					c.setCellStyle(textStyle);
					colIdx++;

					// Progress restarts for every data-file row and counts bins within that row.
					totalSteps = sortedBins.length;
					processedSteps = 0;

					for (IROAFeatureBin bin : sortedBins) {
						// write number, 2...
						c = row.createCell(colIdx);
						// The column index advances before the assay check, so the k-th sorted bin
						// always sits in column 2 + k. Bins from other assays leave an empty cell
						// instead of shifting columns.
						colIdx++;
						if (!bin.getAssayMethod().equals(assay))
							continue;

						// The ratio sheet uses the four-decimal m/z style. All other types display
						// as integers.
						if (type.equals(IroaNumericDataType.C12_C13_RATIO))
							style = mzStyle;
						else
							style = integerStyle;
						c.setCellStyle(style);

						IROAFeature feature = bin
								.getFeatureForDataFile(dataFile);
						if (feature != null) {
							double data = feature.getQuantitativeMeasure(
									type, intensityMeasure);
							// Zero or negative values, like missing features, leave the cell
							// styled but blank.
							if (data > 0)
								c.setCellValue(data);
						}
						processedSteps++;
					}

					rowIdx++;
				} // end df
			} // end samples
		} // end assays

		this.taskDescription = "Cleaning up worksheet format ...";
		this.totalSteps = 100;
		this.processedSteps = 75;

		// autosize columns
		for (int i = 0; i <= colIdx; i++) {
			// After the last row, colIdx is 2 plus the bin count, for example 52 with 50 bins. If
			// no row was written, colIdx stays 0 and only the first column is sized.
			sheet.autoSizeColumn(i);
		}

		// freeze panes
		sheet.createFreezePane(1, 1);

	}

	/**
	 * Writes one row per bin and data file pair where the bin has a feature. Rows are grouped by
	 * assay, then by bin in ID order, then by sample in sampleNames order. The 22 cells per row
	 * must stay in the same order as the headers in writeDetailedHeaders.
	 */
	private void writeDetailedReport() {

		this.taskDescription = "Writing detailed data table ...";

		XSSFSheet sheet = workbook.createSheet("Detailed report");

		int rowIdx = 1;
		int colIdx = 0;

		writeDetailedHeaders(sheet);

		for (AssayMethod assay : methods) {

			// Assays with no exported bins are skipped and leave no progress reset.
			List<IROAFeatureBin> assayBins = Arrays.asList(sortedBins).stream()
					.filter(b -> b.getAssayMethod().equals(assay))
					.collect(Collectors.toList());
			if (assayBins.isEmpty())
				continue;
			totalSteps = assayBins.size();
			processedSteps = 0;

			for (IROAFeatureBin bin : assayBins) {

				// bin C12 mz
				Double c12Mz = null;
				// A C12 m/z is shown only for complete patterns and C12 orphans, and a C13 m/z
				// only for complete patterns and C13 orphans. Other cases write an empty string in
				// the m/z style.
				if (bin.getIroaPatternClass().equals(
						IROAPatternClass.COMPLETE_PATTERN)
						|| bin.getIroaPatternClass().equals(
								IROAPatternClass.C12_ORPHAN))
					c12Mz = bin.getMonoisotopicMz();

				// bin C13 mz
				Double c13Mz = null;
				if (bin.getIroaPatternClass().equals(
						IROAPatternClass.COMPLETE_PATTERN)
						|| bin.getIroaPatternClass().equals(
								IROAPatternClass.C13_ORPHAN))
					c13Mz = bin.getC13MonoisotopicMz();

				// Identity fields are resolved once per bin and reused on every row of that bin.
				String compoundId = "", compoundName = "", idSource = "", formula = "";
				// Unidentified bins get an ID built from the unknown-target prefix, "C", the
				// carbon count, "_", the formatted m/z, "@" and the formatted RT. A bin with 6
				// carbons gives prefixC6_mz@rt. The name repeats this ID, and the formula stays
				// empty.
				if (bin.getPrimaryIdentity() == null) {
					compoundId = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()
							+ "C" + Integer.toString(bin.getNumberOfCarbons())
							+ "_" + mzFormat.format(bin.getMonoisotopicMz())
							+ "@" + rtFormat.format(bin.getRetentionTime());
					compoundName = compoundId;
					idSource = CompoundIdSource.UNKNOWN.getName();
				} else {
					CompoundIdentity compound = bin.getPrimaryIdentity()
							.getCompoundIdentity();
					compoundId = compound.getPrimaryDatabaseId();
					idSource = bin.getPrimaryIdentity().getIdSource().getName();
					formula = compound.getFormula();
					compoundName = bin.getPrimaryIdentity().getIdentityName();
				}

				for (Entry<ExperimentalSample, String> entry : sampleNames
						.entrySet()) {

					for (DataFile dataFile : entry.getKey()
							.getDataFilesForMethod(assay)) {

						IROAFeature feature = bin
								.getFeatureForDataFile(dataFile);
						// Data files without a feature for this bin produce no row, so the row
						// count varies per bin.
						if (feature == null)
							continue;

						colIdx = 0;
						Row row = sheet.createRow(rowIdx);

						// Bin#
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								bin.getBinIdentifier());
						row.getCell(colIdx).setCellStyle(textStyle);
						colIdx++;

						// Acquisition method
						row.createCell(colIdx);
						row.getCell(colIdx)
								.setCellValue(bin.getAssayMethod().getMethodName());
						colIdx++;

						// C12 mz
						row.createCell(colIdx);
						if (c12Mz != null)
							row.getCell(colIdx).setCellValue(c12Mz);
						else
							row.getCell(colIdx).setCellValue("");
						row.getCell(colIdx).setCellStyle(mzStyle);
						colIdx++;

						// C13 mz
						row.createCell(colIdx);
						if (c13Mz != null)
							row.getCell(colIdx).setCellValue(c13Mz);
						else
							row.getCell(colIdx).setCellValue("");
						row.getCell(colIdx).setCellStyle(mzStyle);
						colIdx++;

						// bin RT
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								bin.getRetentionTime());
						row.getCell(colIdx).setCellStyle(decimal3Style);
						colIdx++;

						// Compound ID
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(compoundId);
						colIdx++;

						// Compound name
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(compoundName);
						colIdx++;

						// ID source
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(idSource);
						colIdx++;

						// molecular formula
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(formula);
						colIdx++;

						// Data file
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(dataFile.getFileName());
						colIdx++;

						// C12 total intensity
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getTotalC12Intensity());
						row.getCell(colIdx).setCellStyle(integerStyle);
						colIdx++;

						// C13 total intensity
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getTotalC13Intensity());
						row.getCell(colIdx).setCellStyle(integerStyle);
						colIdx++;

						// C12/C13 3 apex scans area ratio
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getC12toC13ThreeApexScansIntensityRatio());
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// C12/C13 total area ratio
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getC12toC13TotalIntensityRatio());
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// C12/C13 base peak ratio
						row.createCell(colIdx);
						// The base-peak ratio always uses peak height, whatever intensity measure
						// is configured.
						row.getCell(colIdx).setCellValue(
								feature.getQuantitativeMeasure(IroaNumericDataType.C12_C13_RATIO, PeakIntensityMeasure.Height));
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// C12 suppression-corrected intensity
						row.createCell(colIdx);
						// These columns query the configuration again instead of using the
						// intensityMeasure field read at construction.
						row.getCell(colIdx).setCellValue(
								feature.getQuantitativeMeasure(
										IroaNumericDataType.C12_SUP_CORR,
										ClusterFinderConfiguration.getPeakIntensityMeasure()));
						row.getCell(colIdx).setCellStyle(integerStyle);
						colIdx++;

						// C13 suppression-corrected intensity
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getQuantitativeMeasure(
										IroaNumericDataType.C13_SUP_CORR,
										ClusterFinderConfiguration.getPeakIntensityMeasure()));
						row.getCell(colIdx).setCellStyle(integerStyle);
						colIdx++;

						// C12 normalized MSTUS
						row.createCell(colIdx);
						row.getCell(colIdx).setCellValue(
								feature.getQuantitativeMeasure(
										IroaNumericDataType.C12_NORMALIZED,
										ClusterFinderConfiguration.getPeakIntensityMeasure()));
						row.getCell(colIdx).setCellStyle(integerStyle);
						colIdx++;

						// Z-score
						row.createCell(colIdx);
						// A null z-score becomes an empty-string cell rather than a number.
						if (feature.getZscore() != null)
							row.getCell(colIdx).setCellValue(
									feature.getZscore());
						else
							row.getCell(colIdx).setCellValue("");
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// sample correction coefficient
						row.createCell(colIdx);
						double ccf = feature
								.getSampleCorrectionCoefficient();
						// A coefficient of zero is written as 1, so 0 shows as 1 and 0.8 stays
						// 0.8. The suppression coefficient below follows the same rule.
						if (ccf == 0)
							ccf = 1;
						row.getCell(colIdx).setCellValue(ccf);
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// sup. correction coefficient
						row.createCell(colIdx);
						ccf = feature.getQuantitativeMeasure(
								IroaNumericDataType.CALCULATED_SUP_CORR_COEFF,
								ClusterFinderConfiguration.getPeakIntensityMeasure());
						if (ccf == 0)
							ccf = 1;
						row.getCell(colIdx).setCellValue(ccf);
						row.getCell(colIdx).setCellStyle(ratioStyle);
						colIdx++;

						// suppression correction source
						row.createCell(colIdx);
						// With no source, the null string makes POI leave the cell blank.
						String supCorrSource = null;
						if (bin.getSuppressionCorrectionValueSource() != null)
							supCorrSource = bin
									.getSuppressionCorrectionValueSource()
									.getName();
						row.getCell(colIdx).setCellValue(supCorrSource);
						colIdx++;

						rowIdx++;
					}
				}

				// Progress counts bins, not rows, within the current assay.
				processedSteps++;
			}
		}

		this.taskDescription = "Cleaning up worksheet format ...";
		this.totalSteps = 100;
		this.processedSteps = 75;

		// autosize columns
		int w = sheet.getRow(0).getPhysicalNumberOfCells();
		for (int i = 0; i <= w; i++) {
			sheet.autoSizeColumn(i);
		}

		// freeze panes
		sheet.createFreezePane(1, 1);
	}

	/**
	 * Puts the 22 detailed-report headers at fixed columns 0 to 21, in a 100-point-high row. The
	 * column numbers must match the order in which writeDetailedReport fills each data row.
	 */
	private void writeDetailedHeaders(XSSFSheet sheet) {
		int rowIdx = 0;
		int colIdx = 0;

		Row header = sheet.createRow(rowIdx);
		header.setHeightInPoints(100);

		Cell c;

		// Bin#
		colIdx = 0;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.BIN_ID.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// Method
		colIdx = 1;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.ACQ_METHOD.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12 mz
		colIdx = 2;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.BIN_C12MONO.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C13 mz
		colIdx = 3;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.BIN_C13MONO.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// RT
		colIdx = 4;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.BIN_RT.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// compound ID
		colIdx = 5;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.COMPOUND_ID.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// compound name
		colIdx = 6;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.COMPOUND_NAME.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// compound id source
		colIdx = 7;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.ID_SOURCE.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// molecular formula
		colIdx = 8;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.MOLECULAR_FORMULA.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// file name
		colIdx = 9;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.FILE_NAME.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12 intensity
		colIdx = 10;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_TOTAL_INTENSITY.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C13 intensity
		colIdx = 11;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C13_TOTAL_INTENSITY.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12/C13 3 apex scans area ratio
		colIdx = 12;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_TO_C13_APEX_AREA_RATIO.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12/C13 total area ratio
		colIdx = 13;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_TO_C13_TOTAL_AREA_RATIO.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12/C13 base peak ratio
		colIdx = 14;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_TO_C13_BASE_PEAK_RATIO.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12 suppression-corrected intensity
		colIdx = 15;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_SUPRESSION_CORRECTED_INTENSITY.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C13 suppression-corrected intensity
		colIdx = 16;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C13_SUPRESSION_CORRECTED_INTENSITY.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// C12 normalized MSTUS
		colIdx = 17;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.C12_SUPRESSION_NORMALIZED.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// Z-score
		colIdx = 18;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.Z_SCORE.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// sample correction coefficient
		colIdx = 19;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.SAMPLE_CORRECTION_COEFFICIENT.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// sup. corr. coef.
		colIdx = 20;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.SUPRESSION_CORRECTION_COEFFICIENT.getName());
		c.setCellStyle(textStyle);
		colIdx++;

		// sup. corr. source
		colIdx = 21;
		c = header
				.createCell(colIdx);
		c = header.getCell(colIdx);
		c.setCellValue(StatResultsField.SUPRESSION_CORRECTION_TYPE.getName());
		c.setCellStyle(textStyle);
		colIdx++;

	}

	/**
	 * Row 0 holds "Sample", "Data file", and then one rotated header per bin starting at column 2.
	 */
	private void writeBinHeaders(XSSFSheet sheet) {

		int rowIdx = 0;
		int colIdx = 0;

		Row header = sheet.createRow(rowIdx);
		header.setHeightInPoints(100);

		// write headers
		Cell sampleName = header.createCell(colIdx);
		sampleName.setCellValue("Sample");
		sampleName.setCellStyle(textStyle);
		colIdx++;

		Cell dataFileCell = header.createCell(colIdx);
		dataFileCell.setCellValue("Data file");
		dataFileCell.setCellStyle(textStyle);
		colIdx++;

		// Uses the same sortedBins order that writeNumericSheet uses for its values, which keeps
		// each value under its bin's header.
		for (IROAFeatureBin bin : sortedBins) {
			Cell binCell = header.createCell(colIdx);
			binCell.setCellValue(bin.getBinIdentifier());
			binCell.setCellStyle(headerStyle);
			colIdx++;
		}

	}

	/**
	 * Lists identified bins in ID order, one row each, across 8 columns: bin, name, database ID,
	 * formula, C12 m/z, RT, carbon count and ID source.
	 */
	private void writeFoundCompounds() {
		this.taskDescription = "Writing found compounds data ...";
		XSSFSheet sheet = workbook.createSheet("Compounds found");

		int rowIdx = 0;

		Cell binID, compoundName, compoundID, formula, mz, rt, c, nc, idSource;

		Row headers = sheet.createRow(rowIdx);
		int colIdx = 0;
		binID = headers.createCell(colIdx);
		binID.setCellValue("BinID");
		binID.setCellStyle(textStyle);
		colIdx++;
		compoundName = headers.createCell(colIdx);
		compoundName.setCellValue("Compound name");
		compoundName.setCellStyle(textStyle);
		colIdx++;
		compoundID = headers.createCell(colIdx);
		compoundID.setCellValue("Compound ID");
		compoundID.setCellStyle(textStyle);
		colIdx++;
		formula = headers.createCell(colIdx);
		formula.setCellValue("Molecular formula");
		formula.setCellStyle(textStyle);
		colIdx++;
		mz = headers.createCell(colIdx);
		mz.setCellValue("C12 M/Z");
		mz.setCellStyle(textStyle);
		colIdx++;
		rt = headers.createCell(colIdx);
		rt.setCellValue("RT");
		rt.setCellStyle(textStyle);
		colIdx++;
		nc = headers.createCell(colIdx);
		nc.setCellValue("Carbon #");
		nc.setCellStyle(textStyle);
		colIdx++;
		idSource = headers.createCell(colIdx);
		idSource.setCellValue("ID source");
		idSource.setCellStyle(textStyle);

		// Data rows start under the header and grow only for bins that have an identity, so
		// unidentified bins leave no gaps.
		rowIdx = 1;

		for (IROAFeatureBin bin : sortedBins) {
			MsFeatureIdentity id = bin.getPrimaryIdentity();
			// bins without identification are not found compounds
			if (id == null)
				continue;
			CompoundIdentity compound = id.getCompoundIdentity();
			Row row = sheet.createRow(rowIdx);
			colIdx = 0;

			c = row.createCell(colIdx);
			c.setCellValue(bin.getBinIdentifier());
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(id.getIdentityName());
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(compound.getPrimaryDatabaseId());
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(compound.getFormula());
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(bin.getMonoisotopicMz());
			c.setCellStyle(mzStyle);
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(bin.getRetentionTime());
			c.setCellStyle(decimal3Style);
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(bin.getNumberOfCarbons());
			colIdx++;
			c = row.createCell(colIdx);
			c.setCellValue(id.getIdSource().getName());

			rowIdx++;

		}

		// autosize columns
		for (int i = 0; i <= colIdx; i++) {
			// colIdx is 7 after both the header and each data row, since the last column does not
			// advance it, so columns 0 to 7 are sized.
			sheet.autoSizeColumn(i);
		}

		// freeze panes
		sheet.createFreezePane(1, 1);
	}

	/**
	 * Sums each dilution sample's intensities over the complete bins, groups the sums by dilution
	 * level, and plots them. Each sample's sum appears as a scatter point at x = dilution level,
	 * and the per-level median of each type forms a spline line. The chart is rendered to a PNG
	 * and placed on a new "Graphics" sheet.
	 */
	private void writeGraphics() {

		// map for every sample holding numeric data for every data type
		Map<ExperimentalSample, Map<IroaNumericDataType, Double>> samplePeakData = sumPerSample();
		if (samplePeakData == null)
			return;

		this.taskDescription = "Generating graphics ...";
		XSSFSheet sheet = workbook.createSheet("Graphics");

		// datasets holds the scatter points and medianDatasets holds the median lines. Both add
		// series in the same order, so index i means the same data type in both renderers.
		XYSeriesCollection datasets = new XYSeriesCollection();
		XYSeriesCollection medianDatasets = new XYSeriesCollection();
		DescriptiveStatistics stats = new DescriptiveStatistics();

		XYSeries c13SupSeries = new XYSeries("Normalized IROA-IS MSTUS values");
		datasets.addSeries(c13SupSeries);
		XYSeries normSeries = new XYSeries("Normalized C12 MSTUS values");
		datasets.addSeries(normSeries);
		XYSeries c12SupSeries = new XYSeries("Suppression-corrected C12 values");
		datasets.addSeries(c12SupSeries);
		XYSeries c12Series = new XYSeries("Raw C12 values");
		datasets.addSeries(c12Series);
		XYSeries c13Series = new XYSeries("Raw IS values");
		datasets.addSeries(c13Series);

		XYSeries c13SupMedianSeries = new XYSeries(
				"Normalized IROA-IS MSTUS values");
		medianDatasets.addSeries(c13SupMedianSeries);
		XYSeries normMedianSeries = new XYSeries("Normalized C12 MSTUS values");
		medianDatasets.addSeries(normMedianSeries);
		XYSeries c12SupMedianSeries = new XYSeries(
				"Suppression-corrected C12 values");
		medianDatasets.addSeries(c12SupMedianSeries);

		XYSeries c12MedianSeries = new XYSeries("Raw C12 values");
		medianDatasets.addSeries(c12MedianSeries);
		XYSeries c13MedianSeries = new XYSeries("Raw IS values");
		medianDatasets.addSeries(c13MedianSeries);

		// group by dilution level
		Map<String, Map<IroaNumericDataType, Collection<Double>>> dilutionMap = groupByDilution(samplePeakData);

		// Keys are level names that passed the digits-only test, so parseDouble accepts them.
		// TreeMap string order puts "10" before "2", but XYSeries sorts points by x by default, so
		// the lines still run in numeric order.
		for (Entry<String, Map<IroaNumericDataType, Collection<Double>>> entry : dilutionMap
				.entrySet()) {

			double dilutionLevel = Double.parseDouble(entry.getKey());
			Map<IroaNumericDataType, Collection<Double>> peakTypeData = entry
					.getValue();

			// Statistics are cleared before each type, so each median covers one level and one
			// data type only.
			stats.clear();

			for (double intensity : peakTypeData
					.get(IroaNumericDataType.C12_RAW)) {
				c12Series.add(dilutionLevel, intensity);
				stats.addValue(intensity);
			}
			// The 50th percentile is the median of the sample sums at this level. For sums 10, 20
			// and 60 it is 20.
			c12MedianSeries.add(dilutionLevel, stats.getPercentile(50));

			stats.clear();

			for (double intensity : peakTypeData
					.get(IroaNumericDataType.C13_RAW)) {
				c13Series.add(dilutionLevel, intensity);
				stats.addValue(intensity);
			}
			c13MedianSeries.add(dilutionLevel, stats.getPercentile(50));

			stats.clear();

			for (double intensity : peakTypeData
					.get(IroaNumericDataType.C12_SUP_CORR)) {
				c12SupSeries.add(dilutionLevel, intensity);
				stats.addValue(intensity);
			}
			c12SupMedianSeries.add(dilutionLevel, stats.getPercentile(50));

			stats.clear();

			for (double intensity : peakTypeData
					.get(IroaNumericDataType.C13_SUP_CORR)) {
				c13SupSeries.add(dilutionLevel, intensity);
				stats.addValue(intensity);
			}
			c13SupMedianSeries.add(dilutionLevel, stats.getPercentile(50));

			stats.clear();

			for (double intensity : peakTypeData
					.get(IroaNumericDataType.C12_NORMALIZED)) {
				normSeries.add(dilutionLevel, intensity);
				stats.addValue(intensity);
			}
			normMedianSeries.add(dilutionLevel, stats.getPercentile(50));

		}

		// series 0 - scatter
		XYLineAndShapeRenderer scatterRenderer = (XYLineAndShapeRenderer) plot
				.getRenderer();
		// Reuses the panel's existing renderer for dataset 0, set to draw markers without lines.
		scatterRenderer.setDefaultShapesVisible(true);
		scatterRenderer.setDefaultLinesVisible(false);
		plot.setDataset(0, datasets);
		plot.setRenderer(0, scatterRenderer);

		scatterRenderer.setSeriesPaint(0, Color.BLUE); // C13 SUP
		// Series 1 holds normalized C12 values, drawn green with a diagonal cross so it stands
		// apart from the others.
		scatterRenderer.setSeriesPaint(1, Color.GREEN);
		scatterRenderer
				.setSeriesShape(1, ShapeUtils.createDiagonalCross(5, 2));
		// Series 2 holds suppression-corrected C12 values.
		scatterRenderer.setSeriesPaint(2, Color.RED);
		scatterRenderer.setSeriesPaint(3, Color.BLACK); // C12 RAW
		scatterRenderer.setSeriesPaint(4, Color.CYAN); // C13 RAW

		// series 1 - fitted
		XYSplineRenderer lineRenderer = new XYSplineRenderer();
		// Dataset 1 draws only lines, all gray, so the medians read as one family of trend lines.
		lineRenderer.setDefaultShapesVisible(false);
		lineRenderer.setDefaultLinesVisible(true);
		plot.setDataset(1, medianDatasets);
		plot.setRenderer(1, lineRenderer);

		lineRenderer.setSeriesPaint(0, Color.GRAY); // all lines same
		lineRenderer.setSeriesPaint(1, Color.GRAY);
		lineRenderer.setSeriesPaint(2, Color.GRAY);
		lineRenderer.setSeriesPaint(3, Color.GRAY);
		lineRenderer.setSeriesPaint(4, Color.GRAY);

		// legend shows only the items of the first dataset
		final LegendItemCollection legendItems = plot.getLegendItems();
		final LegendItemCollection validItems = new LegendItemCollection();
		// Keeps the first five legend items, five being the scatter series count. This drops the
		// median series, whose names duplicate the scatter names.
		for (int i = 0; i < legendItems.getItemCount(); i++) {
			if (i < datasets.getSeriesCount()) {
				validItems.add(legendItems.get(i));
			}
		}

		// Returns a fixed copy of the chosen items, so later changes to the plot do not alter the
		// legend.
		final LegendItemSource itemSource = new LegendItemSource() {

			LegendItemCollection items = new LegendItemCollection();
			{
				items.addAll(validItems);
			}

			@Override
			public LegendItemCollection getLegendItems() {
				return items;
			}
		};

		final LegendTitle legend = new LegendTitle(itemSource);
		legend.setItemFont(ReportFonts.LEGEND_FONT);
		legend.setFrame(BlockBorder.NONE);
		legend.setPosition(RectangleEdge.BOTTOM);

		chartPanel.getChart().addLegend(legend);

		// render chart into the sheet
		try {
			// The image is rendered at 800 by 600 pixels with an alpha channel, then encoded as
			// PNG bytes for the workbook.
			BufferedImage bufferedImage = chartPanel.getChart()
					.createBufferedImage(800, 600,
							BufferedImage.TYPE_INT_ARGB, null);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "png", byteArrayOutputStream);

			// for images
			int pictureData = workbook.addPicture(
					byteArrayOutputStream.toByteArray(), Workbook.PICTURE_TYPE_PNG);

			Drawing drawing = sheet.createDrawingPatriarch();

			ClientAnchor my_anchor = creationHelper.createClientAnchor();
			// The anchor starts at cell A1.
			my_anchor.setAnchorType(AnchorType.MOVE_AND_RESIZE);
			my_anchor.setCol1(0);
			my_anchor.setRow1(0);
			my_anchor.setRow2(0);
			my_anchor.setCol2(1);

			Picture my_picture = drawing.createPicture(my_anchor, pictureData);
			// resize sets the picture to the image's own size from its top-left anchor, overriding
			// the end column and row set above.
			my_picture.resize();

		} catch (IOException e) {
			// If encoding fails, the sheet stays empty and the rest of the report is still
			// written.
			e.printStackTrace();
		}

	}

	/**
	 * group by dilution factor
	 */
	private Map<String, Map<IroaNumericDataType, Collection<Double>>> groupByDilution(
			Map<ExperimentalSample, Map<IroaNumericDataType, Double>> samplePeaks) {
		// Keys are dilution level names in string order. Each value maps every data type to the
		// list of sample sums at that level. For example, two samples at level "1" and one at "10"
		// give two values per type under "1" and one under "10".
		Map<String, Map<IroaNumericDataType, Collection<Double>>> outMap = new TreeMap<>();

		// find dilutions factor
		ExperimentDesignFactor dilutionFactor = project
				.getExperimentDesign()
				.getFactorByName(TruQuantSampleType.DILUTION.getName());
		// Without a dilution factor, the result is empty and no points are plotted.
		if (dilutionFactor == null)
			return outMap;

		// group by dilution level
		for (Entry<ExperimentalSample, Map<IroaNumericDataType, Double>> entry : samplePeaks
				.entrySet()) {

			// Samples whose level name is not all digits are skipped, the same rule
			// findDilutionSamples uses.
			String dilutionLevel = entry.getKey().getDesignCell()
					.get(dilutionFactor).getName();

			// ignore non-numeric dilution levels
			if (!StringUtils.isNumeric(dilutionLevel))
				continue;

			// create empty entry if dilution level not yet added
			if (!outMap.containsKey(dilutionLevel))
				outMap.put(dilutionLevel, newValueLists());

			// collect data
			Map<IroaNumericDataType, Collection<Double>> lists = outMap
					.get(dilutionLevel);
			// Every key of a sample's totals exists in the lists map, because both maps are built
			// from IroaNumericDataType.values().
			for (Entry<IroaNumericDataType, Double> peakEntry : entry
					.getValue().entrySet())
				lists.get(peakEntry.getKey()).add(peakEntry.getValue());

		}

		return outMap;
	}

	/**
	 * For each dilution sample, totals each data type over all complete bins and over the sample's
	 * data files for each bin's assay. Files without a feature add nothing. Types not summed here
	 * stay at 0.0.
	 */
	private Map<ExperimentalSample, Map<IroaNumericDataType, Double>> sumPerSample() {

		// A sample is stored only from inside the bin loop, so with no complete bins the result is
		// empty and nothing is plotted.
		Map<ExperimentalSample, Map<IroaNumericDataType, Double>> out = new TreeMap<>();

		for (ExperimentalSample sample : dilutionSamples) {

			Map<IroaNumericDataType, Double> sums = newZeroTotals();

			for (IROAFeatureBin bin : completeBins) {

				// The C13 suppression-corrected total adds the bin-wide maximum C13 area or
				// height, not the feature's own value. Each matching file adds it again, so a bin
				// with maximum area 500 and features in two of the sample's files adds 1000.
				double c13H = bin.getMaxC13Height();
				double c13A = bin.getMaxC13Area();

				// Uses only the sample's files for this bin's assay, since features of a bin
				// belong to that assay's files.
				for (DataFile file : sample.getDataFilesForMethod(bin
						.getAssayMethod())) {

					IROAFeature feature = bin.getFeatureForDataFile(file);
					if (feature == null)
						continue;

					// C12
					double measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_RAW, intensityMeasure);
					sums.put(IroaNumericDataType.C12_RAW,
							sums.get(IroaNumericDataType.C12_RAW) + measure);

					// C13
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C13_RAW, intensityMeasure);
					sums.put(IroaNumericDataType.C13_RAW,
							sums.get(IroaNumericDataType.C13_RAW) + measure);

					// C12 sup corr
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_SUP_CORR, intensityMeasure);
					sums.put(IroaNumericDataType.C12_SUP_CORR,
							sums.get(IroaNumericDataType.C12_SUP_CORR)
									+ measure);

					// C13 sup corr
					if (intensityMeasure.equals(PeakIntensityMeasure.Area))
						sums.put(IroaNumericDataType.C13_SUP_CORR,
								sums.get(IroaNumericDataType.C13_SUP_CORR) + c13A);
					if (intensityMeasure.equals(PeakIntensityMeasure.Height))
						sums.put(IroaNumericDataType.C13_SUP_CORR,
								sums.get(IroaNumericDataType.C13_SUP_CORR) + c13H);

					// norm MSTUS
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_NORMALIZED, intensityMeasure);
					sums.put(IroaNumericDataType.C12_NORMALIZED,
							sums.get(IroaNumericDataType.C12_NORMALIZED)
									+ measure);

				} // end df

				// The same totals map is stored again after each bin. The stored map ends with the
				// sums over all complete bins.
				out.put(sample, sums);
			} // end bin

		} // end sample

		return out;
	}

	private Map<ExperimentalSample, Map<IroaNumericDataType, Double>> sumDilutionSamples() {

		ExperimentDesignFactor dilutionFactor = project
				.getExperimentDesign()
				.getFactorByName(TruQuantSampleType.DILUTION.getName());
		ExperimentDesignFactor typeFactor = project
				.getExperimentDesign()
				.getFactorByName(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
		if (dilutionFactor == null || typeFactor == null)
			return null;

		Map<ExperimentalSample, Map<IroaNumericDataType, Double>> out = new TreeMap<>();

		for (Entry<ExperimentalSample, String> entry : sampleNames.entrySet()) {

			ExperimentalSample sample = entry.getKey();

			// filter dilution samples
			if (sample.getDesignCell().get(typeFactor) == null
					|| sample.getDesignCell().get(dilutionFactor) == null)
				continue;
			ExperimentDesignLevel typeLevel = sample.getDesignCell().get(
					typeFactor);
			if (!typeLevel.getName().equals(TruQuantSampleType.SAMPLE.getName()))
				continue;
			ExperimentDesignLevel dLevel = sample.getDesignCell().get(
					dilutionFactor);
			if (!StringUtils.isNumeric(dLevel.getName()))
				continue;

			Map<IroaNumericDataType, Double> sums = newZeroTotals();

			for (IROAFeatureBin bin : sortedBins) {

				double c13H = bin.getMaxC13Height();
				double c13A = bin.getMaxC13Area();

				for (DataFile file : sample.getDataFilesForMethod(bin
						.getAssayMethod())) {

					IROAFeature feature = bin.getFeatureForDataFile(file);
					if (feature == null)
						continue;

					// C12
					double measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_RAW, intensityMeasure);
					sums.put(IroaNumericDataType.C12_RAW,
							sums.get(IroaNumericDataType.C12_RAW) + measure);

					// C13
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C13_RAW, intensityMeasure);
					sums.put(IroaNumericDataType.C13_RAW,
							sums.get(IroaNumericDataType.C13_RAW) + measure);

					// C12 sup corr
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_SUP_CORR, intensityMeasure);
					sums.put(IroaNumericDataType.C12_SUP_CORR,
							sums.get(IroaNumericDataType.C12_SUP_CORR)
									+ measure);

					// C13 sup corr
					if (intensityMeasure.equals(PeakIntensityMeasure.Area))
						sums.put(IroaNumericDataType.C13_SUP_CORR,
								sums.get(IroaNumericDataType.C13_SUP_CORR) + c13A);
					if (intensityMeasure.equals(PeakIntensityMeasure.Height))
						sums.put(IroaNumericDataType.C13_SUP_CORR,
								sums.get(IroaNumericDataType.C13_SUP_CORR) + c13H);

					// norm MSTUS
					measure = feature.getQuantitativeMeasure(
							IroaNumericDataType.C12_NORMALIZED, intensityMeasure);
					sums.put(IroaNumericDataType.C12_NORMALIZED,
							sums.get(IroaNumericDataType.C12_NORMALIZED)
									+ measure);

				} // end df
			} // end bin

			out.put(entry.getKey(), sums);
		} // end samples

		return out;
	}

	/**
	 * Starts every data type at 0.0, so the read-then-add steps never see a missing entry.
	 */
	private Map<IroaNumericDataType, Double> newZeroTotals() {
		Map<IroaNumericDataType, Double> map = new TreeMap<>();
		for (IroaNumericDataType type : IroaNumericDataType.values()) {
			map.put(type, 0.0);
		}
		return map;
	}

	/**
	 * Gives every data type its own empty list, so groupByDilution can append any type without a
	 * check.
	 */
	private Map<IroaNumericDataType, Collection<Double>> newValueLists() {
		Map<IroaNumericDataType, Collection<Double>> map = new TreeMap<>();
		for (IroaNumericDataType type : IroaNumericDataType.values()) {
			map.put(type, new ArrayList<Double>());
		}
		return map;
	}

	/**
	 * Builds a fresh task from the same constructor arguments. The intensity measure is read from
	 * the configuration again, and no workbook state carries over.
	 */
	@Override
	public Task copy() {
		return new TruQuantReportWriter(project, assay, searchType,
				binExportCategory, threshold, exportFile);
	}

}
