/*
 * Stores a chemical entity's formula, names, database identifiers, plate position, selection flag,
 * charge and catalogue data. Each constructor and setMolecularFormula parse the formula string
 * with CDK into mf and derive exactMass from the major isotopes; a parse or mass failure is
 * caught, leaving mf null or exactMass 0. Identifiers live in one insertion-ordered list that also
 * holds the primary id, and the source lookups return the first entry whose source matches.
 */
package com.solleren.clusterfinder.data.legacy;

import java.util.ArrayList;
import java.util.UUID;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * The ChemicalEntity interface implementation helps store a chemical entity.
 *
 */
public class ChemicalEntityImpl implements ChemicalEntity {

    //Database basic fields
    private String molecularFormula, preferredName, smilesString;
    private CompoundId primaryId;
    /**
     * A list rather than a map, holding the primary id plus any added ids; addId does not check,
     * so duplicates and several ids per source are possible.
     */
    private ArrayList<CompoundId> idMap;
    /**
     * Starts with the preferred name passed to the constructor, even when null; setPreferredName
     * does not add later names.
     */
    private ArrayList<String> synonyms;
    private double exactMass;
    private int row, column;
    private String plateId;
    private boolean isSelected;
    private int charge;
    /**
     * Each instance gets a "CE_" prefix plus a random UUID unless setUniqueId replaces it.
     */
    private String uniqueId = "CE_" + UUID.randomUUID().toString();
    private String catalogueNumber;
    private String catalogueUrl;
    private IMolecularFormula mf;

    /**
     * Parsing is skipped for a null or empty formula; if parsing succeeds but the mass lookup
     * fails, mf is kept and exactMass stays 0, while "H2O" gives about 18.0106.
     */
    public ChemicalEntityImpl(String molecularFormula, String preferredName, String smiles, CompoundId primaryId) {
        synonyms = new ArrayList<>();
        idMap = new ArrayList<>();
        this.molecularFormula = molecularFormula;
        this.smilesString = smiles;
        this.preferredName = preferredName;
        synonyms.add(preferredName);
        this.primaryId = primaryId;
        if (primaryId != null) {
            idMap.add(primaryId);
        }
        mf = null;
        exactMass = 0;
        if (molecularFormula != null && !molecularFormula.isEmpty()) {
            try {
                mf = MolecularFormulaManipulator.getMolecularFormula(this.molecularFormula, DefaultChemObjectBuilder.getInstance());
            } catch (Exception e) {

            }
        }
        if (mf != null) {
            try {
                exactMass = MolecularFormulaManipulator.getMajorIsotopeMass(mf);
            } catch (Exception ex) {

            }
        }
        charge = 0;
        isSelected = false;
    }

