/*
 * Experimental sample that keeps its target compound identities in a sorted set, filled and
 * emptied through the overridden add and remove methods.
 */
package com.solleren.clusterfinder.data;

import java.util.Collection;
import java.util.TreeSet;

public class MLSExperimentalSample extends ExperimentalSample {

    private static final long serialVersionUID = -4609327350505891712L;
    
    private Collection<CompoundIdentity> mlsTargetList;
    
    public MLSExperimentalSample(String name, String description) {
        super(name, description);
        // The TreeSet needs comparable identities and holds one of any two that compare as equal.
        mlsTargetList = new TreeSet<>();
    }
    
    @Override
    public void addMlsTarget(CompoundIdentity identity) {
        mlsTargetList.add(identity);
    }
    
    @Override
    public void removeMlsTarget(CompoundIdentity identity) {
        mlsTargetList.remove(identity);
    }
    
    public Collection<CompoundIdentity> getSampleTargets() {
        // Returns the live set, so changes by callers alter the sample's targets.
        return mlsTargetList;
    }
    
}
