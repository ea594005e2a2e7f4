/*
 * Keeps application-wide settings as static state backed by a java.util.prefs user node named
 * after this class. Constants name file extensions, project subdirectories, preference keys and
 * their defaults. initialize() must run before the cached getters (formats, units, accuracies, RT
 * window, email, project directory) return anything but null or zero, because it reads each key
 * with its default and builds the formatter objects. Setters write to the preference node and most
 * also refresh the matching cached field. The thread count, font size, intensity decimals, peak
 * intensity measure and spectral entropy values have no cache and are read from the node on every
 * call.
 */
package com.solleren.clusterfinder.main.config;

import com.solleren.clusterfinder.data.enums.IntensityFormat;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.data.enums.RetentionUnits;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.RunMode;
import com.solleren.clusterfinder.utils.PreferenceUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.prefs.Preferences;

public class ClusterFinderConfiguration {

    public static final String CF_PROJECT_FILE_EXTENSION = "cfproj";
    public static final String CF_BATCH_PROJECT_FILE_EXTENSION = "cfbatch";
    public static final String MSMLS_PROJECT_FILE_EXTENSION = "mdproj"; // msMLS = "mdproj"
    public static final String CF_MULTIPART_PROJECT_FILE_EXTENSION = "cfmp";
    public static final String MSMLS_MULTIPART_PROJECT_FILE_EXTENSION = "mdmp";  // msMLS = "mdmp"
    public static final String MSMS_INTERPRETER_PROJECT_FILE_EXTENSION = "msinp";
    public static final String RESULT_OBJECT_FILE_EXTENSION = "robj";
    public static final String IROA_TEXT_LIBRARY_EXTENSION = "cflib";
    public static final String DATABASE_DUMP_FILE_EXTENSION = "dbf";

    public static final String PROJECT_RAW_DATA_DIRECTORY = "RawData";
    public static final String PROJECT_VERSIONED_RESULTS_DIRECTORY = "ResultObjects";
    public static final String PROJECT_RESULTS_EXPORT_DIRECTORY = "Results";
    public static final String PROJECT_LIBRARY_EXPORT_DIRECTORY = "Libraries";
    public static final String BATCH_PROJECT_LOGS_DIRECTORY = "Logs";
    public static final String PROJECT_RESULT_SNAPSHOTS_DIRECTORY = "Snapshots";
    public static final String BLOBS_SUBDIRECTORY = "blobs";

    public static final String TAB_DELIMITER = "\t";

    public static final String NOTES_FILE_NAME = "notes.txt";
    public static final String ASSAY_PREFERENCES_FILE_NAME = "assayPreferences.xml";

    public final static SimpleDateFormat dataDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    public final static SimpleDateFormat exportDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public final static NumberFormat exportRtFormat = new DecimalFormat("#.###");

    // Spectral entropy preferences.
    public static final String SPECTRUM_ENTROPY_MASS_ERROR         = "SPECTRUM_ENTROPY_MASS_ERROR";
    public static final double SPECTRUM_ENTROPY_MASS_ERROR_DEFAULT = 50.0d; // mDa
    public static final String SPECTRUM_ENTROPY_MASS_ERROR_TYPE         = "SPECTRUM_ENTROPY_MASS_ERROR_TYPE";
    /**
     * The type default is mDa, so the 50.0 mass-error default above is read in milli-daltons;
     * changing one default without the other changes what the tolerance means.
     */
    public static final MassErrorType SPECTRUM_ENTROPY_MASS_ERROR_TYPE_DEFAULT = MassErrorType.mDa;
    public static final String SPECTRUM_ENTROPY_NOISE_CUTOFF          = "SPECTRUM_ENTROPY_NOISE_CUTOFF";
    public static final double SPECTRUM_ENTROPY_NOISE_CUTOFF_DEFAULT  = 0.01d;

