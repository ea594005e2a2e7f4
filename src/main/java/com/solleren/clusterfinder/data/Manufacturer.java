/*
 * Manufacturer record with an id, name and catalog address. Sorting goes by name while equality
 * and hashing go by id.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * Free Object to store names of chemical manufacturer
 *
 */
public class Manufacturer implements Serializable, Comparable<Manufacturer> {
    
    private static final long serialVersionUID = 4202108621145097640L;
    
    private String id;
    private String name;
    private String catalogWebAddress;
    
    protected Manufacturer() {
        
    }

    public Manufacturer(String id, String name, String catalogWebAddress) {
        this.id = id;
        this.name = name;
        this.catalogWebAddress = catalogWebAddress;
    }

    @Override
    public int compareTo(Manufacturer other) {
        // Both names must be non-null; ordering by name while equals uses id means a sorted set
        // keeps only one of two manufacturers that share a name.
        return this.name.compareTo(other.getName());
    }

    public String getName() {
        return name;
    }
    
    public String getCatalogWebAddress() {
        return catalogWebAddress;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setCatalogWebAddress(String catalogWebAddress) {
        this.catalogWebAddress = catalogWebAddress;
    }

    @Override
    public String toString() {
        return this.name;
    }
    
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        
        // check for self-comparison
        if (object == this) return true;

        // is Object a Manufacturer
        if (!Manufacturer.class.isAssignableFrom(object.getClass())) return false;
        
        Manufacturer manu = ((Manufacturer) object);
        
        // Two manufacturers with null ids are equal, whatever their names.
        return id == null ? manu.getId() == null : id.equals(manu.getId());
    }
    
    @Override
    public int hashCode() {
        int hash = 3;
        // A null id hashes as 53 × 3 = 159, and an id hashes as 159 plus the id's hash, matching
        // equals.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
