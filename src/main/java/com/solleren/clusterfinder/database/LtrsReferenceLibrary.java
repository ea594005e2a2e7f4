/*
 * Adds and removes rows of LTRS_REFERENCE_FEATURES through connections taken from and returned to
 * DerbyDatabase. Creating an entry first obtains the next identifier number. It stores the new ID
 * with the identity's primary accession and the adduct name. It then builds an in-memory library
 * feature whose spectrum is the theoretical pattern SpectrumUtils derives from the formula and
 * adduct. Deletion removes a row by ID only.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates and deletes LTRS reference-library entries.
 */
public class LtrsReferenceLibrary {

    /**
     * Stores a new reference entry linking the next LTRS_ID to the identity's
     * database accession and adduct, and returns the matching library feature.
     */
    public static LibraryMsFeature createReferenceFeature(CompoundIdentity identity, ChemicalModification adduct) throws Exception {
        Connection conn = DerbyDatabase.getConnection();
        int next = InstrumentQueries.nextIdentifierNumber(conn, "LTRS_REFERENCE_FEATURES", "LTRS_ID", DataPrefix.IROA_LTRS_BIN, "0", 5);
        // The ID is the prefix name plus the number left-padded with zeros to five digits, so 42
        // becomes 00042 after the prefix.
        String ltrsId = DataPrefix.IROA_LTRS_BIN.getName() + StringUtils.leftPad(Integer.toString(next), 5, "0");

        PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO CLUSTERFINDER.LTRS_REFERENCE_FEATURES (LTRS_ID, ACCESSION, ADDUCT) VALUES (?, ?, ?)");
        insert.setString(1, ltrsId);
        insert.setString(2, identity.getPrimaryDatabaseId());
        insert.setString(3, adduct.getName());
        insert.executeUpdate();
        insert.close();
        // The connection is returned once the row is stored, since building the feature below does
        // not touch the database.
        DerbyDatabase.releaseConnection(conn);

        // Marks the identity as coming from the reference library, matches the adduct to itself at
        // score 100.0 and attaches the new ID, tying the feature back to its row.
        MsFeatureIdentity primaryIdentity = new MsFeatureIdentity(identity, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
        primaryIdentity.setIdSource(CompoundIdSource.LTRS_REFERENCE_LIBRARY);
        primaryIdentity.getAdductScoreMap().add(new AdductMatch(adduct, adduct, 100.0));
        primaryIdentity.setLtrsReferenceId(ltrsId);

        // spectrum is theoretical, derived from the formula and adduct
        MsPoint[] pattern = SpectrumUtils.filteredPatternForFormula(identity.getFormula(), adduct);
        MassSpectrum spectrum = new MassSpectrum();
        spectrum.addSpectrumForAdduct(adduct, Arrays.asList(pattern));

        // The display name combines compound name, adduct and ID, e.g. "Name (adduct) [ID]".
        String name = identity.getName() + " (" + adduct.getName() + ") [" + ltrsId + "]";
        LibraryMsFeature feature = new LibraryMsFeature(name, spectrum, 0.0);
        // The carbon count is taken from the formula after the adduct's modification is applied.
        feature.setNumCarbons(FormulaUtils2.getCarbonCountAfterModification(identity.getFormula(), adduct));
        feature.setPrimaryIdentity(primaryIdentity);

        return feature;
    }

    /**
     * Deletes a reference entry by its LTRS_ID.
     */
    public static void deleteReferenceFeature(String ltrsId) throws Exception {
        Connection connection = DerbyDatabase.getConnection();
        // Deleting an ID that has no row changes nothing and raises no error.
        PreparedStatement statement = connection.prepareStatement("DELETE FROM CLUSTERFINDER.LTRS_REFERENCE_FEATURES WHERE LTRS_ID = ?");
        statement.setString(1, ltrsId);
        statement.executeUpdate();
        statement.close();
        DerbyDatabase.releaseConnection(connection);
    }
}
