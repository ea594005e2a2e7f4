package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundDatabase;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A compound: its common name (read as getName() or getCommonName(), one value), formula,
 * structure, exact mass and the ids it has in compound databases. The primary database id is the
 * one the identity was created with, or else the first one added.
 */
public class CompoundIdentity implements Serializable, Comparable<CompoundIdentity> {

    private static final long serialVersionUID = 2270183512385367404L;

    protected String commonName;
    protected String sysName;
    protected String className;
    protected String formula;
    protected double exactMass;
    protected String smiles;
    protected String inChi;
    protected String inChiKey;
    protected CompoundDatabase primaryDatabase;
    protected String primaryDatabaseId;
    protected TreeMap<CompoundDatabase, String> dbIdMap;
    protected Double xLogP3;
    protected Double xLogPCalc;
    protected Double discoveryLogP;

    public CompoundIdentity() {
        // Ordered by the CompoundDatabase ordering, not by rank.
        dbIdMap = new TreeMap<>();
    }

    public CompoundIdentity(String commonName) {
        this();
        this.commonName = commonName;
    }

    /**
     * The exact mass is taken from the formula.
     */
    public CompoundIdentity(String commonName, String formula) {
        this(commonName);
        // Goes through setFormula so the exact mass is computed.
        setFormula(formula);
    }

    public CompoundIdentity(CompoundDatabase database, String databaseId) {
        this();
        addDbId(database, databaseId);
    }

    public CompoundIdentity(CompoundDatabase database, String databaseId, String commonName,
            String sysName, String formula, double exactMass, String smiles) {
        this();
        this.commonName = commonName;
        this.sysName = sysName;
        this.formula = formula;
        // Here the exact mass is taken as given, not derived from the formula.
        this.exactMass = exactMass;
        this.smiles = smiles;
        addDbId(database, databaseId);
    }

    public String getName() {
        return commonName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getSysName() {
        return sysName;
    }

    public String getClassName() {
        return className;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Also sets the exact mass to the monoisotopic mass of the formula when it parses.
     */
    public void setFormula(String formula) {
        this.formula = formula;
        // A null or empty formula leaves an earlier exact mass in place.
        if (formula == null || formula.isEmpty()) {
            return;
        }
        try {
            IMolecularFormula mf = MolecularFormulaManipulator.getMolecularFormula(formula,
                    DefaultChemObjectBuilder.getInstance());
            if (mf != null) {
                exactMass = MolecularFormulaManipulator.getMass(mf, MolecularFormulaManipulator.MonoIsotopic);
            }
        } catch (Exception e) {
            // not a formula; the exact mass stays as it is
        }
    }

    public double getExactMass() {
        return exactMass;
    }

    public void setExactMass(double exactMass) {
        this.exactMass = exactMass;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    public String getInChi() {
        return inChi;
    }

    public String getInChiKey() {
        return inChiKey;
    }

    public void setInChiKey(String inChiKey) {
        this.inChiKey = inChiKey;
    }

    /**
     * The first database id added becomes the primary one.
     */
    public void addDbId(CompoundDatabase database, String databaseId) {
        // A null database adds nothing, so the primary id stays empty.
        if (database == null) {
            return;
        }
        // Adding the primary database again replaces its map entry but not primaryDatabaseId.
        dbIdMap.put(database, databaseId);
        if (primaryDatabase == null) {
            primaryDatabase = database;
            primaryDatabaseId = databaseId;
        }
    }

    public Map<CompoundDatabase, String> getDbIdMap() {
        return dbIdMap;
    }

    public CompoundDatabase getPrimaryDatabase() {
        return primaryDatabase;
    }

    /**
     * An empty string when the compound has no database id.
     */
    public String getPrimaryDatabaseId() {
        // Without an id, equals, hashCode and compareTo all see "".
        return primaryDatabaseId == null ? "" : primaryDatabaseId;
    }

    /**
     * Web page of the primary database entry, an empty string without a primary database.
     */
    public String getPrimaryLinkAddress() {
        if (primaryDatabase == null) {
            return "";
        }
        return primaryDatabase.getDbLinkPrefix() + getPrimaryDatabaseId() + primaryDatabase.getDbLinkSuffix();
    }

    /**
     * The id from the best ranked database (rank 1 first), or null without ids.
     */
    public Map.Entry<CompoundDatabase, String> getTopRankingDatabaseId() {
        // On equal ranks, the database earlier in map order wins.
        return dbIdMap.entrySet().stream()
                .min(Comparator.comparingInt(e -> e.getKey().getRank()))
                .orElse(null);
    }

    public Double getXLogP3() {
        return xLogP3;
    }

    public void setXLogP3(Double xLogP3) {
        this.xLogP3 = xLogP3;
    }

    public void setXLogPCalc(Double xLogPCalc) {
        this.xLogPCalc = xLogPCalc;
    }

    public void setDiscoveryLogP(Double discoveryLogP) {
        this.discoveryLogP = discoveryLogP;
    }

    /**
     * Same name, primary database id and formula.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompoundIdentity)) {
            return false;
        }
        CompoundIdentity other = (CompoundIdentity) o;
        // Exact mass, structure and the other database ids are not compared.
        return Objects.equals(commonName, other.commonName)
                && Objects.equals(getPrimaryDatabaseId(), other.getPrimaryDatabaseId())
                && Objects.equals(formula, other.formula);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonName, getPrimaryDatabaseId(), formula);
    }

    /**
     * By name ignoring case, then by primary database id and formula.
     */
    @Override
    public int compareTo(CompoundIdentity o) {
        // A null name sorts as "".
        int compare = String.CASE_INSENSITIVE_ORDER.compare(Objects.toString(commonName, ""),
                Objects.toString(o.commonName, ""));
        if (compare == 0) {
            compare = getPrimaryDatabaseId().compareTo(o.getPrimaryDatabaseId());
        }
        if (compare == 0) {
            compare = Objects.toString(formula, "").compareTo(Objects.toString(o.formula, ""));
        }
        return compare;
    }

    @Override
    public String toString() {
        return commonName;
    }
}
