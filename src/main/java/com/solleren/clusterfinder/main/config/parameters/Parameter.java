/*
 * Serves as the abstract base for the named, typed settings that the GUI edits and that Jackson
 * reads and writes under an "@type" name. Each instance carries a name, a description that starts
 * equal to the name, a declared type, a value, an advanced flag and the settings module it belongs
 * to. Change listeners are kept in a concurrent set and are only notified when fireParameterEvent
 * is called; the shown setValue overrides store values without calling it, so callers fire the
 * event themselves after a change. Equality and hashing use the name alone.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solleren.clusterfinder.gui.events.ParameterChangeEvent;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances of this class represent named, configurable parameters
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = DoubleParameter.class, name = "double"),
    @JsonSubTypes.Type(value = IntegerParameter.class, name = "integer"),
    @JsonSubTypes.Type(value = BooleanParameter.class, name = "boolean"),
    @JsonSubTypes.Type(value = StringParameter.class, name = "string"),
    @JsonSubTypes.Type(value = RangeParameter.class, name = "range"),
    @JsonSubTypes.Type(value = CollectionParameter.class, name = "collection"),
    @JsonSubTypes.Type(value = AdductListParameter.class, name = "adductList"),
    @JsonSubTypes.Type(value = ElementLimitsParameter.class, name = "elementLimits")
})
public abstract class Parameter implements Serializable
{
    private static final long serialVersionUID = 998553155689241319L;
    
    // Gives Jackson a no-argument constructor; the subclass's own no-argument constructor sets any
    // defaults of its own.
    protected Parameter()
    {
        eventListeners = ConcurrentHashMap.newKeySet();
    }

    public Parameter( String name , Class<?> clazz , Object value , boolean advanced )
    {
        this.name = name;
        // Using the name as the description means setDescription is only needed when a longer
        // label is wanted.
        this.description = name;
        this.clazz = clazz;
        this.value = value;
        this.advanced = advanced;

        eventListeners = ConcurrentHashMap.newKeySet();
    }

    protected String name;
    protected String description;
    protected Class<?> clazz;
    protected Object value;
    protected boolean advanced;

    @JsonIgnore
    protected Set<ParameterChangeListener> eventListeners;
    
    // Assigned by ParameterSet.addParameter and cleared by removeParameter, and sent along with
    // each change event.
    protected SettingsClassMap module;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type
     */
    public Class<?> getType()
    {
        return clazz;
    }

    /**
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * @return true if advanced is true
     */
    public boolean isAdvanced()
    {
        return advanced;
    }

    /**
     * @param value the value to set
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    public abstract ParameterGui getGuiComponent();
    
    @Override
    public String toString()
    {
        return name;
    }
    
    public void addListener(ParameterChangeListener listener)
    {
        // The set is recreated when it is null, so adding and removing work even on an instance
        // whose constructor did not set it.
        if(eventListeners==null)
            eventListeners = ConcurrentHashMap.newKeySet();
        eventListeners.add(listener);
    }
    
    public void removeListener(ParameterChangeListener listener)
    {
        if(eventListeners==null)
            eventListeners = ConcurrentHashMap.newKeySet();
        eventListeners.remove(listener);
    }

    public void fireParameterEvent()
    {
        // When the set was null an empty one is created and no one is notified; otherwise one
        // event carrying this parameter and its module goes to every listener.
        if(eventListeners==null)
            eventListeners = ConcurrentHashMap.newKeySet();
        else
        {
            
            ParameterChangeEvent event = new ParameterChangeEvent(this, module);
            // A set from ConcurrentHashMap.newKeySet can be iterated while listeners are added or
            // removed without ConcurrentModificationException.
            eventListeners.stream().forEach((listener) -> {
                listener.parameterChanged(event);
            });
        }
    }
    
    @Override
    public boolean equals( Object o )
    {
        
        if ( o == this) {
            return true;
        }
        if ( o == null) {
            return false;
        }
        // Any Parameter subclass qualifies, so a DoubleParameter and a StringParameter both named
        // "tolerance" compare equal; type and value are not compared.
        if ( !Parameter.class.isAssignableFrom( o.getClass() ) ) {
            return false;
        }
        Parameter other = (Parameter) o;
        if ( ( this.name == null ) ? ( other.getName() != null ) : !this.name.equals( other.getName() ) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only the name so that it stays consistent with equals; a null name hashes to 53 * 7
        // = 371.
        int hash = 7;
        hash = 53 * hash + ( this.name != null ? this.name.hashCode() : 0 );
        return hash;
    }
    
    
    public SettingsClassMap getModule()
    {
        return module;
    }

    public void setModule( SettingsClassMap module )
    {
        this.module = module;
    }
    
}