    /**
     * Picks the extension from the build's application mode: "cfproj" for a ClusterFinder build,
     * "mdproj" for an msMLS build; any other RunMode yields null, so callers must handle null.
     */
    public static String getProjectFileExtension() {
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
            return CF_PROJECT_FILE_EXTENSION;
        } else if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS)) {
            return MSMLS_PROJECT_FILE_EXTENSION;
        }
        return null;
    }
    public static String getBatchProjectFileExtension() { return CF_BATCH_PROJECT_FILE_EXTENSION; }

    /**
     * Same mode switch as getProjectFileExtension: "cfmp" or "mdmp", and null for any other
     * RunMode.
     */
    public static String getMultipartProjectFileExtension() {
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
            return CF_MULTIPART_PROJECT_FILE_EXTENSION;
        } else if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS)) {
            return MSMLS_MULTIPART_PROJECT_FILE_EXTENSION;
        }
        return null;
    }


    /**
     * Basic configuration properties config below, loaded from preferences.  Defaults are params of the
     * preference retrieval method, values are private static members, and getters and setters are under the section config.
     */

    private static Preferences prefs = Preferences.userRoot().node(ClusterFinderConfiguration.class
            .getName());

    public static final String PROJECTS_DIR = "defaultProjectsDirectory";
    /**
     * initialize() turns this default into an absolute path before caching it, so the cached value
     * no longer follows later changes of the working directory.
     */
    public static final String PROJECTS_DIR_DEFAULT = ".";
    
    public static final String USER_EMAIL = "userEmailAddress";
    public static final String USER_EMAIL_DEFAULT = "";
    
    public static final String MAX_THREADS = "maxThreadNumber";
    public static final int MAX_THREADS_DEFAULT = 6;

    public static final String FONT_SIZE = "fontSize";
    public static final int FONT_SIZE_DEFAULT = 14;

    public static final String MZ_FORMAT = "mzFormat";
    public static final String MZ_FORMAT_DEFAULT = "#.####";

    public static final String RETENTION_UNITS = "retentionUnits";
    /**
     * Retention units are stored by getName(), and initialize() matches on getName(), so saved
     * strings must equal a getName() result, not the enum constant name.
     */
    public static final String RETENTION_UNITS_DEFAULT = RetentionUnits.MINUTES.getName();
    public static final String RT_FORMAT = "rtFormat";
    public static final String RT_FORMAT_DEFAULT = "#.###";

    public static final String PPM_FORMAT = "ppmFormat";
    public static final String PPM_FORMAT_DEFAULT = "#.#";
    
    public static final String INTENSITY_FORMAT = "intensityFormat";
    public static final String INTENSITY_FORMAT_DEFAULT = "#,###";

    public static final String PEAK_INTENSITY_MEASURE = "peakIntensityMeasure";
    /**
     * Stored by the enum constant's name(), which getPeakIntensityMeasure compares against;
     * renaming a constant makes saved values fall back to Area.
     */
    public static final String PEAK_INTENSITY_MEASURE_DEFAULT = PeakIntensityMeasure.Area.name();

    public static final String INTENSITY_NOTATION = "intensityNotation";
    public static final String INTENSITY_NOTATION_DEFAULT = IntensityFormat.DECIMAL.getName();

    // Number of decimal places for intensity values.
    public static final String INTENSITY_DECIMALS = "intensityDecimals";
    public static final Integer INTENSITY_DECIMALS_DEFAULT = 4;

    public static final String SPECTRUM_INTENSITY_FORMAT = "spectrumIntensityFormat";
    public static final String SPECTRUM_INTENSITY_FORMAT_DEFAULT = "#.#";

    public static final String DATE_TIME_FORMAT = "dateTimeFormat";
    public static final String DATE_TIME_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";

    public static final String FILE_TIMESTAMP_FORMAT = "fileTimeStampFormat";
    public static final String FILE_TIMESTAMP_FORMAT_DEFAULT = "yyyyMMdd-HHmmss";

    /**
     * This string is the stored preference key, so changing its spelling would orphan values users
     * have already saved.
     */
    public static final String XIC_MASS_ACURACY = "xicMassAcuracy";
    public static final Double XIC_MASS_ACURACY_DEFAULT = 40d;

    public static final String MASS_ACCURACY = "massAccuracy";
    public static final Double MASS_ACCURACY_DEFAULT = 20d;

    public static final String RT_WINDOW = "rtWindow";
    public static final Double RT_WINDOW_DEFAULT = 0.05d;


    /**
     * These cached fields stay null or 0.0 until initialize() runs; the matching getters return
     * them without reading the node.
     */
    private static NumberFormat mzFormat;
    private static NumberFormat rtFormat;
    private static RetentionUnits rtUnits;
    private static DecimalFormat ppmFormat;
    private static NumberFormat intensityFormat;
    private static IntensityFormat intensityNotation;
    private static NumberFormat spectrumIntensityFormat;
    private static DateFormat dateTimeFormat;
    private static DateFormat fileTimeStampFormat;
    private static double xicMassAcuracy;
	private static double rtWindow;
    private static double massAccuracy;
    
    private static String userEmail;

    private static String defaultProjectDirectory;

    public static final DecimalFormat ratioFormat = new DecimalFormat("#.###");

    /**
     * Loads all configuration properties from preferences.
     */
    public static void initialize() {

        // new DecimalFormat throws IllegalArgumentException on a malformed pattern, so a bad
        // stored pattern stops initialize() at this point and leaves the fields after it unset.
        mzFormat = new DecimalFormat(prefs.get(MZ_FORMAT, MZ_FORMAT_DEFAULT));
        // A minimum of one integer digit gives a leading zero: with "#.####", 0.5 prints as "0.5"
        // instead of ".5". Turning off grouping means that even a stored pattern containing ','
        // prints 1234.5 as "1234.5".
        mzFormat.setMinimumIntegerDigits(1);
        mzFormat.setGroupingUsed(false);

        // The loop keeps the last matching constant. If no getName() equals the stored string,
        // rtUnits keeps its previous value, which is null on the first call.
        String retentionUnitsProp = prefs.get(RETENTION_UNITS, RETENTION_UNITS_DEFAULT);
        for (RetentionUnits retentionUnits : RetentionUnits.values()) {
            if (retentionUnits.getName().equals(retentionUnitsProp))
                rtUnits = retentionUnits;
        }

        rtFormat = new DecimalFormat(prefs.get(RT_FORMAT, RT_FORMAT_DEFAULT));
        rtFormat.setMinimumIntegerDigits(1);
        rtFormat.setGroupingUsed(false);

        // Only the leading zero is forced here, so any grouping written into the stored ppm
        // pattern stays in effect.
        ppmFormat = new DecimalFormat(prefs.get(PPM_FORMAT, PPM_FORMAT_DEFAULT));
        ppmFormat.setMinimumIntegerDigits(1);

        // Matching works as it does for retention units: an unknown stored name leaves
        // intensityNotation unchanged, which is null on the first call.
        String intensityNotationProp = prefs.get(INTENSITY_NOTATION, INTENSITY_NOTATION_DEFAULT);
        for (IntensityFormat intensityFormat : IntensityFormat.values()) {
            if (intensityFormat.getName().equals(intensityNotationProp))
                intensityNotation = intensityFormat;
        }

        // These formats take the stored pattern unchanged, so the default "#,###" keeps thousands
        // separators: 12345 prints as "12,345".
        intensityFormat = new DecimalFormat(prefs.get(INTENSITY_FORMAT, INTENSITY_FORMAT_DEFAULT));
        spectrumIntensityFormat = new DecimalFormat(prefs.get(SPECTRUM_INTENSITY_FORMAT, SPECTRUM_INTENSITY_FORMAT_DEFAULT));
        dateTimeFormat = new SimpleDateFormat(prefs.get(DATE_TIME_FORMAT, DATE_TIME_FORMAT_DEFAULT));
        fileTimeStampFormat = new SimpleDateFormat(prefs.get(FILE_TIMESTAMP_FORMAT,
                FILE_TIMESTAMP_FORMAT_DEFAULT));
        xicMassAcuracy = prefs.getDouble(XIC_MASS_ACURACY, XIC_MASS_ACURACY_DEFAULT);
        massAccuracy = prefs.getDouble(MASS_ACCURACY, MASS_ACCURACY_DEFAULT);
        rtWindow = prefs.getDouble(RT_WINDOW, RT_WINDOW_DEFAULT);
        // The stored or default directory is resolved to a File and cached as its absolute path
        // string.
        defaultProjectDirectory = PreferenceUtils.resolvePreferredFile(prefs, PROJECTS_DIR, PROJECTS_DIR_DEFAULT)
                .getAbsolutePath();

        userEmail = prefs.get(USER_EMAIL, USER_EMAIL_DEFAULT);
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setUserEmail(String value) {
    	// The cache is assigned first; Preferences.put rejects a null value with
    	// NullPointerException, so a null argument changes the cached email but not the node.
    	userEmail = value;
        prefs.put(USER_EMAIL, value);
    }
    
    public static String getDefaultProjectDirectory() {
        return defaultProjectDirectory;
    }
    
    public static void setDefaultProjectDirectory(String value) {
        defaultProjectDirectory = value;
        prefs.put(PROJECTS_DIR, value);
    }

    public static char getTabDelimiter() {
        // Returns the single tab character '\t'.
        return TAB_DELIMITER.charAt(0);
    }

    public static String getProperty(String propertyName) {
        // Returns null for an absent key, with no default. It reads any key in this node,
        // including keys that the typed setters own.
        return prefs.get(propertyName, null);
    }

    public static void setMassAccuracy(double massAccuracy) {
        prefs.putDouble(MASS_ACCURACY, massAccuracy);
        // The cache takes the argument directly, whereas setRtWindow and setXicMassAcuracy re-read
        // the node after writing.
        ClusterFinderConfiguration.massAccuracy = massAccuracy;
    }

    public static void setRtWindow(double rtWindow) {
        prefs.putDouble(RT_WINDOW, rtWindow);
        // Re-reading after the put makes the cache hold exactly what the node returns for the key
        // just written.
        ClusterFinderConfiguration.rtWindow = prefs.getDouble(RT_WINDOW, RT_WINDOW_DEFAULT);;
    }
    
    public static void setProperty(String propertyName, String propertyValue) {
        // Writes the raw string without touching any cached field, so a key that initialize()
        // caches only takes effect here after the next initialize().
        prefs.put(propertyName, propertyValue);
    }

    public static void setXicMassAcuracy(double xicMassAcuracy) {
        prefs.putDouble(XIC_MASS_ACURACY, xicMassAcuracy);
        ClusterFinderConfiguration.xicMassAcuracy = prefs.getDouble(XIC_MASS_ACURACY,
                XIC_MASS_ACURACY_DEFAULT);;
    }

    public static void setDateTimeFormat(String value) {
        prefs.put(DATE_TIME_FORMAT, value);
        // The date format is rebuilt from the node after the put, so the cached formatter matches
        // the stored pattern; a malformed pattern throws only after it has been stored.
        dateTimeFormat = new SimpleDateFormat(prefs.get(DATE_TIME_FORMAT, DATE_TIME_FORMAT_DEFAULT));
    }

    public static void setIntensityFormat(String value) {
        prefs.put(INTENSITY_FORMAT, value);
        intensityFormat = new DecimalFormat(prefs.get(INTENSITY_FORMAT, INTENSITY_FORMAT_DEFAULT));
    }

    public static void setMzFormat(String value) {
        prefs.put(MZ_FORMAT, value);
        mzFormat = new DecimalFormat(prefs.get(MZ_FORMAT, MZ_FORMAT_DEFAULT));
    }

    public static void setRtFormat(String value) {
        prefs.put(RT_FORMAT, value);
        rtFormat = new DecimalFormat(prefs.get(RT_FORMAT, RT_FORMAT_DEFAULT));
    }

    public static void setSpectrumIntensityFormat(String value) {
        prefs.put(SPECTRUM_INTENSITY_FORMAT, value);
        spectrumIntensityFormat = new DecimalFormat(prefs.get(SPECTRUM_INTENSITY_FORMAT, SPECTRUM_INTENSITY_FORMAT_DEFAULT));
    }

    public static void setPpmFormat(String value) {
        prefs.put(PPM_FORMAT, value);
        ppmFormat = new DecimalFormat(prefs.get(PPM_FORMAT, PPM_FORMAT_DEFAULT));
    }

    public static NumberFormat getMzFormat() {
        return mzFormat;
    }

    public static NumberFormat getRtFormat() {
        return rtFormat;
    }

    public static NumberFormat getSpectrumIntensityFormat() {
        return spectrumIntensityFormat;
    }


    public static DecimalFormat getPpmFormat() {
        return ppmFormat;
    }

	public static double getRtWindow() {
		return rtWindow;
	}
	
    public static DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public static DateFormat getFileTimeStampFormat() {
        return fileTimeStampFormat;
    }

    public static void setFileTimeStampFormat(String value) {
        prefs.put(FILE_TIMESTAMP_FORMAT, value);
        // Unlike the other format setters, this builds the formatter from the argument itself
        // rather than re-reading the node.
        fileTimeStampFormat = new SimpleDateFormat(value);
    }

    public static NumberFormat getIntensityFormat() {
        return intensityFormat;
    }

    public static int getMaxThreadNumber() {
        // There is no cache; a stored 0, 1 or negative count is raised to 2 on every read, so
        // callers always get at least 2.
        int threads = prefs.getInt(MAX_THREADS, MAX_THREADS_DEFAULT);
        if (threads < 2) threads = 2;
        return threads;
    }

    public static void setMaxThreadNumber(int maxThreads) {
        // The count is clamped before storing, so the node never holds a value below 2; the
        // clamped value is then passed on to the main window's thread setting.
        if (maxThreads < 2) maxThreads = 2;
        prefs.putInt(MAX_THREADS, maxThreads);
        MainWindow.getInstance().setThreadNumber(maxThreads);
    }

    public static int getFontSize() {
        // Read from the node on each call; setFontSize writes with no range check.
        return prefs.getInt(FONT_SIZE, FONT_SIZE_DEFAULT);
    }

    public static void setFontSize(int fontSize) {
        prefs.putInt(FONT_SIZE, fontSize);
    }

    public static double getXicMassAcuracy() {
        return xicMassAcuracy;
    }

    public static Preferences getPreferences() {
        return prefs;
    }

    public static RetentionUnits getRtUnits() {
        return rtUnits;
    }

    public static void setRtUnits(RetentionUnits rtUnits) {
        // The loop matches with equals, so a null argument matches no constant: nothing is stored
        // and the cache is unchanged.
        for (RetentionUnits units : RetentionUnits.values()) {
            if (units.equals(rtUnits)) {
                prefs.put(RETENTION_UNITS, units.getName());
                ClusterFinderConfiguration.rtUnits = rtUnits;
            }
        }
    }

    public static IntensityFormat getIntensityNotation() {
        return intensityNotation;
    }

    public static void setIntensityNotation(IntensityFormat intensityNotation) {
        // As with setRtUnits, a null argument stores nothing and leaves the cached notation
        // unchanged.
        for (IntensityFormat format : IntensityFormat.values()) {
            if (format.equals(intensityNotation)) {
                prefs.put(INTENSITY_NOTATION, format.getName());
                ClusterFinderConfiguration.intensityNotation = intensityNotation;
            }
        }
    }

    public static int getIntensityDecimals() {
        // There is no cache; the Integer default is unboxed for getInt.
        return prefs.getInt(INTENSITY_DECIMALS, INTENSITY_DECIMALS_DEFAULT);
    }

    public static void setIntensityDecimals(int decimals) {
        prefs.putInt(INTENSITY_DECIMALS, decimals);
    }

    public static double getMassAccuracy() {
        return massAccuracy;
    }

    public static PeakIntensityMeasure getPeakIntensityMeasure() {
        String propertyValue = prefs.get(PEAK_INTENSITY_MEASURE, PEAK_INTENSITY_MEASURE_DEFAULT);
        for (PeakIntensityMeasure peakIntensityMeasure : PeakIntensityMeasure.values()) {
            // Any stored name that no constant matches falls back to Area below instead of
            // returning null.
            if (peakIntensityMeasure.name().equals(propertyValue))
                return peakIntensityMeasure;
        }
        return PeakIntensityMeasure.Area; // default
    }

    public static void setPeakIntensityMeasure(PeakIntensityMeasure peakIntensityMeasure) {
        // A null argument is ignored and the previous stored value is kept.
        if (peakIntensityMeasure != null) {
            prefs.put(PEAK_INTENSITY_MEASURE, peakIntensityMeasure.name());
        }
    }

    // Spectral entropy preferences.
    public static double getSpectrumEntropyMassError() {
        // Read from the node on each call; the value is in whatever unit
        // getSpectrumEntropyMassErrorType returns.
        return prefs.getDouble(SPECTRUM_ENTROPY_MASS_ERROR, SPECTRUM_ENTROPY_MASS_ERROR_DEFAULT);
    }

    public static void setSpectrumEntropyMassError(double massError) {
        prefs.putDouble(SPECTRUM_ENTROPY_MASS_ERROR, massError);
    }

    public static MassErrorType getSpectrumEntropyMassErrorType() {
        // The type is stored with name() and looked up by passing that string to getTypeByName.
        return MassErrorType.getTypeByName(
                prefs.get(SPECTRUM_ENTROPY_MASS_ERROR_TYPE, SPECTRUM_ENTROPY_MASS_ERROR_TYPE_DEFAULT.name()));
    }

    public static void setSpectrumEntropyMassErrorType(MassErrorType massErrorType) {
        // name() on a null argument throws NullPointerException before anything is written.
        prefs.put(SPECTRUM_ENTROPY_MASS_ERROR_TYPE, massErrorType.name());
    }

    public static double getSpectrumEntropyNoiseCutoff() {
        // Read from the node on each call; the setter below stores any double without a range
        // check.
        return prefs.getDouble(SPECTRUM_ENTROPY_NOISE_CUTOFF, SPECTRUM_ENTROPY_NOISE_CUTOFF_DEFAULT);
    }

    public static void setSpectrumEntropyNoiseCutoff(double cutoff) {
        prefs.putDouble(SPECTRUM_ENTROPY_NOISE_CUTOFF, cutoff);
    }

}
