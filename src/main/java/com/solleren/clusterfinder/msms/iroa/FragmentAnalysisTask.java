/*
 * Runs IROA MSMS fragment analysis over a set of feature bins, in one of two modes chosen by
 * reExtract. With re-extraction on, it groups the bins' features by data file and queues one
 * extraction subtask per file, listening to each. When the last subtask ends, it rebuilds every
 * bin's composite tandem spectrum and queues a fresh copy of itself with re-extraction off,
 * handing its listeners over. Without re-extraction, it pairs each 12C fragment peak with 13C
 * peaks of similar intensity whose m/z shift fits a whole number of carbons, then generates
 * formulas with that carbon count and keeps pairs that get at least one formula. Subtask callbacks
 * share finishedCount and fileCount through the synchronized handler.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MSMSPrecursorIsolationWindowType;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FragmentAnalysisTask extends BaseTask implements TaskListener {
    private Collection<IROAFeatureBin> bins;
    private boolean reExtract;

    private MSMSPrecursorIsolationWindowType isolationWindowType;
    private double mzTolerance;
    private MassErrorType errorType;
    private double mzWindow;
    private double matchTolerance;
    private MassErrorType matchErrorType;
    private double formulaTolerance;
    private double intensityTolerance;

    private double rtWindow;
    private int fileCount;
    private int finishedCount;

    private double maxMz;
    private static final IChemObjectBuilder chemObjectBuilder = SilentChemObjectBuilder.getInstance();
    /**
     * Stays null if the isotope table cannot be read, because the constructor only prints that
     * error.
     */
    private IIsotope carbon = null;

    public FragmentAnalysisTask(Collection<IROAFeatureBin> bins, boolean reExtract,
                                double mzTolerance, MassErrorType errorType, double mzWindow,
                                double rtWindow, double matchTolerance, MassErrorType matchErrorType,
                                double formulaTolerance, double maxMz, double intensityTolerance) {
        this.bins = bins;
        this.reExtract = reExtract;

        this.mzTolerance = mzTolerance;
        this.errorType = errorType;
        this.mzWindow = mzWindow;
        this.rtWindow = rtWindow;
        this.matchTolerance = matchTolerance;
        this.matchErrorType = matchErrorType;
        this.formulaTolerance = formulaTolerance;
        this.maxMz = maxMz;
        this.intensityTolerance = intensityTolerance;

        try {
            carbon = Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In re-extract mode this method returns with the task still PROCESSING; FINISHED is set later
     * by onSubTaskFinished once every subtask has ended. Re-extraction errors are only printed,
     * while analysis failures set ERROR and a TaskError.
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        if (reExtract) {
            try {
                reExtractMsms();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                analyzeFragments();
            } catch (Throwable ex) {
                setState(TaskState.ERROR);
                taskError = new TaskError("MSMS fragment analysis failed!", ex, null);
            }
        }
    }

    private void reExtractMsms() {
        statusMessage = "Re-extracting MSMS ...";
        totalSteps = bins.size();
        completedSteps = 0;

        // For example, bin A with features from files f1 and f2 and bin B with a feature from f1
        // give f1 -> [A1, B1] and f2 -> [A2], so two subtasks are queued and fileCount is 2.
        Map<DataFile, List<IROAFeature>> fileFeatureMap = bins.stream().flatMap(b -> b.getFeatures().stream()).
                collect(Collectors.groupingBy(IROAFeature::getDataFile));
        fileCount = fileFeatureMap.size();
        finishedCount = 0;

        for (Map.Entry<DataFile, List<IROAFeature>> entry : fileFeatureMap.entrySet()) {
            IroaMsmsExtractionTask2 task = new IroaMsmsExtractionTask2(entry.getKey(), entry.getValue(),
                    mzTolerance, errorType, mzWindow, rtWindow);
            // The listener is what lets statusChanged count this file as done and eventually start
            // the analysis pass.
            task.addListener(this);
            MainWindow.getTaskRunner().addTask(task);
        }
    }

    private void analyzeFragments() {
        statusMessage = "Analyzing IROA MSMS fragments ...";
        totalSteps = bins.size();
        completedSteps = 0;

        for (IROAFeatureBin bin : bins) {
            if (isCancelled()) {
                return;
            }

            // Bins that are skipped still advance completedSteps, so progress can reach
            // totalSteps.
            if (bin.getCompositeTandemMs() == null) {
                completedSteps++;
                continue;
            }

            // Fragments from an earlier run are discarded, so repeated analysis does not pile up
            // duplicates.
            bin.getCompositeTandemMs().getIroaFragments().clear();
            IMolecularFormula precursorFormula = bin.getPrimaryObservedFormula();
            bin.getCompositeTandemMs().getIroaFragments().clear();

            double c12mz = bin.getMonoisotopicMz();
            double c13mz = bin.getC13MonoisotopicMz();
            CompositeTandemMs ctms = bin.getCompositeTandemMs().getApicalComposite(bin.getRetentionTime());

            MsPoint[] spectrum = null;
            MsPoint[] spectrum13c = null;

            // If any source spectrum is DIA, a single representative spectrum, normalized to 999,
            // serves as both the 12C and the 13C side. Otherwise, separate averaged spectra are
            // taken for the 12C and the 13C precursor m/z.
            if (ctms.getSpectraMap().stream().anyMatch(TandemMassSpectrum::isDiaSourced)) {
                MsPoint[] spec = SpectrumUtils.normalizeIntensity(
                        ctms.getRepresentativeSpectrum(50, 0.3), 999);
                spectrum = spec;
                spectrum13c = spec;
            } else {
                spectrum = ctms.getAverageNormalizedSpectrumForPrecursor(50, c12mz);
                spectrum13c = ctms.getAverageNormalizedSpectrumForPrecursor(50, c13mz);
            }

            if (spectrum.length == 0 || spectrum13c.length == 0) {
                completedSteps++;
                continue;
            }

            MsPoint[] c12spectrum = SpectrumUtils.trimByIntensityDrop(spectrum, 0.15);
            MsPoint[] c13spectrum = SpectrumUtils.trimByIntensityDrop(spectrum13c, 0.15);
            // Only the 12C side is sorted, so fragments are added strongest first. The 13C side is
            // scanned in full for each peak, so its order does not matter.
            Arrays.sort(c12spectrum, SpectrumUtils.BY_INTENSITY_DESC);

            for (MsPoint fragment : c12spectrum) {
                Collection<MsPoint> matchingPeaks = findMatchingPeaks(fragment, c13spectrum, bin.getNumberOfCarbons());
                if (matchingPeaks.isEmpty()) {
                    continue;
                }

                // One 12C peak can match several 13C peaks, and each pair becomes its own fragment
                // candidate.
                for (MsPoint matchingPeak : matchingPeaks) {
                    IROAmsmsFragment iroaFragment = new IROAmsmsFragment(fragment, matchingPeak);
                    assignFormulas(iroaFragment, precursorFormula);

                    // Pairs for which no formula was found are dropped.
                    if (!iroaFragment.getFormulaMassErrorMap().isEmpty()) {
                        bin.getCompositeTandemMs().addIroaMsmsFragment(iroaFragment);
                    }
                }
            }

            completedSteps++;
        }
        setState(TaskState.FINISHED);
    }

    private void assignFormulas(IROAmsmsFragment fragment, IMolecularFormula precursorForumula) {
        IMolecularFormula precursor = null;
        String recursorFormulaStr = null;

        if (precursorForumula != null) {
            recursorFormulaStr = MolecularFormulaManipulator.getString(precursorForumula);
        }

        double mz = fragment.getC12peak().getMz();
        // Fragments above maxMz get no formulas, so the caller drops them.
        if (mz > maxMz) {
            return;
        }

        // posMz is the half-width of the ppm window around mz. For example, if ppmRange gives a
        // max of 200.001 for mz 200, the generator searches 199.999 to 200.001.
        double posMz = SpectrumUtils.ppmRange(mz, formulaTolerance).getMax() - mz;
        MolecularFormulaRange mfRange = (MolecularFormulaRange) SpectrumUtils.createElementRule().getParameters()[0];
        // carbon count is fixed by the 12C/13C pair
        mfRange.removeIsotope(carbon);
        mfRange.addIsotope(carbon, fragment.getNumCarbons(), fragment.getNumCarbons());

        MolecularFormulaGenerator generator = FormulaUtils2.createGenerator(SilentChemObjectBuilder.getInstance(),
                mz - posMz, mz + posMz, mfRange);

        IMolecularFormulaSet mfSet = null;

        try {
            mfSet = generator.getAllFormulas();

            // With no precursor formula, every generated formula is kept. Otherwise a formula is
            // kept only when the precursor formula contains it.
            for (IMolecularFormula mf : mfSet.molecularFormulas()) {
                if (isCancelled()) {
                    // On cancel, the generator is stopped, and the fragment keeps only the
                    // formulas added before that point.
                    generator.cancel();
                    return;
                }

                if (mf != null) {
                    if (precursorForumula == null) {
                        fragment.addFormula(mf);
                    } else if (FormulaUtils2.containsFormula(precursorForumula, mf)) {
                        fragment.addFormula(mf);
                    }
                }
            }
        } catch (Exception ex) {
            // A generator failure is only printed, which leaves the fragment with no formulas or a
            // partial set.
            ex.printStackTrace();
        }
    }

    private Collection<MsPoint> findMatchingPeaks(MsPoint mzp, MsPoint[] spectrum, int numCarbons) {
        Collection<MsPoint> matchingPeaks = new ArrayList<>();
        double peakInt = mzp.getIntensity();

        // The relative intensity difference is measured against the larger peak. For example, 800
        // against 600 gives 200/800 = 0.25, kept only if intensityTolerance is above 0.25.
        Collection<MsPoint> intSimiliarPoints = Arrays.asList(spectrum).stream().filter(p -> Math.abs(p.getIntensity() - peakInt) /
                Math.max(p.getIntensity(), peakInt) < intensityTolerance).collect(Collectors.toList());

        if (intSimiliarPoints.isEmpty()) {
            return matchingPeaks;
        }

        for (MsPoint point : intSimiliarPoints) {
            // The rounded m/z shift is the carbon count assumed for the pair. For example, 150.05
            // against 156.07 gives 6.02, which rounds to 6.
            int delta = (int)Math.round(point.getMz() - mzp.getMz());
            // Shifts of 1 or less are rejected, as are shifts above the bin's carbon count.
            if (delta > numCarbons || delta < 1.2) {
                continue;
            }

            // fragment must be heavier than delta CH2 units
            if (mzp.getMz() <= delta * SpectrumUtils.CARBON_MASS + delta * 2.015650064) {
                continue;
            }

            // 13C - 12C mass difference per carbon
            double expectedMz = mzp.getMz() + delta * SpectrumUtils.C13_MASS_DIFFERENCE;
            double massError = SpectrumUtils.massErrorValue(point.getMz(), expectedMz, matchErrorType);

            // The error unit follows matchErrorType, so matchTolerance must be given in that same
            // unit.
            if (massError < matchTolerance) {
                matchingPeaks.add(point);
            }
        }

        return matchingPeaks;
    }

    @Override
    public Task copy() {
        return new FragmentAnalysisTask(bins, reExtract, mzTolerance, errorType, mzWindow, rtWindow,
                matchTolerance, matchErrorType, formulaTolerance, maxMz, intensityTolerance);
    }

    @Override
    public void statusChanged(TaskStatusEvent status) {
        // FINISHED, ERROR and cancellation all count as the end of a subtask. The listener is
        // removed right away so later events from that task are not counted again.
        if (status.getState() == TaskState.FINISHED || status.getState() == TaskState.ERROR
                || ((BaseTask)status.getTask()).isCancelled()) {
            ((BaseTask)status.getTask()).removeListener(this);

            // Only the exact class IroaMsmsExtractionTask2 is counted; events from subclasses are
            // ignored.
            if (status.getTask().getClass().equals(IroaMsmsExtractionTask2.class)) {
                onSubTaskFinished((IroaMsmsExtractionTask2)status.getTask());
            }
        }
    }

    /**
     * Synchronized so that subtasks reporting at the same time cannot lose an increment of
     * finishedCount or start the analysis twice.
     */
    private synchronized void onSubTaskFinished(IroaMsmsExtractionTask2 task) {
        finishedCount++;

        if (finishedCount == fileCount) {
            buildCompositeSpectra();

            FragmentAnalysisTask newTask = new FragmentAnalysisTask(bins, false, mzTolerance,
                    errorType, mzWindow, rtWindow, matchTolerance, matchErrorType, formulaTolerance,
                    maxMz, intensityTolerance);

            // Moving the listeners means anything that watched this task now sees the analysis
            // task's progress and result.
            for (TaskListener listener : getListeners()) {
                newTask.addListener(listener);
                removeListener(listener);
            }

            // The ended tasks still listed on the runner are removed before the analysis task is
            // added; other queued tasks stay.
            MainWindow.getTaskRunner().getQueuedTasks().removeFinishedTasks();
            MainWindow.getTaskRunner().addTask(newTask);

            // This task finishes only after the analysis task has been queued.
            setState(TaskState.FINISHED);
        }
    }

    private void buildCompositeSpectra() {
        statusMessage = "Creating composis MSMS spectra for bins ...";
        totalSteps = bins.size();
        completedSteps = 0;

        for (IROAFeatureBin bin : bins) {
            // Pools every tandem spectrum from all of the bin's features into one list.
            List<TandemMassSpectrum> spectra = bin.getFeatures().stream().map(f -> f.getObservedSpectrum())
                    .flatMap(ms -> ms.getTandemSpectra().stream()).collect(Collectors.toList());

            // A bin with no spectra keeps whatever composite it had, and analyzeFragments skips it
            // if that composite is null.
            if (!spectra.isEmpty()) {
                bin.setCompositeTandemMs(new CompositeTandemMs(spectra));
            }

            completedSteps++;
        }
    }

    /**
     * Returns the same collection the task works on, so its bins reflect any composite spectra and
     * fragments set here.
     */
    public Collection<IROAFeatureBin> getBins() {
        return bins;
    }
}
