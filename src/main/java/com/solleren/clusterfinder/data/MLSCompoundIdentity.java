/*
 * Extends a compound identity with where the compound sits on a screening plate (plateset, plate,
 * row, column) and with vendor link, catalog number and solubility. One constructor fills only the
 * chemical data through the superclass and leaves the plate fields at 0 or null; the other fills
 * only plate and vendor fields. equals and hashCode add the plate position and catalog number to
 * the superclass comparison.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import java.util.Objects;

public class MLSCompoundIdentity extends CompoundIdentity {

    private static final long serialVersionUID = -4154282636529704431L;
    private int mlsPlatesetId;
    private int plateId;
    private String row;
    private int column;
    private String vendorUrl;
    private String vendorCatalogNumber;
    
    private String solubility;

    public MLSCompoundIdentity(
            CompoundDatabase source, 
            String commonName, 
            String formula, 
            String serializedStructure,
            String inChIStr, 
            double exactMass, 
            String sourceNativeID) {
        super(source, commonName, formula, serializedStructure, inChIStr, exactMass, sourceNativeID);
    }
    
    public MLSCompoundIdentity(int mlsPlatesetId, int plateId, String row, int column,
            String vendorUrl, String vendorCatalogNumber) {
        // The superclass's no-argument constructor runs implicitly, so the chemical fields stay as
        // it leaves them.
        this.mlsPlatesetId = mlsPlatesetId;
        this.plateId = plateId;
        this.row = row;
        this.column = column;
        this.vendorUrl = vendorUrl;
        this.vendorCatalogNumber = vendorCatalogNumber;
    }

    public int getMlsPlatesetId() {
        return mlsPlatesetId;
    }

    public void setMlsPlatesetId(int mlsPlatesetId) {
        this.mlsPlatesetId = mlsPlatesetId;
    }

    public int getPlateId() {
        return plateId;
    }

    public void setPlateId(int plateId) {
        this.plateId = plateId;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    public String getVendorCatalogNumber() {
        return vendorCatalogNumber;
    }

    public void setVendorCatalogNumber(String vendorCatalogNumber) {
        this.vendorCatalogNumber = vendorCatalogNumber;
    }

    public String getSolubility() {
        return solubility;
    }

    public void setSolubility(String solubility) {
        this.solubility = solubility;
    }
    
    /**
     * The super check runs first; the subclass check then keeps the cast from failing. Both row
     * and vendorCatalogNumber may be null on this object, and vendorUrl and solubility are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        
        // Subclasses of this class also pass, since isAssignableFrom accepts them.
        if (!MLSCompoundIdentity.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        
        MLSCompoundIdentity identity = (MLSCompoundIdentity) o;
        
        if (mlsPlatesetId != identity.getMlsPlatesetId()) {
            return false;
        }
        
        if (plateId != identity.getPlateId()) {
            return false;
        }
        
        if (!Objects.equals(row, identity.getRow())) {
            return false;
        }
        
        if (column != identity.getColumn()) {
            return false;
        }
        
        if (!Objects.equals(vendorCatalogNumber, identity.getVendorCatalogNumber())) {
            return false;
        }
        
        
        return true;
    }
    
    /**
     * The product term is discarded whenever a catalog number is present. A null row hashes as 0.
     */
    @Override
    public int hashCode() {
        int superHash = super.hashCode();
        
        // Example: plateset 2, plate 3, column 4 and row hash h give 24h; any zero factor, such as
        // column 0 or a null row, makes it 0, and large products wrap around.
        int hash = mlsPlatesetId * plateId * Objects.hashCode(row) * column;
        if (vendorCatalogNumber != null) {
            hash = vendorCatalogNumber.hashCode();
        }
        
        // Every field hashed here is also compared in equals, so equal objects hash alike as long
        // as the superclass keeps the same rule.
        return superHash + mlsPlatesetId + plateId 
                + Objects.hashCode(row) + column + hash;
    }
}
