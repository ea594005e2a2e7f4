/*
 * Keeps a named set of MsFeature objects along with active, locked and status flags, and tells
 * registered listeners when it changes. Each method that adds or removes features, renames the
 * set, toggles the active flag or sets the status first updates the status field and then calls
 * fireFeatureSetEvent. The listener set is transient, so any method that reads it rebuilds it when
 * it is null. Sets are ordered by name.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.gui.events.MsFeatureSetChangeEvent;
import com.solleren.clusterfinder.gui.events.MsFeatureSetChangeListener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container for features, meant for performing batch operations on
 * the features.
 * 
 */
public class MsFeatureSet implements Renamable, Serializable, Comparable<MsFeatureSet> {

    private static final long serialVersionUID = -7634310759074576227L;

    /**
     * Because this is a HashSet, features that are equal under MsFeature.equals collapse into one
     * entry; getFeatures hands out this live set, so edits made through it change neither the
     * status nor fire an event.
     */
    private HashSet<MsFeature> features;    
    private String featureSetName;
    private boolean active;
    
    //lock flag, defaults to false
    private boolean locked;
    /**
     * Both named constructors start this at CREATED; the protected constructor leaves it null.
     */
    private ParameterSetStatus status;
    
    @JsonIgnore
    private transient Set<MsFeatureSetChangeListener> eventListeners;
    
    /**
     * False until setNameValid is called; none of the constructors set it.
     */
    private boolean nameIsValid;
    
    /////////////////////////////////////////////////
    //constructors
    
    protected MsFeatureSet() {
        // Leaves the name and status null and active false; name-based calls such as compareTo
        // need a name set first.
        eventListeners = ConcurrentHashMap.newKeySet();
        features = new HashSet<>();
    }

    public MsFeatureSet(String featureSetName) {
        this.featureSetName = featureSetName;
        active = false;
        features = new HashSet<>();
        status = ParameterSetStatus.CREATED;
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    public MsFeatureSet(String featureSetName, Collection<MsFeature> features) {
        this.featureSetName = featureSetName;
        active = false;
        this.features = new HashSet<>();
        // The caller's collection is copied into a new set, so later changes to it do not reach
        // this set.
        this.features.addAll(features);
        status = ParameterSetStatus.CREATED;
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    ///////////////////////////
    //functions necessary for listener pattern
    
    public void addListener(MsFeatureSetChangeListener aListener) {
        // Rebuilds the set lazily, since a deserialized instance comes back with no listener set.
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }
        eventListeners.add(aListener);
    }
    
    public void removeListener(MsFeatureSetChangeListener aListener) {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }
        eventListeners.remove(aListener);
    }
    
    /**
     * Remove all listeners from this feature set
     */
    public void removeAllListeners() {
        // Replaces the set rather than clearing it, so a set obtained earlier from getListeners
        // keeps the old listeners.
        eventListeners = ConcurrentHashMap.newKeySet();
    }
    
    //invoke the listeners
    public void fireFeatureSetEvent() {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
            // A freshly created set has no listeners, so returning without firing loses nothing.
            return;
        }
        // Every listener receives the same event object.
        MsFeatureSetChangeEvent event = new MsFeatureSetChangeEvent(this);
        eventListeners.stream().forEach((aListener) -> {
            aListener.msFeatureSetChanged(event);
        });
    }
    
    //invoke the listeners with the given status
    public void fireFeatureSetEvent(ParameterSetStatus status) {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
            return;
        }
        // The given status travels only in the event; the status field is left as it is.
        MsFeatureSetChangeEvent event = 
                new MsFeatureSetChangeEvent(this, status);
        eventListeners.stream().forEach((aListener) -> {
            aListener.msFeatureSetChanged(event);
        });
    }
    
    ////////////////////////////////
    //bean stuffs
    
    public void addFeature(MsFeature feature) {
        features.add(feature);
        // The status is set and the event fires even when the feature was already present and the
        // set did not change.
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public void addFeatures(Collection<MsFeature> newFeatures) {
        features.addAll(newFeatures);
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public void addFeatures(MsFeature[] newFeatures) {
        features.addAll(Arrays.asList(newFeatures));
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public void removeFeature(MsFeature feature) {
        features.remove(feature);
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public void removeFeatures(Collection<MsFeature> features) {
        this.features.removeAll(features);
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public void removeFeatures(MsFeature[] features) {
        this.features.removeAll(Arrays.asList(features));
        status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }
    
    public boolean containsFeature(MsFeature feature) {
        return features.contains(feature);
    }
    

    /**
     * @return the features of this set
     */
    public HashSet<MsFeature> getFeatures() {
        return features;        
    }

    /**
     * @return the name of the feature set
     */
    @Override
    public String getName() {
        return featureSetName;
    }

    /**
     * @param featureSetName the feature set name to set
     */
    @Override
    public void setName(String featureSetName) {
        this.featureSetName = featureSetName;
        // Renaming counts as a change, unlike setNameValid, which fires nothing.
        this.status = ParameterSetStatus.CHANGED;
        fireFeatureSetEvent();
    }


    public Set<MsFeatureSetChangeListener> getListeners() {
        if (eventListeners == null) {
            eventListeners = ConcurrentHashMap.newKeySet();
        }

        return eventListeners;
    }

    @Override
    public boolean nameIsValid() {
        return nameIsValid;
    }

    @Override
    public void setNameValid(boolean nameIsValid) {
        this.nameIsValid = nameIsValid;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        boolean oldActive = this.active;
        this.active = active;
        // Status changes and the event fires only on a real transition: calling setActive(true)
        // twice sets ENABLED and fires once, and the second call does nothing.
        if (this.active != oldActive) {
            if (this.active) {
                status = ParameterSetStatus.ENABLED;
            } else {
                status = ParameterSetStatus.DISABLED;
            }
            fireFeatureSetEvent();
        }
    }

    /**
     *
     * @return the lock
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @param locked the locked to set
     */

    public void setLocked(boolean locked) {
        // Changing the lock neither updates the status nor fires an event, and the add and remove
        // methods here do not check it.
        this.locked = locked;
    }

    /**
     *
     * @return the feature set status
     */
    public ParameterSetStatus getStatus() {
        return status;
    }

    /**
     *
     * @param status the status to set
     */
    public final void setStatus(ParameterSetStatus status) {
        this.status = status;
        // Fires the plain event, not the overload that carries a status.
        fireFeatureSetEvent();
    }

    @Override
    public String toString() {
        return featureSetName;
    }

    @Override
    public int compareTo(MsFeatureSet o) {
        // Case-sensitive order by name; a null name on either side throws NullPointerException.
        return featureSetName.compareTo(o.getName());
    }    
    
}
