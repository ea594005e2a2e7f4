/*
 * Carries one compound record: an id, name, SMILES, CAS, formula and two masses, plus the
 * identification source and a fragment flag. Three constructors fill progressively more fields;
 * what a shorter constructor does not set keeps the Java default. toString prints each field on
 * its own labelled line, with the source label last.
 */
package com.solleren.clusterfinder.data.legacy;

public class KeggCompound {

    private String cid;
    private String name;
    private String smiles;
    /**
     * Printed by toString as the C12 mass.
     */
    private double mass;
    /**
     * Printed by toString as the C13 mass; it stays 0.0 unless the eight-argument constructor or
     * setMassct sets it.
     */
    private double massct;
    private String cas;
    private String formula;
    private FeatureIdentificationSource idSource;
    /**
     * False unless setFragment changes it; no constructor sets it.
     */
    private boolean isFragment = false;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    public double getMass() {
        return mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }

    public double getMassct() {
        return massct;
    }

    public void setMassct(double massct) {
        this.massct = massct;
    }

    public String getCas() {
        return cas;
    }

    public void setCas(String cas) {
        this.cas = cas;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * SMILES becomes the empty string, cas stays null and massct stays 0.0.
     */
    public KeggCompound(String kegg, String name, double mass, String formula, FeatureIdentificationSource idSource) {
        this.cid = kegg;
        this.name = name;
        this.smiles = "";
        this.mass = mass;
        this.formula = formula;
        this.idSource = idSource;
    }

    /**
     * The cas argument is stored and returned by getCas.
     */
    public KeggCompound(String kegg, String name, String smile, double mass, String cas, String formula, FeatureIdentificationSource idSource) {
        // massct is not set here, so it stays 0.0.
        this.cid = kegg;
        this.name = name;
        this.smiles = smile;
        this.mass = mass;
        this.cas = cas;
        this.formula = formula;
        this.idSource = idSource;
    }

    /**
     * The cas argument is stored here as well.
     */
    public KeggCompound(String kegg, String name, String smile, double mass, double massct, String cas, String formula, FeatureIdentificationSource idSource) {
        this.cid = kegg;
        this.name = name;
        this.smiles = smile;
        this.mass = mass;
        this.massct = massct;
        this.cas = cas;
        this.formula = formula;
        this.idSource = idSource;
    }

    @Override
    public String toString() {
        StringBuilder inf = new StringBuilder();
        // Each label after the first begins with a space, so the output reads "KEGG ID: C1\n Name:
        // ...", ending with "\n ID SOURCE: " and the source label.
        inf.append("KEGG ID: ").append(this.getCid()).append("\n");
        inf.append(" Name: ").append(this.getName()).append("\n");
        inf.append(" Formula: ").append(this.getFormula()).append("\n");
        inf.append(" Mass (C12): ").append(this.getMass()).append("\n");
        inf.append(" Mass (C13): ").append(this.getMassct()).append("\n");
        inf.append(" CAS: ").append(this.getCas()).append("\n");
        inf.append(" SMILES: ").append(this.getSmiles());
        // idSource is dereferenced, so this expects a non-null source from the constructor.
        inf.append("\n ID SOURCE: ").append(idSource.getName());

        return inf.toString();
    }

    public FeatureIdentificationSource getIdSource() {
        return idSource;
    }

    public boolean isFragment() {
        return isFragment;
    }

    public void setFragment(boolean isFragment) {
        this.isFragment = isFragment;
    }
}
