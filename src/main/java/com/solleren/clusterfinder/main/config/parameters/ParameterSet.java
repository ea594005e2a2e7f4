/*
 * Groups the Parameter objects of one settings module in a name-keyed map that keeps insertion
 * order, and serves as the abstract base that Jackson resolves by "@type" name. addParameter
 * stamps the set's module onto each parameter so that their change events name that module, and
 * removeParameter clears it again. Subclasses decide how values are loaded from and saved to
 * stored preferences through loadPreferences and savePreferences.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.modules.CompoundIdentificationParameterSet;
import com.solleren.clusterfinder.main.config.modules.FeatureSearchParameterSet;
import com.solleren.clusterfinder.main.config.modules.MLSLibraryGenerationParameterSet;
import com.solleren.clusterfinder.main.config.modules.NormalizationParameterSet;
import com.solleren.clusterfinder.main.config.modules.TargetedIROAParameterSet;
import com.solleren.clusterfinder.main.config.modules.UntargetedIROAParameterSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = FeatureSearchParameterSet.class, name = "featureSearch"),
    @JsonSubTypes.Type(value = UntargetedIROAParameterSet.class, name = "untargetedIROA"),
    @JsonSubTypes.Type(value = TargetedIROAParameterSet.class, name = "targetedIROA"),
    @JsonSubTypes.Type(value = NormalizationParameterSet.class, name = "normalization"),
    @JsonSubTypes.Type(value = CompoundIdentificationParameterSet.class    , name = "compoundId"),
    @JsonSubTypes.Type(value = MLSLibraryGenerationParameterSet.class , name = "mlsLibraryGen"),
})
public abstract class ParameterSet implements Serializable
{

    private static final long serialVersionUID = -6699718311903941322L;

    // Null after the no-argument constructor, in which case getModuleName throws
    // NullPointerException and added parameters get a null module.
    private SettingsClassMap module;
    // LinkedHashMap keeps parameters in the order they were first added, which is the order
    // getAllParameters returns.
    private Map<String, Parameter> parameters;

    protected ParameterSet()
    {
        this.parameters = new LinkedHashMap<>();
    }

    public ParameterSet( SettingsClassMap module )
    {
        this.module = module;
        parameters = new LinkedHashMap<>();
    }

    public void addParameter( Parameter parameter )
    {
        parameter.setModule( module );
        // A second parameter with an existing name replaces the first but keeps the first one's
        // position; the replaced parameter still holds this module.
        parameters.put( parameter.getName(), parameter );
    }

    public Parameter removeParameter( Parameter parameter )
    {
        // The module is cleared on the argument even if the map holds a different instance under
        // that name; the returned object is the one that was mapped, or null if none was.
        parameter.setModule( null );
        return parameters.remove( parameter.getName() );
    }

    public Parameter getParameter( String name )
    {
        return parameters.get( name );
    }

    public String getModuleName()
    {
        return module.getName();
    }

    public Collection<Parameter> getAllParameters()
    {
        // Returns the map's live view, so later additions and removals show up in it and removing
        // from it removes from the set.
        return parameters.values();
    }
        
    public abstract void loadPreferences();
    public abstract void savePreferences();
}
