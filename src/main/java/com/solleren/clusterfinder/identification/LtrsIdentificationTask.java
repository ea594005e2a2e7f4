/*
 * Builds reference features from the LTRS reference table, then labels each feature bin with the
 * reference identities it fits. run calls buildReferenceLibrary before matchReferenceFeatures,
 * because matching iterates the referenceFeatures list that the first step fills. A reference fits
 * a bin only when carbon count, primary-adduct charge and the m/z tolerance window all agree. Both
 * steps report through the inherited statusText, progressTotal and progressDone fields, and any
 * exception leaves the task in the ERROR state with its message.
 */
package com.solleren.clusterfinder.identification;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LtrsIdentificationTask extends BaseTask {

    // params
    protected ClusterFinderProject currentProject;
    /**
     * May be null; buildReferenceLibrary then keeps reference rows of every polarity.
     */
    protected AssayMethod activeAssay;
    protected Collection<IROAFeatureBin> bins;
    /**
     * Size of the m/z window, in the unit given by massErrorType; both go to
     * SpectrumUtils.toleranceRange for each reference feature.
     */
    protected double massErrorValue;
    protected MassErrorType massErrorType;

    // results
    protected List<LibraryMsFeature> referenceFeatures;

    public LtrsIdentificationTask(ClusterFinderProject currentProject, AssayMethod activeAssay, Collection<IROAFeatureBin> bins, double massErrorValue, MassErrorType massErrorType) {
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.bins = bins;
        this.massErrorValue = massErrorValue;
        this.massErrorType = massErrorType;
    }

    /**
     * Leaves every parameter unset, so only the library step can run on such an instance:
     * buildReferenceLibrary accepts a null activeAssay, but matchReferenceFeatures reads bins.
     */
    public LtrsIdentificationTask() {
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        try {
            buildReferenceLibrary();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            setState(TaskState.ERROR);
            return;
        }

        // Runs only when the library step completed, so matching always sees the full library.
        try {
            matchReferenceFeatures();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            setState(TaskState.ERROR);
            return;
        }

        setState(TaskState.FINISHED);
    }

    /**
     * Needs referenceFeatures filled by buildReferenceLibrary; rewrites the identities and LTRS
     * status of each bin that has any match, and only the status of bins with none.
     */
    protected void matchReferenceFeatures() {
        statusText = "Lookig for reference LTRS features ... ";
        progressTotal = bins.size();
        progressDone = 0;

        // precalculates tolerance ranges
        Map<LibraryMsFeature, Range> mzRangeByFeature = new HashMap<>();
        // Computed once per reference instead of once per bin-reference pair.
        for (LibraryMsFeature feature : referenceFeatures) {
            mzRangeByFeature.put(feature, SpectrumUtils.toleranceRange(feature.getSpectrum().getMonoisotopicMz(), massErrorValue, massErrorType));
        }

        List<MsFeatureIdentity> identities = new ArrayList<>();
        for (IROAFeatureBin bin : bins) {
            // The list is reused for every bin, so it must be emptied here or identities from
            // earlier bins would carry over.
            identities.clear();

            for (LibraryMsFeature feature : referenceFeatures) {
                // For example, a bin with 6 carbons, charge 1 and m/z inside a 6-carbon, charge-1
                // reference's window matches; a bin differing in any one of the three does not.
                if (bin.getNumberOfCarbons() == feature.getNumCarbons() &&
                        bin.getCharge() == feature.getSpectrum().getPrimaryAdduct().getCharge() &&
                        mzRangeByFeature.get(feature).contains(bin.getMonoisotopicMz())) {

                    identities.add(feature.getPrimaryIdentity());

                }
            }

            // Old identities are dropped before the new ones are added; the first match in
            // reference-list order, which follows the table's row order, becomes primary.
            if (!identities.isEmpty()) {
                // update identities
                bin.clearIdentification();
                identities.stream().forEach(id -> bin.addIdentity(id, false));

                // default primary
                bin.setPrimaryIdentity(identities.get(0));

                // set status
                if (identities.size() > 1) {
                    // Two or more references fit, for example two compounds sharing a formula and
                    // adduct.
                    bin.setLtrsReferenceStatus(LTRSReferenceStatus.TENTATIVE);
                } else {
                    bin.setLtrsReferenceStatus(LTRSReferenceStatus.CONFIRMED);
                }

            } else {
                // Only the status is reset here; identities already on the bin stay.
                bin.setLtrsReferenceStatus(LTRSReferenceStatus.NONE);
            }

            progressDone++;
        }

    }


    /**
     * Reads every row of the LTRS reference table, drops rows whose adduct polarity differs from
     * the assay's, and turns each remaining row into a LibraryMsFeature carrying its compound
     * identity and theoretical pattern.
     */
    protected void buildReferenceLibrary() throws Exception{
        statusText = "Creating reference LTRS library ... ";
        // Placeholder total, kept only when the query returns no rows.
        progressTotal = 100;
        progressDone = 0;

        // A new list on each call, so repeated runs do not accumulate references.
        referenceFeatures = new ArrayList<>();

        // polarity
        Polarity polarity = null;
        if (activeAssay != null) {
            polarity = activeAssay.getPolarity();
        }

        Connection conn = DerbyDatabase.getConnection();

        String query = "SELECT LTRS_ID, ACCESSION, ADDUCT FROM CLUSTERFINDER.LTRS_REFERENCE_FEATURES";

        // The scroll-insensitive type is what allows last() and beforeFirst() below to count the
        // rows before reading them.
        PreparedStatement prep = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        ResultSet res = prep.executeQuery();

        /// count the reference rows for progress
        if(res.last()) {
            // On the last row getRow gives the row count, e.g. 250 for 250 rows; beforeFirst then
            // rewinds so the loop starts at the first row.
            progressTotal = res.getRow();
            res.beforeFirst();
        }

        while (res.next()){


            ChemicalModification adduct = ChemicalModificationCache.getModificationByName(res.getString("ADDUCT"));


            if (polarity != null) {
                if (!adduct.getPolarity().equals(polarity)) {
                    // Skipped rows still advance progress so progressDone can reach progressTotal.
                    progressDone++;
                    continue;
                }
            }

            CompoundIdentity compound = CompoundDao.loadByAccession(res.getString("ACCESSION"), conn);

            MsFeatureIdentity identity = new MsFeatureIdentity(compound, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);

            identity.setIdSource(CompoundIdSource.LTRS_REFERENCE_LIBRARY);
            // The reference's own adduct is recorded as its sole adduct match, with score 100.
            identity.getAdductScoreMap().add(new AdductMatch(adduct, adduct, 100));
            identity.setLtrsReferenceId(res.getString("LTRS_ID"));

            //// build reference feature
            // feature MS pattern
            MsPoint[] mspoints = SpectrumUtils.filteredPatternForFormula(compound.getFormula(), adduct);
            // Theoretical spectrum built from the compound formula and the row's adduct; its
            // monoisotopic m/z later defines the tolerance window.
            MassSpectrum spectrum = new MassSpectrum();
            spectrum.addSpectrumForAdduct(adduct, Arrays.asList(mspoints));

            // name
            String name = compound.getName() + " (" + adduct.getName() + ") [" + res.getString("LTRS_ID") + "]";

            LibraryMsFeature libFeature = new LibraryMsFeature(name, spectrum, 0);

            // carbon number
            libFeature.setNumCarbons(FormulaUtils2.getOligomerCarbonBalance(compound.getFormula(), adduct));

            libFeature.setPrimaryIdentity(identity);
            referenceFeatures.add(libFeature);


            progressDone++;
        }

        res.close();
        prep.close();
    }

    /**
     * Copies only the parameters; referenceFeatures is rebuilt when the copy runs.
     */
    @Override
    public Task copy() {
        return new LtrsIdentificationTask(currentProject, activeAssay, bins, massErrorValue, massErrorType);
    }

    /// getters

    public Collection<IROAFeatureBin> getBins() {
        return bins;
    }

    /**
     * Null until buildReferenceLibrary has run.
     */
    public List<LibraryMsFeature> getReferenceFeatures() {
        return referenceFeatures;
    }
}
