/*
 * Describes one assay method, keyed on its name: equality, hash code, sort order, toString and
 * JSON object identity all use methodName alone, so two methods with the same name count as the
 * same method whatever their id, polarity or depth. The constructors differ in where the id and
 * polarity come from. One takes a numeric sign and an "N"/other flag. One generates the id. One
 * defaults to positive polarity and depth 1.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.Serializable;
import java.util.UUID;

/**
 * Jackson writes each method in full the first time it appears in a serialized graph and as its
 * methodName after that, so names must be unique within one graph.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "methodName")
public class AssayMethod implements Serializable, Comparable<AssayMethod> {

    private static final long serialVersionUID = -2729290315065573607L;
    protected String methodId;
    protected String methodName;
    protected String methodDescription;
    protected Polarity polarity;
    protected boolean enabled;
    protected int msDepth; 

	public int getMsDepth() {
		return msDepth;
	}

	public void setMsDepth(int msDepth) {
		this.msDepth = msDepth;
	}

	protected String defaultLibraryId;


    protected AssayMethod() {
    }
    
    /**
     * A contl of "N" disables the method and any other value enables it; a null contl throws
     * NullPointerException at equals. Polarity is the constant whose getSign() equals
     * molecularSpectra. If none matches, polarity stays null; if several match, the last one in
     * values() order wins.
     */
    public AssayMethod(String methodId, String methodName, String methodDescription, int molecularSpectra, String contl, int msDepth) {
        this.methodId = methodId;
        this.methodName = methodName;
        this.setMethodDescription(methodDescription);
        this.msDepth = msDepth;
        this.enabled = true;
        if (contl.equals("N")) {
            this.enabled = false;
        }
        Polarity polarities[] = Polarity.values();
        for (int i = 0; i < polarities.length; i++) {
            if (polarities[i].getSign() == molecularSpectra) {
                this.polarity = polarities[i];
            }
        }
    }

    public AssayMethod(String methodId, String methodName, String methodDescription, Polarity polarity, int msDepth) {
        this.methodId = methodId;
        this.methodName = methodName;
        this.setMethodDescription(methodDescription);
        this.polarity = polarity;
        this.msDepth = msDepth;
        this.enabled = true;
    }

    public AssayMethod(String methodName, String methodDescription, Polarity polarity, int msDepth) {
        // The id is the ASSAY_METHOD prefix plus the first 10 characters of a random UUID. For a
        // UUID string starting "1b4e28ba-2fa1", the suffix is "1b4e28ba-2", which includes the
        // hyphen at index 8.
        this.methodId = DataPrefix.ASSAY_METHOD.getName() + UUID.randomUUID().toString().substring(0, 10);
        this.methodName = methodName;
        this.setMethodDescription(methodDescription);
        this.msDepth = msDepth;
        this.enabled = true;
        this.polarity = polarity;
    }

    /**
     * Leaves methodDescription and defaultLibraryId null.
     */
    public AssayMethod(String methodId, String methodName) {
        this.methodId = methodId;
        this.methodName = methodName;
        this.polarity = Polarity.Positive;
        this.enabled = true;
        this.msDepth=1;
    }

    @Override
    public int compareTo(AssayMethod o) {
        // Sorts by methodName in natural String order; a null name on either side throws
        // NullPointerException.
        return this.getMethodName().compareTo(o.getMethodName());
    }

    public String getMethodId() {
        return methodId;
    }

    public String getMethodName() {
        return methodName;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    @Override
    public String toString() {
        return this.methodName;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the methodDescription
     */
    public String getMethodDescription() {
        return methodDescription;
    }

    /**
     * @param methodDescription the methodDescription to set
     */
    public void setMethodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    public String getDefaultLibraryId() {
        return defaultLibraryId;
    }

    public void setDefaultLibraryId(String defaultLibraryId) {
        this.defaultLibraryId = defaultLibraryId;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Accepts AssayMethod and any subclass, then compares names with null treated as equal to
        // null; ids and all other fields are ignored.
        if (!AssayMethod.class.isAssignableFrom(object.getClass())) {
            return false;
        }
        AssayMethod other = (AssayMethod) object;
        if ((this.methodName == null) ? (other.getMethodName() != null) : !this.methodName.equals(other.getMethodName())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes only methodName, matching equals, so methods with equal names land in the same
        // hash bucket.
        hash = 53 * hash + (this.methodName != null ? this.methodName.hashCode() : 0);
        return hash;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }
}
