/*
 * Points to one vendor catalog entry. The catalog id alone drives ordering, equality, hashing and
 * display. The URL, vendor name and compound name are extra details that none of these use.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;

public class VendorCompoundReference implements Serializable, Comparable<VendorCompoundReference> {

    private static final long serialVersionUID = -2060601177662688128L;
    private String catalogId;
    private String catalogUrl;
    private String vendorName;
    private String vendorCompoundName;

    /**
     * Leaves all four fields null.
     */
    protected VendorCompoundReference() {
    }

    public VendorCompoundReference(String catalogId, String catalogUrl) {
        this.catalogId = catalogId;
        this.catalogUrl = catalogUrl;
    }

    public String getCatalogId() {
        return catalogId;
    }

    /**
     * Changing the id changes equality and hash, so do not call this while the object sits in a
     * hashed or sorted collection.
     */
    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogUrl() {
        return catalogUrl;
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorCompoundName() {
        return vendorCompoundName;
    }

    public void setVendorCompoundName(String vendorCompoundName) {
        this.vendorCompoundName = vendorCompoundName;
    }

    @Override
    public String toString() {
        // Returns the catalog id, which may be null.
        return catalogId;
    }

    @Override
    public int compareTo(VendorCompoundReference compare) {
        // Uses case-sensitive String order, so "A10" sorts before "A9". A null id on either side
        // throws NullPointerException.
        return this.catalogId.compareTo(compare.getCatalogId());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Subclasses are accepted. Only catalogId is compared, and two null ids count as equal.
        if (VendorCompoundReference.class.isAssignableFrom(obj.getClass())) {
            VendorCompoundReference target = (VendorCompoundReference) obj;

            if (catalogId == null) {
                if (target.getCatalogId() != null) {
                    return false;
                }
            } else if (!catalogId.equals(target.getCatalogId())) {
                return false;
            }

            if (obj == this) {
                return true;
            }

        } else {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Gives 159 plus the id's hash, or 159 for a null id, which matches equals.
        hash = 53 * hash + (this.catalogId != null ? this.catalogId.hashCode() : 0);
        return hash;
    }
}
