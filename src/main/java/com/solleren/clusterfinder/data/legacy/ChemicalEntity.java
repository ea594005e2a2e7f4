package com.solleren.clusterfinder.data.legacy;

import org.openscience.cdk.interfaces.IMolecularFormula;

/**
 * A Chemical entity interface includes any type of molecule, molecular piece or
 * ion.
 *
 */
public interface ChemicalEntity {

    /**
     * Get molecular formula from the entity.
     *
     * @return the molecular formula.
     */
    String getMolecularFormula();

    /**
     * Get the IMolecularFormula object representing this entity. Suitable for
     * use in CDK.
     *
     * @return the CDK molecular formula object.
     */
    IMolecularFormula getMolecularFormulaObject();

    /**
     * Sets the molecular formula.
     *
     * @param molecularFormula the molecular formula.
     */
    void setMolecularFormula(String molecularFormula);

    /**
     * Get the exact mass of the compound.
     *
     * @return the compound exact mass.
     */
    double getExactMass();

    /**
     * Get the preferred name of the entity (corresponding to the primary
     * ID).
     *
     * @return the preferred compound name.
     */
    String getPreferredName();

    /**
     * Set the preferred name of the compound.
     *
     * @param preferredName the compound name.
     */
    void setPreferredName(String preferredName);

    /**
     * Get the primary ID for the entity (corresponding to the preferred name).
     *
     * @return the primary identifier.
     */
    CompoundId getPrimaryId();

    /**
     * Set a new primary ID for the compound.
     *
     * @param primaryId the new primary ID.
     */
    void setPrimaryId(CompoundId primaryId);

    /**
     * Get the ID of the associated type from the compound primary and alternate
     * IDs.
     *
     * @param type the type of ID to retrieve
     * @return the ID from the desired type.
     */
    CompoundId getIdForSource(CompoundIdSource type);

    /**
     * Get the URL of the associated type from the compound primary and alternate
     * IDs.
     *
     * @param type the type of ID to retrieve
     * @return the URL from the desired type.
     */
    String getUrlForSource(CompoundIdSource type);

    /**
     * Get the smiles for the entity.
     *
     * @return the smiles.
     */
    String getSmiles();

    /**
     * Set the smiles string for the entity.
     *
     * @param smiles the smiles string.
     */
    void setSmiles(String smiles);

    /**
     * Get a list of alternate names for the entity.
     *
     * @return the array of synonyms.
     */
    String[] getSynonyms();

    /**
     * Get a list of alternate IDs for the entity.
     *
     * @return the array of IDs.
     */
    CompoundId[] getIdList();

    /**
     * Add a synonym to the entity (for example, a common name like "Porcine
     * Insulin").
     *
     * @param synonym the new synonym to add.
     */
    void addSynonym(String synonym);

    /**
     * Add an ID to the entity, for example a ChEBI ID.
     *
     * @param id the new ID to add.
     */
    void addId(CompoundId id);

    /**
     * Sets the molecular entity plate location (row and column). This helps if
     * the entity is displayed in a plate.
     *
     * @param row the row position.
     * @param column the column position.
     */
    void setPlateLocation(int row, int column);

    /**
     * Gets the molecular entity plate location. This helps if the entity is
     * displayed in a plate.
     *
     * @return an int[] array where array[0] is the row and array[1] is the
     * column.
     */
    int[] getPlateLocation();

    /**
     * Sets the plate id where the molecule exists.
     *
     * @param plateId the plate id.
     */
    void setPlateId(String plateId);

    /**
     * Get the plate id of the plate the molecule is listed in.
     *
     * @return the plate id/index.
     */
    String getPlateId();

    /**
     * Set the entity to be selected or not.
     *
     * @param isSelected true if the entity is selected.
     */
    void setSelected(boolean isSelected);

    /**
     * Query if the entity is selected.
     *
     * @return true if the entity is selected.
     */
    boolean isSelected();

    /**
     * Get the charge of the entity.
     *
     * @return the entity charge.
     */
    int getCharge();

    /**
     * Set the charge for the entity.In most cases this will be a zero,
     * neutral charge.
     *
     * @param charge the entity charge.
     */
    void setCharge(int charge);

    /**
     * Get the unique identifier of the entity.
     *
     * @return the unique identifier of the entity.
     */
    String getUniqueId();

    /**
     * Set the unique identifier of the entity.
     *
     * @param uniqueId the new unique identifier.
     */
    void setUniqueId(String uniqueId);

    /**
     * Sets the reagent catalogue number for the chemical entity.
     *
     * @param catalogueNumber the reagent identifier in the catalog.
     */
    public void setReagentCatalogueNumber(String catalogueNumber);

    /**
     * Get the reagent identifier in a catalog.
     *
     * @return the reagent identifier in the catalog.
     */
    public String getReagentCatalogueNumber();

    /**
     * Sets the URL to the catalog with reagent information.
     *
     * @param catalogueUrl the URL with reagent information.
     */
    public void setReagentCatalogueUrl(String catalogueUrl);

    /**
     * Get the URL with reagent information.
     *
     * @return the URL of information for the reagent identifier.
     */
    public String getReagentCatalogueUrl();

    /**
     * Remove the first ID of the given source from the entity.
     *
     * @param idSource the source of the ID to remove.
     */
    public void deleteIdForSource(CompoundIdSource idSource);

}