    /**
     * smilesString is left null by this constructor.
     */
    public ChemicalEntityImpl(String molecularFormula, String preferredName, CompoundId primaryId) {
        synonyms = new ArrayList<>();
        idMap = new ArrayList<>();
        this.molecularFormula = molecularFormula;
        this.preferredName = preferredName;
        synonyms.add(preferredName);
        this.primaryId = primaryId;
        // Like the other constructor, this adds primaryId to the list only when it is not null. It
        // also throws a NullPointerException on a null formula, because isEmpty is called outside
        // the null check.
        if (primaryId != null) {
            idMap.add(primaryId);
        }
        charge = 0;
        exactMass = 0;
        mf = null;
        try {
            // A null formula's NullPointerException is raised inside this try and caught below,
            // printing the trace and leaving mf null and exactMass 0.
            if (!molecularFormula.isEmpty()) {
                mf = MolecularFormulaManipulator.getMolecularFormula(this.molecularFormula, DefaultChemObjectBuilder.getInstance());
                exactMass = MolecularFormulaManipulator.getMajorIsotopeMass(mf);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getMolecularFormula() {
        return this.molecularFormula;
    }

    @Override
    public String getPreferredName() {
        return this.preferredName;
    }

    @Override
    public CompoundId getPrimaryId() {
        return this.primaryId;
    }

    @Override
    public String getSmiles() {
        return this.smilesString;
    }

    @Override
    public String[] getSynonyms() {
        // Returns a new array each call, so changing it does not alter the stored synonyms;
        // getIdList works the same way.
        return synonyms.toArray(new String[synonyms.size()]);
    }

    @Override
    public CompoundId[] getIdList() {
        return idMap.toArray(new CompoundId[idMap.size()]);
    }

    @Override
    public void addSynonym(String synonym) {
        this.synonyms.add(synonym);
    }

    @Override
    public void addId(CompoundId id) {
        this.idMap.add(id);
    }

    @Override
    public CompoundId getIdForSource(CompoundIdSource type) {
        // Returns the first id of that source in insertion order, or null if none matches.
        CompoundId res = null;
        for (CompoundId cid : this.idMap) {
            if (cid.getIdSource().equals(type)) {
                res = cid;
                break;
            }
        }
        return res;
    }

    @Override
    public double getExactMass() {
        return this.exactMass;
    }

    @Override
    public String getUrlForSource(CompoundIdSource type) {
        // Returns an empty string when no id matches; for sources with an empty base URL the
        // result is just the id.
        String res = "";
        for (CompoundId cid : this.idMap) {
            if (cid.getIdSource().equals(type)) {
                res = cid.getUrl();
                break;
            }
        }
        return res;
    }

    @Override
    public void setPlateLocation(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public int[] getPlateLocation() {
        // A new array each call, holding 0 and 0 until setPlateLocation is used.
        return new int[]{row, column};
    }

    @Override
    public void setPlateId(String plateId) {
        this.plateId = plateId;
    }

    @Override
    public String getPlateId() {
        return this.plateId;
    }

    @Override
    public String toString() {
        return this.preferredName;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public void setSmiles(String smiles) {
        this.smilesString = smiles;
    }

    @Override
    public int getCharge() {
        return this.charge;
    }

    @Override
    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public void setReagentCatalogueNumber(String catalogueNumber) {
        this.catalogueNumber = catalogueNumber;
    }

    @Override
    public String getReagentCatalogueNumber() {
        return this.catalogueNumber;
    }

    @Override
    public void setReagentCatalogueUrl(String catalogueUrl) {
        this.catalogueUrl = catalogueUrl;
    }

    @Override
    public String getReagentCatalogueUrl() {
        return this.catalogueUrl;
    }

    @Override
    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    @Override
    public void setMolecularFormula(String molecularFormula) {
        // The parsed formula and exact mass follow the new string, as in the constructor.
        this.molecularFormula = molecularFormula;
        // Reset before parsing so an empty, null or failed formula does not leave the previous
        // object or mass behind.
        mf = null;
        exactMass = 0;
        try {
            if (molecularFormula != null && !molecularFormula.isEmpty()) {
                mf = MolecularFormulaManipulator.getMolecularFormula(molecularFormula, DefaultChemObjectBuilder.getInstance());
                exactMass = MolecularFormulaManipulator.getMajorIsotopeMass(mf);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public IMolecularFormula getMolecularFormulaObject() {
        return this.mf;
    }

    @Override
    public void deleteIdForSource(CompoundIdSource idSource) {
        // Only the first id of the source is removed; if it was the primary id, primaryId still
        // refers to it, so getPrimaryId can return an id missing from getIdList.
        CompoundId curr = null;
        for (CompoundId id : idMap) {
            if (id.getIdSource().equals(idSource)) {
                curr = id;
                break;
            }
        }
        if (curr != null) {
            idMap.remove(curr);
        }

    }

    @Override
    public void setPrimaryId(CompoundId primaryId) {
        // contains relies on CompoundId equality, which CompoundId does not override, so only the
        // same object is detected; the previous primary id stays in the list.
        if (!idMap.contains(primaryId)) {
            idMap.add(primaryId);
        }
        this.primaryId = primaryId;
    }
}
